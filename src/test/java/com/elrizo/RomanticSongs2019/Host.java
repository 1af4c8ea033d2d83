package com.elrizo.RomanticSongs2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part, which Robolectric leaves out: it creates the app's services, registers their
 * binders for bindService, hands each service the intents the app started, and stands for the
 * device's decoder of the placeholder tones (two seconds each).
 */
final class Host {
	static final int TONE_MILLIS = 2000;
	private static final Map<Class<?>, Service> services = new HashMap<>();

	/** Call before the activity starts. A new device: no broadcast receivers or playlist are left. */
	static void install() {
		services.clear();
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Audio577076_PlaylistManager.setCurrentPlaylist(null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TONE_MILLIS, 0));
		bindable(AudioService.class, "com.elrizo.RomanticSongs2019.audio.action.START");
		bindable(AudioService.class, "com.elrizo.RomanticSongs2019.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.elrizo.RomanticSongs2019.AudioCache.action.START");
	}

	private static void bindable(Class<? extends Service> cls, String action) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(app, cls);
		Intent intent = new Intent(action, null, app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
				service(cls).onBind(intent));
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/** Runs the main looper and each started service's intents until nothing is left to do. */
	static void pump() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = app.getNextStartedService();
			if (intent != null)
				deliver(intent);
		} while (intent != null);
	}

	static void deliver(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			Service service = service(cls.asSubclass(Service.class));
			if (service instanceof IntentService) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else
				service.onStartCommand(intent, 0, 1);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}

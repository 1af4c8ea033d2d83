/*
 * Drives the screen's per-track context menu to set a track as ringtone, notification or alarm
 * sound. It checks what reaches MediaStore, the system default sound and the local broadcasts.
 * Each test installs Host and registers a receiver before building the screen. It then picks menu
 * entries with choose, answers dialogs with confirm and feeds permission results through
 * answerStorageRequest, calling Host.pump after each step before asserting. The tests cover a full
 * copy, refusals for unmounted storage and live streams, the write-settings then storage chain on
 * a device without a phone, and a denied storage request.
 */
package com.elrizo.RomanticSongs2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Both watched actions, RINGTONE_SET and ERROR, are this prefix plus a suffix, so a change to
	 * the prefix must match the names the service sends.
	 */
	private static final String PREFIX = "com.elrizo.RomanticSongs2019.SetRingtoneService.";
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Actions are kept in arrival order, so comparing with a one-element list fails on a duplicate
	 * RINGTONE_SET or on any ERROR.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private Application app;
	private Audio577076 activity;

	@Before
	public void setUp() {
		Host.install();
		app = RuntimeEnvironment.getApplication();
		// Storage is mounted by default, so only the refusal test has to unmount it to reach the
		// no-storage branch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// The receiver is registered before the activity is built, so it records any broadcast a
		// test triggers.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
		activity = Robolectric.buildActivity(Audio577076.class).setup().get();
		Host.pump();
	}

	/** Chooses a context menu entry of a row; false when the menu does not offer it. */
	private boolean choose(int position, int title) {
		// A fresh menu is filled by onCreateTrackMenu for the given row, so each call sees the
		// entries offered at that moment, for example after the phone radio is gone.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateTrackMenu(menu, position);
		// Entries are matched by their visible title string rather than by id. A false return lets
		// a test assert that an entry is no longer offered.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
				activity.onContextItemSelected(menu.getItem(i));
				Host.pump();
				return true;
			}
		return false;
	}

	/** Answers the open confirm dialog with OK after checking its message. */
	private void confirm(int message) {
		// The cast assumes the latest dialog is the support AlertDialog the screen shows; another
		// dialog type would fail here with a ClassCastException.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump();
	}

	/** The system's answer to the storage permission request the screen made. */
	private void answerStorageRequest(int result) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(STORAGE, request.requestedPermissions[0]);
		// The request's own code and permission array are passed back, so the activity can match
		// the answer to the request it made.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
		Host.pump();
	}

	private List<ShadowContentResolver.InsertStatement> inserts() {
		return shadowOf(app.getContentResolver()).getInsertStatements();
	}

	@Test
	public void notificationSoundIsCopiedRegisteredAndMadeDefault() throws Exception {
		// Granting storage up front means no permission request is made, so choosing the entry
		// goes straight on to copying.
		shadowOf(app).grantPermissions(STORAGE);
		assertTrue(choose(0, R.string.audio_context_menu_notification_sound));

		// The default notification URI is read back and queried, so one row proves the file was
		// copied, registered and made the default.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		String[] columns = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE };
		try (Cursor row = app.getContentResolver().query(sound, columns, null, null, null)) {
			assertTrue(row.moveToFirst());
			File file = new File(row.getString(0));
			// the shared folder (Robolectric's getExternalStoragePublicDirectory has another root than MediaStore)
			assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), file.getParentFile());
			// Equal lengths show the whole asset was copied, not just a partial file.
			assertEquals(app.getAssets().openFd("audio/tone1.wav").getLength(), file.length());
			assertEquals("Tone One", row.getString(1));
			assertEquals("audio/x-wav", row.getString(2));
			assertEquals(1, row.getInt(3));
			// Only the flag for the chosen kind is set: IS_NOTIFICATION is 1 while IS_RINGTONE
			// stays 0.
			assertEquals(0, row.getInt(4));
		}
		assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
	}

	@Test
	public void refusesWithoutStorageAndForLiveStreams() {
		shadowOf(app).grantPermissions(STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(0, R.string.audio_context_menu_alarm_sound);
		assertEquals("Unable to set alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 1 on the loopback address is used only as a live stream URL; the refusal comes from
		// the track being live, before anything is fetched.
		TrackInfoTest.livePlaylist(activity, "http://127.0.0.1:1/");
		choose(0, R.string.audio_context_menu_notification_sound);
		assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
		// Neither refusal may reach MediaStore or send a broadcast.
		assertTrue(inserts().isEmpty());
		assertTrue(broadcasts.isEmpty());
	}

	@Test
	public void ringtoneAsksForSettingsThenStorageAndNeedsAPhoneRadio() {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED makes the screen see that it may not write system settings, which starts
		// the settings confirmation first.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// With a rationale due, the storage step also opens a confirm dialog before the system
		// request.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		assertTrue(choose(0, R.string.audio_context_menu_ringtone));

		confirm(R.string.write_settings_permission_request);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The result code is 0, yet the flow goes on to the storage step, since the app op was
		// switched to allowed just before.
		shadowOf(activity).receiveResult(settings, 0, null);
		Host.pump();

		confirm(R.string.file_save_permission_request);
		// the radio is gone by the time the user allows storage
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		shadowOf(app).grantPermissions(STORAGE);
		answerStorageRequest(PackageManager.PERMISSION_GRANTED);
		assertEquals("A ringtone can't be set on a device without a phone (Wi-Fi only)", ShadowToast.getTextOfLatestToast());
		// Once the phone type is none, the ringtone entry is no longer offered, so choose returns
		// false.
		assertFalse(choose(0, R.string.audio_context_menu_ringtone));
		assertTrue(inserts().isEmpty());
	}

	@Test
	public void refusedStoragePermissionSetsNothing() {
		// Storage is not granted here, so choosing the entry leads to a system permission request.
		assertTrue(choose(0, R.string.audio_context_menu_alarm_sound));
		answerStorageRequest(PackageManager.PERMISSION_DENIED);
		// After a denial no service is started, no row is inserted and no default alarm sound is
		// set.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(inserts().isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertTrue(broadcasts.isEmpty());
	}
}

/*
 * Each request runs on the IntentService worker thread: it reads the item, folder and type extras,
 * finds the source file, creates the MediaStore row, copies the bytes and sets the default sound.
 * Any IOException or RuntimeException skips the remaining steps and leaves the result ERROR. The
 * one broadcast at the end goes out either way.
 */
package com.elrizo.RomanticSongs2019;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (an asset, or a remote track's downloaded file) into the shared Ringtones,
 * Notifications or Alarms folder, registers it with MediaStore, makes it the default sound of
 * that type and broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.elrizo.RomanticSongs2019.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Extras are keyed under PREFIX. A missing item makes item.isAsset() throw
		// NullPointerException, which the catch turns into ERROR.
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without a type extra the track becomes the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless every step through setActualDefaultRingtoneUri completes.
		String result = "ERROR";

		try {
			String path;

			// Asset paths are relative to the folder, so folder "audio" and url "a.mp3" give
			// "audio/a.mp3"; a missing or empty folder leaves the url as the path.
			if (item.isAsset())
				path = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
			else {
				// A remote track must already sit in the download cache; with no cache or an
				// uncached url, the FileNotFoundException ends with ERROR.
				AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");

				if (cache == null || !cache.isItemCached(item.url))
					throw new FileNotFoundException(item.url);
				path = cache.getItemPath(item.url);
			}

			// Any type other than ringtone or notification goes to the Alarms folder.
			String folderName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_ALARMS;
			File dir = Environment.getExternalStoragePublicDirectory(folderName);
			// The copy keeps the source's file name, so a remote track is named after its cached
			// file's path.
			File file = new File(dir, new File(path).getName());
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();

			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// From Android 10 MediaStore places the file in the shared folder and opens it for writing
			boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
			if (scoped) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
			} else {
				// Before Android 10 the app writes the file itself, so the folder must exist and
				// DATA tells MediaStore where it lies.
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}

			// The row is inserted before any bytes are copied; from Android 10 the returned uri is
			// also the write target.
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

			// Both streams are closed by try-with-resources before the uri becomes the default, so
			// the sound is fully written when it is set.
			try (InputStream in = item.isAsset() ? getAssets().open(path) : new FileInputStream(path);
					OutputStream out = scoped ? resolver.openOutputStream(uri) : new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;

				// Copies in 8 KB chunks until read reports the end of the stream.
				while ((count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
			}

			// This writes a system setting; a refused write throws a RuntimeException, and the
			// result stays ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
		}

		// Receivers listen for PREFIX + "RINGTONE_SET" or PREFIX + "ERROR" through
		// LocalBroadcastManager, so only this process hears the result.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
	}
}

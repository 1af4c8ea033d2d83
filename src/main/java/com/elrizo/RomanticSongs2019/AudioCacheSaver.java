package com.elrizo.RomanticSongs2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder, and reports
 * SAVED, CANCELLED (destroyed meanwhile) or ERROR with the request's extras. Started as a
 * foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA = "com.elrizo.RomanticSongs2019.extra.";
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shares the cache service's notification id and its "audio_cache" channel.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this,
                "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /** Writes map to the file; the result is the broadcast's last name part. */
    final String save(AudioCacheMap map, File file) {
        if (cancelled) {
            return "CANCELLED";
        }
        try {
            map.write(file);
            return "SAVED";
        } catch (Exception e) {
            return "ERROR";
        }
    }

    final void reply(String broadcast, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(broadcast)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        reply("com.elrizo.RomanticSongs2019.AudioCacheSaver.broadcast."
                + (map != null ? save(map, getFileStreamPath(filename)) : "ERROR"), intent);
    }
}

package com.elrizo.RomanticSongs2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's files folder into a map registered under that
 * name, and reports LOADED, FILE_NOT_FOUND, CANCELLED (destroyed meanwhile) or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elrizo.RomanticSongs2019.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                map.read(file);
                result = "CANCELLED";
                if (!cancelled) {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.elrizo.RomanticSongs2019.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}

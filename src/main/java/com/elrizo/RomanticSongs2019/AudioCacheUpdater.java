package com.elrizo.RomanticSongs2019;

import android.content.Intent;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the map read from the file) and saves the file; reports SAVED, CANCELLED
 * or ERROR with the request's extras (KEY, PATH, the autoplay ones).
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        File file = getFileStreamPath(filename);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                if (file.exists()) {
                    map.read(file);
                }
            }
            map.setItemPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setItemDownloaded(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            result = save(map, file);
        } catch (Exception e) {
            result = "ERROR";
        }
        reply("com.elrizo.RomanticSongs2019.AudioCacheUpdater.broadcast." + result, intent);
    }
}

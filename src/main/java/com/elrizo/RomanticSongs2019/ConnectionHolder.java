package com.elrizo.RomanticSongs2019;

/**
 * A holder of cache connections, told of each cache item's status change.
 */
public interface ConnectionHolder {
    interface StatusListener {
        void onStatusChanged(String fileUriString, CacheItem.CacheState cacheState);
    }
}

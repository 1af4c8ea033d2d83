/*
 * Keeps one CacheItem per track URL key, in insertion order and capped at maxSize. Once the cap is
 * passed, the eldest record is dropped and its file deleted if it is pinned. Setters create a
 * record on first use through item; getters hand back a fresh unstored record for unknown keys.
 * State changes reach statusListener outside the lock. read and write move the whole map to and
 * from a JSON file with pinned, fileName, state and sizeKB per key.
 */
package com.elrizo.RomanticSongs2019;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache: a CacheItem per track URL, at most maxSize of them (the eldest is dropped and
 * its file deleted), stored as a JSON object keyed by URL.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fileURI, String path, boolean success);
    }

    /**
     * With maxSize 0, each insert makes size 1 > 0, so each new record is evicted at once and this
     * map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    ConnectionHolder.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each insert. With maxSize 2, adding a third key
                // makes size 3 and evicts the first-inserted key.
                if (size() <= maxSize) {
                    return false;
                }
                // Only pinned records have a downloaded file. The path is resolved before the
                // entry leaves the map, so the key still gives its fileName.
                if (eldest.getValue().pinned) {
                    String path = getItemPath(eldest.getKey());
                    boolean success = new File(path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(eldest.getKey(), path, success);
                    }
                }
                // The record is dropped even when the delete fails; the listener then gets success
                // false.
                return true;
            }
        };
    }

    /**
     * Storing a new record may evict the eldest one. Every caller holds the map's lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean isItemLoaded(String key) { return items.containsKey(key); }

    synchronized boolean isItemCached(String key) {
        CacheItem item = items.get(key);
        // This checks only that the record is pinned and has a file name; whether the file still
        // exists is checked by the caller.
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a detached record, so writes to it never reach the map.
        return item != null ? item : CacheItem.emptyItem();
    }

    CacheItem.CacheState getItemState(String key) { return getItem(key).state; }

    /** An item's key gives its file's path; anything else is taken as a file name in the cache folder. */
    synchronized String getItemPath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        String name = item != null ? item.fileName : keyOrFileName;
        // An empty file name yields an empty path, not the cache folder.
        return name.length() > 0 ? new File(getCachePath(), name).getPath() : "";
    }

    String getItemFileName(String key) { return getItem(key).fileName; }

    String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.elrizo.RomanticSongs2019/files/audio_cache").getPath();
    }

    /** Named after the URL's last segment, prefixed by the URL's hash so that each URL has its own file. */
    String makeItemPath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        // For example, a key ending in /song.mp3 gives the hex of the key's hashCode, then
        // _song.mp3. A URL with no path segment ends in _audio.
        return new File(getCachePath(), Integer.toHexString(key.hashCode()) + "_"
                + (segment != null ? segment : "audio")).getPath();
    }

    synchronized void setItemPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    void setItemStatus(String key, CacheItem.CacheState state) {
        CacheItem.CacheState oldState;
        synchronized (this) {
            CacheItem item = item(key);
            oldState = item.state;
            item.state = state;
        }
        // The listener is read once and called after the lock is released, and only on a real
        // change. Setting the same state twice reports once.
        ConnectionHolder.StatusListener listener = statusListener;
        if (listener != null && oldState != state) {
            listener.onStatusChanged(key, state);
        }
    }

    synchronized void setItemSize(String key, int sizeKB) { item(key).sizeKB = sizeKB; }

    void setItemStatusAndSize(String key, int sizeKB, CacheItem.CacheState state) {
        // The size is set first, so a listener that looks up the key on the state change sees the
        // new size.
        setItemSize(key, sizeKB);
        setItemStatus(key, state);
    }

    synchronized void setItemDownloaded(String key, boolean downloaded) { item(key).pinned = downloaded; }

    /** Adds the entries of other whose keys this map lacks. */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Both maps are locked. Entries are shared by reference, not copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void read(File file) throws IOException, JSONException {
        // The whole file is read into one array sized by the file's length.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            // Existing keys are overwritten field by field, and new keys go through item, so the
            // size cap holds while reading. A missing field throws JSONException, and an unknown
            // state name makes valueOf throw.
            CacheItem item = item(key);
            item.pinned = record.getBoolean("pinned");
            item.fileName = record.getString("fileName");
            item.state = CacheItem.CacheState.valueOf(record.getString("state"));
            item.sizeKB = record.getInt("sizeKB");
        }
    }

    synchronized void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("pinned", item.pinned)
                    .put("fileName", item.fileName).put("state", item.state.name())
                    .put("sizeKB", item.sizeKB));
        }
        // The JSON is built before the file is opened, so a JSONException leaves the old file as
        // it was.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}

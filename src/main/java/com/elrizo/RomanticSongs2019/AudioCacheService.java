/*
 * Keeps an in-memory map of cached audio items, starts downloads into it, and saves, loads or
 * merges that map through helper services, reporting every outcome as a local broadcast. Requests
 * arrive as start intents or as direct calls on the bound service; they start FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater with shared extra keys. Four inner
 * receivers, registered in onCreate, take those helpers' broadcasts, update item state and
 * re-broadcast the BROADCAST_* actions. The static cacheMaps registry hands maps to helpers by
 * file name. foregroundCount keeps the shared download notification up until the last request
 * ends, which then saves the map if it changed.
 */
package com.elrizo.RomanticSongs2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two entry points reach the same methods: bound clients get this instance through LocalBinder and
 * call the public item methods, and started clients send one of the ACTION_* intents handled in
 * onStartCommand.
 */
public class AudioCacheService extends Service implements ConnectionHolder {

    /**
     * Actions this service sends. Every outgoing intent also adds CATEGORY_DEFAULT, so a
     * listener's filter can include that category and still match.
     */
    private static final String BROADCAST_STATUS = "com.elrizo.RomanticSongs2019.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ERROR = "com.elrizo.RomanticSongs2019.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.elrizo.RomanticSongs2019.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_LOADED = "com.elrizo.RomanticSongs2019.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_DOWNLOADED = "com.elrizo.RomanticSongs2019.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.elrizo.RomanticSongs2019.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.elrizo.RomanticSongs2019.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_SAVED = "com.elrizo.RomanticSongs2019.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_DELETED = "com.elrizo.RomanticSongs2019.AudioCache.broadcast.DELETED";

    /**
     * Actions FileDownloaderReceiver listens for; the filter built in onCreate lists all five.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.elrizo.RomanticSongs2019.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.elrizo.RomanticSongs2019.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.elrizo.RomanticSongs2019.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.elrizo.RomanticSongs2019.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.elrizo.RomanticSongs2019.FileDownloader.broadcast.ERROR";

    /**
     * Saver outcomes; AudioCacheSaverReceiver acts on one only when its file name matches
     * savingFileName.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.elrizo.RomanticSongs2019.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.elrizo.RomanticSongs2019.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.elrizo.RomanticSongs2019.AudioCacheSaver.broadcast.ERROR";

    /**
     * Loader outcomes; each may carry EXTRA_MERGE_AND_DELETE, which routes it to the merge
     * handling instead of the normal load.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.elrizo.RomanticSongs2019.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.elrizo.RomanticSongs2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.elrizo.RomanticSongs2019.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.elrizo.RomanticSongs2019.AudioCacheLoader.broadcast.ERROR";

    /**
     * Updater outcomes, keyed by EXTRA_KEY holding the item URI.
     */
    private static final String UPDATER_BROADCAST_SAVED = "com.elrizo.RomanticSongs2019.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.elrizo.RomanticSongs2019.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.elrizo.RomanticSongs2019.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Action of the intent startUpdater sends to AudioCacheUpdater.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.elrizo.RomanticSongs2019.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Extra keys used both in requests to the helper services and in the broadcasts coming back;
     * for example EXTRA_FROM_URI is written into a download request and read again from every
     * downloader broadcast.
     */
    private static final String EXTRA_STATUS = "com.elrizo.RomanticSongs2019.extra.STATUS";
    private static final String EXTRA_FROM_URI = "com.elrizo.RomanticSongs2019.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.elrizo.RomanticSongs2019.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.elrizo.RomanticSongs2019.extra.FILE";
    private static final String EXTRA_OVERWRITE = "com.elrizo.RomanticSongs2019.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.elrizo.RomanticSongs2019.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.elrizo.RomanticSongs2019.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.elrizo.RomanticSongs2019.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FILENAME = "com.elrizo.RomanticSongs2019.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elrizo.RomanticSongs2019.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.elrizo.RomanticSongs2019.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.elrizo.RomanticSongs2019.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.elrizo.RomanticSongs2019.extra.TOTAL_BYTES";
    private static final String EXTRA_KEY = "com.elrizo.RomanticSongs2019.extra.KEY";
    private static final String EXTRA_PATH = "com.elrizo.RomanticSongs2019.extra.PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.elrizo.RomanticSongs2019.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.elrizo.RomanticSongs2019.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elrizo.RomanticSongs2019.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.elrizo.RomanticSongs2019.extra.MERGE_AND_DELETE";

    /**
     * Start actions accepted by onStartCommand; any other action does nothing and also returns
     * START_NOT_STICKY.
     */
    private static final String ACTION_START = "com.elrizo.RomanticSongs2019.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.elrizo.RomanticSongs2019.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.elrizo.RomanticSongs2019.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_DOWNLOAD = "com.elrizo.RomanticSongs2019.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.elrizo.RomanticSongs2019.AudioCache.action.DELETE";

    /**
     * Channel id for the download notification; the channel itself is created in onCreate on
     * Android O and later, and getNotificationBuilder uses the id.
     */
    private static final String CHANNEL_AUDIO_CACHE = "audio_cache";

    /**
     * Static registry from cache file name to map, created lazily by registerCache. It outlives
     * any one service instance and is read by getCache from other classes, hence the concurrent
     * map. startSave and switchCache add entries; mergeAndDelete removes them.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Capacity argument given to every AudioCacheMap this service creates, read through
     * getMaxCacheSize.
     */
    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * URIs of downloads this service started and has not yet seen end. Set to null whenever it
     * becomes empty, so every reader checks for null first. An entry normally stands for one unit
     * of foregroundCount.
     */
    private Set<String> pendingDownloads;
    /**
     * hasChangedSinceSave compares these two; status changes and loads move lastChangeTime
     * forward, and only a successful save moves lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of requests currently holding the foreground notification; raised in
     * startForegroundNotification and lowered, never below zero, in decrementForegroundCount.
     */
    private int foregroundCount;

    /**
     * Name of the file whose map is in cache. It is empty until switchCache runs, is the default
     * name for save and load requests, and is sent with each download so replies can be matched to
     * this map.
     */
    String currentFileName = "";
    /**
     * File now being saved, or empty. A second save of the same name is ignored while it is set,
     * and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * File now being loaded, or empty; loadCache refuses to start a second load of the same name
     * while it is set.
     */
    private String loadingFileName;
    /**
     * A load to run once the current save ends; each of the three saver outcomes starts it and
     * then clears it.
     */
    private String pendingLoadFileName = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The state goes out as the enum constant's name, so a receiver can turn it back with
     * CacheState.valueOf.
     */
    private void broadcastStatus(String fileUriString, CacheItem.CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, cacheState.name());
        intent.putExtra(EXTRA_FILE, fileUriString);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same URI and path keys as the download broadcasts, so one listener can read either
     * kind.
     */
    private void broadcastAlreadyInCache(String fileURI, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fileURI);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by deleteListener for deletions done inside the map and by deleteItem after its
     * own file removal.
     */
    final void broadcastDeleted(String fileURI, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fileURI);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fileURI, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fileURI);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that transfer has begun, not when the request is queued.
     */
    private void broadcastStartDownload(String fileURI, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fileURI);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty file string, used when no message or URI is at hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one item, carrying a readable message under EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fileUriString, String error) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, fileUriString);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Given to every map this service creates or adopts, so deletions the map performs itself are
     * reported with the same DELETED or error broadcasts as deleteItem uses.
     */
    private final AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleteResult(String fileURI, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(fileURI, path);
                    }
                    else {
                        // The resource string is formatted with the path, so the message names the
                        // file that could not be removed.
                        broadcastErrorMessage(fileURI, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Built as a field initializer, before onCreate runs; its statusListener is only attached in
     * onCreate, so status changes made before then are not broadcast.
     */
    AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Attached as statusListener to every current map. Each change stamps lastChangeTime, which
     * makes hasChangedSinceSave true until the next successful save, broadcasts the new state, and
     * then passes it on to externalStatusListener if one is set.
     */
    private ConnectionHolder.StatusListener statusBroadcaster =
            new ConnectionHolder.StatusListener() {
                @Override
                public void onStatusChanged(String fileUriString, CacheItem.CacheState cacheState) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatus(fileUriString, cacheState);
                    // The field is read once into a local, so the null check and the call use the
                    // same listener.
                    ConnectionHolder.StatusListener statusCallback =
                            externalStatusListener;
                    if (statusCallback != null) {
                        statusCallback.onStatusChanged(fileUriString, cacheState);
                    }
                }
            };

    /**
     * Optional second receiver of status changes; the broadcaster skips it while it is null.
     */
    private ConnectionHolder.StatusListener externalStatusListener;

    /**
     * Each call counts one more holder; because the notification id is always the same, repeated
     * calls replace one shared notification instead of adding new ones.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

        /**
         * Turns downloader broadcasts into cache state, notification updates and this service's
         * own broadcasts. A broadcast concerns this service when its cache file name equals
         * currentFileName or its URI is already an entry of the current map. The progress,
         * cancelled and error branches return; the downloading and downloaded branches fall
         * through, but since the actions differ only one branch runs.
         */
        public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra(
                    EXTRA_AUDIO_CACHE_FILENAME);
            // True only for downloads that enqueueDownload started while the same cache file was
            // current; a null name counts as not current.
            boolean isCurrentFile = (audioCacheFileName != null &&
                    audioCacheFileName.equals(currentFileName));

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fileUriString = intent.getStringExtra(EXTRA_FROM_URI);
                // Items neither sent for this cache file nor present in the map are skipped, so a
                // download requested elsewhere does not add entries here.
                if (fileUriString != null && fileUriString.length() > 0 &&
                        (isCurrentFile || cache.isItemLoaded(fileUriString))) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setItemStatus(fileUriString, CacheItem.CacheState.DOWNLOADING);
                    // enqueueDownload normally added the URI already; the set ignores the
                    // duplicate.
                    addPendingDownload(fileUriString);
                    broadcastStartDownload(fileUriString, filePath);
                }
            }

            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fileUriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUriString != null && fileUriString.length() > 0) {

                    // Mark, play and report for items that belong to the current map.
                    if (isCurrentFile || cache.isItemLoaded(fileUriString)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the status moves to DOWNLOADED.
                        cache.setItemDownloaded(fileUriString, true);
                        cache.setItemStatus(fileUriString,
                                CacheItem.CacheState.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The caller's PendingIntent fires here only when autoplay was asked for;
                        // a cancelled PendingIntent is ignored.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException cne) {
                                }
                            }
                        }

                        // Must be read before removePendingDownload, which would make
                        // isPendingDownload false. Example: a pending URI from another cache file
                        // gives true here, then is removed, and its count released below.
                        boolean decrementForeground = (isCurrentFile || isPendingDownload(fileUriString));

                        removePendingDownload(fileUriString);
                        broadcastDownloaded(fileUriString, filePath);

                        if (decrementForeground) {
                            decrementForegroundCount();
                        }
                    }

                    // A download sent for another cache file is passed on with action
                    // SET_DOWNLOADED, its file name, URI and path. This also runs when the URI is
                    // in the current map, so such an item is updated in both places; a null cache
                    // file name makes startUpdater return without doing anything.
                    if (!isCurrentFile) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(audioCacheFileName, fileUriString, filePath, intent);
                    }
                }
            }

            // Updates the shared notification in place; no broadcast is sent for progress.
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fileUriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUriString != null && fileUriString.length() > 0 &&
                        (isCurrentFile || cache.isItemLoaded(fileUriString))) {
                    // Missing extras read as 0, and setProgress takes the maximum first, then the
                    // current value. Example: 750000 of 3000000 bytes fills a quarter of the bar;
                    // a size above 2147483647 bytes wraps on the int cast.
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String progressText = "";
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filePath != null) {
                        // Only the last path segment is shown, for example song.mp3 from
                        // /cache/audio/song.mp3.
                        progressText = getFileNameFromPath(filePath);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(progressText)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Posting with the id used by startForeground changes the foreground
                    // notification itself rather than adding another one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // A cancelled download only changes the item state and releases the count if this
            // service counted it; no broadcast goes out.
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fileUriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUriString != null && fileUriString.length() > 0 &&
                        (isCurrentFile || cache.isItemLoaded(fileUriString))) {
                    // The count is released only for downloads this service is tracking, so a
                    // cancel for an untracked URI cannot lower foregroundCount twice.
                    cache.setItemStatus(fileUriString, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isPendingDownload(fileUriString)) {
                        removePendingDownload(fileUriString);
                        decrementForegroundCount();
                    }
                }
                return;
            }

            // A failed download marks the item ERROR, sends one error broadcast and releases the
            // count like a cancel.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fileUriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUriString != null && fileUriString.length() > 0 &&
                        (isCurrentFile || cache.isItemLoaded(fileUriString))) {
                    cache.setItemStatus(fileUriString, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // When the downloader supplied a message, it travels under EXTRA_FILE
                        // here, not under EXTRA_ERROR_MESSAGE as broadcastErrorMessage does;
                        // without a message the generic broadcastError goes out.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }

                    if (isCurrentFile || isPendingDownload(fileUriString)) {
                        removePendingDownload(fileUriString);
                        decrementForegroundCount();
                    }
                }
                return;
            }
        }
    }

    /**
     * Requires the cache file name, URI and path to be non-empty, otherwise nothing starts. Every
     * extra of the download broadcast is copied first, so values such as EXTRA_AUTOPLAY and
     * EXTRA_AUTOPLAY_INTENT travel on, and then the file name, key and path are written over any
     * copies. Starting as a foreground service means, on Android O and later, that
     * AudioCacheUpdater must call startForeground soon after it starts.
     */
    private void startUpdater(String audioCacheFilename, String fileUri, String filePath,
                              Intent downloadExtras) {
        if (audioCacheFilename == null || audioCacheFilename.isEmpty() ||
                fileUri == null || fileUri.isEmpty() ||
                filePath == null || filePath.isEmpty()) {
            return;
        }

        Intent intent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (downloadExtras != null) {
            intent.putExtras(downloadExtras.getExtras());
        }
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                audioCacheFilename);
        intent.putExtra(EXTRA_KEY, fileUri);
        intent.putExtra(EXTRA_PATH, filePath);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Finishes downloads that were handed to the updater because they belonged to another cache
     * file. Only this service's pending bookkeeping and broadcasts change here; the current map is
     * not touched.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }

                String path = intent.getStringExtra(EXTRA_PATH);

                // Autoplay fires here for downloads routed through the updater, using the
                // PendingIntent copied from the download broadcast.
                final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoPlay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra(
                            EXTRA_AUTOPLAY_INTENT);
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException cne) {
                        }
                    }
                }

                // DOWNLOADED is broadcast either way; only a URI this service is tracking also
                // leaves the pending set and releases its foreground count.
                if (isPendingDownload(key)) {
                    removePendingDownload(key);
                    broadcastDownloaded(key, path);
                    decrementForegroundCount();
                }
                else {
                    broadcastDownloaded(key, path);
                }
                return;
            }

            // A cancelled update sends no broadcast; it only releases a tracked download.
            if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }

                if (isPendingDownload(key)) {
                    removePendingDownload(key);
                    decrementForegroundCount();
                }
                return;
            }

            // A failed update is handled like a cancel: no broadcast, only the tracked download is
            // released.
            if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }

                if (isPendingDownload(key)) {
                    removePendingDownload(key);
                    decrementForegroundCount();
                }
                return;
            }
        }
    }

    /**
     * Acknowledges only the save this service started, found by matching savingFileName. Each of
     * the three outcomes clears savingFileName and then starts any load queued in
     * pendingLoadFileName, so a load never starts until the save before it has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Only success moves lastSaveTime, so after a cancelled or failed save
                    // hasChangedSinceSave stays true and the next save trigger tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null &&
                            pendingLoadFileName.length() > 0) {
                        // loadCache already clears pendingLoadFileName when the names match, so
                        // the clear below changes nothing in that case.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }

            if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null &&
                            pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }

            if (SAVER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // The generic error carries no file name, so listeners cannot tell which save
                    // failed.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null &&
                            pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
        }

    }

    /**
     * Applies loader results. A merge load folds the loaded map into the current one; a normal
     * load makes the loaded map current, but only when it is the load still awaited in
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // Merge results ignore loadingFileName. mergeAndDelete returns false when the
                    // name is the current file or no map is registered under it, and then no
                    // LOADED broadcast goes out.
                    if (merge) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }

                    // A normal load is applied if its file is the one last asked for, even when it
                    // is not the current one yet. A load overtaken by a load of another file is
                    // dropped, and loadingFileName keeps that other file's name.
                    if (filename.equals(loadingFileName)) {
                        // Passing true merges the entries of the map in use into the loaded one
                        // before the loaded map replaces it.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        // Stamping the change time makes the next save trigger write the merged
                        // map back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
                return;
            }

            // A cancel is reported only for the awaited load, and clearing loadingFileName lets
            // the same file be requested again.
            if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge, a missing file is recorded under its name so isNotFound reports it
                // from then on; nothing is broadcast.
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // For a normal load of the awaited file, a missing file is reported as a generic
                // error.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if (LOADER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A failed merge load is dropped without a broadcast and without a not-found mark,
                // so isNotFound stays false for that name.
                if (merge) {
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
        }
    }

    /**
     * Reads a flag from the private SharedPreferences named after this class, under the key
     * notfound_ plus the name; for cache.dat the key is notfound_cache.dat. An empty name returns
     * false, and the name must not be null because length() is called on it.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Sets the flag isNotFound reads; a null or empty name is ignored. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Releases one holder of the notification. Example: two downloads raise the count to 2; the
     * first ending leaves 1 and nothing else happens, the second reaches 0, saves the map if it
     * changed and removes the notification. Extra calls are clamped at 0 and save again only if
     * something changed.
     */
    private void decrementForegroundCount() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Returns what follows the last forward slash, or, only when there is none, the last
     * backslash. Examples: /a/b/song.mp3 gives song.mp3, C:\music\x.mp3 gives x.mp3, a name with
     * no separator comes back whole, and a trailing slash gives an empty string. A null path gives
     * an empty string.
     */
    static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }

        String filename = path;

        int slashIx = filename.lastIndexOf('/');
        if (slashIx < 0) {
            slashIx = filename.lastIndexOf('\\');
        }
        if (slashIx >= 0) {
            filename = filename.substring(slashIx + 1);
        }
        return filename;
    }

    /**
     * Saves under currentFileName only when something changed since the last successful save;
     * while currentFileName is empty, startSave ignores the call.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            saveCache(currentFileName);
        }
    }

    /**
     * Always saves the map in use, whatever file name is passed.
     */
    final void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * The saver intent carries only the file name, so the map is put in the registry first for the
     * saver to find by that name. A request for the name already being saved is dropped, but
     * another name replaces savingFileName, and outcomes of the earlier save are then ignored by
     * the saver receiver.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null ||
                filename.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Registers a map under a file name, or removes the name when the map is null; empty or null
     * names are ignored. A later call with the same name replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before any map has been
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        else return null;
    }

    /**
     * Makes the map registered under filename the current one. With none registered, an empty map
     * is registered and a load is requested; when this is called from the LOADED handler,
     * loadingFileName still equals filename, so that loadCache returns at once. Either way, both
     * listeners are attached so the new map reports to this service.
     */
    final void switchCache(String filename, boolean newCacheIsCurrent) {
        AudioCacheMap newCache = getCache(filename);

        if (newCache == null) {
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            cache.statusListener = statusBroadcaster;
            registerCache(filename, cache);
            loadCache(filename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusBroadcaster;

            // With newCacheIsCurrent, the entries of the map in use are merged into the incoming
            // map, so nothing recorded since the load was asked for is lost.
            if (newCacheIsCurrent && cache != null) {
                if (newCache != cache) {
                    newCache.mergeFrom(cache);
                }
            }
            cache = newCache;
        }

        // Set in both branches; from here on saves, downloads and the downloader's matching all
        // use the new name.
        currentFileName = filename;
    }

    // Adopts the cache loaded from filename as the current one, merging the current
    // entries into it, then deletes its file and marks it as gone.
    private boolean mergeAndDelete(String filename) {
        // The current file cannot be merged into itself, and a file whose load left no registered
        // map gives false.
        if (filename != null && filename.length() > 0 &&
                !filename.equals(currentFileName)) {
            final AudioCacheMap newCache = getCache(filename);

            if (newCache == null) {
                return false;
            }

            if (newCache != null) {
                newCache.deleteListener = deleteListener;
                newCache.statusListener = statusBroadcaster;

                if (newCache != cache && cache != null) {
                    newCache.mergeFrom(cache);
                }
                cache = newCache;
                // The adopted map is registered under the current name, not under filename, so the
                // merged entries are saved back to the current file.
                registerCache(currentFileName, cache);
            }

            // The file is looked up in the app's private files directory and removed in the
            // background; the result of the delete is not checked.
            File cacheFile = getFileStreamPath(filename);
            final String cachePath = cacheFile.getAbsolutePath();
            if (cacheFile.exists()) {
                FileDeleteTask.DeleteResultListener listener =
                        new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean success) {
                            }
                        };
                new FileDeleteTask(listener).execute(cachePath);
            }

            // Marking the name and dropping it from the registry means the merged file is not
            // merged or looked up again.
            markNotFound(this, filename);
            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(filename);
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns true when the download is already pending, the file is already cached, or a download
     * was started, and false otherwise. A pending URI returns before the foreground count is
     * raised, so each tracked URI holds at most one count.
     */
    public final boolean enqueueDownload(String fileUriString, boolean overwriteExisting,
                                   boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(fileUriString)) {
            return true;
        }
        // Foreground starts before the remaining checks, so the first request already shows the
        // shared notification. A request that starts no download releases its count again.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("").build());

        // Every early return below first calls decrementForegroundCount to undo the increment
        // above.
        if (cache == null) {
            decrementForegroundCount();
            return false;
        }

        if (fileUriString == null || fileUriString.length() <= 0) {
            decrementForegroundCount();
            return false;
        }

        // A cached entry counts only while its file still exists; if the file is gone, the item is
        // downloaded again. With overwriteExisting this check is skipped.
        if (!overwriteExisting && cache.isItemCached(fileUriString)) {
            String existingFilePath = cache.getItemPath(fileUriString);
            File existingFile = new File(existingFilePath);
            if (existingFile.exists()) {
                cache.setItemStatus(fileUriString, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fileUriString, existingFilePath);
                decrementForegroundCount();
                return true;
            }
        }

        // NetworkPolicy.isAllowed decides whether a download may start now; when it returns false
        // the request fails with no change to the item's state.
        if (!NetworkPolicy.isAllowed()) {
            decrementForegroundCount();
            return false;
        }

        // The item is QUEUED before its path is chosen, so listeners see it before the downloader
        // reports DOWNLOADING.
        cache.setItemStatus(fileUriString, CacheItem.CacheState.QUEUED);

        // Creates the map's cache directory and any missing parents; a directory that already
        // exists is fine.
        File audioCachePath = new File(cache.getCachePath());
        audioCachePath.mkdirs();

        // The map chooses the target path and stores it on the item, and the request below reads
        // it back from the item.
        String filePath = cache.makeItemPath(fileUriString);
        cache.setItemPath(fileUriString, filePath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, fileUriString);
        downloadIntent.putExtra(EXTRA_TO_PATH, cache.getItemPath(fileUriString));
        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        // The cache file name lets the downloader receiver match the reply to this map. If another
        // file has become current by then, the finished download is sent to AudioCacheUpdater
        // instead.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                currentFileName);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoPlayIntent != null) {
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }

        // The downloader is always told not to overwrite; overwriteExisting only controls whether
        // the cached-copy check above is skipped.
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                unacceptableTypes);
        startService(downloadIntent);
        // The URI becomes pending only after the request is sent; the downloader's replies arrive
        // later as broadcasts on the main thread.
        addPendingDownload(fileUriString);
        return true;
    }

    /**
     * These accessors forward to the current map and return an empty value when there is none, as
     * after onDestroy sets cache to null.
     */
    public final String getCachePath() {
        if (cache != null) {
            return cache.getCachePath();
        }
        else {
            return "";
        }
    }

    /**
     * With no map, a CacheItem.emptyItem() comes back instead of null.
     */
    public final CacheItem getItem(String fileUriString) {
        if (cache != null) {
            return cache.getItem(fileUriString);
        }
        else {
            return CacheItem.emptyItem();
        }
    }

    public final boolean isItemLoaded(String fileUriString) {
        if (cache != null) {
            return cache.isItemLoaded(fileUriString);
        }
        else {
            return false;
        }
    }

    public final boolean isItemCached(String fileUriString) {
        if (cache != null) {
            return cache.isItemCached(fileUriString);
        }
        else {
            return false;
        }
    }

    public final String getItemPath(String filename) {
        if (cache != null) {
            return cache.getItemPath(filename);
        }
        else {
            return "";
        }
    }

    public final String getItemFileName(String fileUriString) {
        if (cache != null) {
            return cache.getItemFileName(fileUriString);
        }
        else {
            return "";
        }
    }

    /**
     * Size values are passed in kilobytes to the map unchanged.
     */
    public final void setItemStatusAndSize(String fileUriString, int sizeKB,
                                     CacheItem.CacheState status) {

        if (cache != null) {
            cache.setItemStatusAndSize(fileUriString, sizeKB, status);
        }
    }

    public final void setItemSize(String fileUriString, int sizeKB) {
        if (cache != null) {
            cache.setItemSize(fileUriString, sizeKB);
        }
    }

    public final void setItemStatus(String fileUriString, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatus(fileUriString, status);
        }
    }

    /**
     * Pinning uses the same downloaded flag that finished downloads set and deleteItem clears.
     */
    public final void setItemPinned(String fileUriString, boolean pinned) {
        if (cache != null) {
            cache.setItemDownloaded(fileUriString, pinned);
        }
    }

    /**
     * A plain download: keeps an existing cached copy, no autoplay, no PendingIntent.
     */
    public final boolean downloadItem(String fileUriString) {
        return enqueueDownload(fileUriString, false, false, null);
    }

    /**
     * Returns true once a cached item has been found, before any file is removed. The outcome
     * comes later through DELETED or an error broadcast, and an item with an empty path returns
     * true with nothing changed.
     */
    public final boolean deleteItem(final String fileUriString) {
        if (cache == null) {
            return false;
        }
        if (fileUriString == null || fileUriString.length() <= 0) {
            return false;
        }
        if (!cache.isItemCached(fileUriString)) {
            return false;
        }

        final String path = cache.getItemPath(fileUriString);
        if (path != null && path.length() > 0) {
            File fileToDelete = new File(path);
            if (fileToDelete.exists()) {
                // Only a successful delete clears the downloaded flag and resets the state to
                // READY; on failure the item keeps its flag and an error names the path.
                FileDeleteTask.DeleteResultListener listener =
                        new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    cache.setItemDownloaded(fileUriString, false);
                                    cache.setItemStatus(fileUriString, CacheItem.CacheState.READY);
                                    broadcastDeleted(fileUriString, path);
                                }
                                else {
                                    broadcastErrorMessage(fileUriString,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                new FileDeleteTask(listener).execute(path);
            }
            else {
                cache.setItemDownloaded(fileUriString, false);
                cache.setItemStatus(fileUriString, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * A second request for the file already loading is dropped. The loader's answer is handled by
     * AudioCacheLoaderReceiver, which matches it against loadingFileName.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 ||
                filename.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFileName = filename;
        startService(intent);
        if (filename.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Example: with both times at 0, as right after creation, it is false; the first status change
     * makes it true until the next successful save.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so text and progress set for one notification remain on the builder
     * for the next build unless set again; enqueueDownload resets the text to empty.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), CHANNEL_AUDIO_CACHE)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False for a null URI and while the set is null, which is its state whenever nothing is
     * pending.
     */
    final boolean isPendingDownload(String fileUriString) {
        return (pendingDownloads != null && fileUriString != null &&
                pendingDownloads.contains(fileUriString));
    }

    /**
     * ArraySet ignores a URI that is already present, so repeated adds keep one entry.
     */
    private void addPendingDownload(String fileUriString) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fileUriString);
    }

    /**
     * Drops the set when it becomes empty, which readers treat the same as an empty set.
     */
    private void removePendingDownload(String fileUriString) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fileUriString);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Each bind gets a new LocalBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager, the notification channel, the initial map and the four
     * receivers. Each receiver is registered only if its field is null, and the saving and loading
     * names start empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_AUDIO_CACHE,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map that is missing or the shared EMPTY map is replaced with a new one owned by this
        // service.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }

        // Attaching the status listener here starts status broadcasts and change stamps for the
        // initial map.
        cache.statusListener = statusBroadcaster;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            saverFilter.addAction(SAVER_BROADCAST_CANCELLED);
            saverFilter.addAction(SAVER_BROADCAST_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            loaderFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
            loaderFilter.addAction(LOADER_BROADCAST_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            updaterFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            updaterFilter.addAction(UPDATER_BROADCAST_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered and the in-flight names cleared first, so the final save below is
     * not dropped because of a stale savingFileName; its outcome is no longer received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The map is saved only if it changed since the last successful save.
        saveCurrentCache();

        // Both listeners are detached, because the map may stay in the static registry after this
        // service is gone and must not call back into it.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart this service with
     * these intents if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }

        // With no name given, the save targets currentFileName; onlyIfChanged skips the save
        // unless something changed since the last successful save.
        if (ACTION_SAVE_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }
        // With no name given, the current file is reloaded; loadCache ignores an empty name and a
        // name already loading.
        if (ACTION_LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
            return START_NOT_STICKY;
        }

        // Starts a download with the caller's options; the boolean result of enqueueDownload is
        // not reported back to the caller.
        if (ACTION_DOWNLOAD.equals(action)) {
            String fileUriString = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(fileUriString, overwriteExisting, autoPlay, autoPlayIntent);
            return START_NOT_STICKY;
        }

        // Deletes the cached file for the URI; the outcome reaches listeners only through the
        // broadcasts deleteItem sends.
        if (ACTION_DELETE.equals(action)) {
            final String fileUriString = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fileUriString);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }
}

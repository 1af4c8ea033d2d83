/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one action intent
 * at a time, and reports each outcome through local broadcasts. A load reads a file through
 * PlaylistLoader and accepts it only if it is young enough, then hands it to AudioService. The
 * success broadcast stores it in the static currentPlaylist, which later expand and save intents
 * read. Expand rebuilds that playlist from string-array resources with PlaylistBuilder, and can
 * then save it. Every step records a PlaylistStatus in a field and in SharedPreferences, so other
 * components can query progress through the static readers. Cancel intents are caught in
 * onStartCommand on the main thread and set flags that the worker checks.
 */
package com.elrizo.RomanticSongs2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elrizo.RomanticSongs2019.Playlist.PlaylistBuilder;
import com.elrizo.RomanticSongs2019.Playlist.PlaylistBuilder.ExpanderState;
import com.elrizo.RomanticSongs2019.Playlist.PlaylistLoader;
import com.elrizo.RomanticSongs2019.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio577076_PlaylistManager extends IntentService {
  /**
   * Action strings share the PREF_NAME prefix, which getActionPrefix returns.
   */
  static final String ACTION_LOAD = "com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND = "com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE = "com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL = "com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.action.CANCEL";
  static final String BROADCAST_ERROR = "com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.ERROR";
  static final String BROADCAST_LOADED = "com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_NOT_LOADED = "com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_EXPANDED = "com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_SAVED = "com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Extra keys use a shorter prefix without the class tag, so getActionPrefix does not match them.
   */
  static final String EXTRA_PLAYLIST_FILENAME = "com.elrizo.RomanticSongs2019.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.RomanticSongs2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS = "com.elrizo.RomanticSongs2019.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = "com.elrizo.RomanticSongs2019.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID = "com.elrizo.RomanticSongs2019.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.elrizo.RomanticSongs2019.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.RomanticSongs2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.RomanticSongs2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.RomanticSongs2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Names the SharedPreferences file that holds the persisted status, and also forms the prefix of
   * the action and broadcast strings.
   */
  static final String PREF_NAME = "com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager";
  static final String PREF_STATUS = "STATUS";

  /**
   * Written by the worker thread and read by onDestroy and onStartCommand on the main thread,
   * hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile PlaylistLoader loader;
  private volatile PlaylistBuilder expander;
  /**
   * Static, so it outlives a service instance that stops between intents. broadcast,
   * broadcastExpanded and setCurrentPlaylist write it, and the expand and save actions read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a cancel intent and not cleared again, so it stays true for the rest of this
   * service instance.
   */
  private volatile boolean cancelled;

  /**
   * Returns null unless the loader finished without cancel or failure and the file is young
   * enough. If the loader is cancelled or fails without an exception, the status stays LOADING.
   * The local variable shadows the static field, so this method alone does not make the playlist
   * current.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist currentPlaylist = null;
    this.loader = new PlaylistLoader();
    if (loader != null) {
      try {
        long t0 = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!loader.isCancelled() && loader.state != LoaderState.FAILED) {
          // Age is the load start time minus the saved timestamp. For example, t0 = 100000 and a
          // timestamp of 40000 give 60000 ms, which the default one-day limit accepts. A timestamp
          // later than t0 gives a negative age, which is rejected unless the limit is
          // non-positive.
          long elapsed = t0 - loader.timestamp;
          // A non-positive max age accepts a playlist of any age
          if (maxAgeMillisecs <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillisecs)) {
            currentPlaylist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(currentPlaylist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return currentPlaylist;
  }

  public Audio577076_PlaylistManager() {
    super("Audio577076_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Get broadcast manager instance
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader field holds the playlist being written (see savePlaylist), so it is
    // left running.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.state == LoaderState.PENDING || loader.state == LoaderState.RUNNING)) {
      loader.state = LoaderState.CANCELLED;
    }
    if (expander != null && (expander.expanderState == ExpanderState.PENDING || expander.expanderState == ExpanderState.RUNNING)) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Load playlist in the background
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
        // The default of 86400000 ms is one day. createLoadIntent sends 0 instead, which accepts
        // any age.
        long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist currentPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
          // Cancellation wins over the load result, so a cancelled load reports CANCELLED_LOADING
          // even when a playlist was read.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (currentPlaylist != null) {
            broadcast(currentPlaylist, filename);
          } else {
            // The status extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a
            // still-LOADING state apart.
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        int filesResId, titlesResId, descsResId, trackTypesResId;
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = "";
        // Takes a snapshot of the static field, so a change made elsewhere during this pass does
        // not alter which playlist is expanded.
        final Playlist currentPlaylist = Audio577076_PlaylistManager.currentPlaylist;
        if (currentPlaylist != null) {
          playlistId = currentPlaylist.id;
          // A missing extra yields 0, which is not a valid resource id, so callers must supply all
          // four ids for getStringArray to succeed.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
          // An empty filename turns saving off. A null filename passes this test, and savePlaylist
          // then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename)
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist newPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
          } else if (currentPlaylist != null) {
            Resources res = this.getResources();
            if (res != null) {
              this.expander = new PlaylistBuilder(this);
              this.expander.id = currentPlaylist.id;
              this.expander.name = currentPlaylist.name;
              if (this.expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // Carries over index, shuffle, repeat and position, so playback resumes at the
                // same spot in the expanded list.
                this.expander.currentIndex = currentPlaylist.currentIndex;
                this.expander.shuffleMode = currentPlaylist.shuffleMode;
                this.expander.repeatMode = currentPlaylist.repeatMode;
                this.expander.position = currentPlaylist.position;
                newPlaylist = this.expander.setTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel that reached the builder takes precedence over a built playlist.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);
            broadcastExpanded(newPlaylist);
            // Saving overwrites the EXPANDED status with SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever is current. With no current playlist, or a null or empty filename, the
        // result is ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist currentPlaylist = Audio577076_PlaylistManager.currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
    // while the worker is still busy with an earlier intent. The cancel intent is still passed to
    // super, and its turn in onHandleIntent does nothing.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
      cancelled = true;
      if (loader != null) {
        loader.state = LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Filename and playlist id are added only when non-null. The status name tells receivers which
   * step failed, such as CANCELLED_EXPANDING or ERROR_SAVING.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    if (playlistId != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * As a side effect, this is the point where a loaded playlist becomes the shared current one.
   */
  private void broadcast(Playlist playlist, String filename) {
    if (playlist == null)
      return;
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastExpanded(Playlist playlist) {
    if (playlist == null)
      return;
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_EXPANDED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Replaces the current playlist with the expanded one, so a later ACTION_SAVE writes the
    // expanded version.
    currentPlaylist = playlist;
    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Reuses the loader field to hold a loader that wraps the playlist for writing. onDestroy skips
   * cancelling it while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Lets other components install a playlist as current without running a load.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These readers use the persisted status rather than the instance field, so they work from any
   * component whether or not the service is running.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * With no stored key the result is UNKNOWN. A stored name that is not a PlaylistStatus constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(PREF_STATUS)) {
        String name = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(name);
      }
    }
    return status;
  }

  /**
   * commit writes synchronously, so a readStatus call made after it returns sees the new value.
   */
  private void persistStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Updates the in-memory status for broadcasts and onDestroy, then the persisted copy for the
   * static readers.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus(PREF_STATUS, status);
  }

  /**
   * A max age of 0 disables the age check. A null or empty filename makes the load report
   * ERROR_LOADING.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio577076_PlaylistManager.class);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns, for example, "com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager." which starts
   * every ACTION_ and BROADCAST_ string above.
   */
  static public String getActionPrefix() {
    return PREF_NAME + ".";
  }

}

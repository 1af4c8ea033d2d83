package com.elrizo.RomanticSongs2019;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player: plays the playlist's tracks on a MediaPlayer, goes on at a track's end by the
 * repeat mode and play order, and broadcasts its state to the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.elrizo.RomanticSongs2019.";

	// The running instance, for the playlist manager's static calls.
	private static AudioService instance;

	public int queueIndex;

	private final Handler handler = new Handler();
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem item;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean streaming;
	// Set while an autoplay request waits for its playlist to load.
	private boolean startPlaying;
	private String pendingId;
	private int pendingIndex;

	/**
	 * The manager loaded a saved playlist: the running service adopts it and plays the track an
	 * autoplay request is waiting for.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService s = instance;

		if (s != null)
			s.handler.post(new Runnable() {
				public void run() {
					if (s.startPlaying && s.pendingId.equals(playlist.id)) {
						s.startPlaying = false;
						s.playlist = playlist;
						s.play(s.pendingIndex);
					}
				}
			});
	}

	/**
	 * The manager expanded a playlist again: the running service adopts it when it holds the same
	 * one and is not playing.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		final AudioService s = instance;

		if (s != null)
			s.handler.post(new Runnable() {
				public void run() {
					if (s.playlist != null && s.playlist.isSamePlaylist(playlist) && !s.isPlaying())
						s.playlist = playlist;
				}
			});
	}

	String getPlayAction() { return "com.elrizo.RomanticSongs2019.audio.action.PLAY"; }
	String getPauseAction() { return "com.elrizo.RomanticSongs2019.audio.action.PAUSE"; }
	String getStopAction() { return "com.elrizo.RomanticSongs2019.audio.action.STOP"; }
	String getPrevAction() { return "com.elrizo.RomanticSongs2019.audio.action.PREV"; }
	String getNextAction() { return "com.elrizo.RomanticSongs2019.audio.action.NEXT"; }

	Playlist getPlaylist() { return playlist; }
	void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	PlaybackState getPlaybackState() { return state; }
	String getTitle() { return item != null ? item.title : null; }
	AudioItem getCurrentItem() { return item; }
	boolean isPlaying() { return state == PlaybackState.Playing; }
	boolean isPaused() { return state == PlaybackState.Paused; }
	// No track loaded yet, or one being prepared: nothing is under way that an autoplay would cut.
	boolean isLoading() { return item == null || state == PlaybackState.Preparing; }
	boolean isStreaming() { return streaming; }
	boolean hasTrack() { return isPlaying() || isPaused(); }
	int getDuration() { return hasTrack() ? player.getDuration() : -1; }
	int getPosition() { return hasTrack() ? player.getCurrentPosition() : -1; }
	void setStartPlaying(boolean startPlaying) { this.startPlaying = startPlaying; }

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	void seekTo(int millis) {
		if (hasTrack()) {
			player.seekTo(millis);
			send(event("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		stop();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
			String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");

			// An autoplay for a playlist this service does not hold: have the manager load it,
			// and play once onPlaylistLoaded hands it over.
			if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
				pendingId = id;
				pendingIndex = index;
				startPlaying = true;

				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					startPlaying = false;
				}
			} else if (isPaused() && playlist != null && index == playlist.getCurrentIndex())
				resume();
			else
				play(index);
		} else if (getPauseAction().equals(action))
			pause();
		else if (getStopAction().equals(action))
			stop();
		else if (getPrevAction().equals(action))
			previous();
		else if (getNextAction().equals(action))
			next();

		return START_NOT_STICKY;
	}

	void play(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(Math.max(index, 0));
			load();
		}
	}

	void pause() {
		if (isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	void resume() {
		if (isPaused()) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	void previous() {
		if (playlist != null && playlist.previous())
			load();
	}

	void next() {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
			load();
	}

	/**
	 * Opens the playlist's current track: an asset under the playlist's folder, else the file the
	 * cache holds downloaded, else the URL as a stream.
	 */
	private void load() {
		release();
		item = playlist.getCurrentItem();

		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		streaming = false;

		setState(PlaybackState.Preparing);
		send(event("TRACK_CHANGED"));
		send(event("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));

		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);

				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");

				if (cache != null && cache.isItemCached(item.url)
						&& new File(cache.getItemPath(item.url)).exists())
					player.setDataSource(cache.getItemPath(item.url));
				else {
					streaming = true;
					player.setDataSource(item.url);
				}
			}
			player.prepareAsync();
		} catch (IOException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist.advance(Playlist.AdvanceReason.TRACK_END))
			load();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		// Sent after Stopped, which blanks the title, so the message stays on the title line.
		send(event("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, item.title)));
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;

		if (playlist != null)
			playlist.playbackState = newState;

		send(event("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
	}

	private static Intent event(String name) {
		return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}

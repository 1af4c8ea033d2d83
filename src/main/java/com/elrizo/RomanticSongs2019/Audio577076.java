/*
 * Runs a music list screen: it shows the tracks of one playlist in a RecyclerView with play,
 * pause, previous, next, shuffle and repeat controls, while playback, caching and playlist loading
 * run in separate services. Commands go out as started-service intents to AudioService,
 * AudioCacheService and Audio577076_PlaylistManager. Results come back as local broadcasts to
 * inner receivers, which onStart registers and onStop unregisters, along with binding and
 * unbinding both services. The `playlist` field is the activity's own copy;
 * isPlayingCurrentPlaylist compares it with the service's playlist, and most UI updates apply only
 * when the two match. Shuffle and repeat modes are kept in shared preferences and copied onto each
 * playlist the activity builds or receives. When the cache service connects, CacheSyncTask checks
 * each track's cache entry against the files on storage and against the current playback state.
 */
package com.elrizo.RomanticSongs2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons and as the row-click and row-menu listener of
 * AudioListAdapter, so view clicks and list callbacks all end in this one class and share its
 * playlist and service fields.
 */
public class Audio577076 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

	/**
	 * Turns the audio service's broadcasts into UI changes: play state, seek position, now-playing
	 * text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String stateStr;
			final AudioService.PlaybackState state;

			// Broadcasts are dropped while no service is bound or while it plays a playlist other
			// than this activity's, so playback started from another screen does not change this
			// one.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.elrizo.RomanticSongs2019.broadcast.STATE_CHANGED".equals(action)) {
				stateStr = intent
						.getStringExtra("com.elrizo.RomanticSongs2019.extra.STATE");
				intent.getIntExtra("com.elrizo.RomanticSongs2019.extra.PLAYER_TYPE", 0);

				// The extra must hold an exact PlaybackState constant name: valueOf throws
				// NullPointerException when the extra is missing and IllegalArgumentException for
				// an unknown name.
				state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state) {
				// A track that is still preparing already counts as playing for the buttons; the
				// seek bar and elapsed time are reset to zero until position broadcasts arrive.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getTitle());
					updatePlayPauseButtons(true);
					startBlink();

					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					startBlink();
					break;
				// While paused, resumeBlink restarts the blinking of the elapsed time unless its
				// task is already running.
				case Paused:
					updatePlayPauseButtons(false);
					resumeBlink();
					break;
				case Stopped:
					// onStop clears the seek bar reference, so it is looked up again here before
					// it is reset.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					startBlink();
					// Clears the title after a stop unless it already shows the no-track text;
					// statusText here is the activity field, not a local.
					if ((statusText != null)
							&& (!statusText
									.equals(getString(R.string.no_track))))
						setTrackTitle("");
					break;
				default:
					break;
				}

				// Each handled state change redraws all rows so the per-track indicators follow
				// the service; recyclerView is expected to be set, as onCreate does.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.elrizo.RomanticSongs2019.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions only move the seek bar once refreshPlayerUi has found it; the same
				// value is formatted as the elapsed time.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra(
							"com.elrizo.RomanticSongs2019.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.elrizo.RomanticSongs2019.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// The local statusText below shadows the field, which is why the current title is
				// read through Audio577076.this.
				final String newStatus;
				String statusText = intent
						.getStringExtra("com.elrizo.RomanticSongs2019.extra.NOW_PLAYING_TEXT");

				// Missing or empty text shows the no-track string. Non-empty text is blanked when
				// the service is stopped and a real title is already shown: stopped, shown title
				// "Song A", incoming "Song B" gives an empty title line.
				if ((statusText != null) && (statusText.length() != 0)) {
					if (audioService != null)
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							String currentTitle = Audio577076.this.statusText;

							if ((currentTitle != null)
									&& (!currentTitle
											.equals(getString(R.string.no_track)))) {
								statusText = "";
							}
						}
					newStatus = statusText;
				} else
					newStatus = getString(R.string.no_track);
				setTrackTitle(newStatus);
			} else if (!"com.elrizo.RomanticSongs2019.broadcast.TRACK_CHANGED".equals(action)
					&& "com.elrizo.RomanticSongs2019.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED is registered but matches no branch, so it changes nothing here;
				// an ERROR broadcast shows its message in the title line, and a missing message
				// leaves the title as it was.
				final String errorMsg = intent
						.getStringExtra("com.elrizo.RomanticSongs2019.extra.ERROR_MESSAGE");

				if (errorMsg != null)
					setTrackTitle(errorMsg);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.elrizo.RomanticSongs2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.elrizo.RomanticSongs2019.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results. No playlist is read from the intent: LOADED and
	 * EXPANDED take Audio577076_PlaylistManager.getCurrentPlaylist(), so the broadcast only
	 * signals that this static value is ready.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;

				// Decided before `playlist` is replaced, so the service is compared with the old
				// playlist: the service gets the loaded one directly only if it is bound and holds
				// no playlist or the same one.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService
								.getPlaylist().isSamePlaylist(playlist)))
					updateService = false;

				// The modes are read first and stamped onto the loaded playlist, so the saved file
				// cannot override the user's shuffle and repeat choice; both getters prefer the
				// values in shared preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio577076_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist aligns the loaded playlist's current index and playback
					// state with what the service is playing before handing it over.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writing the loaded playlist back also makes it the manager's static current
					// playlist again, because savePlaylist sets that before starting the save.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}

					refreshPlayerUi();

					// The playing branch of refreshPlayerUi leaves the blink alone, so a service
					// paused on this playlist needs resumeBlink to keep the elapsed time flashing.
					if ((audioService != null)
							&& isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
						resumeBlink();
				}
			} else if ("com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is rebuilt from the track resources
				// instead, which also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Mirrors the loaded case but does not save, since expandPlaylist asked the
				// manager to save after expanding, and does not refresh the player UI; the spinner
				// is collapsed even when no playlist came back.
				boolean updateService = true;

				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService
								.getPlaylist().isSamePlaylist(playlist)))
					updateService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio577076_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}

				collapseRefreshAction();

			} else if (!"com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, stopping the refresh spinner; a status name
				// that is not a PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				String stateStr = intent
						.getStringExtra("com.elrizo.RomanticSongs2019.PlaylistManager.extra.STATUS");

				if (stateStr != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(stateStr);

					switch (state) {
					case ERROR_EXPANDING:
						collapseRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs off the UI thread to bring each track's cache entry in line with the files on storage
	 * and, when the audio service is bound, with the current play state. The `activity` field must
	 * be set before execute; the Boolean result tells onPostExecute whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {
		Audio577076 activity;

		@Override
		protected final Boolean doInBackground(Void... args) {
			boolean updateNeeded = false;

			// Without a playlist or a bound cache service there is nothing to compare, and the
			// task reports no change.
			if ((activity.playlist != null)
					&& (activity.audioCacheService != null)) {
				AudioItem currentTrackItem;
				String extStorageState = Environment
						.getExternalStorageState();
				boolean extStorageReady = false;
				boolean autoDownloadAllowed;
				boolean playlistPlaying;
				int trackCount;

				// A read-only mount still counts as ready, because the checks below only test
				// whether cached files exist.
				if (Environment.MEDIA_MOUNTED.equals(extStorageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY
								.equals(extStorageState))
					extStorageReady = true;

				autoDownloadAllowed = NetworkPolicy.isAutoDownloadAllowed();

				// With the audio service bound, the loop also updates play states and starts
				// queued downloads; the else branch only checks pins and downloaded files.
				if (activity.audioService != null) {
					playlistPlaying = activity.playlist
							.isSamePlaylist(activity.audioService
									.getPlaylist());

					// When the service plays another playlist, AudioItem.empty() becomes the
					// current item and playlistPlaying stays false, so the current-track update
					// below is skipped for every track.
					if (playlistPlaying)
						currentTrackItem = activity.audioService
								.getCurrentItem();
					else
						currentTrackItem = AudioItem.empty();

					trackCount = activity.playlist.size();

					// isCancelled is checked on each pass, so onStop's cancel ends the loop at the
					// next track; null items are skipped.
					for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
						AudioItem playerItem;
						String itemUrl;
						boolean isCurrentTrack;

						playerItem = activity.playlist.getItem(i);

						if (playerItem != null) {
							itemUrl = playerItem.url;
							// A track matches the service's current item by normalized URL
							// compared without case; a null URL on either side means no match.
							isCurrentTrack = (currentTrackItem != null
									&& playerItem.url != null && currentTrackItem.url != null) ? AudioItem
									.normalizeUrl(playerItem.url)
									.equalsIgnoreCase(
											AudioItem
													.normalizeUrl(currentTrackItem.url))
									: false;

							if (activity.audioCacheService
									.isItemLoaded(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(itemUrl);

								// A pinned entry loses its pin when its file cannot be confirmed:
								// no file name, storage not mounted, or no file at the path. With
								// storage unmounted, every pinned entry is unpinned.
								if (cacheItem.pinned) {
									boolean fileExists = false;

									if (extStorageReady
											&& ((activity.audioCacheService) != null)
											&& (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0)) {
										File file = new File(
												activity.audioCacheService
														.getItemPath(cacheItem.fileName));

										if (file.exists())
											fileExists = true;
									}

									if (!fileExists) {
										activity.audioCacheService
												.setItemPinned(itemUrl, false);
										updateNeeded = true;
									}
								} else {
									// An unpinned entry marked DOWNLOADED is pinned when its file
									// exists and reset to NONE when it does not; both outcomes
									// count as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;

										if ((extStorageReady)
												&& ((activity.audioCacheService) != null)
												&& (cacheItem.fileName != null)
												&& (cacheItem.fileName.length() > 0)) {
											File file = new File(
													activity.audioCacheService
															.getItemPath(cacheItem.fileName));

											if (file.exists())
												fileExists = true;
										}

										if (fileExists)
											activity.audioCacheService
													.setItemPinned(itemUrl,
															true);
										else
											activity.audioCacheService
													.setItemStatus(itemUrl,
															CacheItem.CacheState.NONE);

										updateNeeded = true;
									}
								}

								// Queued entries start downloading only when NetworkPolicy allows
								// automatic downloads and the track is downloadable and not live;
								// otherwise they stay queued.
								CacheItem.CacheState state = cacheItem.state;

								if (autoDownloadAllowed
										&& (state == CacheItem.CacheState.QUEUED)) {
									if (playerItem.isDownloadable() && !playerItem.trackType.isLive()) {
										activity.audioCacheService
												.downloadItem(playerItem.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING)) {
									// An entry still marked playing or streaming is set to STOPPED
									// once the service plays another playlist or another track of
									// this one.
									if ((!playlistPlaying) || (!isCurrentTrack)) {
										activity.audioCacheService
												.setItemStatus(itemUrl,
														CacheItem.CacheState.STOPPED);
										updateNeeded = true;
									}
								}
							}

							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state continue
							// skips the write and leaves the entry as it was.
							if (playlistPlaying && isCurrentTrack) {
								CacheItem.CacheState newState;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused())
									newState = CacheItem.CacheState.PAUSED;
								else
									continue;

								activity.audioCacheService.setItemStatus(itemUrl,
										newState);
								updateNeeded = true;
							}
						}
					}
				} else {
					// Without the audio service, only pins and downloaded files are checked; play
					// states and queued downloads are not touched.
					trackCount = activity.playlist.size();

					for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
						AudioItem playerItem;
						String itemUrl;

						playerItem = activity.playlist.getItem(i);

						if (playerItem != null) {
							itemUrl = playerItem.url;

							if (activity.audioCacheService.isItemLoaded(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(itemUrl);

								if (cacheItem.pinned) {
									boolean fileExists = false;

									if (extStorageReady
											&& ((activity.audioCacheService) != null)
											&& (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0)) {
										File file = new File(
												activity.audioCacheService
														.getItemPath(cacheItem.fileName));

										if (file.exists())
											fileExists = true;
									}

									if (!fileExists) {
										activity.audioCacheService
												.setItemPinned(itemUrl, false);
										updateNeeded = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;

										if ((extStorageReady)
												&& ((activity.audioCacheService) != null)
												&& (cacheItem.fileName != null)
												&& (cacheItem.fileName.length() > 0)) {
											File file = new File(
													activity.audioCacheService
															.getItemPath(cacheItem.fileName));

											if (file.exists())
												fileExists = true;
										}

										if (fileExists)
											activity.audioCacheService
													.setItemPinned(itemUrl,
															true);
										else
											activity.audioCacheService
													.setItemStatus(itemUrl,
															CacheItem.CacheState.NONE);

										updateNeeded = true;
									}
								}
							}
						}
					}

				}
			}

			return updateNeeded;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task changes nothing on screen; otherwise a reported change redraws
			// every row so the list shows the updated entries.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean enabledFlag = true;

	private static ParentNavHelper parentNavHelper = new ParentNavHelper();

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even while the title view is missing; it is saved
	 * across recreation and compared with the no-track string to decide whether a title may be
	 * replaced.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset and texts of the track-info dialog, filled by showTrackInfo and read by
	 * onPrepareDialog; they are saved and restored so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog shows; it is saved across
	 * recreation so the fetch restarts, and is null when nothing is pending.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info loader, kept so that cancelling the progress dialog or onDestroy can stop it.
	 */
	AsyncLoader trackInfoTask;
	/**
	 * URL that isDifferentFromLastBad compares against; a live track whose URL equals it gets
	 * empty metadata without a fetch.
	 */
	volatile String lastBadUrl;
	/**
	 * True when Playlist.isExpandable reports that the playlist manager builds the track list; it
	 * enables loading, saving in onStop and expanding again in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are available; it is
	 * cleared after each such check.
	 */
	private boolean playFromStart;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it; it is also saved across recreation.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
	 */
	private boolean needsRefresh;

	boolean showingTrackInfo;
	/**
	 * Position of this class in the activity_000_classes array, or -1 when it is not found; passed
	 * to AppInfo.getAppName for the share fallback text.
	 */
	int parentIndex = -1;

	private Playlist playlist;
	private ConnectionHolder cacheSession;

	/**
	 * Sound type (PERM_RINGTONE, PERM_NOTIFICATION or PERM_ALARM) and track waiting for a
	 * permission grant; -1 in both means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingItemIndex = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the controls; applyToolbarColors replaces both from the toolbar theme or the
	 * swatch.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * bindingPending stops onStart from binding again while a bind is in flight; onStop clears
	 * both when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * Switches for the context-menu entries and the share action; each is checked both when the
	 * menu is built and when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the elapsed-time blink: the next blink run shows the time when true and hides it
	 * when false.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity on the UI thread, so runnables posted to it, such as the one in
	 * showTrackInfo, run there.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played once,
	 * when the service connects or the playlist view refreshes, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Sets a track as ringtone, notification or alarm sound once storage write permission is
	 * present. The permission prompt's request code is the sound type itself, so
	 * onRequestPermissionsResult can tell which sound to set; the track index waits in
	 * pendingItemIndex.
	 */
	private void applySoundWithPermission(int type, int itemIndex) {
		pendingPermissionCode = type;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the prompt is requested only after the user
			// confirms the dialog; declining, any other button or cancelling clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
									.requestPermissions(
											Audio577076.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionCode);
							break;
						default:
							pendingPermissionCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				// Without a rationale the system prompt opens directly; the pending fields stay
				// set for onRequestPermissionsResult.
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								type);
			}
		} else {
			// With permission present, the PERM_* type maps onto the matching RingtoneManager
			// type; any other type does nothing, and the pending fields are cleared in every case.
			switch (type) {
			case PERM_RINGTONE:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERM_NOTIFICATION:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERM_ALARM:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Hands the activity's playlist to the service, replacing whatever it held, and plays the
	 * playlist's current index, or index 0 when there is no playlist.
	 */
	private ImageButton.OnClickListener playButtonListener = new ImageButton.OnClickListener() {
		public void onClick(View v) {
			if (audioService != null) {
				Intent playIntent;

				audioService.setPlaylist(playlist);
				audioService.queueIndex = 0;

				playIntent = new Intent(audioService.getPlayAction(), null,
						Audio577076.this, audioService.getClass());

				playIntent.putExtra("com.elrizo.RomanticSongs2019.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.elrizo.RomanticSongs2019.extra.PLAYER_TYPE", 0);

				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
	};

	/**
	 * Pause and stop reach the service as start intents using the action names the service
	 * supplies; with no bound service the click is ignored.
	 */
	private ImageButton.OnClickListener pauseButtonListener = new ImageButton.OnClickListener() {
		public void onClick(View v) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, Audio577076.this, audioService.getClass());

				startService(pauseIntent);
			}
		}
	};

	private ImageButton.OnClickListener stopButtonListener = new ImageButton.OnClickListener() {
		public void onClick(View v) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio577076.this, audioService.getClass());

				startService(stopIntent);
			}
		}
	};

	/**
	 * Previous and next move the service when it plays this playlist; otherwise only the local
	 * selection moves and the list redraws, without starting playback. With no playlist a toast
	 * says so.
	 */
	private ImageButton.OnClickListener prevButtonListener = new ImageButton.OnClickListener() {
		public void onClick(View v) {
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(),
						null, Audio577076.this, audioService.getClass());

				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Audio577076.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Same rules as previous; the local move passes AdvanceReason.MANUAL.
	 */
	private ImageButton.OnClickListener nextButtonListener = new ImageButton.OnClickListener() {
		public void onClick(View v) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, Audio577076.this, audioService.getClass());

				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Audio577076.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF; each change is saved and announced by a toast.
	 */
	private ImageButton.OnClickListener indicatorListener = new ImageButton.OnClickListener() {
		public void onClick(View v) {
			int viewId = v.getId();

			if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Runs when the cache service binds: it makes "audio_cache.dat" the service's current cache
	 * file, merges this activity's own cache file, then starts a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef
					.get();
			cacheServiceBound = true;

			AudioCacheService cacheService = audioCacheService;

			if ("audio_cache.dat".length() > 0) {
				// With a cache already loaded under another name, that cache is saved and
				// registered before switching. With one loaded under no name, or with no cache at
				// all, the service switches directly, and true is passed only in the unnamed case.
				if (cacheService.cache != null) {
					if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
						if ((cacheService.currentFileName == null)
								|| (cacheService.currentFileName.length() <= 0)) {
							cacheService.switchCache("audio_cache.dat", true);
						} else {
							cacheService.saveCache(cacheService.currentFileName);
							AudioCacheService.registerCache(cacheService.currentFileName, null);
							cacheService.switchCache("audio_cache.dat", false);
						}
					}
				} else {
					cacheService.switchCache("audio_cache.dat", false);
				}
			}

			// merge this activity's own cache file into the shared cache once
			if ("Audio577076_cache.dat".length() > 0
					&& !AudioCacheService.isNotFound(audioCacheService, "Audio577076_cache.dat")
					&& !"Audio577076_cache.dat".equals(audioCacheService.currentFileName)) {
				// The merge runs in the cache service's context with a merge-and-delete flag; it
				// is skipped when isNotFound reports the file or when that file is already the
				// current cache.
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);

				intent.putExtra("com.elrizo.RomanticSongs2019.extra.FILENAME",
						"Audio577076_cache.dat");
				intent.putExtra("com.elrizo.RomanticSongs2019.extra.MERGE_AND_DELETE", true);

				audioCacheService.startService(intent);
			}

			// A new sync task starts on every connection; onStop cancels the most recent one.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio577076.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flags are cleared; audioCacheService keeps its last reference.
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Takes the bound service, refreshes the controls and settles which playlist object both sides
	 * use before any auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Playlist audioPlaylist;

			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			if ((audioService != null)
					&& isPlayingCurrentPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
				resumeBlink();

			// A non-empty service playlist that isSamePlaylist as ours replaces ours, so the
			// activity and the service share one object and its current index. A different
			// playlist is left alone, and an empty or missing one is replaced by ours.
			if ((playlist != null) && (audioService != null)) {
				audioPlaylist = audioService.getPlaylist();

				if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;

						audioService.queueIndex = 0;
						audioService.setStartPlaying(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView
								.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setStartPlaying(false);
				}

				// A track requested by the launch intent takes precedence over playing from the
				// start, and each is used once here. Both wait for a playlist, so with none they
				// stay set for refreshPlaylistView.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFromStart = false;
				} else if (playFromStart) {
					playTrackAt(0);
					playFromStart = false;
				}
			}

			// The indicators are set here because, when preferences are unavailable, the modes
			// fall back to the playlist's or the service's values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Each run shows the elapsed time when blinkOn is true and hides it otherwise, then flips
	 * blinkOn, so successive runs alternate.
	 */
	private DelayedTask blinkRunner = new DelayedTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position and reschedules itself one second later only while playing, so it
	 * stops by itself after a pause or stop. A position of -1 is written to the bar as is and
	 * shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();

					if (seekPos != -1) {
						seekBar.setProgress(seekPos);

						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);

						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Negative positions are ignored; any other position goes to playTrackAt.
	 */
	@Override
	public final void onTrackClicked(int position) {
		if (position < 0)
			return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Entries use the group id for the action and the item id for the track position, which
	 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
	 * share. The ringtone entry needs a phone radio, and the info entry needs a non-null item.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		AudioItem item;

		if ((playlist != null) && (playlist.isValidIndex(position))) {
			item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasCellularPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int themeColor,
			int toolbarTextColor) {
		// A theme color of -1 leaves the controls background unchanged; the text colors are
		// applied either way.
		if (themeColor != -1) {
			toolbarColor = themeColor;

			final LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);

			if (container != null)
				container.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(toolbarTextColor);
	}

	/**
	 * Chooses primaryColor for the main controls and texts, and secondaryColor, a blend of the
	 * toolbar theme colors with the primary, for the shuffle and repeat indicators when they are
	 * off. A text color of -1 asks for a contrast color from the toolbar theme; when that theme is
	 * missing, primaryColor keeps its earlier value.
	 */
	private void applyToolbarColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int themeId = ThemeUtils.resolveThemeRef(this,
					R.attr.toolbar_theme);

			if (themeId != 0) {
				toolbarTextColor = ThemeUtils.getContrastColor(ThemeUtils
						.getThemeColors(this, themeId));
				primaryColor = toolbarTextColor;
			}
		} else
			primaryColor = toolbarTextColor;

		// Without a toolbar theme, the secondary color equals the primary one, so indicators are
		// tinted the same whether on or off.
		secondaryColor = primaryColor;

		int themeId = ThemeUtils.resolveThemeRef(this,
				R.attr.toolbar_theme);

		if (themeId != 0) {
			secondaryColor = ThemeUtils.blendColors(
					ThemeUtils.getThemeColors(this, themeId), primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null)
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null)
			trackTitle.setTextColor(primaryColor);

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);

		if (timeCurrent != null)
			timeCurrent.setTextColor(primaryColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleInd = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleInd != null)
			shuffleInd
					.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatInd = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatInd != null)
			repeatInd.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = (TextView) findViewById(R.id.time_total);

		if (timeTotal != null)
			timeTotal.setTextColor(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only with a bound service whose playlist isSamePlaylist as the activity's; receivers,
	 * buttons and the seek bar use it to decide whether playback concerns this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null)
				&& (playlist != null) && playlist.isSamePlaylist(audioService
				.getPlaylist()));

	}

	/**
	 * A device without a TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE
	 * counts as no phone, which hides and refuses the ringtone option.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (tm == null)
				|| (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Unlike CacheSyncTask, a read-only mount counts as unavailable here.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index with an item, track not
	 * live, and for ringtones a phone radio; the first failure shows a toast and returns.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setAsSound(int position, int type) {
		AudioItem item;
		Intent serviceIntent;

		if (isExternalStorageMounted()) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			} else if (!playlist.isValidIndex(position) ||
								((item = playlist.getItem(position)) == null)) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			} else if (item.trackType.isLive()) {
				int typeResId;
				String msg;

				// The sound type only names the failure message: a live track with TYPE_ALARM
				// yields unable_to_set_live_stream filled with the alarm_sound string. A type
				// outside the three constants throws IllegalArgumentException.
				switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					typeResId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					typeResId = R.string.notification_sound;
					break;
				case RingtoneManager.TYPE_ALARM:
					typeResId = R.string.alarm_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
				}

				msg = getString(R.string.unable_to_set_live_stream,
						getString(typeResId));

				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				return;
			} else if ((!hasCellularPhone())
					&& (type == RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}

			serviceIntent = new Intent(this, SetRingtoneService.class);
			serviceIntent.putExtra(
					"com.elrizo.RomanticSongs2019.SetRingtoneService.AUDIO_ITEM", item);
			serviceIntent.putExtra("com.elrizo.RomanticSongs2019.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
			serviceIntent.putExtra("com.elrizo.RomanticSongs2019.SetRingtoneService.RINGTONE_TYPE",
					type);

			startService(serviceIntent);
		} else {
			int typeResId;
			String msg;

			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}

			msg = getString(R.string.unable_to_set_no_external_storage,
					getString(typeResId));

			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio577076_activity_title);
	}

	/**
	 * The SAVE intent carries only the file name; the playlist is handed over through the
	 * manager's static setCurrentPlaylist, which is set first so it is in place when the service
	 * starts.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.action.SAVE",
				null, this, Audio577076_PlaylistManager.class);
		serviceIntent.putExtra("com.elrizo.RomanticSongs2019.PlaylistManager.extra.FILENAME",
				"Audio577076_playlist.json");

		Audio577076_PlaylistManager
				.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * The menu item id is the track position and the group id is the action; an id of -1 or an
	 * unknown group goes to the superclass, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();

		if (itemIndex == -1)
			return super.onContextItemSelected(item);

		int groupIndex = item.getGroupId();
		Intent serviceIntent;

		switch (groupIndex) {
		case 1:
			// Setting a sound needs two grants in turn: the system write-settings permission,
			// checked here, and then storage write permission inside applySoundWithPermission.
			if (ringtoneEnabled) {
				if (canWriteSettings())
					applySoundWithPermission(PERM_RINGTONE, itemIndex);
				else
					requestWriteSettingsPermission(PERM_RINGTONE, itemIndex);
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings())
					applySoundWithPermission(PERM_NOTIFICATION, itemIndex);
				else
					requestWriteSettingsPermission(PERM_NOTIFICATION,
							itemIndex);
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings())
					applySoundWithPermission(PERM_ALARM, itemIndex);
				else
					requestWriteSettingsPermission(PERM_ALARM, itemIndex);
			}
			break;
		case 4:
			if (shareEnabled) {
				AudioItem playerItem;
				String intentText;
				Intent intent;

				// Share falls back to an app-name text when the item yields no label, and reports
				// a missing playlist or item with a toast.
				if (playlist != null) {
					if ((playerItem = playlist.getItem(itemIndex)) != null) {
						intentText = buildTrackLabel(playerItem);

						if (intentText.length() == 0)
							intentText = getString(R.string.listening_to,
									AppInfo.getAppName(
											this, parentIndex));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, intentText);
					} else {
						intent = null;

						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					intent = null;

					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null)
					startActivity(intent);
			}
			break;
		case 6: {
			AudioItem pendingItem;

			// The info fetch starts in onPrepareDialog, which reads pendingTrackInfoItem, so the
			// field is set before showDialog.
			if (playlist != null
					&& ((pendingItem = playlist.getItem(itemIndex)) != null)) {
				pendingTrackInfoItem = pendingItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			break;
		}
		// Queues a download that plays the track when it finishes. The play intent carries the
		// index, the playlist id, the manager prefix, the title when present and a PendingIntent
		// that reloads the saved playlist file, and it is itself wrapped in a PendingIntent.
		case 11:
			if (playlist != null) {
				AudioItem selectedItem = playlist
						.getItem(itemIndex);

				if ((selectedItem != null) && (selectedItem.isDownloadable())
						&& (!selectedItem.trackType.isLive())) {
					String itemUrl = selectedItem.url;
					// Each PendingIntent takes its own code from RequestCodes.nextCode;
					// PendingIntent matching ignores extras, so fresh codes keep an earlier one
					// with another track's extras from being returned.
					int requestCode = RequestCodes.nextCode();
					Intent downloadIntent;

					PendingIntent pendingIntent;
					Intent intent;
					Playlist currentPlaylist;
					String title;

					currentPlaylist = playlist;
					title = selectedItem.title;

					intent = new Intent("com.elrizo.RomanticSongs2019.audio.action.PLAY",
							null, this, AudioService.class);

					intent.putExtra("com.elrizo.RomanticSongs2019.extra.TRACK_INDEX",
							itemIndex);

					intent.putExtra("com.elrizo.RomanticSongs2019.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null) {
						intent.putExtra(
								"com.elrizo.RomanticSongs2019.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}

					intent.putExtra("com.elrizo.RomanticSongs2019.extra.PLAYLIST_MANAGER_PREFIX",
							Audio577076_PlaylistManager.getActionPrefix());

					if ((title != null) && (!title.isEmpty()))
						intent.putExtra("com.elrizo.RomanticSongs2019.extra.TITLE", title);

					Intent loadIntent = Audio577076_PlaylistManager
							.createLoadIntent(
									this,
									"Audio577076_playlist.json");

					intent.putExtra("com.elrizo.RomanticSongs2019.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));

					pendingIntent = PendingIntent.getService(this,
							requestCode, intent, 0);

					if (pendingIntent != null) {
						// A bound cache service queues the download directly; otherwise a DOWNLOAD
						// intent carries the URL, the autoplay flag and the play PendingIntent.
						if (audioCacheService != null)
							audioCacheService.enqueueDownload(itemUrl, false, true,
									pendingIntent);
						else {
							downloadIntent = new Intent(
									"com.elrizo.RomanticSongs2019.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							downloadIntent.putExtra(
									"com.elrizo.RomanticSongs2019.extra.FROM_URI", itemUrl);
							downloadIntent.putExtra(
									"com.elrizo.RomanticSongs2019.extra.AUTOPLAY",
									true);
							downloadIntent
									.putExtra(
											"com.elrizo.RomanticSongs2019.extra.AUTOPLAY_INTENT",
											pendingIntent);

							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Downloads without autoplay, directly through a bound cache service or through a DOWNLOAD
		// intent.
		case 12:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemIndex);

				if ((selectedItem != null) && selectedItem.isDownloadable()
						&& !selectedItem.trackType.isLive()) {
					if (audioCacheService == null) {
						serviceIntent = new Intent(
								"com.elrizo.RomanticSongs2019.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra(
								"com.elrizo.RomanticSongs2019.extra.FROM_URI",
								selectedItem.url);
						serviceIntent.putExtra(
								"com.elrizo.RomanticSongs2019.extra.AUTOPLAY",
								false);

						startService(serviceIntent);
					} else
						audioCacheService.downloadItem(selectedItem.url);
				}
			}
			break;
		// Cancels only entries that are QUEUED or DOWNLOADING, by sending FileDownloader a CANCEL
		// with the URL, the current time and the cache file name; this needs the cache service
		// bound.
		case 13:
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem selectedItem = playlist.getItem(itemIndex);

				if (selectedItem != null) {
					AudioCacheService cacheService = audioCacheService;
					String itemUrl = selectedItem.url;

					if ((cacheService.cache != null) && (itemUrl != null)
							&& (itemUrl.length() > 0)) {
						CacheItem.CacheState state = cacheService.cache
								.getItemState(itemUrl);

						if ((state == CacheItem.CacheState.QUEUED)
								|| (state == CacheItem.CacheState.DOWNLOADING)) {
							Intent cancelIntent = new Intent(
									"com.elrizo.RomanticSongs2019.FileDownloader.action.CANCEL",
									null, cacheService.getApplicationContext(),
									FileDownloader.class);

							cancelIntent.putExtra(
									"com.elrizo.RomanticSongs2019.extra.FROM_URI",
									itemUrl);
							cancelIntent.putExtra(
									"com.elrizo.RomanticSongs2019.extra.TIMESTAMP",
									System.currentTimeMillis());
							cancelIntent.putExtra(
									"com.elrizo.RomanticSongs2019.extra.AUDIO_CACHE_FILENAME",
									cacheService.currentFileName);

							cacheService.startService(cancelIntent);
						}
					}
				}
			}
			break;
		// Both groups play the track, as a row click does.
		case 14:
		case 15:
			playTrackAt(itemIndex);

			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the item is the active one of the playlist the service is
		// playing; other tracks are ignored.
		case 16:
			if ((audioService != null) && (playlist != null)
					&& (playlist.isSamePlaylist(audioService.getPlaylist()))
					&& (playlist.isActive(itemIndex))) {
				audioService.queueIndex = 0;
				audioService.setStartPlaying(false);

				serviceIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());

				startService(serviceIntent);
			}
			break;
		case 17:
			if ((audioService != null) && (playlist != null)
					&& (playlist.isSamePlaylist(audioService.getPlaylist()))
					&& (playlist.isActive(itemIndex))) {
				audioService.queueIndex = 0;
				audioService.setStartPlaying(false);

				serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(serviceIntent);
			}
			break;
		// Rewinds the active track to 0 and resets its cached size; for any other track only the
		// cached size is reset, which needs the cache service. The list is redrawn when anything
		// changed.
		case 18:
			if (audioService != null && playlist != null) {
				// This local shadows the needsRefresh field and only decides the redraw below.
				boolean needsRefresh = false;

				if ((playlist.isSamePlaylist(audioService.getPlaylist())
						&& (playlist.isActive(itemIndex)))) {
					audioService.queueIndex = 0;
					audioService.setStartPlaying(false);
					audioService.seekTo(0);

					if (audioCacheService != null)
						audioCacheService.setItemSize(playlist.getItemUrl(itemIndex), 0);

					needsRefresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getItemUrl(itemIndex), 0);
					needsRefresh = true;
				}

				if (needsRefresh) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletes the cached copy, directly when the cache service is bound or through a DELETE
		// intent.
		case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemIndex);

				if (selectedItem != null) {
					if (audioCacheService == null) {
						serviceIntent = new Intent(
								"com.elrizo.RomanticSongs2019.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra(
								"com.elrizo.RomanticSongs2019.extra.FROM_URI",
								selectedItem.url);

						startService(serviceIntent);
					} else
						audioCacheService.deleteItem(selectedItem.url);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * On return from the system write-settings screen, a pending sound request goes on to the
	 * storage-permission step when the grant is now present; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if ((pendingPermissionCode != -1)
						&& (pendingItemIndex != -1))
					applySoundWithPermission(pendingPermissionCode,
							pendingItemIndex);
			} else {
				pendingPermissionCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Forwards each control click to its listener field by view id; clicks from other views are
	 * ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int itemId = view.getId();

			if (itemId == R.id.play) {
				playButtonListener.onClick(view);
			} else if (itemId == R.id.pause) {
				pauseButtonListener.onClick(view);
			} else if (itemId == R.id.stop) {
				stopButtonListener.onClick(view);
			} else if (itemId == R.id.prev) {
				prevButtonListener.onClick(view);
			} else if (itemId == R.id.next) {
				nextButtonListener.onClick(view);
			} else if (itemId == R.id.indicator_shuffle) {
				indicatorListener.onClick(view);
			} else if (itemId == R.id.indicator_repeat) {
				indicatorListener.onClick(view);
			}
		}
	}

	/**
	 * Request code for the write-settings screen; it differs from the PERM_* codes used for
	 * permission prompts.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Builds the controls and the list, restores dialog and spinner state, then either asks the
	 * playlist manager for the playlist or builds it from resources. Binding to the services is
	 * left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;

		boolean needsAsyncLoad = false;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Audio577076_activity_title);

		// The controls layout is inflated into the stub at runtime; setInflatedId(View.NO_ID)
		// keeps the id of the inflated layout itself.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);

			View controlView;

			controlView = controlStub.inflate();

			if (controlView == null)
				controlStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleInd = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleInd != null) {
			shuffleInd.setOnClickListener(this);
		}

		ImageButton repeatInd = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatInd != null) {
			repeatInd.setOnClickListener(this);
		}

		// Later code calls recyclerView.getAdapter() without a null check, so the layout must
		// provide R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds this class in activity_000_classes by full name: the entry "Audio577076" in
		// package p matches "p.Audio577076". No match leaves -1.
		if (this.parentIndex == -1) {
			String[] parents = getResources().getStringArray(
					R.array.activity_000_classes);
			String className = getClass().getName();
			String parentClassNamePrefix = getPackageName() + ".";

			this.parentIndex = -1;

			for (int i = 0, last = parents.length; i < last; i++) {
				if (className.equals(parentClassNamePrefix + parents[i])) {
					this.parentIndex = i;
					break;
				}
			}
		}

		// The keys match onSaveInstanceState; a saved pending info item means a fetch was
		// interrupted, and it changes the load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState
					.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");

			if (pendingTrackInfoItem != null)
				needsAsyncLoad = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState
					.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		if ((intent = getIntent()) != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		playFromStart = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file with a
		// maximum age of 24 * 60 * 60 * 1000 = 86,400,000 ms, or with 0 while the info dialog
		// shows or a fetch is pending. Otherwise the playlist is built at once from the four track
		// arrays.
		if (Audio577076_PlaylistManager
				.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist
					.isExpandable(this);

			if (playlistExpandable) {
				needsRefresh = true;
				loadPlaylist((!showingTrackInfo && !needsAsyncLoad) ? 24 * 60 * 60 * 1000 : 0);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				
				Resources res;
				
				builder.id = "Audio577076/playlist_0";
				builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.READY;
				
				res = getResources();
				
				builder.setTracks(
						res.getStringArray(R.array.Audio577076_track_files),
						res.getStringArray(R.array.Audio577076_track_titles),
						res.getStringArray(R.array.Audio577076_track_descriptions),
						res.getStringArray(R.array.Audio577076_track_types));
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				
				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, its broadcast delivers the playlist later; after a
			// restore the flags come from the bundle instead, and the spinner restarts only for an
			// expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this);
				needsRefresh = playlistExpandable;
			}

			if (Audio577076_PlaylistManager
					.isExpanding(this))
				expandRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch.
		applyToolbarColors(-1);
	}

	/**
	 * showDialog keeps the dialogs it creates, so each is built once here and filled in
	 * onPrepareDialog; trackInfoView is kept for that step.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Audio577076.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int which) {
							Audio577076.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio577076.this.showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog)
					.setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog stops a running fetch and removes the
							// kept dialog, so the next showDialog builds it anew.
							if (Audio577076.this.trackInfoTask != null) {
								Audio577076.this.trackInfoTask.cancel(true);
								Audio577076.this.trackInfoTask = null;
								Audio577076.this.pendingTrackInfoItem = null;

								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Share is pinned as an always-visible action when enabled; the refresh item stays only when
	 * needsRefresh is set, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem
						.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
			menu.removeItem(R.id.share);

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressRunning)
				expandRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels the info loader and drops references; the services were already unbound in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle choices set handled to false, so the superclass also sees them; repeat choices count
	 * as handled only with a playlist, and without one the mode is not changed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		int itemId = item.getItemId();
		Intent serviceIntent;

		// Refresh saves the list position and rebuilds the playlist through the manager.
		if (itemId == R.id.refresh) {
			handled = true;

			saveListScroll();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

		} else {
			switch (itemId) {
			case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				handled = playlist != null;

				if (handled)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			case R.id.repeat_mode_single:
				handled = playlist != null;

				if (handled)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			case R.id.repeat_mode_all:
				handled = playlist != null;

				if (handled)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				AudioItem currentItem;
				String intentText;
				Intent intent;

				intentText = "";

				// Prefers the service's title and remote URL, then the playlist's current item
				// label, then an app-name text. Example: title "Song" and a remote URL give the
				// listening_to text for "Song", a space, then the URL.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTitle();

					if ((title != null) && (title.length() > 0)
							&& (!title.equals(getString(R.string.no_track))))
						intentText = getString(R.string.listening_to, title);

					currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.isRemoteUrl()) {
						if (intentText.length() > 0)
							intentText += ' ';

						intentText += currentItem.url;
					}
				} else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
					currentItem = playlist.getCurrentItem();

					intentText = buildTrackLabel(currentItem);
				}

				if (intentText.length() == 0)
					intentText = getString(R.string.listening_to, AppInfo
							.getAppName(this, parentIndex));

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, intentText);
				startActivity(intent);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(),
							null, Audio577076.this, audioService.getClass());

					startService(serviceIntent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
			}
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause so restoreListScroll can return to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListScroll();

		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the info fetch for the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView text;
		View divider;

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled when the dialog is not meant to be showing or its view was never
			// inflated.
			if (!showingTrackInfo || trackInfoView == null)
				break;

			text = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (text != null) {
				text.setText((!(trackInfoTitle != null && trackInfoTitle
						.length() > 0)) ? getString(R.string.track_has_no_title)
						: trackInfoTitle);
			}

			View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
			divider = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView
					.findViewById(R.id.artist_text);

			// Each section's heading, divider and text are shown only when its text is non-empty
			// and set to GONE otherwise; the title alone falls back to track_has_no_title.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);

				if (divider != null)
					divider.setVisibility(View.VISIBLE);

				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);

				if (divider != null)
					divider.setVisibility(View.GONE);

				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			divider = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView
					.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			divider = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView
					.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			divider = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);

				if (divider != null)
					divider.setVisibility(View.VISIBLE);

				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);

				if (divider != null)
					divider.setVisibility(View.GONE);

				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			divider = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView
					.findViewById(R.id.description_text);

			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollview = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);

					if (scrollview != null) {
						// The saved scroll offset is applied in a posted runnable, after the
						// dialog has laid out the description.
						scrollview.post(new Runnable() {
							@Override
							public final void run() {
								scrollview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}

			break;

		// Each time the progress dialog is prepared, a fetch starts for pendingTrackInfoItem; live
		// streams, assets and other URLs each use a different loader.
		case DIALOG_GETTING_TRACK_INFO:
			if (pendingTrackInfoItem != null) {
				final AudioItem pendingItem = pendingTrackInfoItem;
				AsyncLoader.OnAsyncLoadListener loadListener;

				if (pendingItem.trackType.isLive()) {
					// A live URL equal to lastBadUrl is not fetched again; the dialog opens with
					// empty metadata.
					if (isDifferentFromLastBad(pendingItem.url) == false) {
						showTrackInfo(pendingItem, TrackMetadata.empty());
					} else {
						loadListener = new AsyncLoader.OnAsyncLoadListener() {
							@Override
							public final void onAsyncLoad(Object loadedObj, Object param1, Object param2) {
								showTrackInfo((AudioItem) param1,
										(TrackMetadata) loadedObj);
							}

							@Override
							public final void onAsyncLoadCancelled(Object progress, Object param1, Object param2) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						};

						pendingTrackInfoItem = pendingItem;
						trackInfoTask = new MetadataFetchTask(loadListener);
						trackInfoTask.execute(pendingItem.url, pendingItem);
					}
				} else {
					pendingTrackInfoItem = pendingItem;

					loadListener = new AsyncLoader.OnAsyncLoadListener() {
						@Override
						public final void onAsyncLoad(Object loadedObj, Object param1, Object param2) {
							AudioItem audioItem;

							audioItem = (AudioItem) param1;

							if ((trackInfoTitle == null)
									|| (trackInfoTitle.length() == 0))
								trackInfoTitle = audioItem.title;

							showTrackInfo(audioItem, null);
						}

						@Override
						public final void onAsyncLoadCancelled (Object progress, Object param1, Object param2) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					};

					// An asset is opened as a file descriptor for TrackInfoLoader; if opening
					// fails, the dialog shows the item's own title and description instead.
					if (pendingItem.isAsset()) {
						trackInfoTask = new TrackInfoLoader(loadListener);

						try {
							String path = pendingItem.url;
							String rootFolder = (playlist != null) ? playlist.folder : null;

							// Asset tracks are opened relative to the playlist folder when one is
							// set. Example: folder "music" and url "a.mp3" open "music/a.mp3". After
							// a rotation the playlist may still be loading, and the track is opened
							// without a folder.
							if (rootFolder != null && !"".equals(rootFolder))
								path = rootFolder + "/" + path;

							AssetFileDescriptor assetDesc = getAssets().openFd(path);

							trackInfoTask.execute(assetDesc, pendingItem);

						} catch (IOException ex) {
							// The loader state is cleared before the posted fallback, so a later
							// prepare starts without a stale task.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
								handler.post(new Runnable () {
									@Override
									public final void run() {
										if ((trackInfoTitle == null)
												|| (trackInfoTitle.length() == 0))
											trackInfoTitle = pendingItem.title;

										showTrackInfo(pendingItem, null);
									}
								}
								);

							// Returns so that no loader runs after the failed open.
							return;
						}
					} else {
						// Any other non-live track is read from its URL by UrlMetadataTask.
						trackInfoTask = new UrlMetadataTask(loadListener);

						trackInfoTask.execute(pendingItem.url, pendingItem);
					}
				}
			} else if (handler != null)
				handler.post(new Runnable () {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				);
		}
	}

	/**
	 * Ticks the submenu entries that match the current modes; an unmatched repeat mode leaves
	 * repeat_mode_off ticked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();

			if (submenu != null) {
				shuffleMode = getShuffleMode();

				MenuItem shuffleModeItem = submenu
						.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);

				if (shuffleModeItem != null)
					shuffleModeItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();

			if (submenu != null) {
				repeatMode = getRepeatMode();

				int itemId = R.id.repeat_mode_off;

				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem repeatModeItem = submenu.findItem(itemId);

				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type set by applySoundWithPermission, and the track comes from
	 * pendingItemIndex. The pending fields are cleared after any result, including ones passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERM_RINGTONE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case PERM_NOTIFICATION: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case PERM_ALARM: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		pendingPermissionCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For an expandable playlist, the manager's last status decides: EXPANDED expands again, SAVED
	 * reloads with the one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus playlistState = Audio577076_PlaylistManager
					.readStatus(this);

			if (playlistState == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistState == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Set when the system retains state across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back; the dialog scroll offset is taken from the view only while
	 * the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);

			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three receivers, each guarded so a repeated onStart
	 * does not register or bind twice, then redraws the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindingPending blocks a second bind while the first connection callback has not yet
		// arrived.
		if ((!serviceBound) && (!bindingPending)) {
			Intent intent;

			bindingPending = true;
			intent = new Intent("com.elrizo.RomanticSongs2019.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.elrizo.RomanticSongs2019.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
			bindService(new Intent("com.elrizo.RomanticSongs2019.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter();

			filter.addAction("com.elrizo.RomanticSongs2019.broadcast.STATE_CHANGED");
			filter.addAction("com.elrizo.RomanticSongs2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elrizo.RomanticSongs2019.broadcast.POSITION_CHANGED");
			filter.addAction("com.elrizo.RomanticSongs2019.broadcast.TRACK_CHANGED");
			filter.addAction("com.elrizo.RomanticSongs2019.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter();

			filter.addAction("com.elrizo.RomanticSongs2019.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elrizo.RomanticSongs2019.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter();

			filter.addAction("com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Redraws with whatever service reference remains; the connection callback redraws again
		// once bound.
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the sync task, unbinds, unregisters, and drops the title view and seek bar so they are
	 * looked up again on return.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && (!Audio577076_PlaylistManager
				.isSavingOrExpanding(this)))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingPending = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		collapseRefreshAction();
	}

	/**
	 * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent;

		intent = new Intent("com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.action.LOAD", null, this,
				Audio577076_PlaylistManager.class);

		intent.putExtra(
				"com.elrizo.RomanticSongs2019.PlaylistManager.extra.FILENAME",
				"Audio577076_playlist.json");

		intent.putExtra(
				"com.elrizo.RomanticSongs2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Publishes a playlist with no tracks set, carrying this activity's id, owner, source and
	 * modes, as the manager's current playlist. Then it passes the four track-array resource ids
	 * and asks for a save after expanding; PLAYLIST_EXPANDED brings the result back.
	 */
	private void expandPlaylist() {
		Intent intent;
		Playlist intentPlaylist;

		intent = new Intent("com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio577076_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio577076/playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		
		intentPlaylist = builder.build();
		
		Audio577076_PlaylistManager.setCurrentPlaylist(intentPlaylist);

		intent.putExtra(
				"com.elrizo.RomanticSongs2019.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio577076_track_files);
		intent.putExtra(
				"com.elrizo.RomanticSongs2019.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio577076_track_titles);
		intent.putExtra(
				"com.elrizo.RomanticSongs2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio577076_track_descriptions);
		intent.putExtra(
				"com.elrizo.RomanticSongs2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio577076_track_types);
		intent.putExtra(
				"com.elrizo.RomanticSongs2019.PlaylistManager.extra.FILENAME",
				"Audio577076_playlist.json");

		intent.putExtra(
				"com.elrizo.RomanticSongs2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		expandRefreshAction();
	}

	/**
	 * When the menu item exists, the spinner starts now; otherwise progressRunning records the
	 * request for onCreateOptionsMenu.
	 */
	private void expandRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	/**
	 * progressRunning is cleared either way, so a later menu creation does not start the spinner.
	 */
	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressRunning = false;
	}

	/**
	 * Clears the fetch state at once, then on the UI handler replaces the progress dialog with the
	 * info dialog. Example: title "Song" with station "Radio" gives "Song", a blank line, then
	 * "Radio".
	 */
	private void showTrackInfo(final AudioItem item,
			final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (this.handler != null) {
			Runnable runnable = new Runnable() {
				@Override
				public final void run() {
					String newline = System.getProperty("line.separator");

					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Metadata that is neither null nor the shared empty instance adds the station
					// name and the status lines; the check is by identity, so only that exact
					// empty object counts as empty.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						trackInfoTitle = (metadata.getStationName().length() > 0) ? item.title
								+ newline
								+ newline
								+ metadata.getStationName()
								: item.title;

						trackInfoShoutcast = getString(
								metadata.online != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ newline
								+ getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners)
								+ newline
								+ getString(
										R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ newline
								+ getString(
										R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always cleared here, and the description comes
					// from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBad(item.url);
				}
			};

			this.handler.post(runnable);
		}
	}

	/**
	 * Builds the share text, or "" when the item has neither title nor URL. Example: title "Song",
	 * artist "A", album "B" gives "Listening to Song (A, B)". A remote URL is appended after a space.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";

		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				trackLabel = item.title;

				// Parts are joined with ", " in the order artist, album, year, skipping empty
				// ones: no artist, album "B" and no year give "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					trackLabel = item.title + " (";
					if (hasArtist) {
						trackLabel += artist;
						if (hasAlbum) {
							trackLabel += ", " + album;
						}
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else {
						if (hasAlbum) {
							trackLabel += album;
							if (hasYear) {
								trackLabel += ", " + year;
							}
						} else {
							if (hasYear) {
								trackLabel += year;
							}
						}
					}
					trackLabel += ")";
				}

				if (item.isRemoteUrl()) {
					if (trackLabel.length() > 0)
						trackLabel += ' ';

					trackLabel += item.url;
				}
			} else if ((item.url != null)
					&& (item.url.length() > 0))
				trackLabel = item.url;
		}

		// A non-empty label is wrapped in the listening_to string; callers treat "" as the signal
		// to use their fallback text.
		return (trackLabel.length() > 0) ? getString(R.string.listening_to, trackLabel) : "";

	}

	/**
	 * A null URL never counts as different; while lastBadUrl is null, any other URL does.
	 */
	private boolean isDifferentFromLastBad(final String url) {
		return (url != null) && (!url.equals(lastBadUrl));
	}

	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Sound types, also used as permission request codes and as pendingPermissionCode values.
	 */
	private final static int PERM_RINGTONE = 1;
	private final static int PERM_NOTIFICATION = 2;
	private final static int PERM_ALARM = 3;

	/**
	 * SHUFFLE keeps the current icon tinted with primaryColor; SEQUENTIAL and any other value
	 * reset the shuffle icon with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) {
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			} else if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				shuffleIcon
						.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			} else {
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end up tinted with
	 * primaryColor, while OFF and any other value use secondaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIcon
						.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIcon
						.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Shuffles the activity's playlist and the service's separate one. The service copy takes over
	 * the activity's originalItems when it has no items or the sizes match, so both share one
	 * order; otherwise it shuffles on its own. Example: 10 local and 10 service items share the
	 * order, 10 and 12 do not.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String msgText) {
		Playlist audioPlaylist;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		audioPlaylist = audioService != null ? audioService.getPlaylist()
				: null;

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean orderCopied = false;

				// reuse this activity's shuffle order when it fits the service playlist
				if ((playlist != null) && (playlist.originalItems != null)
						&& ((audioPlaylist.items == null)
								|| (audioPlaylist.items.size() == 0)
								|| (playlist.originalItems.size() == audioPlaylist.items.size()))) {
					audioPlaylist.originalItems = new ArrayList<>(playlist.originalItems);
					orderCopied = true;
				}

				if (!orderCopied)
					audioPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				// The mode is stored by its enum name, which loadSavedShuffleMode turns back into
				// a constant with valueOf.
				prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEdit.commit();
			}
		}

		// Menu choices pass null and stay silent; indicator taps pass a message.
		if ((msgText != null) && (msgText.length() > 0))
			showToast(msgText);
	}

	/**
	 * Both modes are kept in this named file under PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.elrizo.RomanticSongs2019.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * With preferences present, the stored name, or OFF by default, is returned, so null comes
	 * back only without preferences. A stored name that is not a RepeatMode constant makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));

		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));

		return mode;
	}

	/**
	 * The fallback order, playlist, then service, then OFF, is reached only when
	 * loadSavedRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();

		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same order as getRepeatMode, ending in SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();

		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Unlike setShuffleMode, the service is updated through its own setRepeatMode rather than by
	 * editing its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", repeatMode.name());
				prefsEdit.commit();
			}
		}

		if ((msgText != null) && (msgText.length() > 0))
			showToast(msgText);
	}

	/**
	 * Uses this activity's own preferences file, separate from getPrefs; position 0 is used when
	 * nothing is stored.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * and current index.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == -1)
				firstVisible = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisible);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// parentNavHelper is static, so its state is shared by every instance of this activity.
		return parentNavHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Resets the blink task and makes the elapsed time visible.
	 */
	private void startBlink() {
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.reset();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts the blink runnable on the task's own handler and marks it running, and does nothing
	 * when it already runs, so a second call cannot double the blink.
	 */
	private void resumeBlink() {
		if (blinkRunner != null) {
			DelayedTask task = blinkRunner;

			if (!task.running) {
				task.handler.postDelayed(task.runnable, task.delayMillis);
				task.running = true;
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the `which` argument; dismissing
	 * the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so the check passes; from
	 * then on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Asks for confirmation before opening the system write-settings screen for this package; the
	 * answer returns in onActivityResult under REQUEST_WRITE_SETTINGS, with the pending fields
	 * still set.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex) {
		pendingPermissionCode = type;
		pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionCode = -1;
					pendingItemIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

					intent.setData(Uri.parse("package:com.elrizo.RomanticSongs2019"));

					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingPermissionCode = -1;
					pendingItemIndex = -1;
					break;
				}

			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	// hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a bound service or a new playlist nothing happens; when the service holds no
		// playlist, the new one is handed over as it is.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.beginSync();

				boolean unchanged = true;

				// The fields are compared only when the two objects differ; the same object counts
				// as unchanged.
				if (playlist != servicePlaylist) {
					if (playlist instanceof Playlist) {
						Playlist current = playlist;

						if (!EqualityUtils.equal(servicePlaylist.source, current.source)
								|| !EqualityUtils.equal(servicePlaylist.id, current.id)
								|| !EqualityUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
								|| !EqualityUtils.equal(servicePlaylist.folder, current.folder)
								|| !EqualityUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !EqualityUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
								|| !EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !EqualityUtils.equal(servicePlaylist.expanderState, current.expanderState)
								|| !EqualityUtils.equal(servicePlaylist.items, current.items)
								|| !EqualityUtils.equal(servicePlaylist.originalItems, current.originalItems))
							unchanged = false;
					} else
						unchanged = false;
				}

				if (!unchanged) {
					// A service playing another playlist is left untouched, and the method returns
					// without handing anything over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is kept when it still points at the service's current
					// item; otherwise the item is searched for in the new list, first with equals,
					// then by URL ignoring case, so "A.MP3" matches "a.mp3".
					if ((index == -1)
							|| !AudioItem.isSameItem(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						index = -1;

						if (currentItem != null) {
							if (newPlaylist.items != null) {
								for (int i = 0, count = newPlaylist.items.size(); i < count; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}

							if (index == -1) {
								String itemUrl = currentItem.url;

								if ((newPlaylist.items != null) && (itemUrl != null)) {
									for (int i = 0, count = newPlaylist.items.size(); i < count; i++) {
										if (itemUrl.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}

					// Only a valid index is applied; -1 leaves the new playlist's own index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new playlist takes the service's playback state, so its rows show the status
				// the service reports.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as its listeners, or otherwise swaps
	 * the playlist in. It then scrolls to the saved row and performs any waiting auto-play.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
		else {
			AudioListAdapter listAdapter = (AudioListAdapter) recyclerView
					.getAdapter();

			if (listAdapter != null)
				listAdapter.setPlaylist(playlist);
		}

		restoreListScroll();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());

				// Auto-play proceeds only while the service is loading or paused on a different
				// playlist; autoPlayTrack is used up either way.
				if ((audioService.isLoading()) || (audioService.isPaused() && !isServicePlaylist))
					playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;

			} else if (playFromStart) {
				boolean isServicePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());

				if ((audioService.isLoading()) || (audioService.isPaused() && !isServicePlaylist))
					playTrackAt(0);
			}

			playFromStart = false;
		}
	}

	/**
	 * The pause button shows only while this playlist is playing and the play button otherwise, so
	 * exactly one of them is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause;

		showPause = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * One Toast is reused, so each message replaces the previous text instead of adding another
	 * toast.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(Audio577076.this, "",
						Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Finds the seek bar again on every call, since onStop clears it, and does nothing without
	 * one.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null)
			return;

		if ((this.audioService != null)
				&& isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				int duration;
				int seekPos;

				seekBar.setMax(audioService.getDuration());

				// The service title replaces only a missing or no-track title, so now-playing text
				// from broadcasts is not overwritten; playTrackAt clears titleView to force the
				// replacement.
				if ((titleView == null)
						|| (statusText == null)
						|| (statusText.equals(getString(R.string.no_track))))
					setTrackTitle(audioService.getTitle());

				seekPos = audioService.getPosition();

				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter
						.format(duration) : "0:00");

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else
				seekBar.setProgress(0);

			// The listener is installed on each call; a drag by the user seeks the service only
			// while it plays this playlist, but the time text follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());

		} else {
			// Idle state: both times read 0:00, the title shows no_track, the time blinks and the
			// list redraws.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitle(getString(R.string.no_track));

			startBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * statusText is updated even while the view is missing, so the title is kept until a view
	 * exists and across recreation.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Selects the position in the activity's playlist, then hands that playlist to the service and
	 * starts playback there. With no adapter item or no service it returns, after the selection
	 * has already moved.
	 */
	private void playTrackAt(int position) {
		AudioItem playerItem;
		Intent playIntent;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView
				.getAdapter();

		// The item comes from the adapter, so the position refers to the list rows as shown.
		playerItem = adapter != null ? (AudioItem) adapter
				.getItem(position) : null;

		if ((playerItem == null) || (audioService == null))
			return;

		audioService.setPlaylist(playlist);
		audioService.queueIndex = 0;
		audioService.setStartPlaying(false);

		playIntent = new Intent(audioService.getPlayAction(),
				null, Audio577076.this, audioService.getClass());

		playIntent.putExtra("com.elrizo.RomanticSongs2019.extra.TRACK_INDEX",
				position);

		startService(playIntent);

		// Clearing titleView makes refreshPlayerUi replace the title with the service's.
		titleView = null;

		// Without a binding, the play intent also serves to bind, and the connection callback then
		// redraws the controls.
		if (!serviceBound) {
			bindingPending = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerUi();
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
}

/*
 * Tests of playback as a user drives it on the Audio577076 screen, through row taps, buttons,
 * menus, context items and the seek bar, checked against AudioService state and the screen's text
 * views. Host.install fakes a decoder that makes every track two seconds long, so idling the
 * looper clock past 2000 ms ends a track. Each helper pumps after acting, so queued service
 * intents and looper tasks settle before assertions.
 */
package com.elrizo.RomanticSongs2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private Audio577076 activity;
	private AudioService service;

	@Before
	public void setUp() {
		// Host.install must come before the activity so its bindService lookups find the
		// registered services.
		Host.install();
		activity = Robolectric.buildActivity(Audio577076.class).setup().get();
		Host.pump();
		service = Host.service(AudioService.class);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void play(int row) {
		activity.onTrackClicked(row);
		Host.pump();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		Host.pump();
	}

	private void context(int group, int row) {
		RoboMenuItem item = new RoboMenuItem();
		item.setGroupId(group);
		item.setItemId(row);
		activity.onContextItemSelected(item);
		Host.pump();
	}

	private void menu(int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		Host.pump();
	}

	/**
	 * Moves the main looper clock on by millis, which moves the shadow media player's position
	 * too, then pumps.
	 */
	private static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		Host.pump();
	}

	@Test
	public void autoPlayTrackOfTheLaunchIntentPlays() {
		// A second install starts a new device for a screen launched with a different intent.
		Host.install();
		activity = Robolectric.buildActivity(Audio577076.class,
				new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2)).setup().get();
		Host.pump();
		assertTrue(Host.service(AudioService.class).isPlaying());
		assertEquals("Tone Three", text(R.id.track_title));
	}

	@Test
	public void tappedRowPlaysWithMovingPosition() {
		play(1);
		assertTrue(service.isPlaying());
		assertEquals("Tone Two", text(R.id.track_title));
		// Two-second tones show a total of 0:02; one second in, the current time reads 0:01.
		assertEquals("0:02", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		idle(1000);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void pauseResumeAndStopFromButtonsMenuAndContext() {
		play(0);
		idle(1500);
		click(R.id.pause);
		assertTrue(service.isPaused() && shown(R.id.play));
		// 600 ms into the pause the current-time view is expected hidden; resuming shows it again.
		idle(600);
		assertTrue(!shown(R.id.time_current));
		click(R.id.play);
		assertTrue(service.isPlaying() && service.getPosition() >= 1500 && shown(R.id.time_current));
		// The test expects group 16 to pause, 14 to resume, 18 to go back to the start and 17 to
		// stop, each on row 0.
		context(16, 0);
		assertTrue(service.isPaused());
		context(14, 0);
		assertTrue(service.isPlaying() && service.getPosition() >= 1500);
		context(18, 0);
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(service.getPosition() < 1000);
		context(17, 0);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertTrue(shown(R.id.play) && text(R.id.track_title).isEmpty());
		play(0);
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void nextAndPreviousButtons() {
		play(1);
		click(R.id.next);
		assertEquals("Tone Three", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone Two", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		// Row 4 is the last tone; 2100 ms passes its 2000 ms end, so with repeat off playback
		// stops.
		play(4);
		idle(2100);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		// Repeating one track replays Tone Five at its end; repeat all then wraps from the last
		// row to Tone One.
		menu(R.id.repeat_mode_single);
		play(4);
		idle(2100);
		assertTrue(service.isPlaying());
		assertEquals("Tone Five", service.getTitle());
		menu(R.id.repeat_mode_all);
		idle(2100);
		assertEquals("Tone One", text(R.id.track_title));
	}

	@Test
	public void shuffledRowsKeepTheirOrderAndPlayGoesOnInShuffledOrder() {
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_all);
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals("Tone One", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		list.getChildAt(0).performClick();
		Host.pump();
		assertEquals("Tone One", service.getTitle());
		// originalItems holds the play order while the rows keep list order; the loop follows it
		// from the clicked track, wrapping under repeat all.
		List<AudioItem> order = service.getPlaylist().originalItems;
		int start = order.indexOf(service.getPlaylist().getCurrentItem());
		// After order.size() track ends the loop is back on Tone One, so with shuffle off next
		// gives Tone Two in list order.
		for (int i = 1; i <= order.size(); i++) {
			idle(2100);
			assertEquals(order.get((start + i) % order.size()).title, service.getTitle());
		}
		menu(R.id.shuffle_mode_off);
		click(R.id.next);
		assertEquals("Tone Two", service.getTitle());
	}

	@Test
	public void draggingSeekBarSeeks() {
		play(0);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts as a drag to 1500 ms, shown as 0:01.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		Host.pump();
		assertEquals(1500, service.getPosition());
		assertEquals(1500, bar.getProgress());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void autoplayHasItsPlaylistLoadedFirst() {
		Playlist playlist = service.getPlaylist();
		// With the playlist cleared, the PLAY intent has to run its PLAYLIST_LOAD_INTENT before
		// track index 2 can be found.
		service.setPlaylist(null);
		String extra = "com.elrizo.RomanticSongs2019.extra.";
		Intent load = Audio577076_PlaylistManager.createLoadIntent(activity, "Audio577076_playlist.json");
		Host.deliver(new Intent(service.getPlayAction(), null, activity, AudioService.class)
				.putExtra(extra + "TRACK_INDEX", 2).putExtra(extra + "PLAYLIST_ID", playlist.id)
				.putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1, load, 0)));
		Host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Tone Three", service.getTitle());
		// The loaded list is a new object that still counts as the same playlist.
		assertTrue(service.getPlaylist() != playlist && playlist.isSamePlaylist(service.getPlaylist()));
	}

	@Test
	public void decoderErrorShowsOnTitleLine() {
		// Each track now reports an error 100 ms in; idling 200 ms passes that point.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
			info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		play(2);
		idle(200);
		assertEquals("Unable to play Tone Three", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertTrue(shown(R.id.play));
	}
}

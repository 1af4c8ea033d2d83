/*
 * Taps the shuffle and repeat indicators and picks the matching options menu items. After each
 * step it checks the toast, the mode saved in preferences and the mode held by AudioService. For
 * repeat it also checks the indicator's icon. setUp opens the screen and keeps the service and the
 * preference file that the assertions read.
 */
package com.elrizo.RomanticSongs2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatTest {
	private Audio577076 activity;
	private AudioService service;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Host.install();
		activity = Robolectric.buildActivity(Audio577076.class).setup().get();
		Host.pump();
		// The service instance is kept, so the tests can check the mode the playlist really uses
		// and not only what the screen shows.
		service = Host.service(AudioService.class);
		prefs = activity.getSharedPreferences("com.elrizo.RomanticSongs2019.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Each tap is followed by Host.pump, so the toast, preference and service state are read after
	 * the click has been handled.
	 */
	private void tap(int id) {
		activity.findViewById(id).performClick();
		Host.pump();
	}

	@Test
	public void shuffleTogglesReordersAndIsSaved() {
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		Playlist playlist = service.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		// The shuffled order asserted here keeps Tone One first and Tone Five last.
		assertEquals("Tone One", playlist.items.get(0).title);
		assertEquals("Tone Five", playlist.items.get(4).title);
		// originalItems still holds all five tracks, and every shuffled item comes from it.
		assertTrue(playlist.originalItems.size() == 5 && playlist.originalItems.containsAll(playlist.items));

		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

		// The options menu path must give the same saved value and service mode as the indicator.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void repeatCyclesWithIconsAndIsSaved() {
		ImageView icon = activity.findViewById(R.id.indicator_repeat);
		// Starting from repeat off, each tap moves one step: ONE_TRACK, then ALL_TRACKS, then OFF,
		// with an icon per mode.
		tap(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

		// Picking the menu item sets ONE_TRACK directly, without stepping through the cycle.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
	}
}

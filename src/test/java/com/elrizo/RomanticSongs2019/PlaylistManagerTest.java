/*
 * Tests the playlist lifecycle as the screen sees it: first open, reopen, stale or damaged files,
 * refresh, restart, cancel, and the prev and next cursor. A receiver records each manager
 * broadcast as its last action segment plus any status, and every open, close and refresh is
 * followed by Host.pump so the manager's intents run before events and rows are compared. saveWith
 * edits the same file the screen loads, which sets what the next open finds.
 */
package com.elrizo.RomanticSongs2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** J1's expandable path, J11 refresh and J13 the playlist manager, driven from the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String FILE = "Audio577076_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private ActivityController<Audio577076> screen;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(Audio577076_PlaylistManager.EXTRA_STATUS);
			// The greedy pattern drops everything up to the last dot; a PLAYLIST_NOT_LOADED
			// broadcast with status NOT_FOUND becomes "PLAYLIST_NOT_LOADED:NOT_FOUND".
			events.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
		}
	};

	@Before
	public void setUp() {
		Host.install();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(Audio577076_PlaylistManager.getActionPrefix() + "broadcast." + b);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// A screen a test left open is closed and pumped here.
		if (screen != null && !screen.get().isDestroyed())
			close();
	}

	private List<String> open() {
		// Earlier events are dropped, so the returned list covers only this open.
		events.clear();
		screen = Robolectric.buildActivity(Audio577076.class).setup();
		Host.pump();
		return seen();
	}

	/** Broadcasts in first-seen order (screens other tests left alive may repeat them). */
	private List<String> seen() {
		// For example events A, B, A give A, B.
		return new ArrayList<>(new LinkedHashSet<>(events));
	}

	private void close() {
		// Pumping after destroy lets any save the screen queued run.
		screen.pause().stop().destroy();
		Host.pump();
	}

	private String[] rows() {
		AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
		String[] titles = new String[adapter.getItemCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = ((AudioItem) adapter.getItem(i)).title;
		return titles;
	}

	private void saveWith(long timestamp, String firstTitle) throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		// The changed first title shows which copy the screen loaded, and the timestamp sets the
		// file's age.
		loader.playlist.items.get(0).title = firstTitle;
		loader.timestamp = timestamp;
		loader.save(app, FILE);
	}

	@Test
	public void firstOpenExpandsAndSavesThenReopenLoads() throws Exception {
		// With no file yet the manager reports NOT_FOUND, expands the built-in list and saves it.
		assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), open());
		assertArrayEquals(new String[] { "Tone One", "Tone Two", "Tone Three", "Tone Four", "Tone Five" }, rows());
		// Item URLs stay as given, relative names included.
		assertEquals("tone5.wav", Audio577076_PlaylistManager.getCurrentPlaylist().getItemUrl(4));
		close();

		// A file saved within the day is loaded as it is (and saved again by the screen)
		saveWith(System.currentTimeMillis() - 1000, "Saved One");
		assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), open());
		assertEquals("Saved One", rows()[0]);
		assertEquals(PlaylistStatus.SAVED, Audio577076_PlaylistManager.readStatus(app));
	}

	@Test
	public void staleOrDamagedFileIsExpandedAnew() throws Exception {
		open();
		close();
		// One day (86,400,000 ms) plus a second old, so the next open reports STALE and expands
		// anew.
		saveWith(System.currentTimeMillis() - 86400000L - 1000, "Old One");
		assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), open());
		assertEquals("Tone One", rows()[0]);
		close();

		FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		// Truncated JSON, which the manager reports as ERROR_LOADING.
		out.write("{\"timestamp\":1,\"playl".getBytes());
		out.close();
		assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), open());
		assertEquals(5, rows().length);
		// Loading again without an exception shows the expansion's save replaced the damaged text.
		new Playlist.PlaylistLoader().load(app, FILE);
	}

	@Test
	public void refreshReplacesTheListAndRestartReloadsIt() {
		open();
		Playlist before = Audio577076_PlaylistManager.getCurrentPlaylist();
		events.clear();
		MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		// The refresh action view stays expanded while the refresh runs and collapses once the
		// pump finishes it.
		assertTrue(refresh.isActionViewExpanded());
		Host.pump();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen());
		Playlist after = Audio577076_PlaylistManager.getCurrentPlaylist();
		assertNotSame(before, after);
		assertEquals(5, rows().length);
		// The adapter must show items of the new playlist, not of the one it held before.
		assertEquals(after.getItem(3), ((AudioListAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter()).getItem(3));

		// Back on the screen after the save: the saved file is loaded
		events.clear();
		// Cycling the screen yields a save and then a load of the saved file, in that order.
		screen.pause().stop().restart().resume();
		Host.pump();
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), seen());

		// A screen closed during a refresh leaves the player the expanded list
		((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		// No pump comes before close, so the refresh finishes inside close's pump.
		close();
		assertSame(Audio577076_PlaylistManager.getCurrentPlaylist(), Host.service(AudioService.class).getPlaylist());
	}

	@Test
	public void cancelledManagerReportsCancelledExpanding() {
		open();
		// The manager is cancelled first, so the refresh ends with CANCELLED_EXPANDING and the
		// rows stay as they were.
		Host.service(Audio577076_PlaylistManager.class).onStartCommand(
				new Intent(Audio577076_PlaylistManager.ACTION_CANCEL, null, app, Audio577076_PlaylistManager.class), 0, 2);
		events.clear();
		((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		Host.pump();
		assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), seen());
		assertEquals(5, rows().length);
	}

	@Test
	public void prevNextMoveTheListCursorWhileTheServicePlaysAnotherList() {
		open();
		Playlist other = new Playlist();
		other.id = "other";
		// The service plays a different list, so next and prev on the screen move only the
		// screen's playlist cursor.
		Host.service(AudioService.class).setPlaylist(other);
		Playlist mine = Audio577076_PlaylistManager.getCurrentPlaylist();
		screen.get().findViewById(R.id.next).performClick();
		screen.get().findViewById(R.id.next).performClick();
		// The test expects index 1 after two nexts and 0 after two prevs, the second prev holding
		// at the start.
		assertEquals(1, mine.getCurrentIndex());
		screen.get().findViewById(R.id.prev).performClick();
		screen.get().findViewById(R.id.prev).performClick();
		assertEquals(0, mine.getCurrentIndex());
	}
}

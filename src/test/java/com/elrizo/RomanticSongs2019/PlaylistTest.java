/*
 * Tests Playlist rules: advance and previous under each repeat and shuffle mode, shuffling,
 * loading through the manager within a maximum age, and the builder expanding .pls and .m3u lists
 * fetched from a local HttpServer. Playlists are built from plain file names through the helpers,
 * and loads go through Host.deliver so the manager's handler runs synchronously.
 */
package com.elrizo.RomanticSongs2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.elrizo.RomanticSongs2019.Playlist.AdvanceReason;
import com.elrizo.RomanticSongs2019.Playlist.PlaylistBuilder;
import com.elrizo.RomanticSongs2019.Playlist.PlaylistBuilder.ExpanderState;
import com.elrizo.RomanticSongs2019.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules of Playlist, its builder and loader. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.install();
	}

	private PlaylistBuilder builder(String... files) {
		// The same names fill the first two arrays and null-filled arrays the other two.
		String[] none = new String[files.length];
		return new PlaylistBuilder(app).setTracks(files, files, none, none);
	}

	private Playlist list(int size) {
		String[] files = new String[size];
		for (int i = 0; i < size; i++)
			files[i] = "t" + i + ".wav";
		return builder(files).build();
	}

	/**
	 * Sets mode and start index, calls previous when reason is null and advance otherwise, asserts
	 * the landing index and returns whether the call reported a move.
	 */
	private boolean step(Playlist p, int from, RepeatMode mode, AdvanceReason reason, int to) {
		p.repeatMode = mode;
		p.setCurrentIndex(from);
		boolean moved = reason == null ? p.previous() : p.advance(reason);
		assertEquals(to, p.getCurrentIndex());
		return moved;
	}

	@Test
	public void advanceAndPreviousAtBothEndsFollowRepeatMode() {
		Playlist p = list(3);
		// With repeat off the ends hold and return false; -1 means no track chosen, so a manual
		// advance goes to 0.
		assertFalse(step(p, 2, RepeatMode.OFF, AdvanceReason.TRACK_END, 2));
		assertFalse(step(p, 0, RepeatMode.OFF, null, 0));
		assertTrue(step(p, -1, RepeatMode.OFF, AdvanceReason.MANUAL, 0));
		// Repeat one replays on track end, returning true, while manual steps still move and stop
		// at the ends.
		assertTrue(step(p, 2, RepeatMode.ONE_TRACK, AdvanceReason.TRACK_END, 2));
		assertTrue(step(p, 1, RepeatMode.ONE_TRACK, AdvanceReason.MANUAL, 2));
		assertFalse(step(p, 2, RepeatMode.ONE_TRACK, AdvanceReason.MANUAL, 2));
		assertFalse(step(p, 0, RepeatMode.ONE_TRACK, null, 0));
		// Repeat all wraps both ways: 2 to 0 forward, 0 to 2 back.
		assertTrue(step(p, 2, RepeatMode.ALL_TRACKS, AdvanceReason.TRACK_END, 0));
		assertTrue(step(p, 2, RepeatMode.ALL_TRACKS, AdvanceReason.MANUAL, 0));
		assertTrue(step(p, 0, RepeatMode.ALL_TRACKS, null, 2));
		assertFalse(step(list(0), -1, RepeatMode.ALL_TRACKS, AdvanceReason.MANUAL, -1));

		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Play order is now 2, 0, 1 while items keep list order; steps follow it, so the end of 1,
		// last in play order, holds with repeat off.
		p.originalItems = Arrays.asList(p.items.get(2), p.items.get(0), p.items.get(1));
		assertTrue(step(p, -1, RepeatMode.OFF, AdvanceReason.MANUAL, 2));
		assertTrue(step(p, 2, RepeatMode.OFF, AdvanceReason.TRACK_END, 0));
		assertFalse(step(p, 1, RepeatMode.OFF, AdvanceReason.TRACK_END, 1));
		assertFalse(step(p, 2, RepeatMode.OFF, null, 2));
		assertTrue(step(p, 0, RepeatMode.OFF, null, 2));
		assertTrue(step(p, 0, RepeatMode.ONE_TRACK, AdvanceReason.TRACK_END, 0));
		assertTrue(step(p, 1, RepeatMode.ALL_TRACKS, AdvanceReason.TRACK_END, 2));
		assertTrue(step(p, 2, RepeatMode.ALL_TRACKS, null, 1));
	}

	@Test
	public void shuffleKeepsTheListOrderAndPlaysTheCurrentTrackFirst() {
		Playlist p = list(20);
		List<AudioItem> first = new ArrayList<>(p.items);
		p.setCurrentIndex(7);
		p.shuffle();
		// Items keep their order; originalItems holds the same tracks in another order, starting
		// with the current one from index 7.
		assertEquals(first, p.items);
		assertNotEquals(first, p.originalItems);
		assertEquals(new HashSet<>(first), new HashSet<>(p.originalItems));
		assertSame(first.get(7), p.originalItems.get(0));
		assertSame(first.get(7), p.getCurrentItem());

		PlaylistBuilder b = builder("a.wav", "b.wav");
		b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		assertEquals(2, b.build().originalItems.size());
	}

	/**
	 * Saves the playlist with the given timestamp, runs ACTION_LOAD through Host.deliver and
	 * returns the status the manager stored.
	 */
	private PlaylistStatus load(Playlist saved, long timestamp, long maxAge) throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(saved);
		loader.timestamp = timestamp;
		loader.save(app, "p.json");
		Host.deliver(new Intent(Audio577076_PlaylistManager.ACTION_LOAD, null, app, Audio577076_PlaylistManager.class)
				.putExtra(Audio577076_PlaylistManager.EXTRA_PLAYLIST_FILENAME, "p.json")
				.putExtra(Audio577076_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
		return Audio577076_PlaylistManager.readStatus(app);
	}

	@Test
	public void managerLoadsASavedPlaylistOnlyWithinMaxAge() throws Exception {
		Playlist saved = list(4);
		saved.id = "p";
		saved.setCurrentIndex(2);
		saved.shuffle();
		long now = System.currentTimeMillis();
		// 59 s old fits a 60 s limit and 61 s does not; a timestamp 60 s ahead is stale too, but a
		// max age of 0 lets even that load.
		assertEquals(PlaylistStatus.FRESH, load(saved, now - 59000, 60000));
		Playlist loaded = Audio577076_PlaylistManager.getCurrentPlaylist();
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.originalItems, loaded.originalItems);
		assertEquals(saved.getCurrentItem(), loaded.getCurrentItem());
		assertTrue(loaded.isSamePlaylist(saved));
		assertEquals(PlaylistStatus.STALE, load(saved, now - 61000, 60000));
		assertEquals(PlaylistStatus.STALE, load(saved, now + 60000, 60000));
		assertEquals(PlaylistStatus.FRESH, load(saved, now + 60000, 0));
	}

	@Test
	public void expandsRemoteListsAndStopsWhenCancelledOrUnreadable() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One-element array so the handler can reach a builder created after the server starts.
		PlaylistBuilder[] running = new PlaylistBuilder[1];
		List<String> served = new ArrayList<>();
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			served.add(path);
			if (path.contains("cancel"))
				running[0].cancel();
			// The .pls answer gives one relative and one host-absolute path; every other answer is
			// a one-line M3U.
			byte[] body = (path.endsWith(".pls") ? "[playlist]\nFile1=one.mp3\nTitle1=One\nFile2=/two.mp3\n"
					: "#EXTM3U\nthree.mp3\n").getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Playlist p = builder(base + "/dir/a.pls", "tone1.wav").build();
			// The .pls expands in place to two tracks and the local file follows, 3 in all;
			// one.mp3 resolves against /dir/ and /two.mp3 against the host.
			assertEquals(3, p.size());
			assertEquals(base + "/dir/one.mp3", p.getItemUrl(0));
			assertEquals("One", p.getItem(0).title);
			assertEquals(base + "/two.mp3", p.getItemUrl(1));
			assertEquals("tone1.wav", p.getItemUrl(2));

			// cancel() while the first list is read: the second is never fetched
			served.clear();
			// The handler cancels this builder while serving /cancel.m3u, so build returns null
			// and b.m3u is never requested.
			running[0] = builder(base + "/cancel.m3u", base + "/b.m3u");
			assertNull(running[0].build());
			assertEquals(ExpanderState.CANCELLED, running[0].expanderState);
			assertEquals(List.of("/cancel.m3u"), served);
		} finally {
			server.stop(0);
		}
		// A list file that cannot be read makes build return null with state FAILED.
		PlaylistBuilder missing = builder("missing.m3u");
		assertNull(missing.build());
		assertEquals(ExpanderState.FAILED, missing.expanderState);
	}
}

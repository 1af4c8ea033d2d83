/*
 * Tests the Track info dialog for asset tracks and for live streams whose status comes from a
 * local HTTP server. It also covers cancelling the fetch and recreating the activity mid-way.
 * Track info is chosen through a context menu built in the test, and await keeps calling Host.pump
 * until the background fetch has reported back to the screen. livePlaylist installs a playlist of
 * live streams and is shared with RingtoneTest; serve answers the status request for one stream
 * URL.
 */
package com.elrizo.RomanticSongs2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private ActivityController<Audio577076> controller;
	private Audio577076 activity;
	private HttpServer server;

	@Before
	public void setUp() {
		Host.install();
		controller = Robolectric.buildActivity(Audio577076.class).setup();
		activity = controller.get();
		Host.pump();
	}

	@After
	public void tearDown() {
		// Only the live stream tests start a server, so the others have nothing to stop.
		if (server != null)
			server.stop(0);
	}

	/**
	 * Polls up to 100 times with 50 ms sleeps, about 5 seconds, calling Host.pump each round so
	 * results posted from the fetch thread are handled. It then fails if the condition still does
	 * not hold.
	 */
	private void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Host.pump();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Chooses the context menu's Track info on a row. */
	private void trackInfo(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateTrackMenu(menu, position);
		activity.onContextItemSelected(menu.findItem(position));
		Host.pump();
	}

	private String text(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden view yields null, so a test can assert that a section such as the server status
		// is absent.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	private void showInfo(int position) throws InterruptedException {
		trackInfo(position);
		// Waits until the screen reports the info dialog and the latest dialog has a title view,
		// not just the progress dialog.
		await(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
	}

	/** Hands the screen a playlist of live streams the way the playlist manager does. */
	static void livePlaylist(Audio577076 activity, String... urls) {
		// Track i gets the title "Radio i", passed twice to setTracks, and the type live.
		String[] titles = new String[urls.length], types = new String[urls.length];
		for (int i = 0; i < urls.length; i++) {
			titles[i] = "Radio " + i;
			types[i] = "live";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
		builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.READY;
		Audio577076_PlaylistManager.setCurrentPlaylist(builder.setTracks(urls, titles, titles, types).build());
		// The playlist-loaded broadcast makes the screen pick up the new current playlist, as it
		// would after a real load.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
				"com.elrizo.RomanticSongs2019.Audio577076.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		Host.pump();
	}

	private String serve(String name, String body) throws Exception {
		// Port 0 lets the system choose a free port, so tests never clash over a fixed one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The screen is expected to request /7.html on the stream's host and port, not the
			// stream path itself.
			assertEquals("/7.html", exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().add("icy-name", name);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// The returned URL points at /stream on the server's port, so the status page is found
		// from the same host and port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@Test
	public void assetTrackShowsTitleAndDescriptionUnlessCancelled() throws Exception {
		List<Runnable> held = new ArrayList<>();
		// Queued tasks are held instead of run, so the progress dialog can be cancelled before the
		// fetch starts.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		trackInfo(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		AsyncLoader task = activity.trackInfoTask;
		progress.cancel();
		Host.pump();
		// The held task is run only after the cancel. It must then end as cancelled, clear
		// trackInfoTask, show no info and close the progress dialog.
		held.forEach(Runnable::run);
		Host.pump();
		// The normal executor comes back here, so the next showInfo runs its fetch at once.
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertTrue(task.isCancelled());
		assertNull(activity.trackInfoTask);
		assertFalse(activity.showingTrackInfo);
		assertFalse(progress.isShowing());

		showInfo(0);
		assertEquals("Tone One", text(R.id.title_text));
		assertEquals("A low test tone", text(R.id.description_text));
		// An asset track has no server status, so that section stays hidden.
		assertNull(text(R.id.shoutcast_text));

		// Rotated while the fetch runs: the restored progress dialog is prepared before the
		// playlist is loaded again (Robolectric restores no managed dialog itself)
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		trackInfo(1);
		ShadowPausedAsyncTask.overrideExecutor(null);
		activity = controller.recreate().get();
		activity.onPrepareDialog(3, activity.onCreateDialog(3));
		await(() -> activity.showingTrackInfo);
		// The title is read from the screen's field after recreation, since the fetch was started
		// by the old activity.
		assertEquals("Tone Two", activity.trackInfoTitle);
	}

	@Test
	public void liveStreamShowsServerStatusAndComesBackAfterRotation() throws Exception {
		// The body's comma fields map to the status: 12 is listeners, 30 peak, 100 max, 9 unique
		// and 128 the bitrate, with 1 in the second field going with Online. The song text after
		// the sixth comma is not shown in the status.
		livePlaylist(activity, serve("Test FM", "<html><body>12,1,30,100,9,128,Song, with commas</body></html>"));
		showInfo(0);
		String n = System.getProperty("line.separator");
		String title = "Radio 0" + n + n + "Test FM";
		String status = "Online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 30" + n
				+ "Max listeners: 100" + n + "Bitrate: 128 kbps";
		assertEquals(title, text(R.id.title_text));
		assertEquals(status, text(R.id.shoutcast_text));

		// After recreation the info dialog must show again with the same title and status, without
		// a new fetch being awaited.
		activity = controller.recreate().get();
		Host.pump();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(title, text(R.id.title_text));
		assertEquals(status, text(R.id.shoutcast_text));
	}

	@Test
	public void silentOrGarbledServerShowsTitleOnly() throws Exception {
		int deadPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			// The socket is closed on leaving the block, so the port is free and nothing listens
			// there, and a connection to it fails.
			deadPort = socket.getLocalPort();
		}
		// Track 0 cannot be reached at all; track 1 answers, but with a page that has none of the
		// comma fields.
		livePlaylist(activity, "http://127.0.0.1:" + deadPort + "/", serve("Test FM", "<html>Server busy</html>"));
		for (int i = 0; i < 2; i++) {
			showInfo(i);
			// Robolectric's showDialog prepares a reused dialog only once, so the screen's fields are read
			assertEquals("Radio " + i, activity.trackInfoTitle);
			// In both cases the status is empty, so only the title is shown.
			assertEquals("", activity.trackInfoShoutcast);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
	}
}

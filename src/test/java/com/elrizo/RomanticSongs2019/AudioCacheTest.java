/*
 * Robolectric tests of the audio cache: a local HttpServer answers with a tiny WAV body, a slow
 * chunked stream or an HTML page, and each test drives AudioCacheService with action intents, then
 * pumps Host so the services it starts, such as FileDownloader, do their work. Results are read
 * from the broadcast names the local receiver collects in heard, from the service's item records
 * and from the files on disk. setUp calls Host.install before taking the service, so the instance
 * tested is the one Host registers for the screen's bindService.
 */
package com.elrizo.RomanticSongs2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String EXTRA = "com.elrizo.RomanticSongs2019.extra.";
	/**
	 * Action names follow this prefix as "action.X" and broadcasts as "broadcast.X".
	 */
	private static final String CACHE = "com.elrizo.RomanticSongs2019.AudioCache.";
	/**
	 * Eight-byte body the server sends; downloaded files are compared against it.
	 */
	private static final byte[] WAV = {'R', 'I', 'F', 'F', 1, 2, 3, 4};
	private final List<String> heard = new ArrayList<>();
	private Application app;
	private HttpServer server;
	private String base;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// The cache registry is static and outlives a single test, so each file name the tests use
		// is reset to keep one test's map from reaching the next.
		for (String name : new String[] {"audio_cache.dat", "other_cache.dat", "Audio577076_cache.dat"})
			AudioCacheService.registerCache(name, null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread, so the ten-second slow answer does not
		// hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths starting with /slow send 100 copies of the body with a 100 ms pause after
			// each, about ten seconds in all, so a download can be cancelled midway.
			boolean slow = path.startsWith("/slow");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/x-wav");
			// A length of 0 makes HttpServer send chunks with no declared size; every other answer
			// declares its eight bytes.
			exchange.sendResponseHeaders(200, slow ? 0 : WAV.length);
			// A write that fails once the client hangs up, as on a cancel, is ignored by the empty
			// catch.
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < (slow ? 100 : 1); i++) {
					out.write(WAV);
					out.flush();
					Thread.sleep(slow ? 100 : 0);
				}
			} catch (Exception e) {
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Host.install();
		app = RuntimeEnvironment.getApplication();
		// Host.service returns the instance Host registered for bindService, so the test and the
		// screen share one service.
		service = Host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE"})
			filter.addAction(CACHE + "broadcast." + name);
		// An intent filter matches only if it lists every category the intent carries, so
		// broadcasts sent with the default category are not missed.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the prefix plus the ten characters of "broadcast.", leaving names such as
				// DOWNLOADED.
				heard.add(intent.getAction().substring(CACHE.length() + 10));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Intent request(String action, String url) {
		return new Intent(CACHE + "action." + action).putExtra(EXTRA + "FROM_URI", url);
	}

	/**
	 * Gives up after 100 rounds of pump and a 50 ms sleep, about five seconds, then asserts, so a
	 * condition never met fails instead of hanging.
	 */
	private void pumpUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Host.pump();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** A finished download of url, recorded as the service would. */
	private File cached(String url) throws Exception {
		File file = new File(service.cache.makeItemPath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), WAV);
		// Goes into whatever map service.cache holds at the time, which the eviction test
		// replaces.
		service.cache.setItemPath(url, file.getPath());
		service.setItemPinned(url, true);
		service.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
		return file;
	}

	@Test
	public void openingTheScreenBindsTheCacheAndMergesTheOldFileOnce() throws Exception {
		String url = base + "old.wav";
		// First argument is the map's maximum size, as the eviction test shows with 1; no removal
		// listener here.
		AudioCacheMap old = new AudioCacheMap(8, null);
		old.setItemStatus(url, CacheItem.CacheState.QUEUED);
		File oldFile = app.getFileStreamPath("Audio577076_cache.dat");
		old.write(oldFile);
		Robolectric.buildActivity(Audio577076.class).setup();
		// The old file disappearing marks the end of the merge.
		pumpUntil(() -> !oldFile.exists());
		assertEquals("audio_cache.dat", service.currentFileName);
		assertSame(service.cache, AudioCacheService.getCache("audio_cache.dat"));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);
		assertTrue(AudioCacheService.isNotFound(app, "Audio577076_cache.dat"));

		// A second screen must not start AudioCacheLoader again, as the old file is already
		// merged.
		Robolectric.buildActivity(Audio577076.class).setup();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			assertFalse(started.getComponent().getClassName().endsWith("AudioCacheLoader"));
	}

	@Test
	public void downloadAndPlayFromTheScreenFillsTheCacheFolder() throws Exception {
		String url = base + "song.wav";
		Audio577076 activity = Robolectric.buildActivity(Audio577076.class).setup().get();
		Host.pump();
		// The playlist is private to the activity, so it is read by reflection and a track on the
		// test server appended.
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		playlist.items.add(new AudioItem(url, "Song", null, AudioItem.TrackType.FILE));
		RoboMenuItem download = new RoboMenuItem();
		// The test expects context group 11 on this row to download the track and then play it.
		download.setGroupId(11);
		download.setItemId(playlist.items.size() - 1);
		activity.onContextItemSelected(download);
		Host.pump();

		assertTrue(heard.contains("DOWNLOADED"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
		File file = new File(service.getItemPath(url));
		// The file sits directly in the cache folder and its name ends with the URL's last
		// segment.
		assertEquals(new File(service.getCachePath()), file.getParentFile());
		assertTrue(file.getName().endsWith("song.wav"));
		assertArrayEquals(WAV, Files.readAllBytes(file.toPath()));
		AudioService player = Host.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
	}

	@Test
	public void anHtmlAnswerIsRefused() {
		String url = base + "login.html";
		// The server labels this answer text/html; the test expects ERROR and no file left behind.
		service.onStartCommand(request("DOWNLOAD", url), 0, 1);
		Host.pump();
		assertTrue(heard.contains("ERROR"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
		assertFalse(new File(service.getItemPath(url)).exists());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String url = base + "slow.wav";
		service.onStartCommand(request("DOWNLOAD", url), 0, 1);
		// The FileDownloader start is taken off the queue instead of pumped, so its ten-second run
		// happens on a worker while this thread sends the cancel.
		Intent download = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Host.service(FileDownloader.class);
		// For an IntentService Host.deliver calls onHandleIntent directly, so the whole download
		// runs on this worker.
		Thread worker = new Thread(() -> Host.deliver(download));
		worker.start();
		File file = new File(service.getItemPath(url));
		// Waits up to five seconds for the first bytes, so the cancel meets a download in
		// progress.
		for (int i = 0; i < 100 && file.length() == 0; i++)
			Thread.sleep(50);
		downloader.onStartCommand(new Intent(
				"com.elrizo.RomanticSongs2019.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
		// The full slow answer takes about ten seconds, so a worker done within three shows the
		// cancel stopped it.
		worker.join(3000);
		assertFalse(worker.isAlive());
		Host.pump();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
		assertFalse(file.exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String url = base + "song.wav";
		File file = cached(url);
		// A local delete needs no network
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		service.onStartCommand(request("DELETE", url), 0, 1);
		pumpUntil(() -> heard.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.isItemCached(url));
		assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
	}

	@Test
	public void savedRecordsLoadIntoANewServiceInstance() throws Exception {
		String url = base + "song.wav";
		cached(url);
		service.setItemSize(url, 7);
		service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE")
				.putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 1);
		Host.pump();
		// Cleared after the save, so the loads below cannot start from the map registered under
		// this name.
		AudioCacheService.registerCache("audio_cache.dat", null);

		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		// With currentFileName set, a LOAD_CACHE that has no FILENAME extra loads that file.
		fresh.currentFileName = "audio_cache.dat";
		fresh.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 1);
		Host.pump();
		CacheItem item = fresh.getItem(url);
		assertTrue(item.pinned);
		assertEquals(service.getItemFileName(url), item.fileName);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(7, item.sizeKB);

		// A named load into a service with no current file becomes current
		AudioCacheService named = Robolectric.buildService(AudioCacheService.class).create().get();
		named.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE")
				.putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 1);
		Host.pump();
		assertEquals("audio_cache.dat", named.currentFileName);
		assertEquals(7, named.getItem(url).sizeKB);
	}

	@Test
	public void aDownloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
		String url = base + "song.wav";
		// The download is queued while other_cache.dat is current; switching back before the pump
		// leaves it finishing for a file that is no longer current.
		service.switchCache("other_cache.dat", false);
		service.onStartCommand(request("DOWNLOAD", url), 0, 1);
		service.switchCache("audio_cache.dat", false);
		Host.pump();
		assertTrue(heard.contains("DOWNLOADED"));
		assertFalse(service.isItemLoaded(url));
		AudioCacheMap other = new AudioCacheMap(8, null);
		other.read(app.getFileStreamPath("other_cache.dat"));
		assertTrue(other.isItemCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, other.getItemState(url));
		assertTrue(new File(other.getItemPath(url)).exists());
	}

	@Test
	public void anAlreadyCachedFileIsNotFetchedAgain() throws Exception {
		String url = base + "song.wav";
		cached(url);
		service.onStartCommand(request("DOWNLOAD", url), 0, 1);
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			assertFalse(started.getComponent().getClassName().endsWith("FileDownloader"));
		// Only the main looper runs, enough to deliver ALREADY_IN_CACHE without running any
		// started service.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.contains("ALREADY_IN_CACHE"));
		assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void autoDownloadsOnlyUnmeteredAndNoDownloadWithoutANetwork() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network Robolectric reports by default does not allow auto-download; the connected
		// Wi-Fi set next does.
		assertFalse(NetworkPolicy.isAutoDownloadAllowed());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(NetworkPolicy.isAutoDownloadAllowed());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no active network the call returns false, queues no service and records nothing for
		// the URL.
		assertFalse(service.enqueueDownload(base + "song.wav", false, false, null));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(service.isItemLoaded(base + "song.wav"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aRepeatedRequestForAPendingUrlStartsOneDownload() {
		String url = base + "song.wav";
		service.onStartCommand(request("DOWNLOAD", url), 0, 1);
		// The second request comes before any pump, while the first is still pending.
		service.onStartCommand(request("DOWNLOAD", url), 0, 2);
		assertTrue(shadowOf(app).getNextStartedService().getComponent().getClassName().endsWith("FileDownloader"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theEldestRecordBeyondTheMaxSizeGoesWithItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Map with room for one record; its listener logs each removal as "uri success".
		service.cache = new AudioCacheMap(1, (uri, path, success) -> deleted.add(uri + " " + success));
		File file = cached(base + "a.wav");
		// A second record pushes out the eldest, a.wav: its file is deleted and the listener
		// reports success as true.
		service.setItemStatus(base + "b.wav", CacheItem.CacheState.QUEUED);
		assertFalse(file.exists());
		assertFalse(service.isItemLoaded(base + "a.wav"));
		assertEquals(List.of(base + "a.wav true"), deleted);
	}
}

package com.lorririx.myapps;

import static com.lorririx.myapps.AudioCacheService.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import com.lorririx.myapps.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String HOST = "http://localhost:" + StandInServer.PORT;
	private static final String NEWS = HOST + "/audio/morning-news.wav";

	private Application app;
	private StartedServices services;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// StartedServices is given each broadcast action the tests wait on or count.
		services = new StartedServices(app, BROADCAST_STATUS_CHANGED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_DOWNLOADING,
				BROADCAST_DOWNLOADED, BROADCAST_CANCELLED, BROADCAST_ERROR, BROADCAST_LOADED, BROADCAST_SAVED, BROADCAST_DELETED);
		// Removes the folder that holds NEWS's cached copy, so a file downloaded by one test never
		// makes another test see the URL as already cached.
		delete(new File(AudioCacheMap.pathFor(NEWS)).getParentFile());
	}

	/**
	 * Depth-first delete. listFiles gives null for a plain file or a missing path, so those fall
	 * straight through to file.delete().
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/** Starts AudioCacheService as a screen does. */
	private void send(String action, String extra, String value) {
		app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
		services.run();
	}

	private AudioCacheService cache() {
		return services.get(AudioCacheService.class);
	}

	private static byte[] served(String path) throws Exception {
		return Files.readAllBytes(new File("stubs/www" + path).toPath());
	}

	/**
	 * Most broadcasts carry the URL in EXTRA_FROM_URI, but ERROR carries it in EXTRA_FILE, so both
	 * are checked.
	 */
	private static boolean forUri(Intent intent, String uri) {
		return uri.equals(intent.getStringExtra(EXTRA_FROM_URI)) || uri.equals(intent.getStringExtra(EXTRA_FILE));
	}

	/**
	 * Counting receipts shows that a step happened only once, e.g. a single DOWNLOADING across two
	 * requests.
	 */
	private long count(String action, String uri) {
		return services.received.stream().filter(intent -> action.equals(intent.getAction()) && forUri(intent, uri)).count();
	}

	private static boolean status(Intent intent, String uri, CacheStatus status) {
		return forUri(intent, uri) && status.name().equals(intent.getStringExtra(EXTRA_STATUS));
	}

	private static boolean named(Intent intent, String filename) {
		return filename.equals(intent.getStringExtra(EXTRA_FILENAME));
	}

	@Test
	public void downloadFetchesTheFileIntoTheCacheThenAnswersAlreadyInCache() throws Exception {
		// EXTRA_AUTOPLAY true must come back on DOWNLOADED.
		app.startService(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class)
				.putExtra(EXTRA_FROM_URI, NEWS).putExtra(EXTRA_AUTOPLAY, true));
		Intent downloaded = services.await(BROADCAST_DOWNLOADED);
		// Both broadcasts have already arrived by the time DOWNLOADED does, so their order is
		// checked by their index in received and not by the order of the awaits.
		Intent downloading = services.await(BROADCAST_DOWNLOADING);
		assertTrue(services.received.indexOf(downloading) < services.received.indexOf(downloaded));
		String path = cache().getPath(NEWS);
		assertEquals(AudioCacheMap.pathFor(NEWS), path);
		assertTrue(path.endsWith(".wav"));
		assertEquals(path, downloaded.getStringExtra(EXTRA_TO_PATH));
		assertEquals(NEWS, downloaded.getStringExtra(EXTRA_FROM_URI));
		assertTrue(downloaded.getBooleanExtra(EXTRA_AUTOPLAY, false));
		assertArrayEquals(served("/audio/morning-news.wav"), Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache().isCached(NEWS));
		assertEquals(CacheStatus.DOWNLOADED, cache().getStatus(NEWS));

		// A second DOWNLOAD of a URL that is already cached answers ALREADY_IN_CACHE. Its autoplay
		// is false because this request sent none; the default of true in the check means the
		// extra has to be present.
		send(ACTION_DOWNLOAD, EXTRA_FROM_URI, NEWS);
		Intent inCache = services.await(BROADCAST_ALREADY_IN_CACHE);
		assertEquals(path, inCache.getStringExtra(EXTRA_TO_PATH));
		assertFalse(inCache.getBooleanExtra(EXTRA_AUTOPLAY, true));
		assertEquals(CacheStatus.READY, cache().getStatus(NEWS));
		assertEquals(1, count(BROADCAST_DOWNLOADING, NEWS));
	}

	@Test
	public void cancellingARunningDownloadEndsWithCancelled() throws Exception {
		String slow = HOST + "/slow/audio/long-interview.wav";
		send(ACTION_DOWNLOAD, EXTRA_FROM_URI, slow);
		// cancelDownload has to reach the download while it is still running, so the test waits
		// for DOWNLOADING first.
		services.await(BROADCAST_DOWNLOADING);
		assertEquals(CacheStatus.DOWNLOADING, cache().getStatus(slow));
		cache().cancelDownload(slow);
		services.await(BROADCAST_STATUS_CHANGED, intent -> status(intent, slow, CacheStatus.CANCELLED));
		assertFalse(services.actions().contains(BROADCAST_DOWNLOADED));
		assertFalse(cache().isCached(slow));
		String path = AudioCacheMap.pathFor(slow);
		// Neither the finished file nor the partial .part file may stay behind.
		assertFalse(new File(path).exists() || new File(path + ".part").exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		// a file left in the cache folder by an earlier run of the app is adopted
		File file = new File(AudioCacheMap.pathFor(NEWS));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), served("/audio/morning-news.wav"));
		// No DOWNLOAD came first; the map learns of the file only from the folder.
		send(ACTION_DELETE, EXTRA_FROM_URI, NEWS);
		Intent deleted = services.await(BROADCAST_DELETED);
		assertEquals(NEWS, deleted.getStringExtra(EXTRA_FROM_URI));
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
		assertFalse(file.exists());
		assertFalse(cache().isCached(NEWS));
		assertEquals(CacheStatus.READY, cache().getStatus(NEWS));
	}

	@Test
	public void saveCacheAndLoadCacheRoundTripTheMap() throws Exception {
		// ACTION_START with no filename brings the service up so that cache() has an instance to
		// fill.
		send(ACTION_START, EXTRA_FILENAME, null);
		cache().setItem(NEWS, 8044, CacheStatus.PAUSED);
		cache().setFlag(NEWS, true);
		cache().setPath(NEWS, "/x/news.wav");
		cache().setProgress(NEWS, 1500);
		send(ACTION_SAVE_CACHE, EXTRA_FILENAME, "round.dat");
		services.await(BROADCAST_SAVED, intent -> named(intent, "round.dat"));

		// After the restart the map is empty, so every field checked below comes from round.dat.
		services.restart();
		send(ACTION_LOAD_CACHE, EXTRA_FILENAME, "round.dat");
		services.await(BROADCAST_LOADED, intent -> named(intent, "round.dat"));
		CacheItem item = cache().getItem(NEWS);
		// getFileName is derived from the stored path: "/x/news.wav" gives "news.wav".
		assertEquals(Arrays.asList(8044, CacheStatus.PAUSED, true, "/x/news.wav", "news.wav", 1500),
				Arrays.asList(item.size, item.status, item.downloaded, item.path, cache().getFileName(NEWS), item.progress));
	}

	@Test
	public void queueFileSavesTheLoadedMapThenLoadsTheNamedOne() throws Exception {
		String other = HOST + "/audio/city-walk.wav";
		send(ACTION_START, EXTRA_FILENAME, null);
		cache().setItem(other, 1, CacheStatus.READY);
		send(ACTION_SAVE_CACHE, EXTRA_FILENAME, "second.dat");
		services.await(BROADCAST_SAVED, intent -> named(intent, "second.dat"));
		services.restart();

		send(ACTION_START, EXTRA_FILENAME, null);
		cache().queueFile("first.dat");
		// first.dat does not exist yet, so it loads as an empty map.
		services.await(BROADCAST_LOADED, intent -> named(intent, "first.dat"));
		cache().setItem(NEWS, 2, CacheStatus.READY);
		cache().queueFile("second.dat");
		Intent saved = services.await(BROADCAST_SAVED, intent -> named(intent, "first.dat"));
		Intent loaded = services.await(BROADCAST_LOADED, intent -> named(intent, "second.dat"));
		// SAVED for first.dat must come before LOADED for second.dat, or the entry set while
		// first.dat was loaded would be lost.
		assertTrue(services.received.indexOf(saved) < services.received.indexOf(loaded));
		assertTrue(cache().hasItem(other));
		assertFalse(cache().hasItem(NEWS));

		// first.dat now holds what was set while it was loaded
		cache().queueFile("first.dat");
		// An earlier LOADED for first.dat is already in received, so only one that arrived after
		// the load of second.dat counts.
		services.await(BROADCAST_LOADED, intent -> named(intent, "first.dat") && services.received.indexOf(intent) > services.received.indexOf(loaded));
		assertTrue(cache().hasItem(NEWS));
		assertFalse(cache().hasItem(other));
	}

	@Test
	public void downloadRules() throws Exception {
		// a missing file and an HTML page are errors that name the URL
		for (String uri : new String[] { HOST + "/audio/missing.wav", HOST + "/7.html" }) {
			send(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
			Intent error = services.await(BROADCAST_ERROR, intent -> forUri(intent, uri));
			assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE), error.getStringExtra(EXTRA_ERROR_MESSAGE).contains(uri));
			assertEquals(CacheStatus.ERROR, cache().getStatus(uri));
			assertFalse(cache().isCached(uri));
			assertFalse(new File(AudioCacheMap.pathFor(uri)).exists());
		}
		// The first ERROR received is the one for missing.wav, and its message names the status
		// code.
		assertTrue(services.await(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));

		// a second DOWNLOAD of the URL while the first runs fetches nothing more
		String slow = HOST + "/slow/audio/city-walk.wav";
		send(ACTION_DOWNLOAD, EXTRA_FROM_URI, slow);
		services.await(BROADCAST_DOWNLOADING, intent -> forUri(intent, slow));
		send(ACTION_DOWNLOAD, EXTRA_FROM_URI, slow);
		// The repeated request is marked QUEUED instead of starting a second fetch.
		assertEquals(CacheStatus.QUEUED, cache().getStatus(slow));
		// Both requests end in DOWNLOADED, but only one DOWNLOADING was sent, so the file was
		// fetched once.
		services.await(BROADCAST_DOWNLOADED, intent -> count(BROADCAST_DOWNLOADED, slow) == 2);
		assertEquals(1, count(BROADCAST_DOWNLOADING, slow));
		assertEquals(CacheStatus.DOWNLOADED, cache().getStatus(slow));
		assertArrayEquals(served("/audio/city-walk.wav"), Files.readAllBytes(new File(cache().getPath(slow)).toPath()));
	}

	@Test
	public void cacheFileAndDeleteRules() throws Exception {
		// loading a cache file that does not exist gives an empty map, not an error
		send(ACTION_START, EXTRA_FILENAME, null);
		cache().setItem(NEWS, 1, CacheStatus.READY);
		send(ACTION_LOAD_CACHE, EXTRA_FILENAME, "none.dat");
		services.await(BROADCAST_LOADED, intent -> named(intent, "none.dat"));
		assertFalse(cache().hasItem(NEWS));
		assertFalse(services.actions().contains(BROADCAST_ERROR));

		// a cached path that cannot be deleted (a folder with a file in it) broadcasts ERROR with its message
		File folder = new File(AudioCacheMap.pathFor(NEWS));
		// Turning the cache path into a non-empty folder makes the delete fail.
		new File(folder, "inside").mkdirs();
		send(ACTION_DELETE, EXTRA_FROM_URI, NEWS);
		Intent error = services.await(BROADCAST_ERROR);
		assertEquals(NEWS, error.getStringExtra(EXTRA_FILE));
		// The message is the unable_to_delete_file string formatted with the path.
		assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(EXTRA_ERROR_MESSAGE));
		assertTrue(folder.exists());
		// After a failed delete the entry stays in the map as cached.
		assertTrue(cache().isCached(NEWS));
		assertFalse(services.actions().contains(BROADCAST_DELETED));
	}
}

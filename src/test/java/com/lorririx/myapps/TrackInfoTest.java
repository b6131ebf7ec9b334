/*
 * The track-info tasks as the screens' track-info dialog runs them: a live stream's 7.html page
 * read from the stand-in server, tags of an asset and of a remote file, and the error, format and
 * cancellation rules of the stream lookup.
 */
package com.lorririx.myapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the track-info tasks against two loopback servers: StandInServer on port 8686 for the live
 * stream and remote files, and a second status-page server whose code, content type, body and
 * optional gate each case sets before it fetches. Events records each callback in the order it
 * arrives, so a case can assert both what was delivered and in which order. finish waits for a
 * task's background work and then idles the main looper, because Robolectric runs the task's
 * posted main-thread callbacks only at that point.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/** A second status page whose answer each case sets. */
	private static HttpServer pageServer;
	/**
	 * Volatile because the test thread writes these and the server's handler thread reads them;
	 * answer() must run before a fetch, or the handler reads the previous case's values.
	 */
	private static volatile int pageCode;
	private static volatile String pageType;
	private static volatile String pageBody;
	/**
	 * When non-null, the handler blocks on this latch for up to 10 s before it answers, so a
	 * lookup can be cancelled while its request is still waiting; null answers at once.
	 */
	private static volatile CountDownLatch pageGate;

	@BeforeClass
	public static void startServers() throws Exception {
		StandInServer.start();
		// Port 0 lets the system pick a free port, which pageUri reads back.
		pageServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The context matches by prefix, so any path starting with /7.html gets this answer; other
		// paths get the server's own 404.
		pageServer.createContext("/7.html", exchange -> {
			try {
				if (pageGate != null)
					pageGate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and still sends the answer, so the client is never
				// left without a response.
				Thread.currentThread().interrupt();
			}
			byte[] body = pageBody.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", pageType);
			// The length is sent up front, so the client reads exactly this many bytes.
			exchange.sendResponseHeaders(pageCode, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		pageServer.start();
	}

	@AfterClass
	public static void stopServer() {
		// Stops at once without waiting for open exchanges; StandInServer keeps running, since it
		// starts only once per JVM.
		pageServer.stop(0);
	}

	/** Records what an ItemListener hears, in order. */
	private static final class Events implements HtmlFetchTask.ItemListener, TrackInfoCallback {
		/**
		 * Entries are "result …", "error <uri> <status>", "tags …" or "cancelled", in arrival
		 * order.
		 */
		final List<String> heard = new ArrayList<>();
		StreamInfo info;
		TrackMetadata metadata;

		@Override
		public void onLookupResult(StreamInfo info) {
			this.info = info;
			heard.add("result " + (info == null ? "null" : "info"));
		}

		@Override
		public void onLookupError(String uri, int status) {
			heard.add("error " + uri + " " + status);
		}

		@Override
		public void onTrackInfo(TrackMetadata metadata) {
			this.metadata = metadata;
			heard.add("tags " + (metadata == null ? "null" : "read"));
		}

		@Override
		public void onCancelled() {
			heard.add("cancelled");
		}
	}

	/** Waits for the background work, then runs what it posted to the UI thread. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// Throws TimeoutException if the background work takes longer than 20 s, which fails the
		// case instead of hanging it.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Events fetch(String uri) throws Exception {
		Events events = new Events();
		finish(new HtmlFetchTask(events).execute(uri));
		return events;
	}

	private String pageUri() {
		return "http://localhost:" + pageServer.getAddress().getPort() + "/stream";
	}

	private void answer(int code, String type, String body) {
		pageCode = code;
		pageType = type;
		pageBody = body;
	}

	@Test
	public void liveStreamInfoComesFromItsServersStatusPage() throws Exception {
		Events events = fetch("http://localhost:8686/live");

		assertEquals(Arrays.asList("result info"), events.heard);
		StreamInfo info = events.info;
		// The first six fields map in order to current, status, peak, max, unique and bitrate; for
		// example "3,1,10,100,7,128,Song" yields current 3, status 1, peak 10, max 100, unique 7
		// and bitrate 128.
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.streamStatus);
		assertEquals(10, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(7, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Evening Jazz - Blue Notes", info.getSongTitle());
	}

	@Test
	public void statusPageRules() throws Exception {
		// the song title keeps its commas: at most seven fields
		answer(200, "text/html", "<html><body>0,0,2,50,1,64,Bach, Handel, Vivaldi</body></html>");
		Events events = fetch(pageUri());
		assertEquals(0, events.info.streamStatus);
		assertEquals("Bach, Handel, Vivaldi", events.info.getSongTitle());

		// fewer fields, or a field that is no number: read, but not a 7.html line
		answer(200, "text/html", "<html><body>3,1,10</body></html>");
		// Each failure reports the error first and then a null result, and the status codes tell
		// the kinds apart: -1 for an unusable line, -3 for a bad answer or URL, -2 for no
		// connection.
		assertEquals(Arrays.asList("error " + pageUri() + " -1", "result null"), fetch(pageUri()).heard);
		answer(200, "text/html", "<html><body>3,1,ten,100,7,128,Song</body></html>");
		assertEquals(Arrays.asList("error " + pageUri() + " -1", "result null"), fetch(pageUri()).heard);

		// an answer other than 200, a body that is not HTML, a malformed URL
		answer(404, "text/html", "gone");
		assertEquals(Arrays.asList("error " + pageUri() + " -3", "result null"), fetch(pageUri()).heard);
		answer(200, "audio/mpeg", "3,1,10,100,7,128,Song");
		assertEquals(Arrays.asList("error " + pageUri() + " -3", "result null"), fetch(pageUri()).heard);
		assertEquals(Arrays.asList("error no stream -3", "result null"), fetch("no stream").heard);

		// nothing listening: a transient failure
		HttpServer closed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String gone = "http://localhost:" + closed.getAddress().getPort() + "/stream";
		closed.stop(0);
		assertEquals(Arrays.asList("error " + gone + " -2", "result null"), fetch(gone).heard);
	}

	@Test
	public void cancelledLookupDeliversOnlyOnCancelled() throws Exception {
		answer(200, "text/html", "<html><body>3,1,10,100,7,128,Song</body></html>");
		// The gate holds the answer until after cancel(true), so the cancel lands while the
		// request is still open.
		pageGate = new CountDownLatch(1);
		try {
			Events events = new Events();
			HtmlFetchTask task = new HtmlFetchTask(events);
			task.execute(pageUri());
			task.cancel(true);
			pageGate.countDown();
			long end = System.currentTimeMillis() + 10000;
			// Polls for up to 10 s, idling the looper each time, until some callback arrives.
			while (events.heard.isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The extra wait and idle give a late result or error callback time to show up, so the
			// assertion proves that onCancelled was the only callback.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Arrays.asList("cancelled"), events.heard);
		} finally {
			// Cleared even when the case fails, because the gate is static and would otherwise
			// delay every later answer.
			pageGate = null;
		}
	}

	@Test
	public void assetTagsAreReadFromTheAssetDescriptor() throws Exception {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio286070/playlist_772035_712673_286070/sunrise.wav");
		// The shadow keys metadata by data source, so the descriptor, offset and length must equal
		// the ones the task passes to the retriever.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

		Events events = new Events();
		finish(new AssetTrackInfoTask(events).execute(fd));

		assertEquals(Arrays.asList("tags read"), events.heard);
		assertEquals("Sunrise", events.metadata.title);
		assertEquals("Dawn Choir", events.metadata.artist);
		assertEquals("Mornings", events.metadata.album);
		assertEquals("2021", events.metadata.year);
	}

	@Test
	public void remoteTagsFromUrlOrPathAndNullWhenUnreadable() throws Exception {
		String url = "http://localhost:8686/audio/city-walk.wav";
		// The key is the URL with an empty header map; the tags are found only if the task sets
		// its source the same way.
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "City Walk");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Street Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Town");
		// no year tag: the date stands in
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2019");
		Events events = new Events();
		finish(new RemoteTrackInfoTask(events).execute(url));
		assertEquals("City Walk", events.metadata.title);
		assertEquals("Street Band", events.metadata.artist);
		assertEquals("Town", events.metadata.album);
		assertEquals("2019", events.metadata.year);

		// a cached or local file is read by its path
		String path = "/cache/audio_cache/walk.mp3";
		// A plain path is keyed by the string alone, with no header map.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Cached Walk");
		events = new Events();
		finish(new RemoteTrackInfoTask(events).execute(path));
		assertEquals("Cached Walk", events.metadata.title);

		// the retriever fails: null, once
		String broken = "http://localhost:8686/audio/broken.wav";
		// Makes setting this source throw; the task then reports null through onTrackInfo and
		// leaves no metadata.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		events = new Events();
		finish(new RemoteTrackInfoTask(events).execute(broken));
		assertEquals(Arrays.asList("tags null"), events.heard);
		assertNull(events.metadata);
	}
}

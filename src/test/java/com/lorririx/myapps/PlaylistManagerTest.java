/*
 * Drives each of the six screens' PlaylistManager IntentService classes through LOAD, EXPAND, SAVE
 * and CANCEL intents, as each screen sends them. The class is found by name for each screen.
 * onHandleIntent is called directly on the test thread through reflection, and the broadcasts it
 * sends are then read back. The manager's static current playlist and status are set and read
 * through reflection too. The steps within one screen depend on their order: the first LOAD needs
 * the saved file deleted, and later loads read the file that EXPAND and SAVE wrote.
 */
package com.lorririx.myapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/* Each screen's manager driven with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of every manager extra name, shared by all six managers; action and broadcast names,
	 * by contrast, carry the screen's name.
	 */
	private static final String EXTRA = "com.lorririx.myapps.PlaylistManager.extra.";

	/**
	 * Started once for the class; the EXPAND step of screens 71 and 75 checks podcast items whose
	 * URIs and cover lie under localhost:8686.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	/**
	 * type and nn are set anew for each screen in the loop and read by every helper below, so the
	 * helpers are only valid inside that loop.
	 */
	private Application app;
	private Class<? extends IntentService> type;
	private String nn;

	@Test
	public void eachManagerExpandsSavesLoadsAndCancels() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Parallel arrays: sizes[s] is the item count screens[s]'s playlist must have after
		// EXPAND, e.g. 4 for screen 70.
		String[] screens = { "70", "71", "73", "74", "75", "77" };
		int[] sizes = { 4, 3, 3, 3, 4, 3 };
		for (int s = 0; s < screens.length; s++) {
			nn = "Audio2860" + screens[s];
			@SuppressWarnings("unchecked")
			Class<? extends IntentService> c = (Class<? extends IntentService>) Class.forName("com.lorririx.myapps." + nn + "_PlaylistManager");
			type = c;
			String file = nn + "_playlist.json";
			// Without this delete, a file left by an earlier screen pass or run would make the
			// first LOAD find something instead of NOT_FOUND.
			app.deleteFile(file);

			// fresh launch: no saved file yet
			Intent done = run(load(file, 86400000L), "PLAYLIST_NOT_LOADED");
			assertEquals(nn, "NOT_FOUND", done.getStringExtra(EXTRA + "STATUS"));

			// the screen's expandPlaylist(): empty seed, then EXPAND with its arrays, saved after
			Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
			seed.playlistId = nn + "/playlist_772035_712673_2860" + screens[s];
			seed.activityClassName = "com.lorririx.myapps." + nn;
			// The seed has an id and an activity but no tracks; EXPAND must fill it from the
			// arrays passed below.
			statics("setCurrentPlaylist", seed.build());
			Intent expand = action("EXPAND");
			// Each array id is found by name, "<screen>_track_<files|titles|descriptions|types>",
			// and is 0 if that array is missing.
			for (String[] pair : new String[][] { { "FILES_RES_ID", "files" }, { "TITLES_RES_ID", "titles" },
					{ "DESCRIPTIONS_RES_ID", "descriptions" }, { "TRACK_TYPES_RES_ID", "types" } })
				expand.putExtra(EXTRA + pair[0], app.getResources().getIdentifier(nn + "_track_" + pair[1], "array", app.getPackageName()));
			expand.putExtra(EXTRA + "FILENAME", file);
			expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			// With SAVE_AFTER_EXPANDING the manager must broadcast EXPANDED first and SAVED
			// second, which the index checks below rely on.
			List<Intent> sent = runAll(expand);
			assertEquals(nn, broadcast("PLAYLIST_EXPANDED"), sent.get(0).getAction());
			assertEquals(nn, seed.playlistId, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(nn, broadcast("PLAYLIST_SAVED"), sent.get(1).getAction());
			assertEquals(nn, PlaylistStatus.SAVED, statics("getStatus", app));
			Playlist expanded = (Playlist) statics("getCurrentPlaylist");
			assertEquals(nn, sizes[s], expanded.size());
			// Only these two screens expand a feed, so only their playlists get podcast episodes,
			// a creator and a cover image.
			if (screens[s].equals("71") || screens[s].equals("75")) {
				assertEquals("http://localhost:8686/podcast/episode-1.wav", expanded.getUri(1));
				assertEquals("Episode 2: Again", expanded.getItem(2).title);
				assertEquals("The Podcast Team", expanded.creator);
				assertEquals("http://localhost:8686/podcast/cover.png", expanded.image);
			}

			// next launch within a day: the saved file is fresh and becomes the current playlist
			statics("setCurrentPlaylist", (Playlist) null);
			// The null current playlist makes sure the playlist checked next came from the file,
			// not from the EXPAND step.
			run(load(file, 86400000L), "PLAYLIST_LOADED");
			assertEquals(nn, PlaylistStatus.FRESH, statics("getStatus", app));
			Playlist loaded = (Playlist) statics("getCurrentPlaylist");
			assertEquals(nn, expanded.size(), loaded.size());
			assertEquals(nn, seed.playlistId, loaded.id);
			assertEquals(nn, expanded.getUri(sizes[s] - 1), loaded.getUri(sizes[s] - 1));

			// the screen saves its playlist (e.g. after a mode change)
			loaded.setCurrentIndex(1);
			statics("setCurrentPlaylist", loaded);
			Intent save = action("SAVE");
			save.putExtra(EXTRA + "FILENAME", file);
			run(save, "PLAYLIST_SAVED");

			// too old for the asked age
			Thread.sleep(20);
			// The file was written at least 20 ms ago and the allowed age is 5 ms, so LOAD must
			// report STALE.
			done = run(load(file, 5L), "PLAYLIST_NOT_LOADED");
			assertEquals(nn, "STALE", done.getStringExtra(EXTRA + "STATUS"));

			// a saved file that cannot be read is a load error, not a load still running
			java.io.FileOutputStream out = app.openFileOutput(file, 0);
			out.write("{not json".getBytes("UTF-8"));
			out.close();
			// Even with a maximum age of 0, an unreadable file must be reported as ERROR_LOADING
			// rather than STALE.
			done = run(load(file, 0L), "PLAYLIST_NOT_LOADED");
			assertEquals(nn, "ERROR_LOADING", done.getStringExtra(EXTRA + "STATUS"));

			// an EXPAND that lacks one of its array ids ends as an expand error
			Intent partial = new Intent(expand);
			// Copies the EXPAND intent and drops only the track-types id, so any expand error
			// comes from that missing id alone.
			partial.removeExtra(EXTRA + "TRACK_TYPES_RES_ID");
			done = run(partial, "ERROR");
			assertEquals(nn, "ERROR_EXPANDING", done.getStringExtra(EXTRA + "STATUS"));

			// CANCEL reaches the instance on the main thread; its later LOAD reports the cancel
			ServiceController<? extends IntentService> cancelled = Robolectric.buildService(type, action("CANCEL")).create().startCommand(0, 1);
			// The LOAD runs on the same instance that took the CANCEL; a fresh instance from
			// runAll would not see the cancel.
			done = handle(cancelled.get(), load(file, 0L)).get(0);
			assertEquals(nn, broadcast("ERROR"), done.getAction());
			assertEquals(nn, "CANCELLED_LOADING", done.getStringExtra(EXTRA + "STATUS"));
			// ... and its later EXPAND is reported once, as cancelled
			sent = handle(cancelled.get(), expand);
			// Exactly one broadcast: a cancelled EXPAND must not also report EXPANDED or SAVED.
			assertEquals(nn, 1, sent.size());
			assertEquals(nn, "CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals(nn, PlaylistStatus.CANCELLED_EXPANDING, statics("getStatus", app));
		}
	}

	private Intent action(String name) {
		// An explicit intent to this screen's manager class, with the action name built from the
		// screen's name.
		return new Intent("com.lorririx.myapps." + nn + ".PlaylistManager.action." + name, null, app, type);
	}

	private Intent load(String file, long maxAge) {
		Intent intent = action("LOAD");
		intent.putExtra(EXTRA + "FILENAME", file);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	private String broadcast(String name) {
		return "com.lorririx.myapps." + nn + ".PlaylistManager.broadcast." + name;
	}

	private Intent run(Intent intent, String expected) throws Exception {
		// Only the first broadcast is checked against the expected name; any later ones are
		// ignored here.
		Intent sent = runAll(intent).get(0);
		assertEquals(nn, broadcast(expected), sent.getAction());
		return sent;
	}

	/* A fresh manager instance handles the intent as its worker thread would; returns the broadcasts sent. */
	private List<Intent> runAll(Intent intent) throws Exception {
		// create() only sets up the service; its worker thread is not used, because handle calls
		// onHandleIntent itself.
		return handle(Robolectric.buildService(type, intent).create().get(), intent);
	}

	private List<Intent> handle(IntentService service, Intent intent) throws Exception {
		// Clearing first means the returned list holds only what this one intent sent.
		shadowOf(app).clearBroadcastIntents();
		Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Fails with the screen's name as the message when the intent sent no broadcast at all.
		assertNotNull(nn, sent.isEmpty() ? null : sent);
		return sent;
	}

	private Object statics(String name, Object... args) throws Exception {
		// Matches by name and argument count only, and invokes with a null receiver, so the
		// matched method must be static; among overloads of the same arity, the first one declared
		// is taken.
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}

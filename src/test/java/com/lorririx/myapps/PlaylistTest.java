/*
 * Robolectric tests of Playlist and its builder, the row adapter, index movement under repeat and
 * shuffle modes, feed failures, the saved JSON file and AudioItem's Parcel form. screenPlaylist
 * builds any screen's playlist from the resource arrays named after it, with repeat forced OFF, so
 * each test starts from the same modes. The feed tests fetch from localhost:8686, which
 * startServer provides for the whole class.
 */
package com.lorririx.myapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The screen-side builder, the adapter, and the rules the players and managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * nn is the screen's last two digits, e.g. "70" gives id
	 * "Audio286070/playlist_772035_712673_286070" and arrays "Audio286070_track_files" and so on.
	 */
	private Playlist screenPlaylist(String nn) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.playlistId = "Audio2860" + nn + "/playlist_772035_712673_2860" + nn;
		String p = "Audio2860" + nn + "_track_";
		builder.addTracks(context, id(p + "files"), id(p + "titles"), id(p + "descriptions"), id(p + "types"));
		builder.repeatMode = Playlist.RepeatMode.OFF;
		return builder.build();
	}

	private int id(String name) {
		// getIdentifier returns 0 for a name with no array, which then reaches the code as
		// resource id 0.
		return context.getResources().getIdentifier(name, "array", context.getPackageName());
	}

	@Test
	public void screenBuildsItsPlaylistFromItsArraysAndShowsIt() {
		Playlist playlist = screenPlaylist("70");
		assertEquals(4, playlist.size());
		// A freshly built playlist has no current track, shown as index -1, and is Stopped.
		assertEquals(-1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
		assertEquals("Audio286070/playlist_772035_712673_286070", playlist.folder);
		assertEquals("sunrise.wav", playlist.getUri(0));
		assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(2).trackType);
		assertTrue(playlist.getItem(3).trackType.isLiveStream());
		// Screen 70's arrays hold no feed entry, so there is nothing for a manager to expand.
		assertFalse(Playlist.isExpandable(context, id("Audio286070_track_types"), id("Audio286070_track_files")));

		// a feed entry is left to the manager: only the asset is built on the UI thread
		Playlist podcast = screenPlaylist("71");
		// Screen 71's feed entry is not fetched here, so only its single asset is built.
		assertEquals(1, podcast.size());
		assertTrue(Playlist.isExpandable(context, id("Audio286071_track_types"), id("Audio286071_track_files")));
		// Resource ids of 0 must also count as not expandable rather than fail.
		assertFalse(Playlist.isExpandable(context, 0, 0));

		// rows: titles, and the marker only on the current row while playing or paused
		Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
		// Two of the adapter's arguments are null here; the checks below need only the playlist
		// and the row layout.
		AudioListAdapter adapter = new AudioListAdapter(themed, null, null, playlist, R.layout.audio_list_row_audio286070);
		FrameLayout parent = new FrameLayout(themed);
		playlist.setCurrentIndex(2);
		playlist.playbackState = AudioService.PlaybackState.Playing;
		assertEquals(4, adapter.getItemCount());
		AudioListAdapter.RowHolder current = adapter.createViewHolder(parent, 0);
		// Row 2 is the current row and the playlist is Playing, so only this row's state marker
		// may show.
		adapter.bindViewHolder(current, 2);
		AudioListAdapter.RowHolder other = adapter.createViewHolder(parent, 0);
		adapter.bindViewHolder(other, 1);
		assertEquals(playlist.getItem(2).title, ((TextView) current.itemView.findViewById(R.id.row_title)).getText().toString());
		assertEquals(View.VISIBLE, current.state.getVisibility());
		assertEquals(View.INVISIBLE, other.state.getVisibility());
		playlist.playbackState = AudioService.PlaybackState.Stopped;
		// After Stopped, rebinding the same current row must hide its marker.
		adapter.bindViewHolder(current, 2);
		assertEquals(View.INVISIBLE, current.state.getVisibility());
		adapter.setPlaylist(null);
		// With no playlist the adapter has no rows, and getItem returns null instead of throwing.
		assertEquals(0, adapter.getItemCount());
		assertNull(adapter.getItem(0));
	}

	@Test
	public void nextAndPreviousFollowRepeatMode() {
		// Screen 73 has three tracks, indexes 0 to 2.
		Playlist p = screenPlaylist("73");
		// 7 is past the end, so the index falls back to -1.
		p.setCurrentIndex(7);
		assertEquals(-1, p.getCurrentIndex());
		// isCurrentIndex(-1) is false even while the index is -1, so "no track" never matches as
		// current.
		assertFalse(p.isCurrentIndex(-1));

		// OFF: stops at both ends
		p.next(Playlist.AdvanceReason.MANUAL);
		// With no current track, next starts at the first one: -1 becomes 0.
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		p.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		// A completed last track with repeat OFF stays at 2 instead of wrapping.
		assertEquals(2, p.getCurrentIndex());

		// ALL_TRACKS: wraps both ways
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		// ALL_TRACKS wraps the end, 2 becomes 0, and previous wraps back, 0 becomes 2.
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());

		// ONE_TRACK: a completed track repeats, a manual skip moves on, no wrap
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		p.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		// A completed track under ONE_TRACK stays at 1; a MANUAL next moves on to 2 but does not
		// wrap past the end.
		assertEquals(1, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndVisitsEveryTrackOnce() {
		// Screen 70 has four tracks; the current one is the last.
		Playlist p = screenPlaylist("70");
		p.setCurrentIndex(3);
		AudioItem current = p.getCurrentItem();
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		for (int round = 0; round < 10; round++) {
			// Ten rounds, since a single shuffle could keep the current item in place by chance.
			p.shuffle();
			assertTrue(p.getCurrentItem().isSameAs(current));
		}
		p.setCurrentIndex(0);
		Set<String> seen = new HashSet<String>();
		// Four MANUAL steps from index 0 under repeat OFF go 0, 1, 2, 3, then stay at 3, so each
		// uri is seen once and the index ends at size() - 1.
		for (int i = 0; i < p.size(); i++) {
			seen.add(p.getCurrentItem().uri);
			p.next(Playlist.AdvanceReason.MANUAL);
		}
		assertEquals(4, seen.size());
		assertEquals(p.size() - 1, p.getCurrentIndex());
		assertEquals(p.indexOfItem(current), p.indexOfUri(current.uri));

		// same playlist by id, same instance only by identity
		Playlist again = screenPlaylist("70");
		// Two separate builds of screen 70 count as the same playlist by id, though not as the
		// same instance.
		assertTrue(p.isSamePlaylist(again));
		assertFalse(p.isSameInstance(again));
		assertFalse(p.isSamePlaylist(null));
		assertFalse(p.isSamePlaylist(screenPlaylist("71")));
	}

	@Test
	public void aFeedThatCannotBeFetchedOrParsedFailsTheBuild() {
		// A two-track list, one asset and one feed, reused by the three builders below.
		String[] titles = { "Intro", "Weekly Podcast" }, descriptions = { "About", "All" }, types = { "asset", "feed" };
		Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("id", "title");
		missing.addTracks(new String[] { "intro.wav", "http://localhost:8686/podcast/missing.xml" }, titles, descriptions, types);
		// A feed that cannot be fetched makes build return null and leaves the builder neither
		// pending nor running.
		assertNull(missing.build());
		assertFalse(missing.isPending() || missing.isRunning());

		Playlist.PlaylistBuilder broken = new Playlist.PlaylistBuilder("id", "title");
		broken.addTracks(new String[] { "intro.wav", "http://localhost:8686/podcast/broken.xml" }, titles, descriptions, types);
		// A feed that is fetched but cannot be parsed also makes build return null.
		assertNull(broken.build());

		Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "title");
		// Cancelling before addTracks still takes effect: build then returns an empty playlist,
		// not null, and does not keep even the asset.
		cancelled.cancel();
		cancelled.addTracks(new String[] { "intro.wav", "http://localhost:8686/podcast/feed.xml" }, titles, descriptions, types);
		assertTrue(cancelled.isCancelled());
		assertEquals(0, cancelled.build().size());
	}

	@Test
	public void unparsableSavedFileFailsWithoutThrowing() throws Exception {
		FileOutputStream out = context.openFileOutput("broken_playlist.json", Context.MODE_PRIVATE);
		// Truncated JSON: the items array is never closed.
		out.write("{\"timestamp\": 12, \"items\": [".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(context, "broken_playlist.json");
		// The load must record a failure rather than throw out of the test.
		assertTrue(file.hasFailed());

		// a saved playlist reads back with its modes, index and item fields; nothing plays it yet
		Playlist p = screenPlaylist("74");
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.playbackState = AudioService.PlaybackState.Paused;
		p.setCurrentIndex(2);
		p.getItem(2).artist = "Someone";
		// Saved with repeat ALL_TRACKS, state Paused, index 2 and an artist set, so the read-back
		// can check each field.
		new Playlist.PlaylistFile(p).save(context, "p.json");
		Playlist.PlaylistFile loaded = new Playlist.PlaylistFile();
		loaded.load(context, "p.json");
		Playlist q = loaded.read(context);
		assertFalse(loaded.hasFailed());
		// The timestamp is set at save time, so it must lie within the last minute.
		assertTrue(System.currentTimeMillis() - loaded.timestamp < 60000);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
		// The state is saved as Paused but reads back as Stopped, since nothing is playing the
		// loaded copy.
		assertEquals(AudioService.PlaybackState.Stopped, q.playbackState);
		assertEquals(2, q.getCurrentIndex());
		assertTrue(q.getCurrentItem().isSameAs(p.getCurrentItem()));
		assertEquals("Someone", q.getCurrentItem().artist);
		assertNull(q.title);
		// No "p.json.tmp" file may remain once the save has finished.
		assertFalse(context.getFileStreamPath("p.json.tmp").exists());
	}

	@Test
	public void audioItemSurvivesAParcel() {
		// The description is null, so the parcel must carry a null and return it as null.
		AudioItem item = new AudioItem("http://localhost:8686/audio/city-walk.wav", "City walk", null, AudioItem.TrackType.REMOTE);
		item.artist = "A";
		item.album = "B";
		item.year = "2020";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel to the start, as it must be before createFromParcel reads back what
		// was written.
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertNotNull(back);
		assertTrue(back.isSameAs(item));
		assertNull(back.description);
		assertEquals("A", back.artist);
		assertEquals("B", back.album);
		assertEquals("2020", back.year);
	}
}

/*
 * AudioService and SoundboardService, bound and commanded as the screens do it. The host's part
 * (Robolectric's media-player data sources) is declared here: every source gets a 3 s track, an
 * asset file descriptor shows up as the data source "asset-fd".
 */
package com.lorririx.myapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/** The remote row's URL, made unique to this test so no other test's cache file lies at its path. */
	private static final String REMOTE = "http://localhost:8686/audio/audio-service-test.wav";
	/**
	 * Track 3's URL: the live stream, which opensEachTrackTypeItsOwnWay expects to be opened from
	 * this URL.
	 */
	private static final String STREAM = "http://localhost:8686/live";
	/**
	 * Broadcast action whose STATE extra lastState reads, e.g. "Preparing", "Playing", "Paused" or
	 * "Stopped".
	 */
	private static final String STATE = "com.lorririx.myapps.broadcast.STATE_CHANGED";

	private Application context;
	/**
	 * Every data source the media-info provider was asked about, in order, so the last entry is
	 * the most recent source the service opened.
	 */
	private final List<DataSource> opened = new ArrayList<>();
	/**
	 * When true the provider returns no media info, which makes every track fail to open in
	 * failedTracksAreSkippedAndTheEndStops.
	 */
	private boolean failAll;
	/**
	 * Robolectric's preparation delay in ms; at 0, prepare finishes on the next idle(0).
	 */
	private int prepareDelay;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Any asset file descriptor, whatever its offset, becomes the same data source, so tests
		// compare it with toDataSource("asset-fd").
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset-fd");
		// Called once for each source the service opens: records it, then gives a 3000 ms track
		// unless failAll is set.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			opened.add(source);
			return failAll ? null : new ShadowMediaPlayer.MediaInfo(3000, prepareDelay);
		});
	}

	/**
	 * Screen 286070's playlist as built from its arrays. The tests rely on its order: 0 an asset,
	 * 1 "Birdsong", 2 a remote file titled "Morning News", 3 the live stream.
	 */
	private Playlist playlist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.playlistId = "Audio286070/playlist_772035_712673_286070";
		builder.activityClassName = "com.lorririx.myapps.Audio286070";
		Playlist playlist = builder.addTracks(context, R.array.Audio286070_track_files, R.array.Audio286070_track_titles,
			R.array.Audio286070_track_descriptions, R.array.Audio286070_track_types).build();
		// Item 2 is pointed at REMOTE so that its cache path belongs to this test alone.
		playlist.getItem(2).uri = REMOTE;
		return playlist;
	}

	/** Bound with the START intent as the screens bind, and handed a playlist. */
	private AudioService bound(Playlist playlist) {
		Intent start = new Intent("com.lorririx.myapps.audio.action.START");
		start.putExtra("com.lorririx.myapps.extra.PLAYER_TYPE", 0);
		AudioService service = Robolectric.buildService(AudioService.class, start).create().get();
		// The service is taken from the binder's reference, the way a bound screen gets it, rather
		// than used straight from the controller.
		AudioService bound = (AudioService) ((ServiceBinder) service.onBind(start)).serviceReference.get();
		bound.setPlaylist(playlist);
		// The error count is zeroed and play-when-loaded is turned off, so playback starts only
		// from each test's own PLAY command, with no failures counted.
		bound.playlistErrorCount = 0;
		bound.setPlayWhenLoaded(false);
		return bound;
	}

	private static void command(AudioService service, String action, int trackIndex) {
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
		// -2 means no TRACK_INDEX extra at all; any other value, -1 included, is sent as the
		// extra.
		if (trackIndex != -2) {
			intent.putExtra("com.lorririx.myapps.extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs whatever falls due; idle(0) runs only
		// what is already due, such as a prepare with no delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(context).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				// Every matching broadcast must carry CATEGORY_DEFAULT. When several match, the
				// last one wins; with none it returns null.
				assertTrue(intent.getCategories().contains(Intent.CATEGORY_DEFAULT));
				found = intent;
			}
		}
		return found;
	}

	private String lastState() {
		return lastBroadcast(STATE).getStringExtra("com.lorririx.myapps.extra.STATE");
	}

	private ShadowAudioManager audio() {
		return shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
	}

	@Test
	public void playsHandedPlaylistThroughItsCommands() {
		Playlist playlist = playlist();
		AudioService service = bound(playlist);

		// PLAY of track 1 broadcasts Preparing, the now-playing text and TRACK_CHANGED before
		// preparation has finished.
		command(service, service.getPlayAction(), 1);
		assertEquals("Preparing", lastState());
		assertEquals("Birdsong", lastBroadcast("com.lorririx.myapps.broadcast.NOW_PLAYING_TEXT_CHANGED")
			.getStringExtra("com.lorririx.myapps.extra.NOW_PLAYING_TEXT"));
		assertNotNull(lastBroadcast("com.lorririx.myapps.broadcast.TRACK_CHANGED"));
		// Runs the prepare completion; with no delay, playback starts and the 3000 ms duration
		// from setUp is known.
		idle(0);
		assertTrue(service.isPlaying());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		AudioItem current = lastBroadcast(STATE).getParcelableExtra("com.lorririx.myapps.extra.CURRENT_ITEM");
		assertEquals("Birdsong", current.title);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(3000, service.getDuration());

		// The foreground notification, its channel, icon and tap target.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.drawable.ic_stat_audio, notification.getSmallIcon().getResId());
		assertEquals("Birdsong (playing)", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("com.lorririx.myapps.Audio286070",
			shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(context.getString(R.string.audio_notification_channel),
			manager.getNotificationChannels().get(0).getName().toString());

		// The 1 s position ticker and a seek.
		idle(1000);
		// One second of playing has let the ticker broadcast position 1000.
		assertEquals(1000, lastBroadcast("com.lorririx.myapps.broadcast.POSITION_CHANGED")
			.getIntExtra("com.lorririx.myapps.extra.SEEK_POSITION", -1));
		service.seekTo(500);
		// The seek completes on the looper, so it is idled before the position is read.
		idle(0);
		assertEquals(500, service.getCurrentPosition());

		// PAUSE keeps the place; PLAY of the same track resumes it instead of restarting.
		command(service, service.getPauseAction(), -2);
		assertEquals("Paused", lastState());
		// The clock runs on while paused, yet the position must still be 500 after resuming.
		idle(1000);
		command(service, service.getPlayAction(), 1);
		assertEquals("Playing", lastState());
		assertEquals(500, service.getCurrentPosition());

		// SKIP moves from track 1 to track 2, and REWIND then moves back to track 1.
		command(service, service.getSkipAction(), -2);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(REMOTE, service.getCurrentItem().uri);
		command(service, service.getRewindAction(), -2);
		assertEquals("Birdsong", service.getCurrentItem().title);

		command(service, service.getStopAction(), -2);
		assertEquals("Stopped", lastState());
		// STOP unloads the track and ends foreground mode, not only the playback.
		assertTrue(service.isStopped());
		assertFalse(service.isTrackLoaded());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void completedTrackAdvancesByRepeatAndShuffle() {
		Playlist playlist = playlist();
		AudioService service = bound(playlist);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command(service, service.getPlayAction(), 0);
		// 3100 ms passes the end of the 3000 ms track; ONE_TRACK replays track 0 instead of moving
		// on.
		idle(3100);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Track 3 is the last one; when it completes, ALL_TRACKS wraps to track 0.
		command(service, service.getPlayAction(), 3);
		idle(3100);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// Shuffled in place: the next track is the one after the current one in the new order.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// The shuffle reorders in place and keeps the same item object as current, so the
		// service's item stays identical to the playlist's.
		assertSame(service.getCurrentItem(), playlist.getCurrentItem());
		// The modulo wraps to the first track when the current item lands last in the new order.
		AudioItem expected = playlist.getItem((playlist.getCurrentIndex() + 1) % playlist.size());
		// Track 0 started during the previous 3100 ms idle, so 3000 ms more takes it past its 3000
		// ms end and on to the expected track.
		idle(3000);
		assertSame(expected, service.getCurrentItem());
	}

	@Test
	public void opensEachTrackTypeItsOwnWay() throws IOException {
		Playlist playlist = playlist();
		AudioService service = bound(playlist);

		command(service, service.getPlayAction(), 0);
		// Track 0 is an asset, opened through a file descriptor and so seen as "asset-fd"; it does
		// not count as streaming.
		assertEquals(DataSource.toDataSource("asset-fd"), opened.get(opened.size() - 1));
		assertFalse(service.isStreaming());

		command(service, service.getPlayAction(), 2);
		// Track 2 is remote with no cached file yet, so it is opened from its URL and streamed.
		assertEquals(DataSource.toDataSource(REMOTE), opened.get(opened.size() - 1));
		assertTrue(service.isStreaming());

		// A finished download is played from the cache file instead of the network.
		File cached = new File(AudioCacheMap.pathFor(REMOTE));
		// The cache directory may not exist yet in a fresh test environment.
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[] {1, 2, 3});
		}
		// Stopping first makes the next PLAY open the track again; a PLAY of the track already
		// loaded would only resume it.
		command(service, service.getStopAction(), -2);
		command(service, service.getPlayAction(), 2);
		assertEquals(DataSource.toDataSource(cached.getPath()), opened.get(opened.size() - 1));
		assertFalse(service.isStreaming());
		// Removed so that no later run finds this cache file.
		cached.delete();

		// A live stream: from its URL, no duration, no seeking.
		command(service, service.getPlayAction(), 3);
		// Half a second of playing gives a position to compare with after the seek.
		idle(500);
		assertEquals(DataSource.toDataSource(STREAM), opened.get(opened.size() - 1));
		assertTrue(service.isStreaming());
		assertEquals(-1, service.getDuration());
		service.seekTo(0);
		idle(0);
		// A live stream has no duration (-1), and seekTo(0) is ignored, so the position does not
		// go back below 500.
		assertTrue(service.getCurrentPosition() >= 500);
	}

	@Test
	public void focusIsRequestedOnPlayAndReleasedOnPauseAndStop() {
		AudioService service = bound(playlist());

		command(service, service.getPlayAction(), 0);
		idle(0);
		assertEquals(AudioService.FocusState.Focused, service.focusState);
		// AudioService asks for lasting focus (AUDIOFOCUS_GAIN), unlike the soundboard's transient
		// request below.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio().getLastAudioFocusRequest().durationHint);

		command(service, service.getPauseAction(), -2);
		assertEquals(AudioService.FocusState.NoFocus, service.focusState);
		assertNotNull(audio().getLastAbandonedAudioFocusRequest());

		command(service, service.getPlayAction(), 0);
		// Focus is requested as the PLAY command runs, with no idle needed.
		assertEquals(AudioService.FocusState.Focused, service.focusState);
		command(service, service.getStopAction(), -2);
		assertEquals(AudioService.FocusState.NoFocus, service.focusState);

		// Another app takes the focus for a moment: pause, then resume when it comes back.
		command(service, service.getPlayAction(), 0);
		idle(0);
		// A transient loss pauses playback; the later gain resumes it without any new command.
		service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
	}

	@Test
	public void soundboardServiceDoesWhatEachActionNames() {
		// Created without the START intent or a binding, with the playlist handed over directly.
		SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
		Playlist playlist = playlist();
		service.setPlaylist(playlist);
		String prefix = "com.lorririx.myapps.soundboard.action.";

		command(service, prefix + "PLAY", 0);
		idle(0);
		assertTrue(service.isPlaying());
		// The soundboard asks for transient focus that allows ducking.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio().getLastAudioFocusRequest().durationHint);
		// One second of play makes the restart below visible as a position of 0.
		idle(1000);
		// PLAY of the sound already playing restarts it from the beginning.
		command(service, prefix + "PLAY", 0);
		idle(0);
		assertEquals(0, service.getCurrentPosition());
		assertTrue(service.isPlaying());

		command(service, prefix + "PAUSE", -2);
		assertTrue(service.isPaused());
		// Pausing gives up the focus, just as AudioService does.
		assertEquals(AudioService.FocusState.NoFocus, service.focusState);
		command(service, prefix + "PLAY_IF_PAUSED", -2);
		assertTrue(service.isPlaying());
		command(service, prefix + "PAUSE_IF_PLAYING", -2);
		assertTrue(service.isPaused());

		// Ignored: a null intent, an unknown action, the AudioService action names.
		service.onStartCommand(null, 0, 1);
		// An unknown action and an AudioService action name must both leave the paused state
		// untouched.
		command(service, prefix + "NOTHING", -2);
		command(service, "com.lorririx.myapps.audio.action.STOP", -2);
		assertTrue(service.isPaused());

		// SKIP moves from 0 to 1, and REWIND moves back to 0.
		command(service, prefix + "SKIP", -2);
		assertEquals(1, playlist.getCurrentIndex());
		command(service, prefix + "REWIND", -2);
		assertEquals(0, playlist.getCurrentIndex());

		// The URL action takes its sound from the intent's data URI rather than a track index.
		Intent url = new Intent(prefix + "URL", Uri.parse("http://localhost:8686/audio/city-walk.wav"));
		service.onStartCommand(url, 0, 1);
		idle(0);
		assertEquals("http://localhost:8686/audio/city-walk.wav", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());

		command(service, prefix + "STOP", -2);
		assertTrue(service.isStopped());
	}

	@Test
	public void focusStateFollowsOnlySuccessfulRequests() {
		AudioService service = bound(playlist());
		// Only the next focus request is refused; later ones are granted again by default.
		audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		command(service, service.getPlayAction(), 0);
		idle(0);
		// Play went ahead, but a refused request leaves the state NoFocus.
		assertEquals(AudioService.FocusState.NoFocus, service.focusState);
		// A release while not holding focus asks nothing and stays NoFocus.
		command(service, service.getPauseAction(), -2);
		// With no focus held, PAUSE sends no abandon request at all.
		assertNull(audio().getLastAbandonedAudioFocusRequest());
		assertEquals(AudioService.FocusState.NoFocus, service.focusState);

		audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		command(service, service.getPlayAction(), 0);
		assertEquals(AudioService.FocusState.Focused, service.focusState);
		// Losing the focus for good pauses and gives it up, so the next play asks again.
		service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// A lasting loss pauses and drops the state to NoFocus, so the next PLAY has to ask again.
		assertTrue(service.isPaused());
		assertEquals(AudioService.FocusState.NoFocus, service.focusState);
	}

	@Test
	public void failedTracksAreSkippedAndTheEndStops() {
		Playlist playlist = playlist();
		AudioService service = bound(playlist);

		// The remote file cannot be opened: ERROR, the count rises, the stream is tried next.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("gone"));
		// Opening track 2 throws: an ERROR broadcast names its title, the count becomes 1, and
		// track 3 is prepared next.
		command(service, service.getPlayAction(), 2);
		assertEquals("Could not play Morning News", lastBroadcast("com.lorririx.myapps.broadcast.ERROR")
			.getStringExtra("com.lorririx.myapps.extra.ERROR_MESSAGE"));
		assertEquals(1, service.playlistErrorCount);
		assertEquals(3, playlist.getCurrentIndex());
		assertEquals("Preparing", lastState());

		// The last track completes with repeat off: stopped, still on the last track.
		idle(0);
		// A successful prepare of track 3 resets the error count to 0.
		assertEquals(0, service.playlistErrorCount);
		// 3100 ms takes track 3 past its end; repeat is OFF, so playback stops there.
		idle(3100);
		assertTrue(service.isStopped());
		assertEquals(3, playlist.getCurrentIndex());

		// Every track fails: the service gives up after size() failures in a row.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		failAll = true;
		// With ALL_TRACKS every failure wraps to the next track; after size() failures in a row, 4
		// here, the service stops instead of looping.
		command(service, service.getPlayAction(), 0);
		assertEquals(playlist.size(), service.playlistErrorCount);
		assertTrue(service.isStopped());
		// the message comes after the stop, so the screens' Stopped handling does not wipe it
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		// The ERROR broadcast is the very last one sent.
		assertEquals("com.lorririx.myapps.broadcast.ERROR", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void pauseWhilePreparingHoldsTheTrackUntilPlay() {
		// Prepare takes 500 ms, so the PAUSE below arrives while the track is still preparing.
		prepareDelay = 500;
		Playlist playlist = playlist();
		AudioService service = bound(playlist);
		command(service, service.getPlayAction(), 0);
		command(service, service.getPauseAction(), -2);
		assertEquals("Paused", lastState());
		// Preparation finishes during this second, yet the service stays paused.
		idle(1000);
		assertTrue(service.isPaused());
		// -1 is sent as the track index extra; PLAY then resumes the held track.
		command(service, service.getPlayAction(), -1);
		assertTrue(service.isPlaying());
	}
}

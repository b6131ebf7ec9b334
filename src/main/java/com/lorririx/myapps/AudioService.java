/*
 * The playback service the screens bind to and command with start intents. It plays the tracks
 * of the playlist a screen hands it on one MediaPlayer: assets from the APK, remote files from
 * the cache when downloaded (else from the network), live streams from their URL. It holds
 * audio focus while playing, shows an ongoing notification, and broadcasts its state, position,
 * now-playing text, track changes and errors. At the end of a track the playlist's shuffle and
 * repeat modes decide what plays next. SoundboardService extends it and overrides the action
 * names, the focus handling and the start of playback.
 */
package com.lorririx.myapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Commands arrive as start intents and onStartCommand routes each to its method; PLAY, skip,
 * rewind and the end or failure of a track all lead to loadTrack, which builds a fresh Player,
 * broadcasts the change and calls prepareAsync. The prepared callback then starts playback through
 * onPrepared and startPlayer, which asks for focus and starts the once-a-second position ticker.
 * setPlaybackState copies each new state into the current Playlist for the list rows and
 * broadcasts it. A screen must hand over its playlist through setPlaylist first, or PLAY, skip and
 * rewind do nothing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	enum FocusState { Focused, NoFocus }

	enum PlayerCommand { SEEK_TO }

	static final String EXTRA_TRACK_INDEX = "com.lorririx.myapps.extra.TRACK_INDEX";
	static final String BROADCAST_STATE_CHANGED = "com.lorririx.myapps.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.lorririx.myapps.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lorririx.myapps.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.lorririx.myapps.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.lorririx.myapps.broadcast.ERROR";

	private static final String NOTIFICATION_CHANNEL_ID = "com.lorririx.myapps.audio";
	private static final int NOTIFICATION_ID = 1;
	private static final long POSITION_INTERVAL_MS = 1000;
	/**
	 * Left and right volume while another app ducks us; AUDIOFOCUS_GAIN puts both back to 1.0.
	 */
	private static final float DUCK_VOLUME = 0.2f;

	/** One MediaPlayer and what is known about the track it holds. */
	static class Player {
		final MediaPlayer mediaPlayer;
		final boolean liveStream;
		/**
		 * Set by loadTrack's prepared listener; until then seeking, position and duration are
		 * refused.
		 */
		boolean prepared;

		Player(MediaPlayer mediaPlayer, boolean liveStream) {
			this.mediaPlayer = mediaPlayer;
			this.liveStream = liveStream;
		}

		boolean canPerform(PlayerCommand command) {
			switch (command) {
				case SEEK_TO:
					// Live streams cannot seek, and a MediaPlayer that is not prepared does not
					// accept seekTo.
					return prepared && !liveStream;
				default:
					return false;
			}
		}

		void seekTo(int ms) {
			mediaPlayer.seekTo(ms);
		}
	}

	/** Talks to the AudioManager and reacts when another app takes or returns the focus. */
	class FocusListener implements AudioManager.OnAudioFocusChangeListener {

		boolean requestAudioFocus(AudioFocusRequest request) {
			return getAudioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestAudioFocus(int durationHint) {
			return getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonAudioFocus(AudioFocusRequest request) {
			return getAudioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonAudioFocus() {
			return getAudioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS:
					// The focus is gone for good: pause and give it up, so the next play asks again.
					resumeOnFocusGain = false;
					if (playbackState == PlaybackState.Playing) {
						pausePlayback(true);
					} else {
						giveUpAudioFocus();
					}
					break;
				// A short loss pauses but keeps the focus, so the system sends AUDIOFOCUS_GAIN
				// later; resumeOnFocusGain records that playback was running.
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					if (playbackState == PlaybackState.Playing) {
						resumeOnFocusGain = true;
						pausePlayback(false);
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					setVolume(DUCK_VOLUME);
					break;
				// Gain restores full volume but resumes only a pause made by a transient loss; a
				// pause the user made leaves the flag false and stays paused.
				case AudioManager.AUDIOFOCUS_GAIN:
					setVolume(1.0f);
					if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
						resumePlayback();
					}
					resumeOnFocusGain = false;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Null when nothing is loaded or after a release; each loadTrack replaces it.
	 */
	Player player;
	PlaybackState playbackState = PlaybackState.Stopped;
	FocusListener focusListener;
	/**
	 * Changes only when a request is granted or an abandon succeeds, so asking twice or giving up
	 * twice does nothing the second time.
	 */
	FocusState focusState = FocusState.NoFocus;

	/** Tracks that failed one after another while advancing; clients reset it on every command. */
	public int playlistErrorCount = 0;

	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * True when the data source is a URL rather than an asset or a cached file.
	 */
	private boolean streaming;
	/**
	 * Set for items played through the URL action; they are outside the playlist, so completion
	 * and errors stop instead of advancing, and PLAY never takes them for the playlist's track.
	 */
	private boolean oneOffItem;
	private boolean playWhenLoaded = false;
	/**
	 * Set when a pause arrives while preparing; the prepared listener then leaves the player
	 * unstarted in Paused.
	 */
	private boolean pauseWhenPrepared;
	private boolean resumeOnFocusGain;
	private AudioFocusRequest focusRequest;
	private Handler handler;

	/**
	 * Reposts itself only while Playing, so any other state ends the loop at its next run;
	 * SEEK_POSITION is in milliseconds, -1 when no track is loaded.
	 */
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			if (playbackState == PlaybackState.Playing) {
				Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
				broadcast.putExtra("com.lorririx.myapps.extra.SEEK_POSITION", getCurrentPosition());
				sendBroadcast(broadcast);
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		focusListener = new FocusListener();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionTicker);
		releasePlayer();
		giveUpAudioFocus();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// These actions come from getters a subclass overrides to use its own names; the URL,
			// PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions are fixed.
			if (getPlayAction().equals(action)) {
				startPlayback(intent);
			} else if (getPauseAction().equals(action)) {
				pausePlayback(true);
			} else if (getSkipAction().equals(action)) {
				skipTrack();
			} else if (getStopAction().equals(action)) {
				stopPlayback();
			} else if (getRewindAction().equals(action)) {
				rewind();
			} else if ("com.lorririx.myapps.audio.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.lorririx.myapps.audio.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.lorririx.myapps.audio.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// After a kill the system does not recreate the service unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return "com.lorririx.myapps.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.lorririx.myapps.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.lorririx.myapps.audio.action.STOP";
	}

	public String getSkipAction() {
		return "com.lorririx.myapps.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.lorririx.myapps.audio.action.REWIND";
	}

	int getPlayMode() {
		return 0;
	}

	int getPauseMode() {
		return 0;
	}

	/**
	 * Hooks for subclasses, empty here; onTrackLoaded always receives 0 as the resume position.
	 */
	protected void onTrackLoaded(String encodedEntry, long resumePosition) {}

	protected void onTrackChanged(String newTrackPath) {}

	protected void onPlaybackPaused() {}

	protected void onPlaybackResumed() {}

	protected void onPlaybackStopped() {}

	protected void onPlaybackCompleted() {}

	/**
	 * Built once and kept, because abandonAudioFocusRequest must receive the same request used to
	 * ask for focus.
	 */
	AudioFocusRequest createFocusRequest() {
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(focusListener)
				.build();
		}
		return focusRequest;
	}

	void requestFocus() {
		if (focusState != FocusState.Focused && focusListener != null) {
			boolean granted;
			// AudioFocusRequest exists from API 26; older systems use the listener-based calls.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				granted = focusListener.requestAudioFocus(createFocusRequest());
			} else {
				granted = focusListener.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
			}
			if (granted) {
				focusState = FocusState.Focused;
			}
		}
	}

	/** Gives up audio focus; SoundboardService overrides it. */
	void giveUpAudioFocus() {
		if (focusState == FocusState.Focused && focusListener != null) {
			boolean released;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				released = focusListener.abandonAudioFocus(createFocusRequest());
			} else {
				released = focusListener.abandonAudioFocus();
			}
			if (released) {
				focusState = FocusState.NoFocus;
			}
		}
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playing is set before the notification is built, so updateNotification puts the service
		// in the foreground.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	/**
	 * PLAY: TRACK_INDEX picks the track (-1 or absent = the playlist's current one, else the
	 * first). A track paused on is resumed; a track already playing or preparing is left as it is.
	 */
	void startPlayback(Intent intent) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// -1 means the playlist's current index; an index the playlist rejects falls back to 0.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (index == -1) {
			index = playlist.getCurrentIndex();
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// Same track means same uri, texts and type; a one-off URL item never matches, so PLAY
		// after a URL loads the playlist's track afresh, while Playing or Preparing is left as it
		// is.
		if (player != null && !oneOffItem && AudioItem.isSameTrack(currentItem, item)) {
			if (playbackState == PlaybackState.Paused) {
				resumePlayback();
			}
			return;
		}
		loadTrack(item, false);
	}

	void pausePlayback(boolean releaseFocus) {
		// There is nothing to pause during prepare: the flag makes the prepared listener skip
		// starting, and resumePlayback clears it.
		if (playbackState == PlaybackState.Preparing) {
			pauseWhenPrepared = true;
			setPlaybackState(PlaybackState.Paused);
		} else if (playbackState == PlaybackState.Playing && player != null) {
			player.mediaPlayer.pause();
			handler.removeCallbacks(positionTicker);
			setPlaybackState(PlaybackState.Paused);
			onPlaybackPaused();
			updateNotification(getNowPlayingText());
			// Leaves the foreground but keeps the notification just posted without the playing
			// suffix.
			stopForeground(false);
		}
		if (releaseFocus) {
			giveUpAudioFocus();
		}
	}

	void skipTrack() {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		playlist.next(Playlist.AdvanceReason.MANUAL);
		playCurrentItem();
	}

	void rewind() {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		playlist.previous();
		playCurrentItem();
	}

	void stopPlayback() {
		handler.removeCallbacks(positionTicker);
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		// Cleared after the Stopped broadcast, so that broadcast still names the track that
		// stopped.
		currentItem = null;
		onPlaybackStopped();
		giveUpAudioFocus();
		stopForeground(true);
	}

	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			// Plays the URL as a one-off REMOTE item titled by the URL; the playlist's current
			// index does not move.
			loadTrack(new AudioItem(url, url, null, AudioItem.TrackType.REMOTE), true);
		}
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			pausePlayback(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			resumePlayback();
		}
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		// Copied into the playlist because AudioListAdapter draws its markers from
		// playlist.playbackState.
		if (playlist != null) {
			playlist.playbackState = state;
		}
		Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
		broadcast.putExtra("com.lorririx.myapps.extra.STATE", state.name());
		// PLAYER_TYPE is STREAM for every broadcast this method sends.
		broadcast.putExtra("com.lorririx.myapps.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
		broadcast.putExtra("com.lorririx.myapps.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(broadcast);
	}

	/** The ongoing notification; the service is in the foreground while it plays. */
	void updateNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists leaves the existing channel as it is, so
			// repeating this on each update changes nothing.
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
				getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
			.setSmallIcon(R.drawable.ic_stat_audio)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(text)
			.setOngoing(true);
		// Tapping the notification opens the playlist's activity by class name; SINGLE_TOP reuses
		// it when it is already on top.
		if (playlist != null && playlist.activityClassName != null) {
			Intent open = new Intent();
			open.setClassName(this, playlist.activityClassName);
			open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		Notification notification = builder.build();
		// Foreground only while Playing; in other states the notification with the same id is just
		// updated.
		if (playbackState == PlaybackState.Playing) {
			startForeground(NOTIFICATION_ID, notification);
		} else {
			manager.notify(NOTIFICATION_ID, notification);
		}
	}

	void startPlayer() {
		requestFocus();
		if (player != null) {
			player.mediaPlayer.start();
		}
		// Removing before posting keeps a single ticker queued even when this runs twice.
		handler.removeCallbacks(positionTicker);
		handler.postDelayed(positionTicker, POSITION_INTERVAL_MS);
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public int getCurrentPosition() {
		return isTrackLoaded() ? player.mediaPlayer.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return (isTrackLoaded() && !player.liveStream) ? player.mediaPlayer.getDuration() : -1;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	public boolean isTrackLoaded() {
		return player != null && player.prepared;
	}

	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		return currentItem.title != null ? currentItem.title : currentItem.uri;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Keeps the very object; starts its current track only when play-when-loaded is on and idle. */
	public void setPlaylist(Playlist playlist) {
		// The dropped playlist is marked Stopped so its list no longer shows a marker.
		if (this.playlist != null && this.playlist != playlist) {
			this.playlist.playbackState = PlaybackState.Stopped;
		}
		this.playlist = playlist;
		// Only an idle service starts the new list's current track; a playing or paused track is
		// kept even if the new playlist lacks it.
		if (playWhenLoaded && playbackState == PlaybackState.Stopped && playlist != null
				&& playlist.getCurrentItem() != null) {
			loadTrack(playlist.getCurrentItem(), false);
		}
	}

	public void setPlayWhenLoaded(boolean playWhenLoaded) {
		this.playWhenLoaded = playWhenLoaded;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void seekTo(int ms) {
		if (player != null && player.canPerform(PlayerCommand.SEEK_TO)) {
			player.seekTo(ms);
		}
	}

	private AudioManager getAudioManager() {
		return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	private Intent newBroadcast(String action) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast;
	}

	private void setVolume(float volume) {
		if (player != null) {
			player.mediaPlayer.setVolume(volume, volume);
		}
	}

	private void resumePlayback() {
		// A resume during prepare clears the pending pause and returns to Preparing, so the
		// prepared listener starts playback.
		if (pauseWhenPrepared && player != null && !player.prepared) {
			pauseWhenPrepared = false;
			setPlaybackState(PlaybackState.Preparing);
		} else if (player != null && player.prepared) {
			setPlaybackState(PlaybackState.Playing);
			updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
			startPlayer();
			onPlaybackResumed();
		}
	}

	private void playCurrentItem() {
		// With no current item in the playlist, playback stops instead of loading.
		AudioItem item = playlist.getCurrentItem();
		if (item != null) {
			loadTrack(item, false);
		} else {
			stopPlayback();
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.mediaPlayer.release();
			player = null;
		}
	}

	/** Opens the item on a new MediaPlayer the way its track type needs and prepares it. */
	private void loadTrack(final AudioItem item, boolean oneOff) {
		// The old player is released before the new one is built, so only one MediaPlayer exists
		// at a time.
		handler.removeCallbacks(positionTicker);
		releasePlayer();
		currentItem = item;
		oneOffItem = oneOff;
		pauseWhenPrepared = false;
		streaming = false;
		// Screens learn of the new track and its text before preparing starts, so they update even
		// if the load then fails.
		onTrackChanged(item.uri);
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra("com.lorririx.myapps.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(text);

		MediaPlayer mediaPlayer = new MediaPlayer();
		// The listener below captures this Player, so prepared is set on the object built for this
		// track.
		final Player loading = new Player(mediaPlayer, item.trackType.isLiveStream());
		player = loading;
		mediaPlayer.setAudioAttributes(getAudioAttributes());
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loading.prepared = true;
				// A track that prepares ends a run of failures, so onTrackError's limit counts
				// only failures in a row.
				playlistErrorCount = 0;
				onTrackLoaded(item.uri, 0);
				// After a pause during prepare the player stays unstarted until resumePlayback.
				if (!pauseWhenPrepared) {
					AudioService.this.onPrepared(mp);
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onTrackCompleted();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				onTrackError(getString(R.string.audio_error_playing, getNowPlayingText()));
				// Returning true marks the error handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		// Preparing is broadcast before the data source is set; a failure below goes through
		// onTrackError like a playback error.
		setPlaybackState(PlaybackState.Preparing);
		try {
			switch (item.trackType) {
				case ASSET: {
					String folder = playlist != null ? playlist.folder : null;
					// Folder 'sounds' and uri 'a.mp3' give 'sounds/a.mp3'; a null or empty folder
					// uses the uri alone.
					String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
					AssetFileDescriptor fd = getAssets().openFd(path);
					try {
						// Offset and length are needed because the descriptor points into the APK,
						// where the asset is one region of a larger file.
						mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
					} finally {
						fd.close();
					}
					break;
				}
				case REMOTE: {
					// Uses the cache's own naming, so a downloaded file is found without asking
					// the cache service.
					File cached = new File(AudioCacheMap.pathFor(item.uri));
					if (cached.isFile()) {
						mediaPlayer.setDataSource(cached.getPath());
					} else {
						mediaPlayer.setDataSource(item.uri);
						streaming = true;
					}
					break;
				}
				default: {
					mediaPlayer.setDataSource(item.uri);
					streaming = true;
					break;
				}
			}
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			onTrackError(getString(R.string.audio_error_playing, getNowPlayingText()));
		}
	}

	/** End of a track: the playlist's modes pick the next one; with repeat off the end stops. */
	private void onTrackCompleted() {
		handler.removeCallbacks(positionTicker);
		onPlaybackCompleted();
		if (oneOffItem || playlist == null || playlist.size() == 0) {
			stopPlayback();
			return;
		}
		int index = playlist.getCurrentIndex();
		playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		// An index that next() left unchanged with repeat off means the end was reached; under a
		// repeat mode an unchanged index plays the same track again.
		if (playlist.getCurrentIndex() == index && playlist.repeatMode == Playlist.RepeatMode.OFF) {
			stopPlayback();
		} else {
			playCurrentItem();
		}
	}

	/**
	 * A track that cannot play: go on with the next, up to size() failures, and tell the screens
	 * after any stop, so that the message stays on their title line.
	 */
	private void onTrackError(String message) {
		releasePlayer();
		playlistErrorCount++;
		// With three tracks that all fail, failures 1 and 2 advance and load the next track, and
		// the third reaches size() and stops; a next() that leaves the index unchanged also stops.
		boolean stop = oneOffItem || playlist == null || playlistErrorCount >= playlist.size();
		if (!stop) {
			int index = playlist.getCurrentIndex();
			playlist.next(Playlist.AdvanceReason.MANUAL);
			stop = playlist.getCurrentIndex() == index;
		}
		if (stop) {
			stopPlayback();
		}
		Intent broadcast = newBroadcast(BROADCAST_ERROR);
		broadcast.putExtra("com.lorririx.myapps.extra.ERROR_MESSAGE", message);
		sendBroadcast(broadcast);
		// The next track loads only after the error broadcast, so screens get the error before the
		// new track's broadcasts.
		if (!stop) {
			playCurrentItem();
		}
	}
}

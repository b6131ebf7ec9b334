/*
 * A playback service that adapts AudioService to the soundboard: it supplies the soundboard's
 * action names and mode codes, manages audio focus and routes start commands to the inherited
 * playback methods. Audio focus is tracked in the shared focusState, which changes only when
 * focusListener reports success, so a failed request or release leaves it as it was. Playing a
 * sound that is already playing restarts it from the beginning.
 */
package com.lorririx.myapps;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * The request is built once on first use and cached, so releasing focus passes the same
     * request object that was used to request it.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    public final String getPlayAction() {
        return "com.lorririx.myapps.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.lorririx.myapps.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.lorririx.myapps.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.lorririx.myapps.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.lorririx.myapps.soundboard.action.REWIND";
    }

    @Override
    final int getPlayMode() {
        return 1;
    }

    @Override
    final int getPauseMode() {
        return 2;
    }

    @Override
    protected final void onTrackLoaded(String encodedEntry, long resumePosition) {}

    @Override
    protected final void onTrackChanged(String newTrackPath) {}

    @Override
    final AudioFocusRequest createFocusRequest() {
        if (focusRequest == null) {
            // Asks for transient focus during which other audio may duck, and accepts a delayed
            // grant. With setWillPauseWhenDucked, the system does not duck this app by itself; the
            // listener is told instead.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void requestFocus() {
        // Request audio focus for playback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skips the request when focus is already held or there is no listener, and the branch
            // for versions before O passes AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK instead of a request object.
            if (focusState != FocusState.Focused && focusListener != null) {
                if (focusListener.requestAudioFocus(createFocusRequest()))
                    focusState = FocusState.Focused;
            }
        } else {
            if (focusState != FocusState.Focused && focusListener != null) {
                if (focusListener.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                    focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final void giveUpAudioFocus() {
        // Give up audio focus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Releases focus only while it is held, and focusState becomes NoFocus only if the
            // release succeeds, so a failed release keeps it Focused.
            if (focusState == FocusState.Focused && focusListener != null) {
                if (focusListener.abandonAudioFocus(createFocusRequest()))
                    focusState = FocusState.NoFocus;
            }
        } else {
            if (focusState == FocusState.Focused && focusListener != null) {
                if (focusListener.abandonAudioFocus())
                    focusState = FocusState.NoFocus;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // For clients binding to service
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state and notification are updated before the player starts; for a track titled
        // Bell, the notification reads "Bell (" plus the playing string plus ")".
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");

        startPlayer();
    }

    @Override
    final void startPlayback(Intent intent) {
        // When a sound is already playing and the player can seek, it is moved to position 0 so
        // the inherited start plays it again from the beginning.
        if ((playbackState == PlaybackState.Playing) && (player != null) &&
                player.canPerform(PlayerCommand.SEEK_TO))
        { // rewind to beginning

            player.seekTo(0);
        }

        super.startPlayback(intent);
    }

    @Override
    protected final void onPlaybackPaused() {}

    @Override
    protected final void onPlaybackResumed() {}

    @Override
    protected final void onPlaybackStopped() {}

    @Override
    protected final void onPlaybackCompleted() {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any action not listed below is ignored, and URL, PAUSE_IF_PLAYING and
        // PLAY_IF_PAUSED have no getter above.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.lorririx.myapps.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.lorririx.myapps.soundboard.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("com.lorririx.myapps.soundboard.action.SKIP".equals(action)) {
                skipTrack();
            } else if ("com.lorririx.myapps.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.lorririx.myapps.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.lorririx.myapps.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.lorririx.myapps.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.lorririx.myapps.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY; // Don't restart automatically if process is killed
    }
}

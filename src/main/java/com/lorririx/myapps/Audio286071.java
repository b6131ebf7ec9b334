/*
 * An activity that shows a playlist of audio tracks with play, pause, previous, next, seek,
 * shuffle and repeat controls, and drives playback by binding to AudioService and sending it
 * action intents. Loading, expanding and saving the playlist go to Audio286071_PlaylistManager as
 * start-service intents. Results come back as broadcasts to PlaylistManagerReceiver, and the
 * Playlist object itself travels through the manager's static pending-playlist slot. Service state
 * flows back through AudioServiceReceiver, which updates buttons, seek bar and title. Binding and
 * receiver registration happen in onStart and are undone in onStop, so audioService may be null
 * almost anywhere. Shuffle and repeat modes are kept in shared preferences and re-read on every
 * use.
 */
package com.lorririx.myapps;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * @see AudioService
 * @see AudioCacheService
 */
public class Audio286071 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	/**
	 * Used as the Playlist folder for every playlist built here. For asset tracks it is also the
	 * prefix of the asset path, as folder + "/" + uri.
	 */
	static final String defaultFolder = "Audio286071/playlist_772035_712673_286071";

	/**
	 * The same file name goes to the manager for load, save and expand, so all three work on one
	 * stored playlist.
	 */
	static final String PLAYLIST_JSON = "Audio286071_playlist.json";

	// Request codes for runtime permission checking
	static final int RINGTONE_PERMISSION=1;
	/**
	 * Each request code maps to one RingtoneManager type: 1 to ringtone, 2 to notification and 3
	 * to alarm. The mapping is used both in onRequestPermissionsResult and in the already-granted
	 * branch of requestStoragePermission.
	 */
	static final int NOTIFICATION_PERMISSION=2;
	/**
	 * Paired with pendingTrackIndex, which carries the track position from the context menu, not
	 * a ringtone type.
	 */
	static final int ALARM_PERMISSION=3;
	/**
	 * Holds a request code and track index while a permission dialog or the system settings screen
	 * is open; -1 in either means nothing is pending. Every exit path of the permission chain
	 * resets both to -1.
	 */
	private int pendingRequestCode=-1, pendingTrackIndex=-1;
	
	private static boolean firstLaunch = true;
	
	/**
	 * One checker shared by all instances, used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker activityParentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * -1 means not yet resolved. onCreate fills it once from AppUtils, and it names the stream in
	 * the fallback share text.
	 */
	int themeIndex = -1;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is reused so that quick successive mode changes replace the shown text instead of
	 * queueing several toasts.
	 */
	private Toast toast=null;
	
	/**
	 * Both colors start at the same fixed value until applyThemeColors replaces them; the shuffle
	 * and repeat indicators are tinted with these.
	 */
	private int activeColor=-536870913;
	private int inactiveColor=-536870913;
	/**
	 * Set only when a toolbar swatch arrives, and then applied as the background of the music
	 * controls bar.
	 */
	private int toolbarColor;
	
	/**
	 * The activity's copy of the playlist. It can be replaced by the service's instance when both
	 * hold the same playlist, or by the manager's pending playlist after a load or expand
	 * broadcast.
	 */
	private Playlist playlist;
	/**
	 * True only when onCreate ran without saved state. It makes the first service connection or
	 * first adapter fill start track 0, and is cleared right after, so a rotation does not restart
	 * playback.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the track resources must be expanded by the playlist manager. It is saved across
	 * recreation and decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Remembers a request to show refresh progress that arrived before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Null when the menu has not been created yet or the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;

	private AudioService audioService;
	/**
	 * Set in onServiceConnected and cleared on disconnect or when onStop unbinds.
	 */
	private boolean serviceBound=false;
	private boolean cacheBound;
	/**
	 * Set as soon as bindService is called, so onStart and playTrack do not bind a second time
	 * while a connection is still pending.
	 */
	private boolean bindRequested=false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private boolean ringtoneMenuEnabled=true;
	private boolean notificationMenuEnabled=true;
	private boolean alarmMenuEnabled=true;
	private boolean shareMenuEnabled=true;
	private boolean shareActionVisible=true;
	
	/**
	 * Created on the UI thread with the activity, so posted runnables run there; used to defer
	 * dialog changes out of onPrepareDialog and out of background-task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;
	
	// Track info dialog state
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is saved from the live view in
	 * onSaveInstanceState and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the content of dialog 2. They are filled by the info tasks or
	 * fillShoutcastInfo, and saved across recreation so a reopened dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while the progress dialog 3 should run,
	 * and is saved as a parcelable so onPrepareDialog can restart the fetch after recreation.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask currentInfoTask;
	/**
	 * A live-stream URI equal to this value skips the network fetch and shows empty stream info at
	 * once. It is volatile because it is compared on the UI thread, and it is saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadStreamUri;
	/**
	 * True while dialog 2 is open; cleared by its button or by cancelling. It also selects the max
	 * age passed to loadPlaylist in onCreate.
	 */
	boolean showingTrackInfo;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder, and the service object is taken from its serviceReference
			// and called directly for all later playback requests.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound=true;
			
			updateSeekBar();
			// Starts the elapsed-time blink when the connection finds playback already paused,
			// matching what the Paused broadcast does.
			if(audioService.getPlaybackState()==AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if(playlist!=null && audioService!=null) {
				Playlist newPlaylist=audioService.getPlaylist();
				if(newPlaylist!=null && newPlaylist.size()!=0) {
					// When the service already holds an equivalent playlist, the activity adopts
					// the service's instance so both share one current index and state. The
					// adapter is switched to it so row highlighting follows the service.
					if(playlist.isSamePlaylist(newPlaylist)) {
						playlist=newPlaylist;	//Use service playlist
						audioService.playlistErrorCount=0;
						// Both branches reset the error count and set play-when-loaded to false,
						// so the handover on connect does not itself ask the service to play.
						audioService.setPlayWhenLoaded(false);
						
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if(adapter!=null) adapter.setPlaylist(newPlaylist);
					}
				}
				else {
					//Service does not have playlist yet
					audioService.setPlaylist(playlist);
					audioService.playlistErrorCount=0;
					audioService.setPlayWhenLoaded(false);
				}

				// On a fresh launch the first track starts as soon as the service connects, unless
				// the service is playing, or paused on this playlist. For example,
				// savedInstanceState null sets autoPlayPending true, playTrack(0) runs on a
				// stopped service, and the flag is cleared. After a rotation the bundle is non-null,
				// so playback is left alone.
				if(autoPlayPending) {
					if(audioService.isStopped()||(audioService.isPaused()&&!playlist.isSamePlaylist(audioService.getPlaylist()))) playTrack(0);
					autoPlayPending=false;
				}
			}
			
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private boolean blinkVisible=false;
	/**
	 * Each run toggles the elapsed-time label. Starting from blinkVisible false, the first run
	 * hides it and sets the flag true, and the second run shows it again.
	 */
	private BlinkController blinkRunner = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;

	private SeekBar seekBar;
	/**
	 * Repeats itself every 1000 ms while the service reports playing. The chain ends on the first
	 * run that finds playback stopped or paused, because nothing posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// -1 means the service has no position; the label then shows 0:00.
					if(pos!=-1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						// Posting on the seek bar ties the callback to that view; updateSeekBar
						// starts the first run.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound=true;
			// The cache state is read from this file each time the connection is made.
			cacheService.queueFile("Audio286071_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnectionTask = null;
		}
	};
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheServiceConnection cacheConnectionTask;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * AudioService broadcast receiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so playback started from another screen does not change these controls.
			if(isPlayingThisPlaylist()) {
				if("com.lorririx.myapps.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.lorririx.myapps.extra.STATE");
					intent.getIntExtra("com.lorririx.myapps.extra.PLAYER_TYPE", 0);

					switch(AudioService.PlaybackState.valueOf(state)) {
						// A new track is loading: show its text and the pause button, stop any
						// blink, and rewind progress to 0:00.
						case Preparing: {
							if(audioService!=null) setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();

							if(seekBar!=null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						} break;
						case Stopped: {
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							
							// A stopped service keeps the "no track" text but clears any other
							// status, such as an error message or an old title.
							if(statusText!=null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						} break;
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
						} break;
						case Paused: {
							updatePlayPauseButtons(false);
							startBlinking();
						} break;
						default: break;
					}

					// After any state change every row is redrawn, so the playing and paused
					// markers in the list follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter!=null) adapter.notifyDataSetChanged();
				}
				else if("com.lorririx.myapps.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar!=null) {
						// The service pushes an absolute position, and the label shows it as time;
						// for example 65000 is formatted by TimeFormat.
						int progress = intent.getIntExtra("com.lorririx.myapps.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}
				else if("com.lorririx.myapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.lorririx.myapps.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the "no track" string. A non-empty text
					// that arrives while the service is stopped, with another status already
					// shown, is blanked instead.
					if(title==null||title.length()==0) title=getString(R.string.no_track);
					else {
						if(audioService!=null && audioService.getPlaybackState()==AudioService.PlaybackState.Stopped
								&& statusText!=null && !statusText.equals(getString(R.string.no_track))) {
							title="";
						}
					}
					setTrackTitle(title);
				}
				else if("com.lorririx.myapps.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if("com.lorririx.myapps.broadcast.ERROR".equals(action)) {
					String description = intent.getStringExtra("com.lorririx.myapps.extra.ERROR_MESSAGE");
					// Error text replaces the title only when one was sent.
					if(description!=null) setTrackTitle(description);
				}
			}
		}
	}

	/**
	 * AudioCacheService broadcast receiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * SetRingtoneService broadcast receiver
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.lorririx.myapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.lorririx.myapps.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * PlaylistManager broadcast receiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean syncToService = true;
				// Decided against the old playlist, before it is replaced. There is no sync with
				// no service or when the service holds a different playlist; a service with no
				// playlist at all still gets synced.
				if(audioService==null || audioService.getPlaylist()!=null && !audioService.getPlaylist().isSamePlaylist(playlist)) syncToService=false;
				
				// The modes are read from preferences first, so the loaded playlist takes the
				// user's current shuffle and repeat settings rather than those stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager leaves its result in a static slot; null means there is nothing to
				// apply.
				Playlist newPlaylist=Audio286071_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist!=null) {
					playlist=newPlaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();

					// A loaded playlist is written back at once. The expanded branch below does
					// not do this, because expandPlaylist asks the manager to save after
					// expanding.
					savePlaylist();
					if(syncToService) {
						audioService.setPlaylist(playlist);
						audioService.playlistErrorCount=0;
					}
					
					updateSeekBar();
					if(audioService!=null && isPlayingThisPlaylist() && audioService.getPlaybackState()==AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so one is built again from the track
				// resources.
				expandPlaylist();
			}
			else if("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncToService = true;
				if(audioService==null || audioService.getPlaylist()!=null && !audioService.getPlaylist().isSamePlaylist(playlist)) syncToService=false;
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist=Audio286071_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist!=null) {
					playlist=newPlaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();

					if(syncToService) {
						audioService.setPlaylist(playlist);
						audioService.playlistErrorCount=0;
					}
				}
				
				// Runs whether or not a playlist was pending, so the refresh progress always stops
				// when expansion ends.
				hideRefreshMenu();
			}
			else if("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.STATUS");
				if(statusString!=null) {
					// The status string must be the name of a PlaylistStatus constant; only
					// ERROR_EXPANDING has any visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING: {
							hideRefreshMenu();
						} break;
						default: break;
					}
				}
			}
		}
	}
	
	/**
	 * Handles clicks of list items.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
		// ignored.
		if(position>=0) {
			playTrack(position);
		
			Audio286071.getEventName();
			Audio286071.this.getActivityTitleForAnalytics();
		}
	}
	
	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager service to read PLAYLIST_JSON; the result arrives later as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent playlistIntent = new Intent("com.lorririx.myapps.Audio286071.PlaylistManager.action.LOAD",null,Audio286071.this,Audio286071_PlaylistManager.class);
		playlistIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME",PLAYLIST_JSON);
		//If the saved playlist is older than this, it is expanded again
		playlistIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
		startService(playlistIntent);
	}
	
	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, and wraps it in the
	 * listening_to string. For example title "Song", no album, artist "Band" and year "1999" give
	 * "Song (Band, 1999)". A web link appends its URI after a space. Without a title the URI alone
	 * is used, or an empty string; a null item also gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying;

		if(audioItem!=null) {
			nowPlaying = audioItem.title;
			if(nowPlaying!=null && nowPlaying.length()>0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album!=null&&album.length()>0;
				boolean hasArtist = artist!=null&&artist.length()>0;
				boolean hasYear = year!=null&&year.length()>0;
				
				if(hasAlbum||hasArtist||hasYear) {
					String text = nowPlaying + " (";

					if(hasAlbum) {
						text+=album;
						
						if(hasArtist) text+=", " + artist;
						if(hasYear) text+=", " + year;
					}
					else if(hasArtist) {
						text+=artist;

						if(hasYear) text+=", " + year;
					}
					else if(hasYear) text+=year;
					
					nowPlaying = text + ")";
				}
				
				if(audioItem.hasShareableUrl()) {
					if(nowPlaying.length()>0) nowPlaying+=" ";
					nowPlaying+=audioItem.uri;
				}
			}
			else {
				String uri = audioItem.uri;
				if(uri!=null&&uri.length()>0) nowPlaying=audioItem.uri;
				else nowPlaying="";
			}
		}
		else nowPlaying="";

		return getString(R.string.listening_to,nowPlaying);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int menuItemIndex) {
		if(playlist!=null && playlist.isValidIndex(menuItemIndex)) {
			AudioItem itemAudio = playlist.getItem(menuItemIndex);
			
			if(itemAudio!=null) {
				menu.setHeaderTitle(itemAudio.title);
				menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry appears only on devices that report telephony.
			if(ringtoneMenuEnabled&&hasTelephony()) menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
			if(notificationMenuEnabled) menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled) menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			if(shareMenuEnabled) menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);	
		}
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return activityParentChecker.canReachParent(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled(){return true;}
	
	@Override
	protected String getActivityTypeForAnalytics() {return "Audio";}
	
	/**
	 * Returns the title of the main view of the activity.
	 * For analytics purposes.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio286071_activity_title);
	}
	
	@Override
	protected boolean isDetailActivity() {return false;}
	
	@Override
	protected boolean getHandleCustomWindowColor(){return false;}
	
	@Override
	protected void onToolbarSwatchReady(int color,int contentColor)
	{
		// -1 means no swatch color, so the controls bar keeps its background; the content color is
		// still applied, and -1 there makes applyThemeColors fall back to the toolbar theme.
		if(color!=-1) {
			this.toolbarColor=color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls!=null) musicControls.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(contentColor);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		// pendingTrackIndex holds the track position here, and the request code picks the
		// ringtone type.
		switch (requestCode) {
			case RINGTONE_PERMISSION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			} break;
			case NOTIFICATION_PERMISSION:
			{
				if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			} break;
			case ALARM_PERMISSION:
			{
				if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			} break;
			// Unknown codes go to the superclass; the pending pair is cleared after the switch for
			// every code, granted or not.
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
			
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Three paths: permission missing with a rationale to show leads to a confirm dialog and then
	 * the system prompt; missing without a rationale goes straight to the system prompt; already
	 * granted acts at once. In the two prompt paths the pending pair stays set until
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// This permission must be requested at runtime
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							switch(whichButton) {
								case DialogInterface.BUTTON_POSITIVE: {
									// Uses the stored pendingRequestCode, which still holds
									// requestCode because this dialog was opened in the same call.
									ActivityCompat.requestPermissions(Audio286071.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestCode);
								} break;
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								} break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else {
			// Permission is already granted
			switch(requestCode) {
				case RINGTONE_PERMISSION: setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case NOTIFICATION_PERMISSION: setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case ALARM_PERMISSION: setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the user to allow this app to modify system settings.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					switch(whichButton) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.lorririx.myapps"));
							startActivityForResult(settingsIntent, 50);
						} break;
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						} break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Example: on API 23 or later without the write-settings permission, choosing Ringtone for
		// track 5 calls requestSettingsPermission(1, 5). After the settings screen returns,
		// canWriteSettings is true, so requestStoragePermission(1, 5) runs and ends in
		// setAsRingtoneOrSound(5, TYPE_RINGTONE). If the permission is still missing, the pair is
		// dropped.
		if(requestCode==50) {
			if(canWriteSettings()) {
				if(pendingRequestCode!=-1&&pendingTrackIndex!=-1) requestStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio286071_activity_title);
		
		// Set music controls
		{
			// The stub is replaced by the music_controls layout. With NO_ID as the inflated id,
			// the inflated root keeps whatever id its layout gives it. An inflate that returns
			// null hides the stub.
			ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
			if(controlsStub!=null) {
				controlsStub.setLayoutResource(R.layout.music_controls);
				controlsStub.setInflatedId(View.NO_ID);
				View inflated = controlsStub.inflate();
				if(inflated==null) controlsStub.setVisibility(View.GONE);
			}
		}
		
		// The play and pause buttons are cached and looked up only when not yet set; the other
		// buttons only need their click listener.
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton ib = (ImageButton)findViewById(R.id.prev);
		if(ib != null) ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.next);
		if(ib != null) ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(ib != null) ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.indicator_repeat);
		if(ib != null) ib.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance, since -1 is the unset value.
		if(themeIndex==-1) themeIndex = AppUtils.getThemeIndex(this);
		
		boolean trackInfoWasActive;
		
		if(savedInstanceState!=null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			boolean wasShowingTrackInfo = showingTrackInfo;
			lastBadStreamUri=savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a track-info fetch or dialog was active before recreation. In that case
			// loadPlaylist below gets a max age of 0 instead of 86400000 ms (24 hours).
			trackInfoWasActive = gettingTrackItem!=null ? true : wasShowingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			
			statusText = savedInstanceState.getString("StatusText");
			// The restored status goes through setTrackTitle so the view shows it even before the
			// service reports anything.
			if(statusText!=null) setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else trackInfoWasActive = false;
		
		// Only a fresh creation may auto-start track 0 later.
		autoPlayPending=savedInstanceState==null;
		
		// The manager has no playlist in memory. An expandable playlist is requested
		// asynchronously, and its broadcast reaches the receiver that onStart registers after this
		// method. A plain playlist is built here from the resource arrays and shown at once.
		if(!Audio286071_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio286071_track_types, R.array.Audio286071_track_files);
			
			if(playlistExpandable) {
				this.needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoWasActive ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.playlistId = defaultFolder;
				Playlist.PlaylistBuilder builder = playlistBuilder.addTracks(this,R.array.Audio286071_track_files,R.array.Audio286071_track_titles,R.array.Audio286071_track_descriptions,R.array.Audio286071_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();

				playlist = builder.build();
				refreshAdapter();
			}
		}
		else {
			// After recreation the bundle values are kept; on a fresh start they are recomputed.
			// If the manager is still expanding, the refresh progress is shown again.
			if(savedInstanceState==null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio286071_track_types, R.array.Audio286071_track_files);
			}
			
			if(Audio286071_PlaylistManager.isExpanding(this)) showRefreshMenu();
		}
		
		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.setupContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display!=null) displayRotation = display.getRotation();
		
		// -1 makes the colors come from the toolbar theme until a swatch arrives.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			// The view is kept in trackInfoView because its content is filled on each show in
			// onPrepareDialog. Both the button and cancel clear showingTrackInfo, so a recreated
			// activity does not reopen the dialog.
			case 2: {	//Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			} break;
			case 3: {	//Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog also cancels the fetch and forgets the item.
				// removeDialog discards this dialog instance so the next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if(currentInfoTask!=null) {
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
			} break;
			default: dialog = super.onCreateDialog(id); break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When the share action is visible it is forced into the toolbar with its icon; otherwise
		// the item is removed from the menu.
		if(shareActionVisible) {
			MenuItem action = menu.findItem(R.id.share);
			if(action!=null) {
				action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(action!=null) {
					action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					action.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable playlists. A progress request made before
		// the menu existed is replayed now that refreshMenuItem is known.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) showRefreshMenu();
		}
		else {
			refreshMenuItem=null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater,menu,false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if(shuffleSubmenu != null) {
				// The submenus are re-checked from the stored modes each time the menu opens, so
				// they follow changes made with the indicator buttons.
				int shuffleItem = (getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL)?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
				MenuItem checkItem = shuffleSubmenu.findItem(shuffleItem);
				if(checkItem!=null) checkItem.setChecked(true);
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if(repeatMenu != null) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if(repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int repeatItem;
				switch(repeatMode) {
					case OFF: repeatItem = R.id.repeat_mode_off; break;
					case ONE_TRACK: repeatItem = R.id.repeat_mode_single; break;
					case ALL_TRACKS: repeatItem = R.id.repeat_mode_all; break;
					default: repeatItem = R.id.repeat_mode_off; break;
				}
				MenuItem checkItem = repeatSubmenu.findItem(repeatItem);
				if(checkItem!=null) checkItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;
		switch(item.getItemId()) {
			case R.id.goto_current_track: {
				// This entry always answers with the "no current track" toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
			} break;
			case R.id.refresh: {
				// The scroll position is stored first, so refreshAdapter can restore it when the
				// expanded playlist arrives.
				saveListIndex();	//Save index before update
				
				expandPlaylist();
				
				Audio286071.getEventName();
				Audio286071.this.getActivityTitleForAnalytics();
				
				processed=true;
			} break;
			case R.id.repeat_mode_all: {
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed=true;
				}
				else processed=false;
			} break;
			case R.id.repeat_mode_off: {
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed=true;
				}
				else processed=false;
			} break;
			case R.id.repeat_mode_single: {
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed=true;
				}
				else processed=false;
			} break;
			case R.id.share: {
				String nowPlaying="";
			
				// Share text priority: the service's now-playing text when a track is loaded, plus
				// the URI for web links; else the playlist's current item; else a generic
				// "listening to" with the stream name. For example, with no service track and
				// current index -1 the text names the stream.
				if(audioService!=null && audioService.isTrackLoaded()) {
					String text = audioService.getNowPlayingText();
					if(text!=null && text.length()>0 && !text.equals(getString(R.string.no_track))) nowPlaying = getString(R.string.listening_to,text);

					AudioItem streamItem = audioService.getCurrentItem();
					if(streamItem!=null && streamItem.hasShareableUrl()) {
						if(nowPlaying.length()>0) nowPlaying=nowPlaying + " ";
						nowPlaying=nowPlaying + streamItem.uri;
					}
				}
				else if(playlist!=null && playlist.getCurrentIndex()!=-1) nowPlaying = buildNowPlayingText(playlist.getCurrentItem());

				String shareText = nowPlaying.length()==0 ? getString(R.string.listening_to, AppUtils.getAppName(this,themeIndex)) : nowPlaying;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				
				processed = true;
			} break;
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
			} break;
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
			} break;
			case R.id.stop: {
				// Sends the service its own stop action as a start-service intent; nothing happens
				// while no service is connected.
				if(audioService!=null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				
				processed = true;
			} break;
			default: processed = false; break;
		}
		
		// A handled item ends here; anything else goes to the superclass.
		return(processed)||super.onOptionsItemSelected(item);
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return(tm==null || tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
	}

	// Called when the user picks an item of a track's context menu; the item id is the track position.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		
		boolean processedAction;
		
		// The item id is the track position set in onItemContextMenu; -1 is passed to the
		// superclass.
		if(position!=-1) {
			switch(item.getGroupId()) {
				case 1: {	//Ringtone
					if(ringtoneMenuEnabled) {
						// A sound can be set only after the write-settings permission. Without it
						// the settings request runs first and leads on to the storage request from
						// onActivityResult.
						if(canWriteSettings()) {
							requestStoragePermission(RINGTONE_PERMISSION, position);
						} else {
							requestSettingsPermission(RINGTONE_PERMISSION, position);
						}
					}
				} break;
				case 2: {	//Notification sound
					if(notificationMenuEnabled) {
						if(canWriteSettings()) {
							requestStoragePermission(NOTIFICATION_PERMISSION, position);
						} else {
							requestSettingsPermission(NOTIFICATION_PERMISSION, position);
						}
					}
				} break;
				case 3: {	//Alarm sound
					if(alarmMenuEnabled) {
						if(canWriteSettings()) {
							requestStoragePermission(ALARM_PERMISSION, position);
						} else {
							requestSettingsPermission(ALARM_PERMISSION, position);
						}
					}
				} break;
				case 4: {	//Share
					if(shareMenuEnabled) {
						Intent shareIntent = null;
					
						// Shares the tapped track's text, not the playing one; a missing playlist
						// or item shows an error toast instead.
						if(playlist!=null) {
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem!=null) {
								String nowPlaying=buildNowPlayingText(audioItem);
								String shareText = nowPlaying.length()==0 ? getString(R.string.listening_to, AppUtils.getAppName(this,themeIndex)) : nowPlaying;
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						
						if(shareIntent!=null) startActivity(shareIntent);
					}
				} break;
				// Showing dialog 3 is all that happens here; onPrepareDialog reads
				// gettingTrackItem and starts the fetch.
				case 6: {	//Track info
					if(playlist!=null) {
						AudioItem audioItem=playlist.getItem(position);
						if(audioItem!=null) {
							audioItem.trackType.isLiveStream();
							gettingTrackItem = audioItem;
							showDialog(3);
						}
					}
				} break;
				case 11: {	//Download local copy and play
					if(playlist!=null) {
						AudioItem streamItem = playlist.getItem(position);
						// Live streams and items that are not downloadable are never downloaded.
						// With no bound cache service the same request goes out as a DOWNLOAD
						// intent, with AUTOPLAY true for this entry.
						if(streamItem!=null && streamItem.isCacheable() && !streamItem.trackType.isLiveStream()) {
							if(cacheService!=null) {
								cacheService.download(streamItem.uri, false, true);
							}
							else {
								Intent cacheIntent = new Intent("com.lorririx.myapps.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
								cacheIntent.putExtra("com.lorririx.myapps.extra.FROM_URI",streamItem.uri);
								cacheIntent.putExtra("com.lorririx.myapps.extra.AUTOPLAY",true);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				} break;
				case 12: {	//Download local copy
					if(playlist!=null) {
						AudioItem streamItem = playlist.getItem(position);
						if(streamItem!=null && streamItem.isCacheable() && !streamItem.trackType.isLiveStream()) {
							if(cacheService!=null) {
								cacheService.download(streamItem.uri, false, false);
							}
							else {
								Intent cacheIntent = new Intent("com.lorririx.myapps.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
								cacheIntent.putExtra("com.lorririx.myapps.extra.FROM_URI",streamItem.uri);
								cacheIntent.putExtra("com.lorririx.myapps.extra.AUTOPLAY",false);
								startService(cacheIntent);
							}
						}
					}
				} break;
				case 13: {	//Cancel download
					if(playlist!=null && cacheService!=null) {
						AudioItem streamItem = playlist.getItem(position);
						if(streamItem!=null) cacheService.cancelDownload(streamItem.uri);
					}
				} break;
				case 14:
				case 15: {	//Play
					playTrack(position);

					Audio286071.getEventName();
					Audio286071.this.getActivityTitleForAnalytics();
				} break;
				case 16: {	//Pause
					// Pause acts only when the tapped row is the current track of the playlist the
					// service is playing.
					if(audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playlistErrorCount=0;
						audioService.setPlayWhenLoaded(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				} break;
				case 17: {	//Stop
					if(audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playlistErrorCount=0;
						audioService.setPlayWhenLoaded(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				} break;
				case 18: {	//Reset progress
					if(audioService!=null && playlist!=null) {
						boolean progressReset;
						
						// For the current track the service first rewinds to 0, then the stored progress
						// of its URI is cleared in the cache. For any other track only the stored progress
						// is cleared, and only when the cache service is bound.
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playlistErrorCount=0;
							audioService.setPlayWhenLoaded(false);
							audioService.seekTo(0);
							if(cacheService!=null) cacheService.setProgress(playlist.getUri(position),0);
							progressReset=true;
						}
						else if(cacheService!=null) {
							cacheService.setProgress(playlist.getUri(position),0);
							progressReset=true;
						}
						else progressReset=false;
						
						if(progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter!=null) adapter.notifyDataSetChanged();
						}
					}
				} break;
				case 19: {	//Delete local copy
					if(playlist!=null) {
						AudioItem streamItem = playlist.getItem(position);
						if(streamItem!=null) {
							if(cacheService!=null) {
								cacheService.deleteCachedFile(streamItem.uri);
							}
							else {
								Intent cacheIntent = new Intent("com.lorririx.myapps.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
								cacheIntent.putExtra("com.lorririx.myapps.extra.FROM_URI",streamItem.uri);
								startService(cacheIntent);
							}
						}
					}
				} break;
				// Returning directly skips the processedAction assignment below.
				default: return super.onContextItemSelected(item);
			}
			processedAction=true;
		}
		else processedAction=super.onContextItemSelected(item);
		
		return processedAction;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saves the first visible row and the playlist state, so refreshAdapter can scroll back on
		// the next fill.
		saveListIndex();
		
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Every section follows one rule: a non-empty value shows its heading, line and text, and
		// an empty or null one hides all three. An empty title shows the "no title" string.
		if(id==2) {
			if(showingTrackInfo && trackInfoView!=null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText!=null) {
					if(trackInfoTitle!=null && trackInfoTitle.length()>0) titleText.setText(trackInfoTitle);
					else titleText.setText(getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist!=null && trackInfoArtist.length()>0) {
					if(artistHeading!=null) artistHeading.setVisibility(View.VISIBLE);
					if(artistLine!=null) artistLine.setVisibility(View.VISIBLE);
					if(artistText!=null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading!=null) artistHeading.setVisibility(View.GONE);
					if(artistLine!=null) artistLine.setVisibility(View.GONE);
					if(artistText!=null) artistText.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
					if(albumHeading!=null) albumHeading.setVisibility(View.VISIBLE);
					if(albumLine!=null) albumLine.setVisibility(View.VISIBLE);
					if(albumText!=null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading!=null) albumHeading.setVisibility(View.GONE);
					if(albumLine!=null) albumLine.setVisibility(View.GONE);
					if(albumText!=null) albumText.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear!=null && trackInfoYear.length()>0) {
					if(yearHeading!=null) yearHeading.setVisibility(View.VISIBLE);
					if(yearLine!=null) yearLine.setVisibility(View.VISIBLE);
					if(yearText!=null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading!=null) yearHeading.setVisibility(View.GONE);
					if(yearLine!=null) yearLine.setVisibility(View.GONE);
					if(yearText!=null) yearText.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
					if(shoutcastHeading!=null) shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine!=null) shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText!=null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading!=null) shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine!=null) shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText!=null) shoutcastText.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription!=null && trackInfoDescription.length()>0) {
					if(descriptionHeading!=null) descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine!=null) descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText!=null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Restore the scroll position of the dialog
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView!=null) {
							// Posting waits until the dialog has been laid out, so the saved
							// offset is not clamped against a view that has not been measured yet.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading!=null) descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine!=null) descriptionLine.setVisibility(View.GONE);
					if(descriptionText!=null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id==3) {
			// Dialog 3 starts the fetch each time it is prepared, including after recreation, when
			// gettingTrackItem comes back from the saved bundle.
			final AudioItem audioItem = gettingTrackItem;
			if(audioItem!=null) {
				if(audioItem.trackType.isLiveStream()) {
					// A live stream whose URI matches lastBadStreamUri, or a null URI, gets empty
					// stream info without a network request.
					if(isNewStreamUri(audioItem.uri)) {
						gettingTrackItem = audioItem;
						HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.ItemListener() {
							@Override
							public void onLookupResult(StreamInfo info) {
								// A null result records the uri, so that page is not fetched again.
								if(info==null) lastBadStreamUri=audioItem.uri;
								showShoutcastInfo(audioItem, info);
							}
						});
						currentInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
					else showShoutcastInfo(audioItem, StreamInfo.empty());
				}
				else {
					gettingTrackItem = audioItem;
					
					final TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackMetadata info) {
							// Runs when the task delivers. It drops the progress dialog and fills
							// the info fields from the fetched item, or from the playlist item
							// when the result is null, then opens dialog 2 scrolled to the top.
							currentInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
							
							trackInfoTitle = info!=null ? info.title : audioItem.title;
							trackInfoAlbum = info!=null ? info.album : audioItem.album;
							trackInfoArtist = info!=null ? info.artist : audioItem.artist;
							trackInfoYear = info!=null ? info.year : audioItem.year;
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					
					if(audioItem.isAsset()) {
						AssetTrackInfoTask task=new AssetTrackInfoTask(trackInfoListener);
						currentInfoTask = task;
						
						try {
							String uri = audioItem.uri;
							String folder = playlist!=null ? playlist.folder : null;
							// Example: folder "Audio286071/playlist_772035_712673_286071" and uri
							// "a.mp3" give that folder + "/a.mp3"; a null or empty folder leaves
							// the uri unchanged.
							String path = folder!=null&&!"".equals(folder) ? folder + "/" + uri : uri;
							
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch(IOException ioe) {
							ioe.printStackTrace();
							
							currentInfoTask = null;
							gettingTrackItem = null;
							
							// When the asset cannot be opened, the item's own title and
							// description are shown through the stream-info path with empty info.
							// The post keeps the dialog switch out of onPrepareDialog.
							if(handler!=null) handler.post(new Runnable() {
								@Override
								public void run() {
									showShoutcastInfo(audioItem, StreamInfo.empty());
								}
							});
						}
					}
					else {
						RemoteTrackInfoTask task=new RemoteTrackInfoTask(trackInfoListener);
						currentInfoTask = task;

						task.execute(new String[]{audioItem.uri});
					}
				}
			}
			else if(handler!=null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed on return: EXPANDED starts a new expansion and
		// SAVED reloads the file with a 24-hour max age. Other statuses do nothing.
		if(playlistExpandable) {
			AdHelper.onActivityRestart();
			
			PlaylistStatus refreshStatus = Audio286071_PlaylistManager.getStatus(this);
			if(refreshStatus==PlaylistStatus.EXPANDED) expandPlaylist();
			else if(refreshStatus==PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(gettingTrackItem!=null) outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open; otherwise it
		// is not written and restores as 0.
		if(showingTrackInfo && trackInfoView!=null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView!=null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist that the manager has not saved yet is saved before the activity
		// leaves the screen.
		if(playlistExpandable&&!Audio286071_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		if(cacheUpdateTask!=null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask=null;
		}

		// bindRequested is reset together with the unbind, so the next onStart binds again.
		if(serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested=false;
		}
		
		// Each receiver was registered in onStart and is unregistered and nulled here, so the null
		// checks there register it again.
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(setRingtoneReceiver!=null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if(playlistManagerReceiver!=null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Nulling the cached views makes setTrackTitle and updateSeekBar look them up again after
		// a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshMenu();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.lorririx.myapps.Audio286071.PlaylistManager.action.SAVE",null,Audio286071.this,Audio286071_PlaylistManager.class);
		playlistIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME",PLAYLIST_JSON);

		// The pending slot must be filled before the service starts, because the manager takes the
		// playlist to save from it.
		Audio286071_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(playlistIntent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels any info fetch so its callback does not open dialogs on a destroyed activity.
		if(currentInfoTask!=null) {
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		gettingTrackItem=null;
		
		audioService=null;
	}
	
	private void expandPlaylist() {
		Intent intent = new Intent("com.lorririx.myapps.Audio286071.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio286071_PlaylistManager.class);
		
		// The playlist placed in the slot has folder, modes and loader set but no tracks added.
		// The manager fills it from the resource ids in the intent and, because of
		// SAVE_AFTER_EXPANDING, writes the result to PLAYLIST_JSON.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = defaultFolder;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio286071_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILES_RES_ID",R.array.Audio286071_track_files);
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio286071_track_titles);
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio286071_track_descriptions);
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio286071_track_types);
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Progress stays on until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
		// hides it.
		showRefreshMenu();
	}
		
	/**
	 * Synchronizes the cache states of the playlist's tracks with the player and the cache policy.
	 */
	final class CacheUpdateTask extends AsyncTask<Void,Void,Boolean> {
		/**
		 * Must be assigned before execute, because doInBackground dereferences it and reads the
		 * activity's playlist and services from the worker thread.
		 */
		Audio286071 activity;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean updatedPlaylist;

			if(activity.playlist!=null&&activity.cacheService!=null) {
				boolean keepCached = CachePolicy.isKeepFilesEnabled();
				boolean downloadMode = CachePolicy.isAutoDownloadEnabled();

				if(activity.audioService!=null) {
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() serves as the
					// current item, so no row here counts as current.
					AudioItem currentAudioItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					updatedPlaylist=false;
					for(int position=0;position<count&&!isCancelled();position++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if(audioItem!=null) {
							String uri = audioItem.uri;
							boolean current = audioItem.isSameAs(currentAudioItem);
							
							if(activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A completed entry is marked incomplete unless keep-files is on
								// and the file still exists. For example, with keep-files off
								// every complete entry is reset; with it on, only entries whose
								// file is gone are reset.
								if(cacheItem.downloaded && !(keepCached && activity.cachedFileExists(uri))) {
									activity.cacheService.setFlag(uri,false);
									updatedPlaylist=true;
								}
								
								CacheItem.CacheStatus status = cacheItem.status;
								// In auto-download mode, queued entries that are downloadable and
								// not live start downloading now.
								if(downloadMode&&status==CacheItem.CacheStatus.QUEUED) {
									if(audioItem.isCacheable()&&!audioItem.trackType.isLiveStream()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								}
								else if((status==CacheItem.CacheStatus.PLAYING||status==CacheItem.CacheStatus.STREAMING) && (!playingThis||!current)) {
									activity.cacheService.setStatus(uri,CacheItem.CacheStatus.STOPPED);
									updatedPlaylist=true;
								}
							}
							
							// The current track's mark is taken from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged otherwise.
							if(playingThis&&current) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										updatedPlaylist=true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										updatedPlaylist=true;
									}
								}
								else if(activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri,CacheItem.CacheStatus.PAUSED);
									updatedPlaylist=true;
								}
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					updatedPlaylist=false;
					for(int position=0;position<count&&!isCancelled();position++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if(audioItem!=null) {
							String uri = audioItem.uri;

							if(activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(keepCached && activity.cachedFileExists(uri))) {
								activity.cacheService.setFlag(uri,false);
								updatedPlaylist=true;
							}
						}
					}
				}
			}
			else updatedPlaylist=false;
			
			return Boolean.valueOf(updatedPlaylist);
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Boolean updatedPlaylist) {
			// The list is redrawn only when some entry changed and the task was not cancelled.
			if(!isCancelled() && updatedPlaylist && activity.recyclerView!=null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter!=null) adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void refreshAdapter() {
		if(recyclerView != null) {
			// The adapter is created once; later calls only hand it the new playlist, which keeps
			// its row state.
			if(recyclerView.getAdapter()==null) recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio286071));
			else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if(adapter != null) adapter.setPlaylist(playlist);
			}

			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if(pref!=null) {
				// Scrolls back to the row stored under "listIndex" by saveListIndex, or to 0 when
				// none is stored.
				int scrollPosition = pref.getInt("listIndex", 0);
				if(layoutManager != null) layoutManager.scrollToPosition(scrollPosition);
			}

			if(autoPlayPending && playlist!=null && audioService!=null) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				// The first fill after a fresh launch starts track 0 if the service is stopped, or
				// if it is paused on some other playlist. Example: service paused on this same
				// playlist leads to no call, and the flag is still cleared.
				if(audioService.isStopped()||(audioService.isPaused()&&!playingThis)) playTrack(0);
				
				autoPlayPending=false;
			}
		}
	}
	
	/**
	 * Always returns "audio_event".
	 */
	static String getEventName() {return "Audio".toLowerCase()+"_event";}
	
	/**
	 * Show message if necessary at the bottom of the screen
	 */
	private void showToast(String message) {
		// Null or empty messages are dropped; otherwise the shared toast's text is replaced and it
		// is shown again.
		if(message != null && message.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void saveListIndex()
	{
		if(layoutManager != null)
		{
			// The first fully visible row is used; NO_POSITION, for example in an empty list, is
			// stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION) index = 0;
			
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if(pref!=null) {
				SharedPreferences.Editor edit = pref.edit();
				if(edit!=null) {
					edit.putInt("listIndex", index);
					
					if(playlist!=null) {
						// Playback state and current index are stored beside the scroll position.
						// commit writes synchronously before returning.
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					edit.commit();
				}
			}
		}
	}
	
	private boolean isPlayingThisPlaylist() {
		return audioService!=null&&playlist!=null&&playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of the two buttons is visible. Pause shows only when playing and the service
		// holds this playlist, so play shows for any other playlist.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				// Play hands this playlist to the service and asks for its current index, or 0
				// when there is no playlist. Nothing happens while the service is not connected.
				if(audioService!=null) {
					audioService.setPlaylist(playlist);
					audioService.playlistErrorCount=0;
					
					Intent playServiceIntent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
					playServiceIntent.putExtra("com.lorririx.myapps.extra.TRACK_INDEX",playlist!=null?playlist.getCurrentIndex():0);
					playServiceIntent.putExtra("com.lorririx.myapps.extra.PLAYER_TYPE",0);
					startService(playServiceIntent);
					
					Audio286071.getEventName();
					Audio286071.this.getActivityTitleForAnalytics();
				}
			}
			else if(id==R.id.pause) {
				if(audioService!=null) startService(new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
			}
			else if(id==R.id.stop) {
				if(audioService!=null) startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
			}
			else if(id==R.id.prev) {
				// When the service plays this playlist, previous and next are forwarded to it.
				// Otherwise only the local cursor moves and the list is redrawn, without starting
				// playback.
				if(isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getRewindAction(),null,this,audioService.getClass()));
				}
				else if(playlist!=null){
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter!=null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id==R.id.next) {
				if(isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getSkipAction(),null,this,audioService.getClass()));
				}
				else if(playlist!=null){
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter!=null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id==R.id.indicator_shuffle) {
				if(getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id==R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, naming
				// each new mode in a toast.
				switch(repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					} break;
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					} break;
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					} break;
					default: break;
				}
			}
		}
	}
	
	private void setTotalTimeText(String totalTimeText) {
		if(totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null) totalTimeView.setText(totalTimeText);
	}
	
	private void setCurrentTimeText(String currentTimeText) {
		if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null) currentTimeView.setText(currentTimeText);
	}
	
	private void applyThemeColors(int contentColor) {
		// -1 takes the control color of the toolbar theme when that attribute resolves, and
		// otherwise keeps the current activeColor. Any other value is used as given.
		if(contentColor==-1) {
			int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
			if(toolbarTheme!=0) activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else activeColor = contentColor;
		
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
		// The inactive tint is derived from the active one under the toolbar theme; without that
		// theme it equals the active color.
		if(toolbarTheme!=0) inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if(play!=null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause!=null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle!=null) trackTitle.setTextColor(activeColor);
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent!=null) timeCurrent.setTextColor(activeColor);
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if(prev!=null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if(next!=null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffle!=null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeat!=null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if(timeTotal!=null) timeTotal.setTextColor(activeColor);
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if(view != null) {
			// ONE_TRACK has its own icon. OFF and ALL_TRACKS share the plain repeat icon and
			// differ only by tint, inactive for OFF and active for ALL_TRACKS.
			switch(repeatMode) {
				case OFF: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				} break;
				case ONE_TRACK: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				} break;
				case ALL_TRACKS: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				} break;
				default: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button!=null) {
			// SHUFFLE only re-tints the button and keeps whatever drawable it already shows.
			switch(shuffleMode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
				} break;
				case SHUFFLE: {
					button.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
				} break;
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}
	
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local playlist is reordered as soon as shuffle turns on. The service's playlist is
		// shuffled separately only when it is a different object, so a shared instance is shuffled
		// once.
		if(playlist!=null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode==Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		
		Playlist servicePlaylist;
		if(audioService!=null) servicePlaylist = audioService.getPlaylist();
		else servicePlaylist = null;
		
		if(servicePlaylist!=null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Do not shuffle the same playlist twice
			if(shuffleMode==Playlist.ShuffleMode.SHUFFLE && (playlist!=null ? !servicePlaylist.isSameInstance(playlist) : true)) servicePlaylist.shuffle();
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getSharedPreferences("com.lorririx.myapps.AudioActivity", MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null) {
				// The mode is stored under "PLAYLIST_MODE", which getShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if(message!=null && message.length()>0) showToast(message);
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the new mode directly, and the local playlist's field is set too, so
		// both agree even while they are different objects.
		if(audioService!=null) audioService.setRepeatMode(repeatMode);
		if(playlist!=null) playlist.repeatMode = repeatMode;
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences("com.lorririx.myapps.AudioActivity", MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if(message!=null && message.length()>0) showToast(message);
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.lorririx.myapps.AudioActivity", MODE_PRIVATE);
		// Preferences come first, with OFF when nothing is stored. The playlist, the service and
		// then OFF are used only when no preferences object is returned.
		if(prefs!=null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		
		if(repeatMode==null) {
			if(playlist!=null) repeatMode = playlist.repeatMode;
			else if(audioService!=null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.lorririx.myapps.AudioActivity", MODE_PRIVATE);
		// Same order as getRepeatMode, with SEQUENTIAL as the default.
		if(prefs!=null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		
		if(shuffleMode==null) {
			if(playlist!=null) shuffleMode = playlist.shuffleMode;
			else if(audioService!=null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Callers handle both buttons in one listener by switching on the whichButton argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	private boolean isNewStreamUri(String uri) {
		// A null URI gives false, so it is treated like the stored URI and skips the fetch.
		return uri!=null && !uri.equals(lastBadStreamUri);
	}
	
	private boolean cachedFileExists(String uri) {
		// False without a bound cache service or with an empty URI; otherwise checks the file at
		// the cache path for that URI.
		return cacheService!=null && uri!=null && uri.length()>0 && new File(cacheService.getPath(uri)).exists();
	}
	
	private void fillShoutcastInfo(AudioItem audioItem, StreamInfo info) {
		// Info that is null, or the same object that StreamInfo.empty() returns, gives the item
		// title alone. Otherwise a non-empty stream title is added after a blank line, for example
		// "Radio", newline, newline, "Now on air". The status text lists online state, listeners,
		// peak, maximum and bitrate.
		if(info!=null && info!=StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if(info.getSongTitle().length()>0) trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
			else trackInfoTitle = audioItem.title;
			
			trackInfoShoutcast = new StringBuilder()
				.append(info.streamStatus!=0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared because a live stream shows stream status instead.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	
	void showShoutcastInfo(final AudioItem audioItem, final StreamInfo info) {
		// Can be reached from a task callback, so the fetch state is cleared at once and the
		// dialog switch is posted to the UI thread.
		currentInfoTask = null;
		gettingTrackItem = null;
		if(handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillShoutcastInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStreamUri(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * Hands the loaded playlist to the service, keeping the service's current track if it plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService!=null && newPlaylist!=null) {
			Playlist currentServicePlaylist = audioService.getPlaylist();
			if(currentServicePlaylist!=null) {
				Playlist.checkConsistency();
				// When the service holds the activity's own playlist object, no index search is
				// needed. A service playlist that is not the same playlist as the new one is left
				// alone, and the method returns without a handover.
				if(!currentServicePlaylist.isSameInstance(playlist)) {
					if(!currentServicePlaylist.isSamePlaylist(newPlaylist)) return;
					
					int newPosition=currentServicePlaylist.getCurrentIndex();
					// The service's current index is kept only if it still points at the item the
					// service is playing. Otherwise the new playlist is searched by item and then
					// by URI. Example: the service plays item X at index 2 of its list, and the
					// new list has X at 4, so index 4 becomes current.
					if(newPosition==-1 || !AudioItem.isSameTrack(currentServicePlaylist.getItem(newPosition), audioService.getCurrentItem())) {
						//Search by item or URI
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem!=null) {
							newPosition=newPlaylist.indexOfItem(currentItem);
							if(newPosition==-1) newPosition = newPlaylist.indexOfUri(currentItem.uri);
						}
						else newPosition=-1;
					}

					if(newPlaylist.isValidIndex(newPosition)) newPlaylist.setCurrentIndex(newPosition);
				}
				// The new playlist takes the service's playback state, so row markers match what
				// is actually playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playlistErrorCount=0;
		}
	}
	
	private void playTrack(int position) {
		// The index moves even when the play request below is not sent.
		if(playlist!=null) playlist.setCurrentIndex(position);
		
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// Play is sent only when the adapter has an item at that position and a service is
		// connected.
		if((adapter!=null ? adapter.getItem(position) : null)!=null && audioService!=null) {
			audioService.setPlaylist(playlist);
			audioService.playlistErrorCount=0;
			audioService.setPlayWhenLoaded(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
			playIntent.putExtra("com.lorririx.myapps.extra.TRACK_INDEX",position);
			startService(playIntent);
			
			// Nulling the title view makes the next updateSeekBar reload the now-playing text. If
			// not yet bound, the same play intent is used to bind, and onServiceConnected updates
			// the seek bar later.
			trackTitleView = null;
			if(!serviceBound) {
				if(!bindRequested) {
					bindRequested = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
			}
			else updateSeekBar();
		}
	}
	
	private void startBlinking() {
		if(blinkRunner!=null) blinkRunner.start();
	}
	
	private void stopBlinking() {
		// Does nothing until the time view has been looked up. It forces the label visible so a
		// blink stopped halfway does not leave it hidden.
		if(blinkRunner!=null && currentTimeView!=null) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetSeekBar() {
		if(seekBar==null) seekBar=(SeekBar)findViewById(R.id.seekbar);
		if(seekBar!=null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	private void showRefreshMenu() {
		// With the menu item known, the progress request is handed to the support helper and the
		// pending flag is cleared. Before the menu exists the request is only remembered.
		if(refreshMenuItem!=null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else startProgressWhenReady = true;
	}
	
	private void hideRefreshMenu() {
		// Always clears the pending flag, so onCreateOptionsMenu will not start progress later.
		if(refreshMenuItem!=null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running. The START intent carries
		// player type 0, the same value the play button sends.
		if(!serviceBound && !bindRequested) {
			bindRequested=true;

			Intent playIntent = new Intent("com.lorririx.myapps.audio.action.START",null,this,AudioService.class);
			playIntent.putExtra("com.lorririx.myapps.extra.PLAYER_TYPE",0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		if(audioServiceReceiver == null) {
			// Registers for the five service broadcasts that AudioServiceReceiver handles; onStop
			// unregisters it.
			IntentFilter filter = new IntentFilter("com.lorririx.myapps.broadcast.STATE_CHANGED");
			filter.addAction("com.lorririx.myapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorririx.myapps.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorririx.myapps.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorririx.myapps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver!=null) registerReceiver(audioServiceReceiver, filter);
		}
		
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorririx.myapps.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorririx.myapps.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver!=null) registerReceiver(setRingtoneReceiver, filter);
		}
		
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver!=null) registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Brings the seek bar up to date for the case where the service was already connected
		// before this start.
		updateSeekBar();
	}
	
	void updateSeekBar() {
		// The seek bar is looked up again on every call because onStop nulls the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar!=null) {
			// The bar is enabled only while the service holds this playlist. Its maximum is the
			// track duration, so progress values are in the same units as getCurrentPosition.
			if(audioService!=null&&isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if(audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					
					// A null title view means playTrack or onStop asked for the title to be
					// reloaded from the service.
					if(trackTitleView==null) setTrackTitle(audioService.getNowPlayingText());
					
					int pos = audioService.getCurrentPosition();
					if(pos!=-1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					// -1 means the service does not know the duration, and the total then shows
					// 0:00.
					if(duration!=-1) setTotalTimeText(TimeFormat.format(duration));
					else setTotalTimeText("0:00");
					
					// Starts the once-per-second progress updates while playing.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else seekBar.setProgress(0);
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this activity's playlist; progress set
						// by code in this class passes fromUser false and is ignored.
						if(fromUser && audioService!=null) {
							if(isPlayingThisPlaylist()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else seekBar.setEnabled(false);
		}
	}
	
	private void setTrackTitle(String text) {
		// The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
		statusText = text;
		if(trackTitleView==null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView!=null) trackTitleView.setText(text);
	}
	
	private boolean canWriteSettings() {
		// Below API 23 writing settings needs no runtime grant, so it always counts as allowed.
		return Build.VERSION.SDK_INT<Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
	}
	
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
			// Only the three RingtoneManager types used here have names; any other value throws.
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}
	
	private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid index with an
		// item, not a live stream, and telephony present for a ringtone. Each failure shows its
		// own toast.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist!=null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(audioItem!=null) {
					if(audioItem.trackType.isLiveStream()) Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if(!hasTelephony() && ringtoneType==RingtoneManager.TYPE_RINGTONE) Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						// SetRingtoneService receives the item, the playlist folder and the
						// ringtone type, and its results come back to SetRingtoneReceiver.
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.lorririx.myapps.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.lorririx.myapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.lorririx.myapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
}

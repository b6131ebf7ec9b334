/*
 * Shows one playlist of audio tracks in a list with play, pause, skip, seek, shuffle and repeat
 * controls, and hands the actual playback to a bound AudioService. The playlist is either built at
 * once from four parallel resource arrays, or, when it needs expansion, loaded or expanded by the
 * Audio286070_PlaylistManager service, whose result comes back as a broadcast to
 * PlaylistManagerReceiver. onStart binds the player and registers three receivers, and onStop
 * unbinds them, unregisters them and saves the playlist. AudioServiceReceiver then keeps the seek
 * bar, time labels and play/pause buttons in step with broadcast playback state. The per-track
 * context menu leads to a track-info dialog fetched in the background, to sharing and caching, and
 * to setting a ringtone, notification or alarm sound through a chain of write-settings and
 * storage-permission requests. Shuffle and repeat choices persist in shared preferences and are
 * read back whenever a playlist is built or a menu is prepared.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Implements the click listener and both adapter callbacks itself, so refreshAdapter passes this
 * activity three times when it builds the AudioListAdapter, and all row taps, row menus and
 * control buttons land in the methods below.
 */
public class Audio286070 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Ids for managed dialogs. DIALOG_GET_TRACK_INFO is a progress dialog whose preparation starts
	 * the metadata fetch. DIALOG_TRACK_INFO shows the fetched result from the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * REQUEST_WRITE_SETTINGS is the request code for the system write-settings screen. The other
	 * three codes double as storage-permission request codes and as the kind of sound to set;
	 * ensureStoragePermission and onRequestPermissionsResult map them to RingtoneManager types.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

	// Context menu groups
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_ALARM_SOUND = 3;
	private static final int GROUP_SHARE_MENU = 4;
	/**
	 * Each context menu item carries one of these group ids plus the row's track index as its item
	 * id, so onContextItemSelected picks the action from the group and the track from the id.
	 */
	private static final int GROUP_SHOW_TRACK_INFO = 6;
	/**
	 * Groups 11 to 19 are the caching and playback actions that onContextItemSelected handles
	 * alongside the sound, share and info groups.
	 */
	private static final int GROUP_CACHE_AND_PLAY = 11;
	private static final int GROUP_CACHE_ITEM = 12;
	private static final int GROUP_CANCEL_PENDING_DOWNLOAD = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_RESUME_TRACK = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_RESET_PROGRESS = 18;
	private static final int GROUP_DELETE_CACHED_COPY = 19;

	private static boolean firstCreate = true;
	/**
	 * Static and therefore shared by every instance of this activity; isParentReachable asks it
	 * whether up-navigation has a parent to go to.
	 */
	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();
	private int controlsBackgroundColor;
	private String statusText;
	/**
	 * Set when playbackConnection connects and cleared in onDestroy. Nearly every method checks it
	 * for null, because the service may not be connected yet when buttons, menus or broadcasts
	 * arrive.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop so no sync keeps running against a stopped activity.
	 */
	private Audio286070.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the contents of the track-info dialog between fetching and
	 * showing. onPrepareDialog reads them into the views, and onSaveInstanceState and onCreate
	 * carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO),
	 * read in onPrepareDialog, and cleared when the fetch finishes, fails or is cancelled. While
	 * it is set, onSaveInstanceState stores it under "GettingTrackInfo".
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose page fetch returned no info. isNewStreamUri compares against
	 * it so the same failing stream is not fetched again; it survives recreation under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadStreamUri;
	/**
	 * True when the playlist comes from the manager service rather than straight from resources.
	 * Only then does onStop save the playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh create without saved state. The first service connection or
	 * refreshAdapter uses it to start playback once and then clears it, so rotation does not
	 * restart a track.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress that arrived before the refresh menu item
	 * existed; onCreateOptionsMenu replays it and it is saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is true whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheServiceConnection cacheMonitor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the theme index has not been looked up yet; onCreate fills it from AppUtils, and it
	 * names the theme in fallback share text.
	 */
	int themeIndex = -1;
	/**
	 * The sound request and track index waiting on a permission or settings round trip; -1 in
	 * either means nothing is pending. Every denial, cancel or completion path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours are replaced in applyThemeColors, which runs from onCreate and again when the
	 * toolbar swatch is ready. indicatorOffColor becomes a dimmed form of controlColor for
	 * inactive mode icons.
	 */
	private int controlColor = -536870913;
	private int indicatorOffColor = -536870913;
	/**
	 * serviceBound tracks a live connection. serviceStarting stops onStart from issuing a second
	 * bind while one is already under way. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * The visibility the next blink tick applies to the current-time label; it flips on every
	 * tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so every runnable posted to it from task
	 * callbacks runs on the UI thread, where the dialog calls are made.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Receives the bound AudioService. On connection it either adopts the service's matching
	 * playlist or hands ours over, then refreshes the seek bar and mode icons.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Takes the service object out of the local binder, so the rest of the activity calls
			// it directly instead of going through intents.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is already paused on connection starts the time label blinking, just
			// as a Paused broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty playlist that matches ours, the activity
			// adopts the service's instance so both share one current index and state. If the
			// service has no tracks, ours is handed over. A non-matching playlist in the service
			// is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playlistErrorCount = 0;
						audioService.setPlayWhenLoaded(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playlistErrorCount = 0;
					audioService.setPlayWhenLoaded(false);
				}
				// A fresh launch auto-plays track 0 once the service is available, unless the
				// service is playing, or paused on this playlist, then clears the flag so later
				// reconnections do not restart playback.
				if (autoPlayOnStart) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the bound AudioCacheService and points it at this activity's own cache file name,
	 * so its records stay apart from other audio screens.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.queueFile("Audio286070_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The monitor depends on the cache service, so it is dropped together with the
			// connection.
			cacheMonitor = null;
		}
	};

	// Toggles the current time label while playback is paused
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the label and flips blinkVisible, so the label toggles once
			// per tick; stopBlinking and the state handlers force it back to visible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for the position once a second. It reschedules itself only while the
	 * service is playing, so the loop ends by itself on pause or stop, and updateSeekBar or a
	 * Playing broadcast starts it again.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position; the label then
					// shows 0:00 instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
		return;
	}

	/**
	 * Builds the two managed dialogs. The progress dialog is removed after every use, so it is
	 * rebuilt each time. The info dialog is built once, its view is kept in trackInfoView, and
	 * onPrepareDialog refills it on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills its children and
				// onSaveInstanceState reads the scroll offset from it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				// Both closing the dialog with its button and cancelling it clear
				// showingTrackInfo, so a dismissed dialog is not reported as open when the state
				// is saved.
				dialog = builder.setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface d) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			}
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task with interruption,
				// forgets the pending item and removes the dialog, so the next request creates a
				// fresh one; when no task is set, nothing is changed here.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog it copies the trackInfo fields into the views.
	 * For the progress dialog it starts the fetch, so each show of the progress dialog begins
	 * exactly one task for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Filling is skipped unless showingTrackInfo is set, which the result callbacks set
			// just before showDialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A missing or empty title shows the no-title string rather than a blank
					// heading.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each optional section (artist, album, year, stream statistics, description)
				// shows its heading, divider and text together when the value is non-empty and
				// hides all three with GONE otherwise. Sections with no value therefore take no
				// space, and setTrackInfo blanks artist, album and year for live streams to hide
				// them.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				// trackInfoShoutcast holds the multi-line stream statistics built in setTrackInfo;
				// it is set to an empty string for file tracks, so the section hides for them.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the text just set has been
						// laid out. trackInfoScrollY is 0 for a fresh result and the saved offset
						// after recreation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Captured as final for the callbacks below, since pendingTrackItem itself may be
			// cleared before they run.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams get their status page fetched by HtmlFetchTask, unless this uri is
				// the one that failed last time. In that case the dialog opens at once with
				// StreamInfo.empty() and only the item's own title and description.
				if (item.trackType.isLiveStream()) {
					if (isNewStreamUri(item.uri)) {
						pendingTrackItem = item;
						HtmlFetchTask.ItemListener callback = new HtmlFetchTask.ItemListener() {
							@Override
							public void onLookupResult(StreamInfo info) {
								// A null result records the uri as failed. The dialog still opens,
								// because setTrackInfo treats null like empty info and shows only
								// the item's title and description.
								if (info == null) {
									lastBadStreamUri = item.uri;
								}
								showTrackInfo(item, info);
							}
						};
						HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
						trackInfoTask = fetchTask;
						fetchTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					// Try to get metadata
					pendingTrackItem = item;
					// Non-live items read tags through a metadata task. The result is applied on
					// the handler so the dialog calls happen on the UI thread. An empty title
					// falls back to the playlist title, and the stream-statistics section is
					// blanked so it hides.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackMetadata metadata) {
								final String title = metadata != null ? metadata.title : null, album = metadata != null ? metadata.album : null, artist = metadata != null ? metadata.artist : null, year = metadata != null ? metadata.year : null;
							// Cleared at once, before the posted runnable, so state saved in
							// between no longer records a fetch in progress.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Asset tracks are opened from the app's assets, prefixed with the playlist
					// folder when one is set; for example, uri "a.mp3" with folder "music" opens
					// "music/a.mp3".
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String filePath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which lands in the catch below.
							assetTask.execute(getAssets().openFd(filePath));
						} catch (IOException e) {
							// Possible that no mp3 file was specified in the assets folder
							e.printStackTrace();

							// On failure the task state is cleared, and the progress dialog is
							// removed and a toast names the uri, both posted to the UI thread.
							trackInfoTask = null;
							pendingTrackItem = null;

							Handler h = handler;
							if (h != null) {
								h.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										showToast(String.format(
											getString(
												R.string.unable_to_retrieve_track_info_from_host),
											item.uri));
									}
								});
							}

						}
					} else {
						// Any other item is read remotely from its uri by RemoteTrackInfoTask.
						RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item the preparation cannot fetch anything, so it removes the
				// progress dialog and reports the track as not found; this is posted so the
				// removal runs after the current show has finished.
				Handler h = handler;
				if (h != null) {
					h.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
							showToast(getString(R.string.error_track_not_found));
						}
					});
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.canReachParent(this, "material");
	}

	/**
	 * Cancels any running info task so it stops working for a destroyed activity, and drops the
	 * pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks the radio items from the saved preferences rather than from the playlist, so the menu
	 * shows the last choice even before a playlist exists. Any shuffle mode other than SEQUENTIAL
	 * checks the "on" item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenuSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenuSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
				// Two-way choice: SEQUENTIAL maps to the off item and every other mode to the on
				// item.
				MenuItem menuItem = shuffleMenuSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenuSubMenu = repeatMenuItem.getSubMenu();
			if (repeatMenuSubMenu != null) {
				Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
				int checkedRadioButton;
				switch (repeatMode) {
					case OFF: {
						checkedRadioButton = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						checkedRadioButton = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedRadioButton = R.id.repeat_mode_all;
						break;
					}
					default: {
						checkedRadioButton = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem menuItem = repeatMenuSubMenu.findItem(checkedRadioButton);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * changeMade marks items handled here. The stop, repeat, share, refresh and go-to-current
	 * items return true; everything else, including the shuffle items after their mode is set,
	 * also falls through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean changeMade = false;
		switch (menuItem.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					// Stop is sent as an intent carrying the service's own stop action, so the
					// service handles it like any other command it receives.
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				changeMade = true;
				break;
			}
			// Shuffle changes pass no message, so no toast is shown from the menu; only the
			// indicator buttons in onClick announce the mode.
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// Repeat choices are applied, and counted as handled, only once a playlist exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					changeMade = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					changeMade = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					changeMade = true;
				}
				break;
			}
			// Share text order of preference: the service's playing title (unless it equals the
			// no-track string), with a stream uri appended after a space; otherwise the playlist's
			// current item through formatItemTitle; finally the theme name. For example, title
			// "Song A" on stream uri U gives the listening-to text for "Song A", a space, then U.
			case R.id.share: {
				String title = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasShareableUrl()) {
						if (title.length() > 0) { title += " "; }
						title += item.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						title = formatItemTitle(playlist.getCurrentItem());
					}
				}
				// Empty text only happens when there is neither service media nor a current
				// playlist item, so the theme name fills the listening-to text instead.
				if (title.length() == 0) {
					title = this.getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title );
				startActivity(intent);
				changeMade = true;
				break;
			}
			// Saves the scroll position first, so refreshAdapter can scroll back to it after the
			// expanded playlist arrives. expandPlaylist also starts the refresh progress.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				changeMade = true;
				break;
			}
			// This screen only reports that there is no current track to go to.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				changeMade = true;
				break;
			}
		}

		if (!changeMade) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Share is either forced into the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set and is stored in refreshMenuItem so showRefreshAction can reach it.
	 * A progress request made before the menu existed (startProgressWhenReady) is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Registered in onStart and unregistered in onStop for the set-sound service's success and
	 * error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.lorririx.myapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lorririx.myapps.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Order matters: the controls stub is inflated before any button is looked up, the recycler is
	 * set up before refreshAdapter may run, and saved state is read before deciding where the
	 * playlist comes from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio286070_activity_title);

		// The stub is swapped for the music_controls layout. With NO_ID as the inflated id, the
		// inflated view keeps the id from its own layout instead of taking the stub's.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayButtons toggles them often; the
		// other buttons only need their click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// The recycler's own size does not depend on its contents, so adapter changes need not
		// relayout it.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppUtils.getThemeIndex(this);
		}

		boolean reloadingTrackInfo = false;
		// Restores the dialog, refresh and status fields written by onSaveInstanceState; each key
		// here has to match the key used there.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was running or the info dialog was open; it changes the maximum
			// age passed to loadPlaylist below.
			reloadingTrackInfo = (pendingTrackItem != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Auto-play is armed only on a fresh launch, never on recreation.
		autoPlayOnStart = (savedInstanceState == null);

		// If the manager is already loading or expanding, no second load is started; its broadcast
		// will deliver the playlist. Expandability is recomputed only on a fresh launch, since
		// after recreation it comes from the bundle.
		if (Audio286070_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio286070_track_types, R.array.Audio286070_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio286070_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// Otherwise the playlist needs expansion or it does not. If it does, the saved copy is
			// loaded through the manager; if not, it is built here from the resource arrays and
			// shown at once.
			boolean expansionNeeded = Playlist.isExpandable(this, R.array.Audio286070_track_types, R.array.Audio286070_track_files);
			playlistExpandable = expansionNeeded;
			if (expansionNeeded) {
				// The maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, in the normal
				// case, and 0 when a track-info dialog is being restored or fetched.
				long age = (!showingTrackInfo && !reloadingTrackInfo ? 86400000L : 0L);
				needRefreshAction = true;
				loadPlaylist(age);
			} else {
				// Builds the playlist from four parallel arrays of files, titles, descriptions and
				// types, with the saved shuffle and repeat modes. expandPlaylist uses the same key
				// string, so both paths describe one playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio286070/playlist_772035_712673_286070";
				builder = builder.addTracks(this,
					R.array.Audio286070_track_files,
					R.array.Audio286070_track_titles,
					R.array.Audio286070_track_descriptions,
					R.array.Audio286070_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}

		// Hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner goes into the contentAdLayout container from the main layout.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.setupContentAd(this, layout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the colour from the toolbar theme; onToolbarSwatchReady
		// later passes the swatch's text colour.
		applyThemeColors(-1);
	}
	
	/**
	 * Only expandable playlists are revisited on restart: status EXPANDED re-runs expansion,
	 * status SAVED reloads the saved file if it is under one day (86,400,000 ms) old, and any
	 * other status leaves the playlist as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			
			PlaylistStatus status = Audio286070_PlaylistManager.getStatus(this);
			boolean expand = (status == PlaylistStatus.EXPANDED);
			boolean load = (status == PlaylistStatus.SAVED);
			if (expand) {
				expandPlaylist();
			} else if (load) {
				final long oneDay = 24L * 60L * 60L * 1000L;
				loadPlaylist(oneDay);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the first fully visible row, so the list reopens at the same place.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Binding with BIND_AUTO_CREATE creates the player service if needed; the connection callback
	 * then syncs the playlist. Receivers are registered only when their fields are null, and
	 * onStop nulls them, so each start registers each receiver exactly once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent intent = new Intent("com.lorririx.myapps.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lorririx.myapps.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Player broadcasts are filtered to five actions; AudioServiceReceiver ignores them all
		// unless the service is playing this activity's playlist.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorririx.myapps.broadcast.STATE_CHANGED");
			filter.addAction("com.lorririx.myapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorririx.myapps.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorririx.myapps.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorririx.myapps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorririx.myapps.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorririx.myapps.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Refreshes the controls right away from whatever service reference is held; the
		// connection callback refreshes them again once bound.
		this.updateSeekBar();
	}

	/**
	 * Undoes onStart in step: saves the playlist, cancels the sync task, unbinds, and unregisters
	 * the three receivers. The save is skipped while the manager is already saving or expanding,
	 * so two writes do not overlap.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Audio286070_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views forces fresh lookups. A null trackTitleView also makes the
		// next updateSeekBar fetch the title from the service.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	/**
	 * Reads the info dialog's live scroll offset just before saving, so the restored dialog
	 * reopens where it was scrolled. The key names must match the reads in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks a configuration-change retain in progress; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A swatch of -1 means none is available and the controls' background is left alone. The text
	 * colour still goes to applyThemeColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			controlsBackgroundColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(textColor);
	}

	// --------------------------- ContextMenuListener ----------------------------

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int track) {
		// Builds the long-press menu for one row, using the track index as every item's id. Only
		// valid indexes get a menu. A null item gets the generic header and no info entry.
		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_SHOW_TRACK_INFO, track, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices that report a phone radio, matching
			// the check setSoundFor makes again.
			if (ringtoneMenuEnabled && hasCellularPhone()) {
				menu.add(GROUP_SET_RINGTONE, track, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(GROUP_SET_NOTIFICATION_SOUND, track, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(GROUP_SET_ALARM_SOUND, track, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(GROUP_SHARE_MENU, track, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Every known group is handled with the item id as the track index and reports true. An
	 * unknown group, or an item id of -1, is passed to the base class and its result returned.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean changeMade;
		int position = item.getItemId();
		if (position != -1) {
			AudioItem audioItem;

			switch (item.getGroupId()) {
				// Setting a sound first needs system write-settings access. When it is missing,
				// requestWriteSettings sends the user to the settings screen, and onActivityResult
				// resumes the chain with the remembered request; otherwise the chain goes straight
				// to the storage permission.
				case GROUP_SET_RINGTONE: {
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						} else {
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						}
					}
					break;
				}
				case GROUP_SET_NOTIFICATION_SOUND: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
						}
					}
					break;
				}
				case GROUP_SET_ALARM_SOUND: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
						} else {
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
						}
					}
					break;
				}
				// Builds the share text from the chosen row rather than the playing track; a null
				// item or a missing playlist shows an error toast and no share screen.
				case GROUP_SHARE_MENU: {
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String title = formatItemTitle(track);
								if (title.length() == 0) {
									title = this.getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Records the item and shows the progress dialog; onPrepareDialog then starts the
				// right fetch for it.
				case GROUP_SHOW_TRACK_INFO: {
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							boolean live = audioItem.trackType.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				}
				// Only cacheable, non-live items are downloaded. With the cache service bound it
				// is called directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts the
				// service.
				case GROUP_CACHE_AND_PLAY: {
					if (playlist != null) {
						audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.lorririx.myapps.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lorririx.myapps.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.lorririx.myapps.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case GROUP_CACHE_ITEM: {
					if (playlist != null) {
						audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
								// This break leaves the whole switch after the direct call, so the
								// intent below runs only when the cache service is not bound.
								break;
							}
							Intent intent = new Intent("com.lorririx.myapps.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lorririx.myapps.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.lorririx.myapps.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it nothing happens.
				case GROUP_CANCEL_PENDING_DOWNLOAD: {
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Play and resume do the same thing: playTrack starts the row's index from the
				// service.
				case GROUP_PLAY_TRACK: {
					playTrack(position);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}
				case GROUP_RESUME_TRACK: {
					playTrack(position);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the service is playing this playlist and the row is
				// playable, so a command never reaches a service busy with another list.
				case GROUP_PAUSE_TRACK: {
					boolean playable = (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist())) &&
						playlist.isCurrentIndex(position);
					if (playable) {
						audioService.playlistErrorCount = 0;
						audioService.setPlayWhenLoaded(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case GROUP_STOP_TRACK: {
					boolean playable = (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist())) &&
						playlist.isCurrentIndex(position);
					if (playable) {
						audioService.playlistErrorCount = 0;
						audioService.setPlayWhenLoaded(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// When the service plays this list, progress is reset by seeking to 0 and clearing
				// the cached position. Otherwise only the cached position is cleared, which needs
				// the cache service. The list is redrawn only if something was reset.
				case GROUP_RESET_PROGRESS: {
					if (audioService != null && playlist != null) {
						boolean progressReset;
						boolean playable = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
						if (playable) {
							audioService.playlistErrorCount = 0;
							audioService.setPlayWhenLoaded(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							progressReset = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							progressReset = true;
						} else {
							progressReset = false;
						}
						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached file directly through the bound service, or else through a
				// DELETE intent; the break exits the switch after the direct path.
				case GROUP_DELETE_CACHED_COPY: {
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
								break;
							}
							Intent intent = new Intent("com.lorririx.myapps.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lorririx.myapps.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			changeMade = true;
		} else {
			changeMade = super.onContextItemSelected(item);
		}

		return changeMade;
	}

	/**
	 * Maps the request code back to a sound type for the track remembered by
	 * ensureStoragePermission. An empty result array means the request was cancelled and nothing
	 * is set. Both pending fields are cleared on every path, including codes passed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * After the system write-settings screen returns, access is checked again. If it was granted,
	 * the remembered request moves on to the storage permission; if not, it is forgotten.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio286070_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// ---------------------------- ItemClickListener -----------------------------

	@Override
	public final void onItemClick(int track) {
		// Negative indexes from the adapter are ignored, so a tap with no valid position plays
		// nothing.
		if (track >= 0) {
			playTrack(track);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	// ----------------------------- OnClickListener -----------------------------

	@Override
	public void onClick(View view) {

		// Play hands this playlist to the service and starts at the playlist's current index, or
		// at 0 when there is no playlist.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playlistErrorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lorririx.myapps.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.lorririx.myapps.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only while it plays this list. Otherwise
				// they just move the playlist's current index locally and redraw the rows without
				// starting playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between two modes, reading the saved mode rather than
				// the playlist's, and names the new mode in a toast.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// announcing each step.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	// ------------------- Implementation of methods/properties ---------------

	private String formatItemTitle(AudioItem item) {
		// Builds "title (artist, album, year)" from whichever parts are non-empty, adds the uri
		// for stream URLs, and wraps the result in the listening-to string. For example, title
		// "Song" with artist "Art", no album and year "1999" gives "Song (Art, 1999)". An item
		// with no title uses its uri, and a null item uses an empty text.
		String title;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album or year is
				// present, so a bare title stays unbracketed.
				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					title = text + ")";
				}
				if (item.hasShareableUrl()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
		} else {
			title = "";
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Records the request before asking, because the grant arrives later in
	 * onRequestPermissionsResult. If the permission is already held, the sound is set at once and
	 * the pending fields are cleared.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, an explanation dialog comes
			// first; its positive button asks with pendingRequestCode, and negative or cancel
			// forget the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio286070.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								}
								default: {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface di) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
					setSoundFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
					setSoundFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
					setSoundFor(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager to read the saved playlist file if it is not older than maxAgeMillis. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.lorririx.myapps.Audio286070.PlaylistManager.action.LOAD", null, this,
			Audio286070_PlaylistManager.class);
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", "Audio286070_playlist.json");
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream. Real info adds the current song under the item
	 * title, separated by a blank line, and builds the statistics lines; null or empty info leaves
	 * only the title and description.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		// The comparison is by reference, so only the shared instance returned by
		// StreamInfo.empty() counts as empty.
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Statistics lines in order: online when streamStatus is non-zero and offline when it
			// is zero, then current and unique listeners, peak, maximum and bitrate, one per line.
			trackInfoShoutcast = new StringBuilder()
				.append(info.streamStatus != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked for streams, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task state at once, then on the UI thread swaps the progress dialog for the info
	 * dialog at the top of its scroll.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the icon with the active control colour, and every other mode resets the
	 * drawable and uses the dimmed colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's. The service copy is shuffled only
	 * when it is not the same playlist, so one shared instance is not shuffled twice. The mode is
	 * stored under PLAYLIST_MODE with a synchronous commit, and a toast is shown only when a
	 * message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// The same preference file holds the shuffle and repeat modes; getSavedShuffleMode and
		// getSavedRepeatMode read it back.
		SharedPreferences sharedPreferences = getSharedPreferences("com.lorririx.myapps.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain icon in the dimmed colour. ONE_TRACK switches to the repeat-one drawable,
	 * and the active modes are tinted with controlColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
					view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on this playlist, updates the icon and stores
	 * REPEAT_MODE with a synchronous commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.lorririx.myapps.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener is given for both buttons; it tells them apart by the `which` value it
	 * receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only while playing and while the service plays this list, so exactly one of the
	 * two buttons is visible at a time.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty uri, and a file present at the path the
	 * service maps that uri to.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Null uris count as not new; any other uri is new unless it equals the last failed one.
	 */
	private boolean isNewStreamUri(String uri) {
		return uri != null && !uri.equals(lastBadStreamUri);
	}

	/**
	 * Remembers the request, then offers the system write-settings screen for this package; the
	 * answer comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.lorririx.myapps"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						default: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its place. When the service
	 * holds a different but matching playlist, the current track is carried over; when it holds an
	 * unrelated one, the method returns and the service is left alone. With no playlist in the
	 * service, the new one is simply installed.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playlistInService = audioService.getPlaylist();
			if (playlistInService != null) {
				Playlist.checkConsistency();
				// Comparing with the activity's own field means an unchanged playlist keeps its
				// index and only its playback state is copied.
				if (!playlistInService.isSameInstance(playlist)) {
					if (!playlistInService.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only if it still points at the
					// service's current item. Otherwise the new playlist is searched for that
					// item, then for its uri. For example, an index of -1 with the current item
					// found at row 5 sets row 5 as current.
					int songIndex = playlistInService.getCurrentIndex();
					if (songIndex == -1 || !AudioItem.isSameTrack(playlistInService.getItem(songIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							songIndex = newPlaylist.indexOfItem(currentItem);
							if (songIndex == -1) {
								songIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							songIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(songIndex)) {
						newPlaylist.setCurrentIndex(songIndex);
					}
				}
				// Copies the service's state, so rows drawn from the new playlist show the right
				// playing or paused marker.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistErrorCount = 0;
		}
	}

	/**
	 * Reuses one Toast, so quick successive messages replace each other instead of queuing; empty
	 * text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 takes the text colour of the toolbar theme and leaves controlColor unchanged when there
	 * is no theme; any other value is used as is. Controls get controlColor, and the mode
	 * indicators get the dimmed colour until updateModeIcons tints the active ones.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.controlColor = color;
		}
		// Starts equal to controlColor and is dimmed only when a toolbar theme exists to dim
		// against.
		indicatorOffColor = this.controlColor;
		int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorOffColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.controlColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.controlColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.controlColor);
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * so are ringtones on devices without a phone. Otherwise SetRingtoneService receives the item,
	 * the playlist folder and the RingtoneManager type.
	 */
	private void setSoundFor(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				// A null item covers both an invalid index and a missing entry, and gives the same
				// error toast.
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lorririx.myapps.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lorririx.myapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lorririx.myapps.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist's current index even if nothing can play yet. Playback starts only when
	 * the adapter returns an item for the index and the service reference exists.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistErrorCount = 0;
			audioService.setPlayWhenLoaded(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lorririx.myapps.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar fetch the new track's
			// title from the service.
			trackTitleView = null;
			// If not bound yet, the play intent also binds, and serviceStarting stops onStart from
			// binding again; otherwise the controls refresh at once.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by the request codes are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Places an empty playlist with the same key and the saved modes in the manager, then asks it
	 * to fill that playlist from the resource-array ids and save it. The refresh progress runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lorririx.myapps.Audio286070.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio286070_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio286070/playlist_772035_712673_286070";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio286070_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio286070_track_files);
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio286070_track_titles);
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio286070_track_descriptions);
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio286070_track_types);
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", "Audio286070_playlist.json");
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * saved by saveListPosition.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio286070));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			// Fresh-launch auto-play happens only when the service is stopped, or paused on
			// another list. Because && binds tighter than ||, a service paused on this playlist is
			// left paused.
			if (autoPlayOnStart && playlist != null && audioService != null) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as default. The fallbacks below apply only when the preferences
	 * object is null. valueOf throws IllegalArgumentException for a stored name that is not a
	 * RepeatMode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.lorririx.myapps.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as default; the fallback chain and the valueOf rule
	 * match getSavedRepeatMode.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.lorririx.myapps.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row plus the playlist's state and current index in this
	 * activity's private preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, such as an empty list, and is stored as 0 so the
			// scroll restore stays in range.
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Decides throughout the activity whether commands go to the service or only change the local
	 * playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 write-settings access is granted at install time, so no runtime check is
	 * needed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing telephony service is treated as having a phone; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present, progress is applied now and the flag cleared; without it, the
	 * flag stays set for onCreateOptionsMenu to replay.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the replay flag, so a stop before the menu exists cancels a pending progress
	 * request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Re-finds the seek bar each time, since onStop drops it. The bar is enabled only while the
	 * service plays this list: it then takes the duration as its maximum, the current position and
	 * total time, and the once-a-second updater runs while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each refresh; it seeks only on user drags
				// that come while this list is playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// The fromUser check stops programmatic setProgress calls from the updater
						// and broadcasts from feeding back into seekTo.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is passed to the manager through its static setter before the SAVE intent,
	 * which carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lorririx.myapps.Audio286070.PlaylistManager.action.SAVE", null, this,
			Audio286070_PlaylistManager.class);
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", "Audio286070_playlist.json");
		Audio286070_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED both install the manager's playlist with
	 * the saved modes, sync it with the service and rebuild the list; LOADED also re-saves and
	 * refreshes the seek bar, while EXPANDED ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or holds this activity's previous one, so the new playlist may take its
				// place.
				boolean playlistMatch = false;
				if (audioService != null) {
					playlistMatch = (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// A null playlist from the manager leaves everything unchanged.
				Playlist managerPlaylist = Audio286070_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					Audio286070.this.playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					savePlaylist();

					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.playlistErrorCount = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy exists, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatch = false;
				if (audioService != null) {
					playlistMatch = (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist managerPlaylist = Audio286070_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					Audio286070.this.playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.playlistErrorCount = 0;
					}
				}

				// Progress ends even when the manager had no playlist to give.
				hideRefreshAction();
			} else if ("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that is not a PlaylistStatus; only
					// ERROR_EXPANDING is acted on, by ending the progress.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors playback broadcasts into the controls, but only while the service plays this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.lorririx.myapps.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.lorririx.myapps.extra.STATE");
					intent.getIntExtra("com.lorririx.myapps.extra.PLAYER_TYPE", 0);
					// A missing or unknown state name makes valueOf throw.
					AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(stateName);
					switch (stateValue) {
						// Paused blinks the time label. Playing restarts the seek updater, because
						// that loop ends whenever playback stops.
						case Paused: {
							updatePlayButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						}
						case Playing: {
							updateSeekBar();
							updatePlayButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						// Preparing shows the new title, shows the pause button and resets the
						// time to 0:00 before the duration is known.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						// Stopped resets the bar and time and clears the title, unless it is
						// already the no-track text.
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null) {
								String noTrack = getString(R.string.no_track);
								if (!statusText.equals(noTrack)) {
									setTrackTitle("");
								}
							}
							break;
						}
						default: {
							break;
						}
					}

					// The rows are redrawn after every state change, so each row's playing marker
					// follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.lorririx.myapps.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts set the bar and label directly; the extra defaults to 0
					// when absent.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.lorririx.myapps.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
				} else if ("com.lorririx.myapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no-track string. A non-empty text that arrives while
					// stopped is blanked, unless the current title is the no-track string, which
					// matches what the Stopped branch does.
					String text = intent.getStringExtra("com.lorririx.myapps.extra.NOW_PLAYING_TEXT");
					final String noTrack = getString(R.string.no_track);
					if (text == null || text.length() == 0) {
						text = noTrack;
					} else {
						if (audioService != null &&
								audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(noTrack)) {
									text = "";
								}
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.lorririx.myapps.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.lorririx.myapps.broadcast.ERROR".equals(action)) {
					// Error messages replace the title line; a broadcast without a message changes
					// nothing.
					String errorMessage = intent.getStringExtra("com.lorririx.myapps.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the player and the files on disk
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the activity's playlist and
		 * services through it.
		 */
		Audio286070 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// Without a playlist or a bound cache service there is nothing to compare, and the
			// result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePolicy.isKeepFilesEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used as the
					// comparison item for isCurrent.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// Stops early once cancelled; the result then counts only the changes made so
					// far.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// The downloaded flag is cleared when caching is disabled or the
								// file is gone; for example, a downloaded item with caching turned
								// off loses its flag even though its file still exists.
								if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(uri))) {
									activity.cacheService.setFlag(uri, false);
									changed = true;
								}
								// Queued items are downloaded when auto-download is on. Items
								// marked PLAYING or STREAMING that are not the current track of
								// this list are set to STOPPED.
								CacheItem.CacheStatus status = cacheItem.status;
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!playingPlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (playingPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the downloaded flags are checked.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(cacheEnabled && activity.cachedFileExists(uri))) {
								activity.cacheService.setFlag(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			// Reports whether any cache record changed, so onPostExecute can skip the redraw when
			// nothing did.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

package com.lorririx.myapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Instrumentation;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** The jobs of every playlist screen, run over each screen as the launcher opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * The name pattern labels each run with its screen class, so a failure says which screen it
	 * came from.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each inner array is one constructor argument, so the list of six classes runs every test
		// six times.
		return Arrays.asList(new Object[][] { { Audio286070.class }, { Audio286071.class }, { Audio286073.class },
				{ Audio286074.class }, { Audio286075.class }, { Audio286077.class } });
	}

	/**
	 * Fixed per run; the three fields below are rebuilt by open() before each test.
	 */
	private final Class<? extends AndromoActivity> screen;
	private ScreenHost host;
	/**
	 * Replaced when a test reopens the screen through the launcher; recreate() keeps the same
	 * controller.
	 */
	private ActivityController<? extends AndromoActivity> controller;
	/**
	 * Must be read again from controller.get() after every recreate(), because the earlier
	 * instance has been destroyed.
	 */
	private AndromoActivity activity;

	public ScreenTest(Class<? extends AndromoActivity> screen) {
		this.screen = screen;
	}

	@Before
	public void open() throws Exception {
		host = new ScreenHost();
		controller = host.open(screen);
		activity = controller.get();
	}

	private String name() {
		return screen.getSimpleName();
	}

	/**
	 * Builds the resource name from the screen and the suffix, so for Audio286070 and "titles" it
	 * looks up the array "Audio286070_track_titles"; getIdentifier gives 0 when there is no such
	 * array, and getStringArray then throws.
	 */
	private String[] array(String suffix) {
		return activity.getResources().getStringArray(
				activity.getResources().getIdentifier(name() + "_track_" + suffix, "array", activity.getPackageName()));
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/**
	 * A RecyclerView binds no view holders until it has been measured and laid out, so without
	 * these two calls findViewHolderForAdapterPosition would return null; only rows that fit in
	 * the 2000-pixel height get a holder.
	 */
	private View row(int position) {
		RecyclerView list = list();
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Settling after the click lets the service act on the request and broadcast back before the
	 * caller asserts.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	/**
	 * Returns whether the screen handled the item, which the stop and up-navigation tests assert.
	 */
	private boolean menu(int id) {
		boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
		host.settle();
		return handled;
	}

	/**
	 * The group id selects the action and the item id carries the row position; in these tests
	 * groups 1 to 3 set a sound, 4 shares and 6 shows track info, and position 99 is a row that
	 * does not exist.
	 */
	private void rowMenu(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.settle();
	}

	/**
	 * Matches the track type name without regard to case, so "stream" finds STREAM; returns the
	 * first match, or -1 when there is none, and callers skip that kind.
	 */
	private int indexOf(String type) {
		Playlist playlist = host.audioService.getPlaylist();
		for (int i = 0; i < playlist.size(); i++) {
			if (playlist.getItem(i).trackType.name().equalsIgnoreCase(type))
				return i;
		}
		return -1;
	}

	// S1
	@Test
	public void opensWithItsRowsAndPlaysTrackZeroOnce() {
		// A "feed" entry adds two rows and every other type adds one, so types {asset, feed,
		// remote} expect 4 rows.
		int rows = 0;
		for (String type : array("types"))
			rows += type.equals("feed") ? 2 : 1;
		assertEquals(rows, list().getAdapter().getItemCount());
		assertEquals(array("titles")[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
		assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());

		// The pause is made before recreate() so the check below shows the paused state lives in
		// the service, not in the destroyed activity.
		click(R.id.pause);
		controller.recreate();
		activity = controller.get();
		host.settle();
		assertTrue(host.audioService.isPaused());

		// opened afresh while the service plays its second track: that track plays on
		click(R.id.play);
		click(R.id.next);
		// Destroys the screen completely before reopening it, so the second open must adopt the
		// track the service is already playing rather than start track 0 again.
		controller.pause().stop().destroy();
		controller = host.open(screen);
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		assertTrue(host.audioService.isPlaying());
	}

	// S3
	@Test
	public void rowTapButtonsSeekAndStopDriveThePlayer() {
		row(1).performClick();
		host.settle();
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		assertTrue(host.audioService.isPlaying());

		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		click(R.id.next);
		assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());

		row(0).performClick();
		host.settle();
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true; 30000 ms is half of the 60000 ms
		// duration ScreenHost gives every data source.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30000, host.audioService.getCurrentPosition());

		assertTrue(menu(R.id.stop));
		assertTrue(host.audioService.isStopped());
	}

	// S4
	@Test
	public void showsThePlayersStateFromItsBroadcasts() {
		// Only checks that the listening_to string formats to something non-empty for the first
		// title.
		assertEquals(activity.getString(R.string.listening_to, array("titles")[0]).isEmpty(), false);
		assertTrue(text(R.id.track_title).contains(array("titles")[0]));
		// "1:00" is the 60000 ms duration that ScreenHost reports for every track, written as
		// minutes and seconds.
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// While paused, advancing main-looper time by 500 ms must change the current-time view's
		// visibility.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertTrue(before != time.getVisibility());
	}

	// S5
	@Test
	public void shuffleButtonTogglesWithAToastAndPersists() {
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		// The menu item turns shuffle on directly, so the stored mode is SHUFFLE again after the
		// button turned it off.
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
	}

	/**
	 * One preferences file shared by all screens, where the player's shuffle and repeat modes are
	 * stored.
	 */
	private android.content.SharedPreferences prefs() {
		return activity.getSharedPreferences("com.lorririx.myapps.AudioActivity", Context.MODE_PRIVATE);
	}

	// S6
	@Test
	public void repeatButtonCyclesOffOneAllWithToastsAndPersists() {
		// The arrays line up by index: click i expects toasts[i] and modes[i], so starting from
		// OFF the button cycles ONE_TRACK, ALL_TRACKS, then OFF.
		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
			assertEquals(modes[i], host.audioService.getPlaylist().repeatMode.name());
		}
		// The menu item sets ALL_TRACKS directly, whatever the cycle's current mode.
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
	}

	// S7
	@Test
	public void sharesWhatPlaysAndOneRow() {
		menu(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(array("titles")[0]));

		// Group 4 shares one row, so the text must carry the title of playlist item 1 rather than
		// the playing track.
		rowMenu(4, 1);
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(host.audioService.getPlaylist().getItem(1).title));
	}

	// S2
	@Test
	public void expandablePlaylistIsExpandedRefreshedSavedAndReloaded() throws Exception {
		// The refresh item exists only on screens whose track types include "feed"; elsewhere it
		// is null and the test stops there.
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		if (!Arrays.asList(array("types")).contains("feed")) {
			assertNull(refresh);
			return;
		}
		String file = name() + "_playlist.json";
		assertTrue(activity.getFileStreamPath(file).exists());
		assertEquals(PlaylistStatus.SAVED, status());

		// Selected directly instead of through menu() so the expanded action view can be seen
		// before settle(); it collapses once the refresh has finished.
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		int rows = list().getAdapter().getItemCount();

		// Deleting the file first means the readAllBytes below only succeeds if pausing and
		// stopping the screen writes the playlist again.
		activity.getFileStreamPath(file).delete();
		controller.pause().stop();
		host.settle();
		File saved = activity.getFileStreamPath(file);
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// Editing the saved title proves the restarted screen reloads its rows from this file: row
		// 2 must then read "Episode 2: Saved".
		Files.write(saved.toPath(), json.replace("Episode 2: Again", "Episode 2: Saved").getBytes(StandardCharsets.UTF_8));
		controller.restart().start().resume();
		host.settle();
		assertEquals(rows, list().getAdapter().getItemCount());
		assertEquals("Episode 2: Saved", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
	}

	// S8: an asset that cannot be opened
	@Test
	public void trackInfoOfAnAssetThatCannotBeOpened() {
		// Changes the live playlist item the service holds, so the info request for row 0 works on
		// the missing asset.
		AudioItem item = host.audioService.getPlaylist().getItem(0);
		item.uri = "missing.wav";
		rowMenu(6, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (screen == Audio286070.class) {
			assertEquals(activity.getString(R.string.unable_to_retrieve_track_info_from_host).replace("%s", "missing.wav"),
					ShadowToast.getTextOfLatestToast());
		} else if (screen == Audio286077.class) {
			// only the progress dialog was removed (Robolectric's removeDialog leaves it on screen)
			assertFalse(dialog instanceof AlertDialog);
		} else {
			// On the remaining screens the info dialog still opens and shows the item's title.
			assertEquals(item.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		}
	}

	// S8: the progress dialog with no track pending
	@Test
	public void trackInfoWithNoTrackPending() {
		// Opens dialog 3 with no track pending; each screen gets its own expected toast, and 0
		// means no toast at all, compared as null.
		activity.showDialog(3);
		host.settle();
		int toast = screen == Audio286070.class ? R.string.error_track_not_found
				: screen == Audio286073.class ? R.string.error_could_not_get_selected_item
				: screen == Audio286075.class ? R.string.unable_to_get_track_info : 0;
		assertEquals(toast == 0 ? null : activity.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Reads STATUS from the screen's own PlaylistManager preferences; Enum.valueOf throws if the
	 * key is missing.
	 */
	private PlaylistStatus status() {
		return PlaylistStatus.valueOf(activity.getSharedPreferences("com.lorririx.myapps." + name() + ".PlaylistManager",
				Context.MODE_PRIVATE).getString("STATUS", null));
	}

	// S8
	@Test
	public void trackInfoShowsTagsOrTheStreamsStatusAndSurvivesRotation() {
		// Audio286073 and Audio286074 leave the artist empty even when the retriever has an artist
		// tag.
		boolean tagsShown = screen != Audio286073.class && screen != Audio286074.class;
		for (String type : new String[] { "asset", "remote", "stream" }) {
			int index = indexOf(type);
			if (index == -1)
				continue;
			AudioItem item = host.audioService.getPlaylist().getItem(index);
			// The metadata is keyed by a DataSource built from the same uri the screen will use,
			// so the shadow retriever returns these tags for that item.
			DataSource source = DataSource.toDataSource(item.uri, new HashMap<String, String>());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, item.title);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
			rowMenu(6, index);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
			assertTrue(title.startsWith(item.title));
			if (type.equals("stream")) {
				// For a stream the title carries this song text in addition to the item title, and
				// the status text must include the 128 bitrate.
				assertTrue(title.endsWith("Evening Jazz - Blue Notes"));
				assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
						.contains(activity.getString(R.string.metadata_bitrate, 128)));
			} else if (type.equals("remote"))
				assertEquals(tagsShown ? "Tag Artist" : "", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Robolectric's showDialog prepares a managed dialog only when it creates it, so each
			// kind is looked at in a fresh activity (a rotation).
			controller.recreate();
			activity = controller.get();
			host.settle();
		}

		// Recreates while the info dialog for row 0 is open; the new activity must show that
		// dialog again with the same title.
		rowMenu(6, 0);
		controller.recreate();
		activity = controller.get();
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(host.audioService.getPlaylist().getItem(0).title,
				((TextView) dialog.findViewById(R.id.title_text)).getText().toString());

		// rotated while the asset is still being read, before the playlist is back
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Selected without settle() so the asset is still being read when the state is saved.
		RoboMenuItem info = new RoboMenuItem(0);
		info.setGroupId(6);
		activity.onContextItemSelected(info);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// Builds a separate activity from the saved Bundle; controller still holds the old one.
		activity = Robolectric.buildActivity(screen, activity.getIntent()).setup(state).get();
		// Android restores the managed progress dialog here; Robolectric keeps no managed dialogs
		activity.showDialog(3);
		host.settle();
		assertEquals(host.audioService.getPlaylist().getItem(0).title,
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	// S8: a stream whose status page is bad is not asked again
	@Test
	public void aStreamsBadStatusPageIsFetchedOnce() throws Exception {
		// Counts the connections the bad server accepts.
		AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the system choose a free loopback port; closing the socket at the end of the
		// try makes accept() throw and ends the thread.
		try (ServerSocket bad = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// Reads the request's header lines up to the blank line, then answers 404 with an
			// empty body.
			new Thread(() -> {
				while (true) {
					try (Socket client = bad.accept()) {
						hits.incrementAndGet();
						BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
						while (!request.readLine().isEmpty())
							;
						client.getOutputStream().write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
					} catch (IOException e) {
						return;
					}
				}
			}).start();
			// Uses the stream row, or else the remote row, and turns it into a stream at the bad
			// server's port.
			int index = indexOf("stream") != -1 ? indexOf("stream") : indexOf("remote");
			AudioItem item = host.audioService.getPlaylist().getItem(index);
			item.trackType = AudioItem.TrackType.STREAM;
			item.uri = "http://localhost:" + bad.getLocalPort() + "/live";
			// Asks for track info twice, dismissing the dialog each time; the second request must
			// not reach the server again.
			for (int i = 0; i < 2; i++) {
				rowMenu(6, index);
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			assertEquals(1, hits.get());
		}
	}

	// S9
	@Test
	public void setsATrackAsEachSoundThroughTheWriteSettingsScreenAndStoragePermission() {
		// Indexed by group - 1: groups 1, 2 and 3 set the ringtone, notification and alarm sound.
		int[] kinds = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int group = 1; group <= 3; group++) {
			// With write-settings off, the row action first shows a confirm dialog whose positive
			// button opens the system's write-settings screen for a result.
			canWriteSettings(false);
			rowMenu(group, 0);
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.settle();
			Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
			// Allowed before the result is delivered, so the screen finds the permission on return
			// and goes on to ask for storage.
			canWriteSettings(true);
			shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
			// Granted before the callback, in case the screen checks the permission again while
			// handling the result.
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[] { PackageManager.PERMISSION_GRANTED });
			host.settle();
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, kinds[group - 1]));
		}
	}

	/** The system's write-settings switch for this app (OP_WRITE_SETTINGS is op 23). */
	private void canWriteSettings(boolean allowed) {
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(23, android.os.Process.myUid(),
				activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	// S9: the refusals
	@Test
	public void refusesLiveStreamsRingtonesWithoutAPhoneAndMissingStorage() {
		// Every permission is granted up front so each toast below comes from the refusal checks,
		// not from the permission chain.
		canWriteSettings(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int stream = indexOf("stream");
		if (stream != -1) {
			// Group 3 on a stream row: a live stream cannot become the alarm sound.
			rowMenu(3, stream);
			assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
					ShadowToast.getTextOfLatestToast());
		}
		// Without a phone radio, the ringtone request is refused.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		rowMenu(1, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// With external storage removed, the notification request is refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		rowMenu(2, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	// S9: the chain's denial and cancel paths, and a row that is not there
	@Test
	public void deniedOrCancelledPermissionsAndAMissingRowSetNoSound() {
		// Three ways out of the confirm dialog: the negative button, cancel, and the positive
		// button followed by a cancelled settings screen; none may reach the storage permission
		// request.
		canWriteSettings(false);
		rowMenu(1, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		rowMenu(1, 0);
		ShadowDialog.getLatestDialog().cancel();
		host.settle();
		rowMenu(1, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getLastRequestedPermission());

		// Write-settings allowed but storage denied: no notification sound may be set.
		canWriteSettings(true);
		rowMenu(2, 0);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		host.settle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 99 does not exist, so no alarm is set and an error toast appears.
		rowMenu(3, 99);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
		assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		// Cleared so the next assertion can only see a toast from the share request.
		ShadowToast.reset();
		rowMenu(4, 99);
		assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
	}

	// S10
	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		// Expects the screen to answer with the no_current_track toast.
		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	// A2
	@Test
	public void upNavigationReturnsToTheLauncher() {
		// Home must be handled, start the launcher and finish this screen.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	// S11
	@Test
	public void leavingAndReturningKeepsTheListPosition() {
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
		assertNotNull(((ImageButton) activity.findViewById(R.id.play)).getColorFilter());
		controller.pause().stop();
		host.settle();
		controller.restart().start().resume();
		host.settle();
		// Stopping the screen stores the list position under "listIndex"; -1 would mean nothing
		// was saved.
		assertEquals(0, activity.getPreferences(0).getInt("listIndex", -1));

		// stopped again before the player's connection arrives: the bind is undone, and redone
		controller.pause().stop();
		// Start and stop are called directly, without settling, so the service connection has not
		// yet arrived; stopping must still undo the bind, and the next start must bind exactly
		// once.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnStart(activity);
		instrumentation.callActivityOnStop(activity);
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		instrumentation.callActivityOnStart(activity);
		assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
	}
}

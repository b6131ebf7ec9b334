/*
 * SetRingtoneService started the way the screens start it: an asset track set as each kind of
 * sound, a remote track from the audio cache and from its server, and tracks it cannot read.
 */
package com.lorririx.myapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Each test starts SetRingtoneService with the extras the screens put in its intent, runs its work
 * directly, and checks the broadcast it sends and what it writes to the media provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Asset folder passed to the service; the asset test also reads FOLDER + "/sunrise.wav" to get
	 * the bytes it expects.
	 */
	private static final String FOLDER = "Audio286070/playlist_772035_712673_286070";

	/**
	 * Started once for the class; the remote tracks point at localhost:8686.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the service as the screens do and runs its work; returns the broadcast it sent. */
	private Intent setSound(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.lorririx.myapps.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.lorririx.myapps.SetRingtoneService.AUDIO_FOLDER", FOLDER);
		intent.putExtra("com.lorririx.myapps.SetRingtoneService.RINGTONE_TYPE", type);
		app.startService(intent);
		// Robolectric only records started services, so the recorded intent is fetched, checked to
		// name the service, and its work is run here on the test thread.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast is the service's answer; the tests read its action to tell
		// RINGTONE_SET from ERROR.
		Intent broadcast = sent.get(sent.size() - 1);
		assertTrue(broadcast.hasCategory(Intent.CATEGORY_DEFAULT));
		return broadcast;
	}

	/** The bytes of the default sound of this kind, read back from Robolectric's media provider. */
	private byte[] defaultSound(int type) throws Exception {
		// The default uri must lie under the primary external audio collection, and the row must
		// have IS_PENDING 0, before its bytes are read back.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertTrue(String.valueOf(sound), sound.toString().startsWith(
				MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/"));
		try (Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.IS_PENDING }, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("published", 0, row.getInt(0));
		}
		return read(app.getContentResolver().openInputStream(sound));
	}

	/**
	 * Copies the stream in 8192-byte chunks until read returns -1, then closes it.
	 */
	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, count);
		in.close();
		return bytes.toByteArray();
	}

	private ShadowContentResolver resolver() {
		return shadowOf(app.getContentResolver());
	}

	/**
	 * Values of the newest insert into the content resolver, which is the row the service just
	 * created.
	 */
	private ContentValues lastInsert() {
		List<ShadowContentResolver.InsertStatement> inserts = resolver().getInsertStatements();
		return inserts.get(inserts.size() - 1).getContentValues();
	}

	@Test
	public void assetTrackBecomesEachKindOfDefaultSound() throws Exception {
		// The three arrays line up by index: for kind i only flags[i] must be true and the file
		// must go under folders[i].
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		String[] folders = { "Ringtones", "Notifications", "Alarms" };
		for (int i = 0; i < types.length; i++) {
			AudioItem item = new AudioItem("sunrise.wav", "Sunrise", "Morning birds", AudioItem.TrackType.ASSET);

			Intent broadcast = setSound(item, types[i]);

			assertEquals("com.lorririx.myapps.SetRingtoneService.RINGTONE_SET", broadcast.getAction());
			// The stored sound must be byte for byte the asset file.
			assertArrayEquals(read(app.getAssets().open(FOLDER + "/sunrise.wav")), defaultSound(types[i]));
			ContentValues values = lastInsert();
			assertEquals("sunrise.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			assertEquals("Sunrise", values.getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			for (int f = 0; f < flags.length; f++)
				assertEquals(flags[f], f == i, values.getAsBoolean(flags[f]));
		}
	}

	@Test
	public void remoteTrackComesFromTheCacheElseFromItsServer() throws Exception {
		// a cached copy is used even though the server no longer has the file
		String gone = "http://localhost:8686/audio/withdrawn.wav";
		// A 1234-byte file at the cache path for this url; getting back exactly 1234 bytes proves
		// the cache was used and not the server.
		File cached = new File(AudioCacheMap.pathFor(gone));
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[1234]);
		}
		AudioItem item = new AudioItem(gone, "Withdrawn", null, AudioItem.TrackType.REMOTE);
		assertEquals("com.lorririx.myapps.SetRingtoneService.RINGTONE_SET",
				setSound(item, RingtoneManager.TYPE_NOTIFICATION).getAction());
		assertEquals(1234, defaultSound(RingtoneManager.TYPE_NOTIFICATION).length);
		// Removed so that a later test does not find this cached copy.
		cached.delete();

		// not cached: downloaded
		item = new AudioItem("http://localhost:8686/audio/morning-news.wav", "News", null, AudioItem.TrackType.REMOTE);
		assertEquals("com.lorririx.myapps.SetRingtoneService.RINGTONE_SET",
				setSound(item, RingtoneManager.TYPE_RINGTONE).getAction());
		// Expected bytes are the file at this local path, compared with what the server sent.
		assertArrayEquals(Files.readAllBytes(new File("stubs/www/audio/morning-news.wav").toPath()),
				defaultSound(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void unreadableTrackIsAnErrorAndChangesNothing() throws Exception {
		// A missing asset and a missing remote file must both produce ERROR, leave the alarm unset
		// and insert no row.
		AudioItem missingAsset = new AudioItem("nothing.wav", "Nothing", null, AudioItem.TrackType.ASSET);
		assertEquals("com.lorririx.myapps.SetRingtoneService.ERROR",
				setSound(missingAsset, RingtoneManager.TYPE_ALARM).getAction());
		AudioItem missingRemote = new AudioItem("http://localhost:8686/audio/missing.wav", "Missing", null,
				AudioItem.TrackType.REMOTE);
		assertEquals("com.lorririx.myapps.SetRingtoneService.ERROR",
				setSound(missingRemote, RingtoneManager.TYPE_ALARM).getAction());
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertTrue(resolver().getInsertStatements().isEmpty());
	}
}

/*
 * Sets a track as the phone's ringtone, notification sound or alarm sound. The screens start it
 * with the item, its playlist folder and the kind of sound; it copies the sound (an asset, or a
 * remote file from the audio cache or else from its URL) into the public Ringtones, Notifications
 * or Alarms collection through MediaStore, makes that entry the default sound of the kind, and
 * broadcasts RINGTONE_SET, or ERROR when any of it fails.
 */
package com.lorririx.myapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.lorririx.myapps.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.lorririx.myapps.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.lorririx.myapps.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.lorririx.myapps.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.lorririx.myapps.SetRingtoneService.ERROR";

	private static final int TIMEOUT_MILLIS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action;
		try {
			Uri sound = addToMediaStore(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			action = BROADCAST_RINGTONE_SET;
		} catch (Exception e) {
			e.printStackTrace();
			action = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/** The sound's bytes: the asset in the playlist folder, or the cached copy of a remote file, else its URL. */
	private InputStream openSound(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
			return getAssets().openFd(path).createInputStream();
		}
		File cached = new File(AudioCacheMap.pathFor(item.uri));
		if (cached.isFile()) {
			return new FileInputStream(cached);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.uri);
		}
		return connection.getInputStream();
	}

	/** Copies the sound into the collection of its kind and returns its MediaStore entry. */
	private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
		String name = Uri.parse(item.uri).getLastPathSegment();
		String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		InputStream in = openSound(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				Uri sound = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
				if (sound == null) {
					throw new IOException("MediaStore refused " + name);
				}
				try {
					OutputStream out = resolver.openOutputStream(sound);
					if (out == null) {
						throw new IOException("Cannot write " + sound);
					}
					copy(in, out);
				} catch (IOException e) {
					resolver.delete(sound, null, null);
					throw e;
				}
				ContentValues published = new ContentValues();
				published.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(sound, published, null, null);
				return sound;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// an earlier copy of the same file would stay listed twice
			resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			Uri sound = resolver.insert(collection, values);
			if (sound == null) {
				throw new IOException("MediaStore refused " + file);
			}
			return sound;
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}

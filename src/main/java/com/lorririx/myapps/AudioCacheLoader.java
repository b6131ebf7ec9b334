/*
 * Reads a cache map from the app's file FILENAME and broadcasts LOADED with it (AUDIO_CACHE); a
 * missing file gives an empty map. ERROR when the file cannot be read or parsed.
 */
package com.lorririx.myapps;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Runs each request on the IntentService worker thread: the broadcast is built as LOADED, its
 * action switches to ERROR when reading or parsing throws, and every broadcast sent carries
 * FILENAME back so a receiver can tell which file the answer concerns.
 */
public class AudioCacheLoader extends IntentService {

	public static final String BROADCAST_LOADED = "com.lorririx.myapps.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_ERROR = "com.lorririx.myapps.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final File file = new File(getFilesDir(), filename);
		Intent broadcast = new Intent(BROADCAST_LOADED);
		try {
			AudioCacheMap cache = new AudioCacheMap();
			if (file.exists()) {
				cache = AudioCacheMap.fromJson(read(file));
			}
			broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			broadcast.setAction(BROADCAST_ERROR);
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}

	private static String read(File file) throws IOException {
		// One buffer sized from the file's length; readFully throws EOFException if fewer bytes
		// arrive, which leads to ERROR.
		byte[] bytes = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		return new String(bytes, "UTF-8");
	}
}

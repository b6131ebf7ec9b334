/*
 * Writes the cache map it is given (AUDIO_CACHE) to the app's file FILENAME, then broadcasts SAVED,
 * or ERROR when the file cannot be written.
 */
package com.lorririx.myapps;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Handles each save on the IntentService worker thread: the map is turned into JSON, written to
 * the file in one write, and a single broadcast follows whose action tells the outcome and whose
 * FILENAME echoes the request.
 */
public class AudioCacheSaver extends IntentService {

	public static final String BROADCAST_SAVED = "com.lorririx.myapps.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.lorririx.myapps.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String action = BROADCAST_SAVED;
		try {
			// The JSON is built before the file is opened, so a JSONException leaves any existing
			// file as it was.
			byte[] data = cache.toJson().getBytes(StandardCharsets.UTF_8);
			OutputStream out = new FileOutputStream(new File(getFilesDir(), filename));
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException | JSONException e) {
			action = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}

/*
 * Saves one registered map per request on the worker thread. It then broadcasts SAVED, CANCELLED
 * or ERROR with the filename and the time the write began.
 */
package com.galrivio.abdurahmansudys;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's
 * storage and reports the result as a local broadcast. It is started as a foreground service.
 */
public class AudioCacheSaver extends AudioCacheFileService {
	private static final String BROADCAST_PREFIX = "com.galrivio.abdurahmansudys.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start, before the intent is queued, so that startForeground is called in
		// time.
		startForeground();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		// The map is written as it stands from here on, so a later change is still unsaved.
		long started = System.currentTimeMillis();
		// With no registered map, or after a failed write, the result stays ERROR.
		if (map != null) {
			try {
				writeMap(filename, map);
				// A stop during the write still leaves the file written, but the result is
				// CANCELLED.
				result = cancelled ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcast(BROADCAST_PREFIX + result, new Intent().putExtra(EXTRA_FILENAME, filename)
				.putExtra(AudioCacheService.EXTRA_TIMESTAMP, started));
	}
}

/*
 * Loads one cache file per request on the worker thread. Every request ends with a broadcast whose
 * action is BROADCAST_PREFIX plus LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, and which carries
 * the filename and the request's merge flag.
 */
package com.galrivio.abdurahmansudys;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file of the app's storage into a map, registers the map with
 * AudioCacheService under the file's name and reports the result as a local broadcast.
 */
public class AudioCacheLoader extends AudioCacheFileService {
	private static final String BROADCAST_PREFIX = "com.galrivio.abdurahmansudys.AudioCacheLoader.broadcast.";
	static final String EXTRA_MERGE_AND_DELETE = "com.galrivio.abdurahmansudys.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			AudioCacheMap map = readMap(filename);
			// A map read after the service was stopped is not registered, so a stopped load leaves
			// AudioCacheService unchanged.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCacheMap(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent extras = new Intent();
		extras.putExtra(EXTRA_FILENAME, filename);
		// The merge flag defaults to false and is only passed through for the receiver to act on.
		extras.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		broadcast(BROADCAST_PREFIX + result, extras);
	}
}

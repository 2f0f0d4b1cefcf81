package com.galrivio.abdurahmansudys;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file of the app's storage into a map, registers the map with
 * AudioCacheService under the file's name and reports the result as a local broadcast.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.galrivio.abdurahmansudys.AudioCacheLoader.broadcast.";
	static final String EXTRA_FILENAME = "com.galrivio.abdurahmansudys.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.galrivio.abdurahmansudys.extra.MERGE_AND_DELETE";

	/**
	 * Set when the service is stopped while a file is read; the map read is then dropped.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			InputStream in = openFileInput(filename);
			try {
				AudioCacheMap map = AudioCacheMap.read(in, AudioCacheService.defaultCapacity());
				if (cancelled) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerCacheMap(filename, map);
					result = "LOADED";
				}
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

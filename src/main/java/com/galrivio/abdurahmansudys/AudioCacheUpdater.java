/*
 * Handles SET_DOWNLOADED requests one at a time. It takes the file's map from AudioCacheService,
 * or else reads it from the file or starts an empty one, and registers it so later requests and
 * readers share the same map. It then updates the item and writes the whole map back.
 */
package com.galrivio.abdurahmansudys;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file that is not the current one: KEY is marked
 * downloaded at PATH in the file AUDIO_CACHE_FILENAME, which is saved. The result's broadcast
 * carries the request's extras, its autoplay ones among them. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
	static final String ACTION_SET_DOWNLOADED = "com.galrivio.abdurahmansudys.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.galrivio.abdurahmansudys.AudioCacheUpdater.broadcast.";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galrivio.abdurahmansudys.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_KEY = "com.galrivio.abdurahmansudys.extra.KEY";
	static final String EXTRA_PATH = "com.galrivio.abdurahmansudys.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored and no broadcast is sent.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = readMap(filename);
				} catch (FileNotFoundException e) {
					// A missing file starts an empty map of default capacity. Other read errors
					// fall through to the ERROR result.
					map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				}
				AudioCacheService.registerCacheMap(filename, map);
			}
			// setPath runs first because setDownloaded stores getPath(key), which keeps a stored
			// non-empty path. When no path is given, the default cache location is stored instead.
			map.setPath(key, intent.getStringExtra(EXTRA_PATH));
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.State.DOWNLOADED);
			writeMap(filename, map);
			result = cancelled ? "CANCELLED" : "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The request intent itself serves as the extras, so every extra of the request reaches
		// the receiver.
		broadcast(BROADCAST_PREFIX + result, intent);
	}
}

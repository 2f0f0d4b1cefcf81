package com.galrivio.abdurahmansudys;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in an audio cache file that is not the current one: KEY is marked
 * downloaded at PATH in the file AUDIO_CACHE_FILENAME, which is saved. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.galrivio.abdurahmansudys.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.galrivio.abdurahmansudys.AudioCacheUpdater.broadcast.";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galrivio.abdurahmansudys.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_KEY = "com.galrivio.abdurahmansudys.extra.KEY";
	static final String EXTRA_PATH = "com.galrivio.abdurahmansudys.extra.PATH";

	/**
	 * Set when the service is stopped while it works; the result is then CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					InputStream in = openFileInput(filename);
					try {
						map = AudioCacheMap.read(in, AudioCacheService.defaultCapacity());
					} finally {
						in.close();
					}
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				}
				AudioCacheService.registerCacheMap(filename, map);
			}
			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.State.DOWNLOADED);
			OutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				map.write(out);
			} finally {
				out.close();
			}
			result = cancelled ? "CANCELLED" : "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

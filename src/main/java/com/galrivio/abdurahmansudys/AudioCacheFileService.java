/*
 * Gives the audio cache services their shared steps: reading and writing an AudioCacheMap as a
 * private file, moving the service to the foreground, and sending each result as a local
 * broadcast. Subclasses handle one intent at a time on the IntentService worker thread. They check
 * cancelled after their work and pick the broadcast action from the outcome.
 */
package com.galrivio.abdurahmansudys;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the services that read and write audio cache files of the app's storage, one request at
 * a time off the main thread, and report each result as a local broadcast.
 */
abstract class AudioCacheFileService extends IntentService {
	static final String EXTRA_FILENAME = "com.galrivio.abdurahmansudys.extra.FILENAME";

	/**
	 * Set when the service is stopped while it works; its result is then CANCELLED.
	 */
	volatile boolean cancelled;

	AudioCacheFileService(String name) {
		super(name);
	}

	@Override
	public void onDestroy() {
		// Set before super so that a worker still inside onHandleIntent sees it at its next check.
		// volatile makes the write visible to that thread.
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * A service started with startForegroundService must call startForeground soon after.
	 */
	void startForeground() {
		// The notification uses the "audio_cache" channel, which must exist on systems that
		// require notification channels.
		Notification notification = new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
		startForeground(R.id.audio_cache_file_notification, notification);
	}

	/**
	 * @throws java.io.FileNotFoundException when the file doesn't exist
	 */
	AudioCacheMap readMap(String filename) throws IOException {
		InputStream in = openFileInput(filename);
		try {
			return AudioCacheMap.read(in, AudioCacheService.defaultCapacity());
		} finally {
			// The stream is closed in finally, so a parse error still releases the file.
			in.close();
		}
	}

	void writeMap(String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces the file's contents rather than appending to them.
		OutputStream out = openFileOutput(filename, MODE_PRIVATE);
		try {
			map.write(out);
		} finally {
			out.close();
		}
	}

	/**
	 * Sends the broadcast with the given extras.
	 */
	void broadcast(String action, Intent extras) {
		Intent broadcast = new Intent(action);
		// A receiver whose filter lists CATEGORY_DEFAULT matches only intents that carry it.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

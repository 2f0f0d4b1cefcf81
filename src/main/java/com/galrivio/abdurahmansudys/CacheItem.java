/*
 * Holds one audio cache entry: its key, download state, saved position, downloaded flag and file
 * paths; each state carries a string resource for its label.
 */
package com.galrivio.abdurahmansudys;

import android.content.Context;

/**
 * One item of the audio cache: its download state, the saved playback position and its files.
 */
public class CacheItem {
	public enum State {
		NONE(R.string.status_none),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		STREAMING(R.string.status_streaming),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error);

		private final int labelId;

		State(int labelId) {
			this.labelId = labelId;
		}

		/**
		 * Resolves the label through the given context, so it follows the device's language.
		 */
		public String getLabel(Context context) {
			return context.getString(labelId);
		}
	}

	public final String key;
	public State state = State.NONE;
	/**
	 * Saved playback position in milliseconds.
	 */
	public int progress;
	public boolean downloaded;
	/**
	 * Empty rather than null until a path is known.
	 */
	public String path = "";
	public String partialPath = "";

	public CacheItem(String key) {
		this.key = key;
	}

	/**
	 * Gives an item with an empty key and every other field at its default.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}

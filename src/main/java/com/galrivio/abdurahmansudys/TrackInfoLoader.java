/*
 * Reads a track's artist, album and genre with MediaMetadataRetriever on a thread of its own,
 * which the caller starts. There are three outcomes. Details may come back with missing fields as
 * empty strings. A TrackInfo may come back with null details after a STATUS_NO_DETAILS status. Or
 * a STATUS_ERROR status is followed by onTrackInfo(null). The status always comes before the info,
 * both are called on the loader thread, and nothing is reported once cancel has been called.
 */
package com.galrivio.abdurahmansudys;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's metadata off the main thread and reports it to its listener, from that thread.
 */
public class TrackInfoLoader extends Thread {
	public interface TrackListener {
		/**
		 * @param info what was read, or null when the track could not be read
		 */
		void onTrackInfo(TrackInfo info);

		void onStatus(String message, int code);
	}

	public static final int STATUS_ERROR = -1;
	public static final int STATUS_NO_DETAILS = -3;

	private final Context context;
	private final String url;
	private final TrackListener listener;
	/**
	 * Volatile so that a cancel made on another thread is seen when run checks it after the read.
	 */
	private volatile boolean cancelled;

	public TrackInfoLoader(Context context, String url, TrackListener listener) {
		// The application context is kept so that a loader still running does not hold on to an
		// activity.
		this.context = context.getApplicationContext();
		this.url = url;
		this.listener = listener;
	}

	/**
	 * Nothing is reported after a cancel.
	 */
	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackInfo info = null;
		String message = null;
		int code = 0;
		try {
			// Web URLs go through the overload that takes request headers, here an empty map; any
			// other string goes to the single-argument overload.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// The track counts as having no details only when all three fields are missing; one
			// present field is enough.
			if (artist == null && album == null && genre == null) {
				message = context.getString(R.string.no_track_details);
				code = STATUS_NO_DETAILS;
				info = new TrackInfo(null);
			} else {
				info = new TrackInfo(new TrackDetails(valueOf(artist), valueOf(album), valueOf(genre)));
			}
		} catch (RuntimeException e) {
			message = context.getString(R.string.unable_to_get_track_info);
			code = STATUS_ERROR;
		} finally {
			try {
				// The retriever is released on success and failure alike.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The check comes after the read, so a cancelled loader still does the work but reports
		// nothing.
		if (!cancelled) {
			if (message != null) {
				listener.onStatus(message, code);
			}
			listener.onTrackInfo(info);
		}
	}

	private static String valueOf(String value) {
		return value != null ? value : "";
	}
}

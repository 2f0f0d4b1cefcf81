/*
 * Queues download requests on one worker thread, while cancel requests bypass the queue and mark
 * the URI in a shared set that the worker checks before connecting and after every chunk it reads.
 * Each request streams to toPath plus ".partial", which is renamed onto toPath once the byte count
 * matches the server's length. Every outcome is broadcast with the request's extras copied in, so
 * receivers can tell which download it concerns.
 */
package com.galrivio.abdurahmansudys;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a partial file that is
 * renamed once the download is whole. Each step is sent as a local broadcast that carries the
 * request's extras.
 */
public class FileDownloader extends IntentService {
	/**
	 * Sent as a start intent carrying the EXTRA_FROM_URI of the download to cancel.
	 */
	static final String ACTION_CANCEL = "com.galrivio.abdurahmansudys.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.galrivio.abdurahmansudys.FileDownloader.broadcast.";
	static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
	static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_FROM_URI = "com.galrivio.abdurahmansudys.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.galrivio.abdurahmansudys.extra.TO_PATH";
	static final String EXTRA_ACCEPT_HEADER = "com.galrivio.abdurahmansudys.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galrivio.abdurahmansudys.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_ERROR_MESSAGE = "com.galrivio.abdurahmansudys.extra.ERROR_MESSAGE";
	static final String EXTRA_PROGRESS_BYTES = "com.galrivio.abdurahmansudys.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.galrivio.abdurahmansudys.extra.TOTAL_BYTES";

	/**
	 * The shortest time between two PROGRESS broadcasts of one download.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250L;

	/**
	 * URIs whose download is cancelled. Written on the main thread by onStartCommand and read by
	 * the worker thread.
	 */
	private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String uri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
		if (uri != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Handled here on the main thread, so it reaches a download that is running.
				cancelledUris.add(uri);
				return START_NOT_STICKY;
			}
			// A new request for a URI outlives an earlier cancel of it.
			cancelledUris.remove(uri);
		}
		// Everything else goes to IntentService, which queues it for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		// A request missing either extra is dropped without any broadcast.
		if (fromUri == null || toPath == null) {
			return;
		}
		// Writing to a sibling file keeps an earlier complete file at toPath until the new one is
		// whole.
		File partialFile = new File(toPath + ".partial");
		HttpURLConnection connection = null;
		try {
			// A cancel that arrived while the request waited in the queue ends it here, before any
			// connection.
			if (cancelledUris.remove(fromUri)) {
				send(BROADCAST_CANCELLED, intent);
				return;
			}
			send(BROADCAST_DOWNLOADING, intent);
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status but 200 is an error, other 2xx codes included.
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(intent, getString(R.string.error_http_status, code));
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && unacceptable != null) {
				for (String bad : unacceptable) {
					// A prefix match on the lowercased type, so "text/html; charset=utf-8" is
					// caught by an entry "text/html"; entries must be lowercase to match.
					if (type.toLowerCase().startsWith(bad)) {
						sendError(intent, getString(R.string.error_unacceptable_mime_type, type));
						return;
					}
				}
			}
			// -1 when the server gives no length; the completeness check is then skipped and
			// progress is throttled by time alone.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			long lastProgressTime = 0;
			// Creates the target folder if it is missing.
			partialFile.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partialFile);
			try {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) > 0) {
					// Checked after each read, so a cancel stops the download within one chunk and
					// the partial file is deleted.
					if (cancelledUris.remove(fromUri)) {
						out.close();
						partialFile.delete();
						send(BROADCAST_CANCELLED, intent);
						return;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					long now = System.currentTimeMillis();
					// The first chunk always reports, since lastProgressTime starts at 0; when the
					// total is known, the chunk that reaches it reports too, so receivers see the
					// full count.
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS || progressBytes == totalBytes) {
						lastProgressTime = now;
						Intent progress = new Intent();
						progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
						progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
						// The request's extras are copied in after the byte counts.
						send(BROADCAST_PROGRESS, progress.putExtras(intent));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			File file = new File(toPath);
			// For example, a length of 1000000 with 999000 bytes read is reported as incomplete,
			// and the partial file is removed.
			if (totalBytes >= 0 && progressBytes != totalBytes) {
				partialFile.delete();
				sendError(intent, getString(R.string.error_download_incomplete));
			} else if ((file.delete() || !file.exists()) && partialFile.renameTo(file)) {
				send(BROADCAST_DOWNLOADED, intent);
			} else {
				sendError(intent, getString(R.string.error_unable_to_write, toPath));
			}
		} catch (IOException e) {
			// Any I/O failure, such as an unknown host or a broken stream, removes the partial
			// file and reports the exception's text.
			partialFile.delete();
			sendError(intent, e.toString());
		} finally {
			if (connection != null) {
				// Runs on every exit, including the early returns for errors and cancels.
				connection.disconnect();
			}
		}
	}

	private void sendError(Intent request, String message) {
		// The error carries all of the request's extras plus the message.
		Intent error = new Intent();
		error.putExtras(request);
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		send(BROADCAST_ERROR, error);
	}

	/**
	 * Sends the broadcast with the extras of the given intent, the request's among them.
	 */
	private void send(String action, Intent extras) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(extras);
		broadcastManager.sendBroadcast(broadcast);
	}
}

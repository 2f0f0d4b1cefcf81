/*
 * Reports whether external storage is mounted for writing, which decides whether downloads can be
 * kept.
 */
package com.galrivio.abdurahmansudys;

import android.os.Environment;

/**
 * Whether downloads can be kept: the audio cache lives on external storage.
 */
public final class DownloadChecks {
	private DownloadChecks() {
	}

	public static boolean isStorageAvailable() {
		// MEDIA_MOUNTED means mounted with read and write access; read-only storage reports
		// another state.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Downloaded episodes are cached only while the external storage can be written.
	 */
	public static boolean isHttpCacheEnabled() {
		return isStorageAvailable();
	}
}

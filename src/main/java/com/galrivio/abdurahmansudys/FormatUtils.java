/*
 * Turns milliseconds, seconds and byte counts into display text, and byte counts into values that
 * fit a progress bar.
 */
package com.galrivio.abdurahmansudys;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for times and byte counts shown by the player screens.
 */
public final class FormatUtils {
	private FormatUtils() {
	}

	/**
	 * "m:ss", or "h:mm:ss" from one hour, for a time in milliseconds: 83000 gives "1:23".
	 */
	public static String formatTime(int millis) {
		// Integer division drops the milliseconds, so 83999 also gives "1:23".
		return formatDuration(millis / 1000);
	}

	/**
	 * The same text for a length in seconds.
	 */
	public static String formatDuration(int seconds) {
		// For example, 3725 seconds gives hours 1, minutes 2 and seconds 5, so "1:02:05".
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device language.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/**
	 * Fills the format's two places with the byte counts as sizes ("1.2 MB").
	 */
	public static String formatByteProgress(Context context, long progressBytes, long totalBytes, String format) {
		// The format needs two %s places: progress first, then total.
		return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	public static String formatByteCount(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/**
	 * A byte count in kilobytes, so that files of any size fit a progress bar's int range.
	 */
	public static int toProgressValue(long bytes) {
		// For example, 5000000 bytes gives 4882; the cap keeps the cast from overflowing.
		return (int) Math.min(Integer.MAX_VALUE, bytes / 1024L);
	}
}

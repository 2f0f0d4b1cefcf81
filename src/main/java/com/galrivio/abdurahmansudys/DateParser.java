/*
 * Tries a fixed list of date patterns in order and returns the first one that parses, or null.
 */
package com.galrivio.abdurahmansudys;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that podcast feeds give: RFC 822 ("Tue, 15 Dec 2026 10:00:00 +0000"), ISO 8601
 * with a time, or a plain "2026-12-15".
 */
public final class DateParser {
	/**
	 * The order matters: parse need not use the whole text, so the plain date pattern, if tried
	 * before the ISO one, would match the start of a timestamp and drop its time.
	 */
	private static final String[] PATTERNS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
			"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

	private DateParser() {
	}

	/**
	 * @return the date, or null when the text is in none of the known forms.
	 */
	public static Date parse(String text) {
		for (String pattern : PATTERNS) {
			try {
				// A new formatter for each attempt, since SimpleDateFormat is not thread-safe.
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				// Strict parsing rejects out-of-range fields such as month 13 instead of rolling
				// them over.
				format.setLenient(false);
				return format.parse(text.trim());
			} catch (ParseException e) {
				// Try the next form.
			}
		}
		return null;
	}
}

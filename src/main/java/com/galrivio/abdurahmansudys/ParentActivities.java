/*
 * Looks up a launcher section's title by its index, guarding against indexes outside the title
 * array.
 */
package com.galrivio.abdurahmansudys;

import android.content.Context;

/**
 * The sections that the launcher lists, by their index in R.array.activity_000_classes.
 */
public final class ParentActivities {
	private ParentActivities() {
	}

	/**
	 * @return the section's title, or "" for an index outside the list (such as -1).
	 */
	public static String getName(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// Any index outside 0 to length-1 gives "" rather than throwing.
		return index >= 0 && index < titles.length ? titles[index] : "";
	}
}

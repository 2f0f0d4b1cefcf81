/*
 * Reads orientation and pixel width from the context's current resources, so a later call sees a
 * changed configuration.
 */
package com.galrivio.abdurahmansudys;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen that layouts size themselves by.
 */
public final class ScreenUtils {
	private ScreenUtils() {
	}

	public static boolean isPortrait(Context context) {
		// Any orientation other than landscape, including undefined, counts as portrait.
		return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getScreenWidthPx(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}

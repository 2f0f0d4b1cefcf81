/*
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad. The layout
 * kept for a content ad is hidden, and held only until its screen stops.
 */
package com.galrivio.abdurahmansudys;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.WeakHashMap;

public final class AdLoader {
	private static final Map<Activity, LinearLayout> adLayouts = new WeakHashMap<Activity, LinearLayout>();

	private AdLoader() {
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
			adLayouts.put(activity, adLayout);
		}
	}

	public static void onActivityStop(Activity activity) {
		adLayouts.remove(activity);
	}
}

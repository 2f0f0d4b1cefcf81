/*
 * Sets up each section screen in a fixed order: onCreate lets the subclass set its layout, may
 * colour the status bar from colorPrimaryDark, then installs the layout's toolbar as the action
 * bar, with Up shown only on a detail screen whose parent is reachable. onPostCreate runs after
 * the subclass has built its views and hands the toolbar its theme colours. onPostResume posts the
 * delayed ad hook once the screen shows. Subclasses change this by overriding the boolean hooks,
 * which all default to off except the toolbar.
 */
package com.galrivio.abdurahmansudys;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's section screens: it sets the screen's layout and toolbar, offers Up where a
 * parent section can be reached, and calls the hooks below where their names say.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	protected Toolbar toolbar;
	/**
	 * Stays true until onDelayedAdLoad runs. The base version clears it, so an override that skips
	 * super is called again on every resume.
	 */
	private boolean delayedAdLoadPending = true;

	/**
	 * Finds the section that a screen belongs to among the launcher's sections.
	 */
	public static class ParentResolver {
		/**
		 * A screen can reach its parent when one of its parent classes, relative to the package, is
		 * the start of its own class name (Podcast23053 for Podcast23053_Episode) and names another
		 * class. Only the "material" navigation style has an Up button.
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			String className = activity.getClass().getName();
			String packageName = activity.getPackageName() + ".";
			// A parent equal to the class itself is skipped, so a section screen never counts as
			// its own child. The first prefix match ends the loop, and any navigation style other
			// than "material" then gives false.
			for (String parent : activity.getParentClassNamesArray()) {
				String parentName = packageName + parent;
				if (!parentName.equals(className) && className.startsWith(parentName)) {
					return "material".equals(navigationStyle);
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(getThemeColor(R.attr.colorPrimaryDark));
		}
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without an R.id.toolbar view leaves toolbar null, and onPostCreate then
			// skips the colours.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					// Both hooks default to false, so Up appears only where a subclass overrides
					// both.
					boolean up = isDetailActivity() && isParentReachable();
					actionBar.setDisplayHomeAsUpEnabled(up);
					actionBar.setHomeButtonEnabled(up);
				}
			}
		}
	}

	/**
	 * The toolbar's colours are given once the screen's onCreate has built all its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			onToolbarSwatchReady(getThemeColor(R.attr.colorPrimary),
					ThemeUtils.getColor(ThemeUtils.getStyle(this, ThemeUtils.getAttributeResource(this, R.attr.toolbar_theme))));
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (delayedAdLoadPending) {
			// Posting to the decor view runs the hook after the pending layout and drawing work,
			// so the screen shows before the ad loads. The flag is read again when the hook runs
			// because an earlier post may already have cleared it, and a finishing screen skips
			// the load.
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					if (delayedAdLoadPending && !isFinishing()) {
						onDelayedAdLoad();
					}
				}
			});
		}
	}

	private int getThemeColor(int attr) {
		TypedArray values = obtainStyledAttributes(new int[] {attr});
		// Falls back to -1 when the attribute holds no colour, and onToolbarSwatchReady reads -1
		// as "no background". The colour is read out before recycle because the array can't be
		// used afterwards.
		int color = values.getColor(0, -1);
		values.recycle();
		return color;
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	/**
	 * The sections that the screen can belong to: the launcher's.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected void setToolbarTitle(int titleId) {
		// Setting the activity title too keeps getTitle, and with it getActivityTitleForAnalytics,
		// in step with the toolbar.
		setTitle(titleId);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(titleId);
		}
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A detail screen shows one item of a section and offers Up to it.
	 */
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * Whether this screen colours the status bar itself.
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The toolbar's background and text colours are known: the toolbar takes them.
	 */
	protected void onToolbarSwatchReady(int bgColor, int fontColor) {
		if (bgColor != -1) {
			toolbar.setBackgroundColor(bgColor);
		}
		toolbar.setTitleTextColor(fontColor);
	}

	/**
	 * Called once the screen shows; a screen that loads an ad does it here.
	 */
	public void onDelayedAdLoad() {
		delayedAdLoadPending = false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/**
	 * Finishes building a menu that the screen inflated.
	 *
	 * @return whether the menu is shown
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		super.onCreateOptionsMenu(menu);
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes this screen and returns to whatever is below it in the back stack; it
			// does not start the parent anew.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

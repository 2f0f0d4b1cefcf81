/*
 * Resolves theme attributes and turns a toolbar theme value into a style and a text colour:
 * getStyle maps the value to TOOLBAR_LIGHT or TOOLBAR_DARK, and getColor gives the text colour for
 * that style.
 */
package com.galrivio.abdurahmansudys;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads the toolbar style from the theme: R.attr.toolbar_theme is light (1) or dark (2).
 */
public final class ThemeUtils {
	public static final int TOOLBAR_LIGHT = 1;
	public static final int TOOLBAR_DARK = 2;

	private ThemeUtils() {
	}

	/**
	 * @return the attribute's value in the context's theme, or 0 when the theme doesn't set it.
	 */
	public static int getAttributeResource(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			// A reference attribute yields its resource id; a plain value such as an integer
			// yields its data.
			return value.resourceId != 0 ? value.resourceId : value.data;
		}
		return 0;
	}

	/**
	 * The toolbar style of a toolbar_theme value: dark unless it is light.
	 */
	public static int getStyle(Context context, int toolbarTheme) {
		// Any value but 1, including the 0 that an unset attribute gives, means dark.
		return toolbarTheme == TOOLBAR_LIGHT ? TOOLBAR_LIGHT : TOOLBAR_DARK;
	}

	/**
	 * The text colour that reads on a toolbar of the style.
	 */
	public static int getColor(int style) {
		// Light toolbars get black text with alpha 0xde, about 87% opaque; dark toolbars get
		// opaque white.
		return style == TOOLBAR_LIGHT ? 0xde000000 : 0xffffffff;
	}
}

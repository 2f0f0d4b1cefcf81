package com.galrivio.abdurahmansudys;

/**
 * Attribute sets read by the app's own views, indexed as the views read them.
 */
public final class AttrResources {
	private AttrResources() {
	}

	public static final class Styleable {
		private Styleable() {
		}

		/**
		 * 0 aspectAdjust (1 adjusts the width, 2 the height), 1 heightRatio, 2 ratioView,
		 * 3 widthRatio.
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}

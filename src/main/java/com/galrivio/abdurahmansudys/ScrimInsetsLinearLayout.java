/*
 * A LinearLayout that draws a scrim drawable over the system-window insets. fitSystemWindows
 * stores a copy of the insets, turns drawing on when a drawable is set, and schedules a redraw.
 * draw paints four strips: full-width top and bottom bands, plus left and right bands that fill
 * only the height between them. The drawable acts as a callback target only while attached.
 */
package com.galrivio.abdurahmansudys;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

	/**
	 * The same Rect is reused for every strip, so drawing allocates nothing per frame.
	 */
	private Rect tempBounds;

	private Drawable scrimDrawable;

	private Rect insets;

	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		tempBounds = new Rect();
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		tempBounds = new Rect();
		initAttributes(context, attrs, defStyle);
	}

	/**
	 * Takes the scrim from index 0 of the ScrimInsetsFrameLayout styleable, so the attribute is
	 * shared with that layout. Drawing stays disabled until insets arrive.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context
				.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

		if (a == null) {
			return;
		}

		scrimDrawable = a.getDrawable(0);
		a.recycle();
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();

		// For example, a 720×1280 view with insets left 0, top 48, right 0 and bottom 96 paints
		// (0,0,720,48) and (0,1184,720,1280), while the side strips come out empty. Both side
		// strips start below the top band and end above the bottom band.
		if (insets != null) {
			if (scrimDrawable != null) {
				int sc = canvas.save();
				// Translating by the scroll offset keeps the strips on the visible edges rather
				// than moving them with scrolled content.
				canvas.translate(getScrollX(), getScrollY());
				/* Top */
				tempBounds.set(0, 0, width, insets.top);
				scrimDrawable.setBounds(tempBounds);
				scrimDrawable.draw(canvas);
				/* Bottom */
				tempBounds.set(0, height - insets.bottom, width, height);
				scrimDrawable.setBounds(tempBounds);
				scrimDrawable.draw(canvas);
				/* Left */
				tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
				scrimDrawable.setBounds(tempBounds);
				scrimDrawable.draw(canvas);
				/* Right */
				tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
				scrimDrawable.setBounds(tempBounds);
				scrimDrawable.draw(canvas);
				/* Restore saved state. */
				canvas.restoreToCount(sc);
			}
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Stores its own copy of the insets instead of keeping the caller's Rect. Returning true
		// marks the insets as consumed.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Being the drawable's callback lets a changing drawable invalidate this view. The
		// callback is cleared on detach.
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public static interface InsetsCallback {

	}
}

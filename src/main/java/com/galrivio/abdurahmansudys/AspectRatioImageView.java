package com.galrivio.abdurahmansudys;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** Custom ImageView subclass that scales contained image to fit within 
 * the bounds of the containing ImageView, maintaining both the image's 
 * aspect ratio and the ImageView's aspect ratio at full fillment.
 * 
 * @note Not intended to crop the image, only resize it to fullest fit.
 * 
 */
public class AspectRatioImageView extends ImageView{
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// get typed array to access & save xml attributes (e.g. style=)
		final TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
		// Attribute index 0 is a bit mask: bit 1 sets adjustWidth and bit 2 sets adjustHeight, so
		// a value of 3 sets both. The indexes here follow the order of the styleable array, so
		// reordering that array breaks these reads.
		adjustWidth = (typed.getInt(0, 0) & 1) == 1;
		adjustHeight = (typed.getInt(0, 0) & 2) == 2;
		// A value of -1 means there is no ratio container, and the ancestor search below is
		// skipped.
		this.ratioViewId = typed.getResourceId(2, -1);
		this.widthRatio = typed.getFloat(3, 1.0f);
		this.heightRatio = typed.getFloat(1, 1.0f);
		typed.recycle();	
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// if we don't have an image or enough info, skip everything and use regular ImageView
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int reqWidthBound = MeasureSpec.getSize(widthMeasureSpec);
		int reqHeightBound = MeasureSpec.getSize(heightMeasureSpec);

		// calculates our padding for consideration later
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		// now we need the available viewing area
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// If we have a ratio to an available container and they both have specificed
		// non-default ratios, then seek out our parent with the id=ratioView
		if (this.ratioViewId != -1 && (this.widthRatio != 1D || this.heightRatio != 1D)) {
			// Find the container parent
			ViewParent parent = getParent();
			// Walks up the ancestors until one has the id ratioViewId; container stays null if
			// none matches.
			View container = null;
			while (parent instanceof View)
				if ((container = (View)parent) != null && container.getId() == this.ratioViewId)
					break;
				else {
					parent = parent.getParent();
					container = null;
				}
			
			// If found a container view, then start building the proper bounding box
			if (container != null) {
				// Bounding box from layout params if specified
				ViewGroup.LayoutParams params = container.getLayoutParams();
				if (params != null) {
					// A positive layout size is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
					// are negative, so the measured size is used for them. Example: container 400
					// px, widthRatio 0.5, padding 20 gives a bound of 180.
					double boundWidth = (params.width > 0) ? params.width : container.getMeasuredWidth();
					boundWidth = boundWidth * this.widthRatio - horizontalPadding;
					double boundHeight = (params.height > 0) ? params.height : container.getMeasuredHeight();
					boundHeight = boundHeight * this.heightRatio - verticalPadding;
					// Use the smaller of the container or our own measured request to calculate bound
					if (boundWidth > 0 && availableWidth > boundWidth)
						availableWidth = boundWidth;
					if (boundHeight > 0 && availableHeight > boundHeight)
						availableHeight = boundHeight;
				}
			}
			
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			// decide on calculating ideal width
			if(this.adjustWidth && this.adjustHeight) {
				// Drawables with no intrinsic size report -1, which falls through to plain
				// ImageView measuring.
				double nativeWidth = d.getIntrinsicWidth();
				double nativeHeight = d.getIntrinsicHeight();

				// if both dims non-zero, do the math
				if (nativeWidth > 0  && nativeHeight > 0) {
					// largest scale at which the image fits the available area. An unspecified size,
					// such as the height in a scrolling container, bounds nothing; with neither
					// bounded the image keeps its own size.
					double maxScale = Math.min(widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(availableWidth / nativeWidth),
							heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(availableHeight / nativeHeight));
					if (maxScale == Double.MAX_VALUE)
						maxScale = 1;

					// construct our new sizes by multiplying against scale and adding padding sizes
					nativeWidth = nativeWidth * maxScale + 0.5d;
					nativeHeight = nativeHeight * maxScale + 0.5d;

					// translate back into form we can use for our set measure spec
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)nativeWidth + horizontalPadding, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)nativeHeight + verticalPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			// else calculate the ideal height for a given width
			else if (this.adjustWidth) {
				// if non-zero add to calc equation
				final double nativeWidth = d.getIntrinsicWidth();
				// With only adjustWidth set, the width spec passes through unchanged and the
				// height follows the image ratio. Example: width 300 and a 200x100 image give
				// height 150.
				if (nativeWidth > 0) {
					double nativeHeight = d.getIntrinsicHeight();

					// take available width and multiply against height
					nativeHeight = availableWidth * nativeHeight / nativeWidth + 0.5d;

					// convert to a measure spec
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(nativeHeight) + verticalPadding, MeasureSpec.EXACTLY);
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				
			}
			// else calculate ideal width for a given height
			else if (this.adjustHeight) {
				// if non-zero height, do calc
				final double nativeHeight = d.getIntrinsicHeight();
				// The mirror case: the height spec is kept and the width is derived, so height 150
				// and a 200x100 image give width 300.
				if (nativeHeight > 0) {
					double nativeWidth = d.getIntrinsicWidth();

					// take available height and multiply against width
					nativeWidth = availableHeight * nativeWidth / nativeHeight + 0.5d;

					// convert to a measure spec
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)nativeWidth + horizontalPadding, MeasureSpec.EXACTLY);
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}

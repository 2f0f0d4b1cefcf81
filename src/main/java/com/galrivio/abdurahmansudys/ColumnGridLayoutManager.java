/*
 * A GridLayoutManager that, once attached to a RecyclerView, replaces its span count with a
 * computed one. In portrait it picks the column count whose width is closest to the screen width
 * divided by the current span count. If the view has no width yet, a one-shot global layout
 * listener repeats the computation after layout. The view is held weakly between attach and
 * detach, so computeSpanCount falls back to the given count when no view is attached.
 */
package com.galrivio.abdurahmansudys;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef= new WeakReference<RecyclerView>(null);
	/**
	 * Mirrors the last value passed to setSpanCount and serves as the base column count for each
	 * recomputation.
	 */
	protected int spanCount;

	/**
	 * Fires once after layout, removes itself and applies the computed span count; if the width is
	 * still zero, computeSpanCount registers a new listener.
	 */
	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {		
		private RecyclerView recyclerView;
		public SpanUpdateListener(RecyclerView recyclerView) {
			super();
			this.recyclerView= recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			final ViewTreeObserver observer= recyclerView.getViewTreeObserver();
		    // The older removal method is the only one below Jelly Bean; removing first keeps the
		    // listener from running on every later layout.
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		    	observer.removeGlobalOnLayoutListener(this);
		    } else {
		        observer.removeOnGlobalLayoutListener(this);
		    }
		    final GridLayoutManager gridLayoutManager= (GridLayoutManager)recyclerView.getLayoutManager();
		    gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
		}
	}

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
	
	/**
	 * Returns columnCount unchanged when no view is attached, the view is not laid out yet, or the
	 * screen is landscape.
	 */
	protected final int computeSpanCount(int columnCount) {
		int resultSpanCount;

		final RecyclerView recyclerView= recyclerViewRef.get();
		if( recyclerView == null ) {
			// We don't know what's going on, so just return columnCount as a reasonable default
			resultSpanCount= columnCount;
		} else if( recyclerView.getWidth() == 0 ) {
			// We're not laid out yet, so we'll calculate the span count when we are.
			final ViewTreeObserver observer= recyclerView.getViewTreeObserver();
			// Until the listener runs, the caller gets columnCount as a provisional value.
			final SpanUpdateListener spanUpdateListener= new SpanUpdateListener(recyclerView);
			observer.addOnGlobalLayoutListener(spanUpdateListener);
			resultSpanCount= columnCount;
		} else {
			final Context context = recyclerView.getContext();
			final boolean isPortrait = ScreenUtils.isPortrait(context);

			if( !isPortrait ) {
				resultSpanCount= columnCount;
			} else {
				final int cvsWidthPx = recyclerView.getWidth();
				// For example, a 1080 px screen and 3 columns give a 360 px target; a 1000 px view
				// yields 333 px at 3 columns (diff 27) and 250 px at 4 (diff 110), so the loop
				// stops and keeps 3.
				final int targetMvsWidthPx = ScreenUtils.getScreenWidthPx(context) / columnCount;
				
				int tempColumnCount = columnCount;
				int bestColumnCount = tempColumnCount;
				int previousDifference = Integer.MAX_VALUE;
				int bestDifference = Integer.MAX_VALUE;
				
				// Pick the column count whose column width is closest to the target width,
				// stopping once the difference starts growing again
				for(int tempColumnCountIncrement=0; tempColumnCountIncrement<=8; ++tempColumnCountIncrement ) {
					// Candidates run from columnCount to columnCount + 8, and the first time the
					// difference grows the loop stops.
					tempColumnCount = columnCount + tempColumnCountIncrement;
					final int adjMvsWidthPx = cvsWidthPx / tempColumnCount;
					
					final int difference = Math.abs(adjMvsWidthPx - targetMvsWidthPx);
					if( difference < bestDifference ) {
						bestDifference = difference;
						bestColumnCount = tempColumnCount;
					} else if( difference > previousDifference ) {
						break;
					}
					previousDifference = difference;					
				}

				resultSpanCount= bestColumnCount;
			}
		}
	    
		return resultSpanCount;
	}

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The view must be stored before computing, since computeSpanCount reads it through this
        // reference.
        recyclerViewRef= new WeakReference<RecyclerView>(view);
        final int computedSpanCount= computeSpanCount(spanCount);
		setSpanCount(computedSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef= new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeping the field in step means later recomputations start from the span count now in
        // use.
        this.spanCount= spanCount;
    }
}

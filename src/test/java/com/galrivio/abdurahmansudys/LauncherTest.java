/*
 * Robolectric test of the launcher screen. It lays the section grid out at a fixed 1080 by 1920
 * size and checks the two section cells, the square sizing of their icons and the inset wrapper
 * around the toolbar. It then taps the second cell and checks which activity was started.
 */
package com.galrivio.abdurahmansudys;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void listsTheSectionsAndOpensTheOneTapped() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.sections);
		// The grid is measured and laid out at a fixed screen size, so the child count and icon
		// sizes asserted below do not depend on the emulated device.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 1920);
		assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
		assertEquals(2, grid.getChildCount());
		assertEquals("Podcast", ((TextView) grid.getChildAt(0).findViewById(R.id.section_title)).getText().toString());
		assertEquals("Audio", ((TextView) grid.getChildAt(1).findViewById(R.id.section_title)).getText().toString());
		// The icon keeps its square shape inside 0.6 of its 160 px cell's height.
		View icon = ((android.view.ViewGroup) grid.getChildAt(0)).getChildAt(0);
		assertTrue(icon instanceof AspectRatioImageView);
		// 0.6 × 160 = 96, and the width matches the height because the icon stays square.
		assertEquals(96, icon.getMeasuredHeight());
		assertEquals(96, icon.getMeasuredWidth());
		// With no ancestor carrying the ratio view's id, the icon fits its own bounds; an
		// unspecified height, as in a scrolling container, leaves the width to set its size.
		grid.getChildAt(0).setId(View.NO_ID);
		icon.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(144, View.MeasureSpec.AT_MOST));
		// The width is exactly 300 and the height at most 144, so the square is limited by the
		// height and both sides end at 144.
		assertEquals(144, icon.getMeasuredWidth());
		icon.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// With the height unspecified, the exact width of 200 sets the side of the square, so the
		// height also measures 200.
		assertEquals(200, icon.getMeasuredHeight());
		// The toolbar's grandparent, not its direct parent, must be the inset-aware frame.
		assertTrue(launcher.findViewById(android.R.id.content).findViewById(R.id.toolbar).getParent().getParent() instanceof ScrimInsetsFrameLayout);

		// Cell 1 is Audio. getNextStartedActivity reads the intent Robolectric recorded, so no
		// second screen is actually created.
		grid.getChildAt(1).performClick();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Audio151769.class.getName(), started.getComponent().getClassName());
	}
}

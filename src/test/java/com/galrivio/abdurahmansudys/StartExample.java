/*
 * Renders the launcher into a 480 by 800 bitmap, writes it out as a PNG, and then walks the view
 * tree printing every non-empty text.
 */
package com.galrivio.abdurahmansudys;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command's example (README): Robolectric, the host, launches the app's launcher; this
 * saves a screenshot of it to target/launcher.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		// The decor view is measured and laid out by hand at 480 by 800, so its drawing matches
		// the bitmap's size.
		View screen = launcher.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist, because FileOutputStream does not create
		// directories.
		FileOutputStream out = new FileOutputStream(new File("target", "launcher.png"));
		// PNG is lossless, so the quality value of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/launcher.png");
		printTexts(screen);
	}

	/**
	 * Walks the tree depth-first in child order and skips empty texts, so the printed order
	 * follows the layout's nesting rather than positions on screen.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

/*
 * Launches the app from its manifest launcher intent and keeps following each screen the current
 * one starts until no new one appears. It then prints the texts shown and writes a PNG screenshot
 * of the last screen. NATIVE graphics mode is what lets draw put real pixels into the bitmap.
 */
package com.talrevo.android.nectar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the manifest's launcher activity as a phone does, follows the
 * screens it opens, then prints the screen reached and saves its screenshot to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// the walk ends when no new screen has opened for five seconds
		for (int step = 0; step < 250; step++) {
			// Idling the main looper first runs what the screen has posted, so a start it queued
			// is visible to the peek.
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(screen).peekNextStartedActivity() != null) {
				screen = next(screen);
				// Resetting gives each new screen its full wait. The loop then adds one, leaving
				// 249 more 20 ms sleeps, about five seconds plus idle time.
				step = 0;
			} else {
				Thread.sleep(20);
			}
		}
		System.out.println("Screen reached: " + screen.getClass().getSimpleName());
		View root = screen.getWindow().getDecorView();
		printTexts(root);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private static void printTexts(View view) {
		// Walks the view tree depth first and prints each shown, non-empty TextView, which
		// includes button labels since Button extends TextView.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

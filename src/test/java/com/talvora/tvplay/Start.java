/*
 * Starts Host's services, asks the package manager which activity launches this package, and
 * builds that activity through its full start-up under Robolectric. It then draws the window into
 * a bitmap and saves it as a PNG. The landscape qualifiers and native graphics mode fix the window
 * size and make the drawing produce real pixels.
 */
package com.talvora.tvplay;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README, "Start"): the app on its Robolectric host with the store stand-in.
 * Launches the manifest's launcher activity and writes a picture of its screen to
 * screens/home.png in the build directory (target/ by default). Not named *Test, so the default
 * test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Host's services are started before the launcher activity is built, so they already exist
		// while it starts.
		Host.start(app);
		// A manifest with no launcher activity would give null here, and the next line would fail.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException if the manifest's launcher class is not an
		// Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs the work the activity posted during start-up, so the picture shows the settled
		// screen.
		ShadowLooper.idleMainLooper();

		View screen = activity.getWindow().getDecorView();
		// The decor view has its size from the layout pass in setup(); a width or height of zero
		// would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// robolectric.properties lies in the build directory's test-classes.
		File buildDir = new File(Start.class.getClassLoader().getResource("robolectric.properties").toURI())
				.getParentFile().getParentFile();
		File png = new File(buildDir, "screens/home.png");
		png.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(png);
		try {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Screen of " + launcher.getSimpleName() + ": " + png);
		assertTrue(png.length() > 0);
	}
}

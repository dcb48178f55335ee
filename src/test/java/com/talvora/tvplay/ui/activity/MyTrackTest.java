/*
 * Builds MyTrack through create, start and resume and checks that the background of R.id.content
 * is a bitmap with a nonzero width, so an image was actually decoded.
 */
package com.talvora.tvplay.ui.activity;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;

import com.talvora.tvplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyTrackTest {

	@Test
	public void showsItsPicture() {
		MyTrack track = Robolectric.buildActivity(MyTrack.class).setup().get();
		BitmapDrawable picture = (BitmapDrawable) track.findViewById(R.id.content).getBackground();
		assertTrue(picture.getBitmap().getWidth() > 0);
	}
}

/*
 * Opens a gallery item through the AppProcess rule, taps one of its pictures and checks the
 * full-screen image screen it starts: its title, its mediaurl extra under host.base, and a
 * drawable with the 2:1 proportions of the real picture.
 */
package com.zenvevia.amp.lib.gallery;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.media.ImageViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void aPictureOfTheGalleryOpensFullScreen() throws Exception {
		// host.open starts the screen of an item by its number, as a menu row would open it.
		Activity gallery = host.open(1009);
		assertTrue(gallery instanceof GalleryActivity);
		assertEquals("Photo Gallery", gallery.getTitle().toString());

		Activity image = host.tap("Lion Photo");

		assertTrue(image instanceof ImageViewActivity);
		assertEquals("Lion Photo", image.getTitle().toString());
		assertEquals(host.base + "web/homepage_image1.png", image.getIntent().getStringExtra("mediaurl"));
		// the picture (320x160) is the app's own copy of the file, not the square placeholder
		Drawable picture = ((ImageView) image.findViewById(R.id.image)).getDrawable();
		// For the 320x160 file this is 2 * 160 == 320; a square drawable fails it.
		assertEquals(2 * picture.getIntrinsicHeight(), picture.getIntrinsicWidth());
	}
}

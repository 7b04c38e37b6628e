package com.zenvevia.amp.lib.gallery;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.NewProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.media.ImageViewActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
	@Rule
	public NewProcess newProcess = new NewProcess();
	private AppHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void aPictureOfTheGalleryOpensFullScreen() throws Exception {
		host = new AppHost(RuntimeEnvironment.getApplication());
		String base = host.startDataService();
		host.launch();
		host.tap("Accept");
		Factory.getNavigationManager().handleItemClickAndLoadActivity(host.getActivity(), 0, ItemManager.getItemForId(1009));
		Activity gallery = host.follow();
		assertTrue(gallery instanceof GalleryActivity);
		assertEquals("Photo Gallery", gallery.getTitle().toString());

		Activity image = host.tap("Lion Photo");

		assertTrue(image instanceof ImageViewActivity);
		assertEquals("Lion Photo", image.getTitle().toString());
		assertEquals(base + "web/homepage_image1.png", image.getIntent().getStringExtra("mediaurl"));
		// the picture (320x160) is the app's own copy of the file, not the square placeholder
		Drawable picture = ((ImageView) image.findViewById(R.id.image)).getDrawable();
		assertEquals(2 * picture.getIntrinsicHeight(), picture.getIntrinsicWidth());
	}
}

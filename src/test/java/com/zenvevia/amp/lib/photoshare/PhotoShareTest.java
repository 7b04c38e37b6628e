/*
 * Drives the photo share screen through both sources of a picture, the camera and the gallery, and
 * checks that each finished pick starts a chooser for sharing one JPEG. The camera path depends on
 * the camera system feature: while it is off the screen only shows an alert, and once it is on the
 * screen starts an image capture whose output address is later shared as a file address. A
 * cancelled gallery pick starts nothing.
 */
package com.zenvevia.amp.lib.photoshare;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.DevicePictures;
import com.zenvevia.amp.lib.sn.SocialTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static com.zenvevia.amp.lib.AppProcess.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoShareTest {
	/**
	 * Item id of the photo share screen, opened through the host like any item.
	 */
	private static final int PHOTO_SHARE = 4005;

	@Rule
	public AppProcess host = AppProcess.notStarted();

	@Test
	public void aPhotoTakenOrChosenIsOfferedToTheAppsThatShareImages() throws Exception {
		SocialTestSupport.start(host);
		// Installed before the screen opens so pathOf can turn the media store address given to
		// the camera into a file path.
		DevicePictures pictures = DevicePictures.install();
		Activity photoShare = host.open(PHOTO_SHARE);

		assertTrue(photoShare instanceof PhotoShareActivity);
		assertEquals(Arrays.asList("Take Photo", "Choose Photo", "Photo Share"), host.getVisibleTexts());
		photoShare.findViewById(R.id.take_photo_button).performClick();
		assertEquals("This device has no camera.", SocialTestSupport.alertMessage(host));
		assertNull(nextStarted(photoShare));

		// Robolectric reports no camera until this feature is set, which is why the first click
		// only alerted.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		photoShare.findViewById(R.id.take_photo_button).performClick();
		Intent camera = nextStarted(photoShare);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the file address the app gives is handed over as the picture's address in the media store
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(pictures.pathOf(photo), pictures.pathOf(photo).matches(".*/Pictures/photo_\\d+\\.jpg"));
		// The camera returns no data intent, so the shared address can only come from the output
		// address given in the capture intent.
		shadowOf(photoShare).receiveResult(camera, Activity.RESULT_OK, null);
		assertSharing(Uri.fromFile(new File(pictures.pathOf(photo))), nextStarted(photoShare));

		photoShare.findViewById(R.id.choose_photo_button).performClick();
		Intent gallery = nextStarted(photoShare);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
		shadowOf(photoShare).receiveResult(gallery, Activity.RESULT_CANCELED, null);
		assertNull(nextStarted(photoShare));
		// A gallery result carries the picked picture's address as its data, here item 7 of the
		// external images; that address is shared unchanged.
		Uri chosen = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/7");
		shadowOf(photoShare).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(chosen));
		assertSharing(chosen, nextStarted(photoShare));
	}

	/**
	 * Unwraps the chooser to the send intent inside it and checks that intent's type and stream
	 * against the picture.
	 */
	private static void assertSharing(Uri photo, Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share photo with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals(photo, share.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}

/*
 * Takes a zoo postcard end to end under Robolectric's native graphics. The frame image loads, the
 * surface callbacks start a portrait preview, and a click takes a shot that the camera shadow
 * paints in one colour on the left and another on the right, over which the frame is laid upright.
 * The card is then shared through the picture store shadow, which records each inserted bitmap,
 * and saved as a JPEG in DCIM/Camera with a media scan broadcast, after which the camera is ready
 * again. Without the camera feature, opening the item only shows an alert.
 */
package com.zenvevia.amp.lib.postcard;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.SocialTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenvevia.amp.lib.AppProcess.nextStarted;
import static com.zenvevia.amp.lib.AppProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { PostcardTest.ShootingCamera.class, PostcardTest.Pictures.class, PostcardTest.HeldImageView.class })
public class PostcardTest {
	// Item id that opens the postcard screen.
	private static final int ZOO_POSTCARD = 4002;
	// Colour expected at the card's corner, where the frame covers the shot; compared with a
	// tolerance by assertColor.
	private static final int FRAME = 0xFF2E7D32;
	// Colours of the shot's left and right halves as the camera shadow paints them.
	private static final int LEFT = 0xFFC62828;
	private static final int RIGHT = 0xFF1565C0;

	// Started inside each test by SocialTestSupport.start, after the test has set the camera
	// feature as it needs.
	@Rule
	public AppProcess host = AppProcess.notStarted();

	/** The camera's shot: the left half of the sensor's landscape picture red, the right half blue. */
	@Implements(Camera.class)
	public static class ShootingCamera extends ShadowCamera {
		/**
		 * Set on each open so the test can reach the shadow of the camera the activity opened.
		 */
		static Camera opened;
		@RealObject
		private Camera camera;

		@Implementation
		protected static Camera open() {
			// Delegates to Robolectric's own camera open, so the camera behaves as usual apart
			// from takePicture.
			opened = ShadowCamera.open();
			return opened;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The shot is made at the picture size the activity set in the parameters, so the
			// asserted card size follows from that choice.
			Camera.Size size = camera.getParameters().getPictureSize();
			Bitmap shot = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			shot.eraseColor(LEFT);
			Paint right = new Paint();
			right.setColor(RIGHT);
			// Paints from width/2 to the right edge, e.g. from 160 to 320 on a 320x240 picture.
			new Canvas(shot).drawRect(size.width / 2, 0, size.width, size.height, right);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Encoded as JPEG at quality 100 and handed over as bytes; the shutter callback is not
			// called, and the raw callback receives no data before the jpeg one gets the bytes.
			shot.compress(Bitmap.CompressFormat.JPEG, 100, out);
			raw.onPictureTaken(null, camera);
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}

	/** The device's picture store: keeps each picture inserted. */
	@Implements(MediaStore.Images.Media.class)
	public static class Pictures {
		/**
		 * Static, so the test reads what the activity inserted; insertImage answers the external
		 * images address plus the count so far, so the first insert is .../1.
		 */
		static final List<Bitmap> inserted = new ArrayList<Bitmap>();

		@Implementation
		protected static String insertImage(ContentResolver resolver, Bitmap picture, String title, String description) {
			inserted.add(picture);
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + inserted.size();
		}
	}

	/**
	 * The image loader (1.8.6) holds the view of a load only weakly, and a load whose view was
	 * collected never calls back. The frame is loaded into a view of the loader's own, so the
	 * test holds each image view: a collection during the load must not make the test fail.
	 */
	@Implements(ImageView.class)
	public static class HeldImageView extends ShadowView {
		/**
		 * Strong references to every ImageView whose scale type is set, which keeps the loader's
		 * views from being collected mid-load.
		 */
		static final List<View> held = new ArrayList<View>();

		@Implementation
		protected void setScaleType(ImageView.ScaleType type) {
			held.add(realView);
			// Runs the framework's own setScaleType through a @Direct reflector; calling the
			// method on the view would come back to this shadow.
			reflector(ImageViewReflector.class, realView).setScaleType(type);
		}

		@ForType(ImageView.class)
		interface ImageViewReflector {
			@Direct
			void setScaleType(ImageView.ScaleType type);
		}
	}

	@Test
	public void thePostcardPutsTheFrameOverTheShotThenSharesOrSavesIt() throws Exception {
		// The feature must be on before the screen opens, or the screen only shows the no-camera
		// alert, as the second test shows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		SocialTestSupport.start(host);
		Activity postcard = host.open(ZOO_POSTCARD);

		assertTrue(postcard instanceof PostcardActivity);
		final ImageView frame = (ImageView) postcard.findViewById(R.id.postcard_frame);
		// The frame is loaded asynchronously, so the test waits for a bitmap before checking its
		// 320-pixel width.
		waitFor(() -> frame.getDrawable() instanceof BitmapDrawable);
		assertEquals(320, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());

		// the preview starts when the surface is there, in the shape of a portrait screen
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) postcard.findViewById(R.id.camera_surfacepc)).getFakeSurfaceHolder();
		// The test calls surfaceCreated on each registered callback and then emits a 320x470
		// portrait change; the preview starts from these calls and must run before the shot.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, 320, 470);
		ShootingCamera camera = (ShootingCamera) shadowOf(ShootingCamera.opened);
		assertTrue(camera.isPreviewing());
		// A 90 degree display orientation turns the landscape sensor image upright for the
		// portrait screen.
		assertEquals(90, camera.getDisplayOrientation());
		Camera.Size preview = ShootingCamera.opened.getParameters().getPreviewSize();
		assertEquals("640x480", preview.width + "x" + preview.height);

		// the shot is taken at the supported size that shares a side with the frame (320x240),
		// turned upright and the frame is shrunk onto it
		postcard.findViewById(R.id.camera_button).performClick();
		// Turned upright, the shot's left half ends up at the top and its right half at the
		// bottom, so pixel (120, 60) has the left colour and (120, 240) the right one, while (5,
		// 5) is covered by the frame.
		Bitmap card = ((BitmapDrawable) frame.getDrawable()).getBitmap();
		assertEquals("240x300", card.getWidth() + "x" + card.getHeight());
		assertColor(FRAME, card.getPixel(5, 5));
		assertColor(LEFT, card.getPixel(120, 60));
		assertColor(RIGHT, card.getPixel(120, 240));
		assertEquals(View.GONE, postcard.findViewById(R.id.camera_button).getVisibility());
		assertEquals(View.VISIBLE, postcard.findViewById(R.id.share_button).getVisibility());

		postcard.findViewById(R.id.share_button).performClick();
		Intent chooser = nextStarted(postcard);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		// Sharing inserts the card into the picture store; the address returned for that first
		// insert is what the send intent streams.
		assertEquals(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(card, Pictures.inserted.get(0));

		// saved as a new picture in the camera's folder, then the camera is ready again
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		// The test creates the folder; the save is checked by listing it, so exactly one file must
		// appear there.
		folder.mkdirs();
		postcard.findViewById(R.id.save_button).performClick();
		List<File> saved = Arrays.asList(folder.listFiles());
		assertEquals(1, saved.size());
		assertTrue(saved.get(0).getName().matches("postcard_\\d+\\.jpg"));
		Bitmap file;
		try (FileInputStream in = new FileInputStream(saved.get(0))) {
			file = BitmapFactory.decodeStream(in);
		}
		assertEquals("240x300", file.getWidth() + "x" + file.getHeight());
		assertColor(LEFT, file.getPixel(120, 60));
		// The last broadcast asks the media scanner to scan the saved file by its file address.
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
		assertEquals(Uri.fromFile(saved.get(0)), broadcasts.get(broadcasts.size() - 1).getData());
		// After saving, the buttons return to the camera state, the frame view shows the plain
		// 320-pixel frame again and the preview runs.
		assertEquals(View.VISIBLE, postcard.findViewById(R.id.camera_button).getVisibility());
		assertEquals(View.GONE, postcard.findViewById(R.id.save_button).getVisibility());
		assertEquals(320, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());
		assertTrue(camera.isPreviewing());
	}

	@Test
	public void withoutACameraThePostcardOnlyTellsSo() throws Exception {
		SocialTestSupport.start(host);
		Activity home = host.getActivity();
		// Without the camera feature, opening the item leaves the home screen in front, and the
		// alert appears asynchronously.
		assertSame(home, host.open(ZOO_POSTCARD));
		waitFor(() -> host.getDialog() != null);

		assertEquals("Your device doesn't have a camera, which Zoo Postcard requires.", SocialTestSupport.alertMessage(host));
	}

	// Compares the blue, green and red bytes (shifts 0, 8 and 16), each within 23, and requires
	// the actual colour to be opaque; e.g. 0xFFC62828 against 0xFFC02A2E differs by 6, 2 and 6 and
	// passes.
	private static void assertColor(int expected, int actual) {
		for (int shift = 0; shift <= 16; shift += 8) {
			int difference = Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF));
			assertTrue(String.format("expected #%08X, was #%08X", expected, actual), difference < 24 && Color.alpha(actual) == 255);
		}
	}
}

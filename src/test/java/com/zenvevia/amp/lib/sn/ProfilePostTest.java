/*
 * Opens the post screen from the social profile with stored logins and checks three paths. A
 * comment goes to both networks, and the screen finishes once both failures are told. A gallery
 * photo is picked through DevicePictures, previewed and uploaded with a caption. On the moderated
 * post screen, a post that one network never answers is given up after about a minute. Each test
 * stores its logins before SocialTestSupport.start.
 */
package com.zenvevia.amp.lib.sn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static com.zenvevia.amp.lib.AppProcess.nextStarted;
import static com.zenvevia.amp.lib.AppProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfilePostTest {
	@Rule
	public AppProcess host = AppProcess.notStarted();

	@Test
	public void aPostGoesToBothNetworksAndTheScreenClosesWhenBothHaveAnswered() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SocialTestSupport.cacheFacebookLogin(app, "publish_actions");
		SocialTestSupport.storeTwitterLogin(app, "zoofan");
		SocialTestSupport.start(host);
		final Activity post = openPostScreen();

		assertTrue(post instanceof ProfilePostActivity);
		// Both indicators show their on drawables, because both logins were stored before the
		// start.
		assertEquals(R.drawable.facebook_on_indicator, shadowOf(((ImageView) post.findViewById(R.id.facebook_indicator)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.twitter_on_indicator, shadowOf(((ImageView) post.findViewById(R.id.twitter_indicator)).getDrawable()).getCreatedFromResId());
		assertEquals("Your comment will be posted to the networks you are logged in to.", ((TextView) post.findViewById(R.id.logged_in_tv)).getText().toString());

		((EditText) post.findViewById(R.id.comment_box)).setText("Two red panda cubs!");
		post.findViewById(R.id.post_button).performClick();
		// neither network answers here: each failure is told
		waitFor(post::isFinishing);
		// The two alerts may come in either order, so containsAll is used rather than a list
		// comparison.
		assertTrue(AppProcess.alerts().containsAll(Arrays.asList("Your tweet could not be sent. Please try again later.",
				"Your post could not be sent to Facebook. Please try again later.")));
	}

	@Test
	public void aPhotoChosenFromTheGalleryIsUploadedToFacebookWithItsCaption() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SocialTestSupport.cacheFacebookLogin(app, "publish_actions");
		SocialTestSupport.start(host);
		// The provider answers for the media store's authority, so the picture addresses it hands
		// out lead to the files added to it; the first file added gets the address ending in 1.
		DevicePictures pictures = DevicePictures.install();
		Uri cubs = pictures.add(savePhoto("cubs.jpg"));
		final Activity post = openPostScreen();

		post.findViewById(R.id.photo_button).performClick();
		ShadowAlertDialog photoOptions = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[Take Photo, Choose Photo, Cancel]", Arrays.toString(photoOptions.getItems()));
		// Index 1 is Choose Photo in the list checked above.
		photoOptions.clickOnItem(1);
		Intent gallery = nextStarted(post);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
		// The picked address is handed back as the gallery's result, as if the user had chosen
		// that picture.
		shadowOf(post).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(cubs));
		// Idling the main looper runs the work the result posted, so the preview is set before it
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();

		// the photo replaces the comment screen, with a preview and a caption
		ImageView preview = (ImageView) post.findViewById(R.id.photo_to_upload);
		assertNotNull(preview.getBackground());
		((EditText) post.findViewById(R.id.comment_box)).setText("Our cubs");
		post.findViewById(R.id.post_button).performClick();
		// The dialog is read right after the click, while the upload is still under way.
		assertEquals("Uploading Photo. . .", shadowOf((ProgressDialog) host.getDialog()).getMessage());
		waitFor(post::isFinishing);
	}

	@Test
	public void onTheModeratedPostScreenAPostOneNetworkNeverAnswersIsGivenUpAfterAMinute() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Only the email permission is cached, so publishing needs a further Facebook permission;
		// no Twitter login is stored in this test.
		SocialTestSupport.cacheFacebookLogin(app, "email");
		SocialTestSupport.start(host);
		host.open(ProfileTest.SOCIAL_PROFILE);
		// the Profile item's screen of an app with is_pbn set
		Intent intent = Factory.getNavigationManager().getIntentForItem(host.getActivity(), ProfileTest.SOCIAL_PROFILE);
		// The item's own intent keeps its extras; only its class is switched to the moderated
		// screen.
		host.getActivity().startActivity(intent.setClass(app, ProfilePostModActivity.class));
		Activity post = host.follow();

		assertEquals(R.drawable.facebook_on_indicator, shadowOf(post.findViewById(R.id.fbloginbutton).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.twitter_off_indicator, shadowOf(post.findViewById(R.id.twitloginbutton).getBackground()).getCreatedFromResId());
		post.findViewById(R.id.twitloginbutton).performClick();
		Intent login = nextStarted(post);
		assertEquals(PbnProfileActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("Twitter Login", login.getStringExtra("Name"));
		// The login screen gets the same Content extra that the post screen was opened with.
		assertEquals(intent.getStringExtra("Content"), login.getStringExtra("Content"));

		// Twitter is not logged in; Facebook first asks the user for the permission to publish
		post.findViewById(R.id.post_button).performClick();
		assertEquals("com.facebook.LoginActivity", nextStarted(post).getComponent().getClassName());
		// Worked timing: after 59 seconds the post is still pending. Two more seconds, 61 in all,
		// pass the one-minute limit, and the screen finishes with the alert checked below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(post.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(post.isFinishing());
		assertEquals("Your post could not be finished. Please try again later.", SocialTestSupport.alertMessage(host));
	}

	/** The profile screen's Post button. */
	private Activity openPostScreen() {
		Activity profile = host.open(ProfileTest.SOCIAL_PROFILE);
		profile.findViewById(R.id.post_button).performClick();
		return host.follow();
	}

	/**
	 * Writes a 160 by 120 solid-colour JPEG at quality 90 into the public Pictures folder,
	 * creating the folder if needed, and returns its path for DevicePictures.add.
	 */
	private static String savePhoto(String name) throws Exception {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
		file.getParentFile().mkdirs();
		Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFFC62828);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

}

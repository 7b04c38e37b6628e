package com.zenvevia.amp.lib.media;

import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.image.GestureImageView;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the picture of an image media item: the file at its "mediaurl" property, which reaches
 * the intent as an extra. The picture can be moved, flung and pinch-zoomed.
 */
public class ImageViewActivity extends AMPActivity {
	private static final String TAG = "ImageViewActivity";

	@Inject protected Provider<ImageLoader> providerForImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.image_view);
		setTitle(getIntent().getStringExtra("Name"));

		String mediaUrl = getIntent().getStringExtra("mediaurl");
		Log.d(TAG, "showing " + mediaUrl);
		GestureImageView imageView = (GestureImageView) findViewById(R.id.image);
		providerForImageLoader.get().displayImage(mediaUrl, imageView);
	}
}

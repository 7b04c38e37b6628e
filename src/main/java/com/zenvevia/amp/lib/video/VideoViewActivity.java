package com.zenvevia.amp.lib.video;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;

/**
 * Plays the video or audio file at the "VideoUrl" extra, with the standard playback controls,
 * titled by the "Name" extra.
 */
public class VideoViewActivity extends AMPActivity {
	private static final String TAG = "VideoViewActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.video_view);
		setTitle(getIntent().getStringExtra("Name"));

		String videoUrl = getIntent().getStringExtra("VideoUrl");
		Log.d(TAG, "playing " + videoUrl);
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setVideoURI(Uri.parse(videoUrl));
		videoView.start();
	}
}

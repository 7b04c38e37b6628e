package com.zenvevia.amp.lib.qrcode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code from the camera preview and opens what it names, the way page links do: an
 * item link ("pbn:/<item id>" or "internal://<item-sub-item id>/") opens that item, a web address
 * opens in UrlActivity, and any other text is shown in an alert.
 */
public class QrCaptureActivity extends AMPActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "QrCaptureActivity";

	private final QRCodeReader reader = new QRCodeReader();
	private SurfaceHolder holder;
	private boolean surfaceReady;
	private Camera camera;
	private boolean scanned;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.qr_capture);
		setTitle(getIntent().getStringExtra("Name"));

		SurfaceView preview = (SurfaceView) findViewById(R.id.preview);
		holder = preview.getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		if (camera == null) {
			AlertService.presentAlert(this, getString(R.string.qr_code_title), getString(R.string.qr_no_camera));
		} else if (surfaceReady) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		surfaceReady = false;
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e(TAG, "could not show the camera preview", e);
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	/**
	 * Each preview frame (NV21, its luminance plane first) is searched for a QR code until one is
	 * read.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (scanned) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			scanned = true;
			openCode(text);
		} catch (ReaderException e) {
			// no readable code in this frame
		} finally {
			reader.reset();
		}
	}

	private void openCode(String text) {
		Log.d(TAG, "scanned " + text);
		Intent intent = null;
		// a link without an item number (nine digits at most fit an int) is shown as plain text
		if (text.matches("pbn:/\\d{1,9}")) {
			int itemId = Integer.parseInt(text.replaceFirst("pbn:/", ""));
			intent = Factory.getNavigationManager().getIntentForItem(this, itemId);
		} else if (text.matches("internal://\\d{1,9}/?")) {
			String rowId = text.replaceFirst("internal://", "");
			if (rowId.endsWith("/")) {
				rowId = rowId.substring(0, rowId.length() - 1);
			}
			Item item = ItemManager.getItemForId(ItemManager.getItemIdForItemSubItem(Integer.parseInt(rowId)));
			intent = Factory.getNavigationManager().getIntentForItem(this, item);
		} else if (text.startsWith("http://") || text.startsWith("https://")) {
			intent = new Intent(this, UrlActivity.class);
			intent.putExtra("Name", getIntent().getStringExtra("Name"));
			intent.putExtra("Content", text);
		}

		if (intent != null) {
			startActivity(intent);
			finish();
		} else {
			AlertService.presentAlert(this, getString(R.string.qr_code_title), text);
		}
	}
}

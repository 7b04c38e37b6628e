package com.zenvevia.amp.lib.qrcode;

import android.app.Activity;
import android.hardware.Camera;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.UrlActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera is a device: these tests hand the scanner a preview frame that shows a code. */
@RunWith(RobolectricTestRunner.class)
public class QrCaptureActivityTest {
	@Rule
	public AppProcess host = new AppProcess();

	/** Opens the scanner from its item and shows the camera a frame with the code. */
	private Activity scan(String code) throws Exception {
		QrCaptureActivity scanner = (QrCaptureActivity) host.open(1013);
		Camera camera = Camera.open();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// an NV21 frame: the luminance plane with the code, then neutral colour
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		scanner.onPreviewFrame(frame, camera);
		return host.follow();
	}

	@Test
	public void aCodeOpensTheItemOrWebAddressItNamesAndOtherTextIsShown() throws Exception {
		Activity page = scan("pbn:/21");
		assertTrue(page instanceof PageActivity);
		assertEquals("African Lion", page.getTitle().toString());

		Activity web = scan("https://zoo.example.org/visit");
		assertTrue(web instanceof UrlActivity);
		assertEquals("https://zoo.example.org/visit", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		Activity scanner = scan("Welcome to the Zoo!");
		assertTrue(scanner instanceof QrCaptureActivity);
		assertTrue(host.getVisibleTexts().contains("Welcome to the Zoo!"));
		// an item link that names no item is text too
		assertTrue(scan("pbn:/eagle") instanceof QrCaptureActivity);
		assertTrue(host.getVisibleTexts().contains("pbn:/eagle"));
	}
}

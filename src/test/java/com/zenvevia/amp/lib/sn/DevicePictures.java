package com.zenvevia.amp.lib.sn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store for pictures: a file handed to another app is scanned into it (as the
 * framework does for file addresses), and a picture's address gives its file path.
 */
public class DevicePictures extends ContentProvider {
	private final List<String> paths = new ArrayList<String>();

	public static DevicePictures install() {
		return Robolectric.setupContentProvider(DevicePictures.class, MediaStore.AUTHORITY);
	}

	/** The address of the picture in that file. */
	public Uri add(String path) {
		if (!paths.contains(path)) {
			paths.add(path);
		}
		return Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + (paths.indexOf(path) + 1));
	}

	public String pathOf(Uri picture) {
		return paths.get(Integer.parseInt(picture.getLastPathSegment()) - 1);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, add(arg));
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { pathOf(uri) });
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

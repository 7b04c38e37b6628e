package com.zenvevia.amp.lib.res;

import android.content.Context;

import com.zenvevia.amp.lib.FileService;

/**
 * Reads raw resources.
 */
public class ResourceUtils {

	/**
	 * The raw resource's text, read as UTF-8.
	 */
	public static String loadResToString(int rawId, Context ctx) {
		return FileService.getStringForInputStream(ctx.getResources().openRawResource(rawId));
	}
}

package com.zenvevia.amp.lib.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an edit only when the resulting text is digits with at most the given number of digits
 * after the decimal point; with 0 or less no decimal point is accepted. For example, with 2
 * "3.14" can be typed but not "3.141".
 */
public class DecimalDigitsInputFilter implements InputFilter {

	private final Pattern pattern;

	public DecimalDigitsInputFilter(int digitsAfterPoint) {
		if (digitsAfterPoint > 0) {
			pattern = Pattern.compile("[0-9]*(\\.[0-9]{0," + digitsAfterPoint + "})?");
		} else {
			pattern = Pattern.compile("[0-9]*");
		}
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString()
				+ source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		if (pattern.matcher(result).matches()) {
			// null keeps the edit as it is
			return null;
		}
		return "";
	}
}

package com.ralviria.mobile.util;

import android.util.Base64;

public class Base64Utils {

	// One line, no line breaks, as a form field carries it.
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}

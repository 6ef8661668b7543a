/*
 * Decodes Base64 text into a UTF-8 string, logging the exception and returning "" when decoding
 * fails.
 */
package com.tortario.signalchecklite;

import android.util.Base64;
import android.util.Log;

public class SignalCheckDecoder {

	public static String decodeBase64(String soup) {
		String s = "";
		try {
			byte[] data = Base64.decode(soup, Base64.DEFAULT);
			s = new String(data, "UTF-8");
		} catch (Exception ex) {
			Log.e("SignalCheckEncodeUtil", "Exception: " + ex);
		}
		return s;
	}
	
}

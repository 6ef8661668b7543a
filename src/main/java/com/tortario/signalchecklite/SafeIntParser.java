/*
 * Turns a string into an int, yielding 0 instead of throwing for null, empty or unparsable input.
 * The first method always logs a failure, and the second logs one only when its flag is set.
 */
package com.tortario.signalchecklite;

import android.util.Log;

public class SafeIntParser {

    public static int parseSafeInt(String s) {
        int i = 0;
        try {
            if ((s != null) && (s.length() > 0)) {
                // Text such as "12a", or an out-of-range value such as "99999999999", throws here
                // and leaves i at 0.
                i = Integer.parseInt(s);
            }
        } catch (Exception ex) {
            Log.e("SignalCheckAppUtil", "safeInt Exception: " + ex);
        }
        return i;
    }

    public static int parseSafeIntLogged(String s, boolean lg) {
        int i = 0;
        try {
            if ((s != null) && (s.length() > 0)) {
                i = Integer.parseInt(s);
            }
        } catch (Exception ex) {
            if (lg) {
                Log.e("SignalCheckAppUtil", "safeInt Exception: " + ex);
            }
        }
        return i;
    }
}

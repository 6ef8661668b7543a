// Stand-in for Splunk MINT crash reporting (not served by any registry reached here). It keeps the
// session state and extra data on the device and writes them to the log; it sends nothing anywhere.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Mint {
    private static final String TAG = "Mint";
    static final Map<String, String> extraData = new HashMap<>();
    static boolean sessionActive;

    public static synchronized void initAndStartSession(Context context, String apiKey) {
        // The apiKey is ignored here, while MINT uses it to identify the app when it sends
        // reports.
        sessionActive = true;
        Log.i(TAG, "session started for " + context.getPackageName());
    }

    /** Adds extra data that a crash report would carry. */
    public static synchronized void addExtraData(String key, String value) {
        extraData.put(key, value);
        Log.d(TAG, "extra data " + key + "=" + value);
    }

    /** Ends the session. */
    public static synchronized void closeSession(Context context) {
        if (sessionActive) Log.i(TAG, "session closed for " + context.getPackageName());
        sessionActive = false;
    }
}

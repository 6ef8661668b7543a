// Stand-in for Splunk MINT's session and extra-data calls (see Mint). Sends nothing anywhere.
package com.splunk.mint;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class u {
    private static final String TAG = "Mint";
    static final Map<String, String> extraData = new HashMap<>();
    static boolean sessionActive;

    static synchronized void startSession(Application application) {
        sessionActive = true;
        Log.i(TAG, "session started for " + application.getPackageName());
    }

    /** Adds extra data that a crash report would carry. */
    public static synchronized void a(String key, String value) {
        extraData.put(key, value);
        Log.d(TAG, "extra data " + key + "=" + value);
    }

    /** Ends the session. */
    public static synchronized void d(Application application) {
        if (sessionActive) Log.i(TAG, "session closed for " + application.getPackageName());
        sessionActive = false;
    }
}

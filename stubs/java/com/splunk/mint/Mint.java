// Stand-in for Splunk MINT crash reporting (not served by any registry reached here). It keeps the
// session state on the device and writes it to the log; it sends nothing anywhere.
package com.splunk.mint;

import android.app.Application;

public class Mint {

    public static void initAndStartSession(Application application, String apiKey) {
        u.startSession(application);
    }
}

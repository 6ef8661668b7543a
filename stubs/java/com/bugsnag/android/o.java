// Stand-in for the Bugsnag client configuration, under the names that the app calls (no served
// package holds them). Keeps the release stage, metadata and on-error callbacks; sends nothing.
package com.bugsnag.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class o {
    String releaseStage;
    final Map<String, Map<String, Object>> metadata = new TreeMap<>();
    final List<i1> callbacks = new ArrayList<>();

    /** A configuration for this app: "development" when it is debuggable, else "production". */
    public static o z(Context context) {
        o configuration = new o();
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        configuration.releaseStage = debuggable ? "development" : "production";
        return configuration;
    }

    /** The release stage. */
    public String v() {
        return releaseStage;
    }

    /** Sets the release stage. */
    public void P(String stage) {
        releaseStage = stage;
    }

    /** Adds a metadata value under a section. */
    public synchronized void a(String section, String key, Object value) {
        k0.put(metadata, section, key, value);
    }

    /** Adds a callback that runs on each error before it is reported. */
    public synchronized void b(i1 callback) {
        callbacks.add(callback);
    }
}

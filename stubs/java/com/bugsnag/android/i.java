// Stand-in for the started Bugsnag client (see o). On an uncaught exception it builds an event
// with the metadata, runs the callbacks and writes the report to the log, then hands the exception
// on to the handler that was there before. It sends nothing anywhere.
package com.bugsnag.android;

import android.content.Context;
import android.util.Log;

public class i {
    private static o configuration;
    private static boolean handlerInstalled;

    /** Starts reporting with this configuration. */
    public static synchronized void d(Context context, o config) {
        configuration = config;
        if (handlerInstalled) return;
        handlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                report(error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                } else {
                    System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                    error.printStackTrace();
                }
            }
        });
    }

    /** Adds a metadata value to the started client. */
    public static synchronized void a(String section, String key, Object value) {
        if (configuration != null) configuration.a(section, key, value);
    }

    private static synchronized void report(Throwable error) {
        if (configuration == null) return;
        k0 event = new k0(error, configuration.metadata);
        for (i1 callback : configuration.callbacks) {
            if (!callback.a(event)) return;
        }
        Log.e("Bugsnag", event.toString());
    }
}

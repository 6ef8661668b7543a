package com.tortario.signalchecklite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;

@SuppressLint("Registered")
public class MyApplication extends android.app.Application {

    static final int sdkInt = android.os.Build.VERSION.SDK_INT;

    // the build's version code, as the manifest gives it; the diagnostics subject carries it
    static final int buildNumber = 46307;

    public static void warmUp() {
    }

    public static void release() {
    }

    public static boolean isBetaBuild() {
        return false;
    }

    @Override
    public void onCreate(){

        super.onCreate();

        // This name must match the one SignalCheckEditPrefsActivity sets, or the values read here
        // aren't the ones the user edits.
        final SharedPreferences prefs = getSharedPreferences(
                this.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);

        Configuration config = Configuration.load(this);
        // discriminate dev/release and beta vs release build
        if (config.getReleaseStage() != null && !(config.getReleaseStage().contains("development"))) { // non-debug build
            if (isBetaBuild()) {
                config.setReleaseStage("beta");
            }
        }

        // tag this app instance for diagnostics
        config.addMetadata("user", "username", prefs.getString("diag_username", ""));

        // Missing keys fall back to an empty name and 0 counts.
        config.addMetadata("user", "vip_contributions", prefs.getInt("vip_contrib", 0));
        config.addMetadata("user", "vip_subscriptions", prefs.getInt("vip_sub", 0));

        // include shared prefs on an error
        config.addOnError(new OnErrorCallback() {
            @Override
            public boolean onError(Event event) {
                // Serialized on each call, so the prefs are captured as they are then, not as they
                // were at startup.
                event.addMetadata("sharedprefs","allprefs", PrefsSerializer.serialize(prefs));
                return true;
            }
        });

        // start Bugsnag with this configuration
        Bugsnag.start(this, config);
    }
}

/*
 * Starts the app's Bugsnag client afresh, stores two preferences after it has started, then raises
 * a handled error. The test checks that the event's sharedprefs metadata holds those preferences
 * in PrefsSerializer's sorted form, so the metadata must be read when the error is reported and
 * not at startup.
 */
package com.tortario.signalchecklite;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bugsnag.android.Bugsnag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void anErrorIsReportedWithThePrefsAsTheyAreThen() throws Exception {
        // Bugsnag keeps the client that the first test's app started; this app starts its own.
        Field client = Bugsnag.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        ((MyApplication) Phone.app()).onCreate();

        // commit writes before it returns, so the preferences are in place when the error is
        // raised.
        Phone.app().getSharedPreferences(Phone.app().getString(R.string.sharedprefsname), Context.MODE_PRIVATE)
                .edit().putString("diag_username", "tester").putInt("vip_sub", 2).commit();
        final Object[] reported = new Object[1];
        Bugsnag.addOnError(event -> {
            reported[0] = event.getMetadata("sharedprefs", "allprefs");
            // Returning false from an OnErrorCallback drops the event, so nothing is sent, while
            // the metadata has already been captured.
            return false;
        });
        Bugsnag.notify(new IllegalStateException("raised on purpose by this test"));

        // The keys are sorted, each after a newline, and the int 2 prints as plain 2.
        assertEquals("\ndiag_username=tester\nvip_sub=2", reported[0]);
    }
}

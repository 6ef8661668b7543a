package com.tortario.signalchecklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void anUncaughtErrorIsReportedWithThePrefsAsTheyAreThen() {
        Phone.app().getSharedPreferences(Phone.app().getString(R.string.sharedprefsname), Context.MODE_PRIVATE)
                .edit().putString("diag_username", "tester").putInt("vip_sub", 2).commit();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("thrown on purpose by this test"));

        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Bugsnag");
        assertEquals(1, reports.size());
        String report = reports.get(0).msg;
        assertTrue(report, report.contains("sharedprefs.allprefs: \ndiag_username=tester\nvip_sub=2"));
    }
}

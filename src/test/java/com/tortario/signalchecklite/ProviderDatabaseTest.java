/*
 * Checks that starting the service rebuilds the provider table only when the stored provider
 * version differs from the one the service keeps. A row added by hand survives a second start.
 * After the stored version is set to another value, the next start rebuilds the table and drops
 * that row.
 */
package com.tortario.signalchecklite;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderDatabaseTest {

    @Test
    public void aServiceStartRebuildsTheProvidersOnlyWhenTheVersionChanged() {
        // The first start and destroy leaves a freshly built table, so the inserted row below is
        // the only extra one.
        Phone.startService().destroy();
        SignalCheckDbHelper.getInstance(Phone.app()).getWritableDatabase()
                .execSQL("INSERT INTO sid (key, name) VALUES (?, ?)", new Object[]{"1", "Added"});
        ProviderDatabase providers = new ProviderDatabase(Phone.app());
        assertEquals(3, providers.getRecordCount("sid"));

        // The stored version still matches, so this start keeps the table and the hand-made row.
        Phone.startService().destroy();
        assertEquals("Added", providers.lookup("sid", 1));

        // commit() writes synchronously, so the next service start already reads the changed
        // version.
        Phone.app().getSharedPreferences(Phone.app().getString(R.string.sharedprefsname), Context.MODE_PRIVATE)
                .edit().putInt("dbProvidersVersion", 46306).commit();
        Phone.startService().destroy();
        assertEquals(null, providers.lookup("sid", 1));
        assertEquals(2, providers.getRecordCount("sid"));
        assertEquals("Sprint", providers.lookupGci("00A80000"));
    }
}

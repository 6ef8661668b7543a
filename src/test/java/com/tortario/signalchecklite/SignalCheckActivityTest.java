/*
 * Runs the main activity under Robolectric with every permission granted before each test. The
 * static helpers (start, select, message, shownWith, lteUpdate) are shared with
 * SendDiagnosticsTest. They start the activity, pick menu items the way a tap does, find dialogs
 * by their message text, and feed one LTE update through the service. Each test then checks views,
 * dialogs, toasts or the intents the activity starts.
 */
package com.tortario.signalchecklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceActivity;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignalCheckActivityTest {

    @Before
    public void grant() {
        // Runs before every test, so start() always sees the permissions already granted.
        Phone.grant(Phone.PERMISSIONS);
    }

    /**
     * setup() carries the activity through create, start and resume, so its dialogs and views
     * exist when this returns.
     */
    static SignalCheckActivity start() {
        return Robolectric.buildActivity(SignalCheckActivity.class).setup().get();
    }

    /** Selects an item of the menu that the activity builds, as a tap on it does. */
    static void select(SignalCheckActivity activity, int id) {
        // A PopupMenu supplies a plain Menu to fill without an action bar; the anchor view is
        // needed only to build it.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.valueNetwork)).getMenu();
        activity.onCreateOptionsMenu(menu);
        // Prepare runs after create, as on a real tap, so items get the state that
        // onPrepareOptionsMenu gives them before one is selected.
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        // Runs the work the selection posted, such as showing a dialog or starting an activity.
        Phone.idle();
    }

    static String message(Dialog dialog) {
        // Throws NullPointerException for a dialog that has no android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static boolean shownWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs without a message view are skipped, so message() never meets a null view
            // here.
            if (dialog.findViewById(android.R.id.message) != null && message(dialog).contains(text)) return true;
        }
        return false;
    }

    static void lteUpdate() {
        Phone.startService();
        // EARFCN 5230 and an RSRP of -95 dBm; the screen then shows "LTE B13" and a meter of 65.
        Phone.lteUpdate(5230, -95);
    }

    @Test
    public void mainScreenShowsTheServiceUpdate() {
        SignalCheckActivity activity = start();
        // The first dialog shown at start is the one waiting for the service's first update.
        Dialog waiting = ShadowDialog.getShownDialogs().get(0);
        assertTrue(waiting.isShowing());
        lteUpdate();

        // The first update closes the waiting dialog.
        assertFalse(waiting.isShowing());
        assertEquals("Connected to LTE", ((TextView) activity.findViewById(R.id.valueNetwork)).getText().toString());
        TextView label = activity.findViewById(R.id.labelLte);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("LTE B13", label.getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.valueLte)).getText().toString().startsWith("RSRP: -95 dBm"));
        assertEquals(65, ((ProgressBar) activity.findViewById(R.id.meterLte)).getProgress());
        // Only the LTE row is visible; the CDMA, GSM and Wi-Fi labels stay GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.labelCdma).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.labelGsm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.labelWifi).getVisibility());
    }

    @Test
    public void cdmaAndEvdoSignalsShowTheirRowsOnScreen() {
        SignalCheckActivity activity = start();
        Phone.startService();
        // an EV-DO signal before any service state or 1x reading is taken without a crash
        Phone.signal(new CellSignalStrengthCdma(-120, -160, -75, -60, 7));
        CdmaCellLocation location = new CdmaCellLocation();
        // The arguments are base station id, latitude, longitude, system id and network id, so BID
        // is 300, SID 4183 and NID 5.
        location.setCellLocationData(300, 0, 0, 4183, 5);
        Phone.telephony().setCellLocation(location);
        // No CellInfo is passed (null), so the CDMA row is built from the cell location and the
        // signal strength alone.
        Phone.update("310120", "Sprint", TelephonyManager.NETWORK_TYPE_EVDO_A, null,
                new CellSignalStrengthCdma(-80, -70, -75, -60, 7));

        assertEquals("Connected to EV-DO Rev. A", ((TextView) activity.findViewById(R.id.valueNetwork)).getText().toString());
        assertEquals("1xRTT", ((TextView) activity.findViewById(R.id.labelCdma)).getText().toString());
        // The Ec/Io inputs are in tenths of a dB: -70 is shown as -7.0 dB here, and the EV-DO
        // value of -60 as -6.0 dB.
        assertTrue(((TextView) activity.findViewById(R.id.valueCdma)).getText().toString().startsWith("RSSI: -80 dBm, Ec/Io: -7.0 dB\nSID: 4183"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.labelEvdo).getVisibility());
        assertEquals("EV-DO", ((TextView) activity.findViewById(R.id.labelEvdo)).getText().toString());
        assertEquals("RSSI: -75 dBm, Ec/Io: -6.0 dB, SNR: 7 dB", ((TextView) activity.findViewById(R.id.valueEvdo)).getText().toString());
        // The EV-DO meter comes from the EV-DO reading of -75 dBm.
        assertEquals(75, ((ProgressBar) activity.findViewById(R.id.meterEvdo)).getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.labelLte).getVisibility());
    }

    @Test
    public void changeLogShowsOnFirstStartOnlyAndHelpOpensIt() {
        start();
        assertTrue(shownWith("Version 4.63L"));
        // Clearing the shown dialogs means the check below sees only what the second start opened.
        ShadowDialog.reset();
        SignalCheckActivity activity = start();
        // A second start within the same test no longer shows the change log.
        assertFalse(shownWith("Version 4.63L"));

        select(activity, R.id.menuHelp);
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(help).contains("Each row shows one radio"));
        // The help dialog's neutral button opens the change log again, even though it was already
        // seen.
        help.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.idle();
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("Version 4.63L"));
    }

    @Test
    public void locationWarningShowsUntilDontPromptAgain() {
        // With the network location provider off, the activity warns at start.
        shadowOf((LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(warning).startsWith("Mobile network location services appear to be disabled"));
        // The neutral button stops the warning; the second start below shows it is not shown
        // again.
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.idle();

        ShadowDialog.reset();
        start();
        assertFalse(shownWith("location services appear to be disabled"));
    }

    @Test
    public void diagnosticsViewTogglesAndBackLeavesIt() {
        SignalCheckActivity activity = start();
        lteUpdate();
        select(activity, R.id.menuDiagnostics);
        assertEquals(View.GONE, activity.findViewById(R.id.scrollViewMain).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollViewDiagnostics).getVisibility());
        String diagnostics = ((TextView) activity.findViewById(R.id.valueDiagnostics)).getText().toString();
        assertTrue(diagnostics, diagnostics.contains("\ndbProviders: 2\n"));
        // (?s) lets the dots span newlines; the text must end with the LCSIZE line, with 32000 as
        // the limit it reports.
        assertTrue(diagnostics, diagnostics.matches("(?s).*\nLOGCAT:\n.*\nLCSIZE: \\d+/32000"));

        // The first back press returns from diagnostics to the main view without finishing; only
        // the second press finishes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollViewMain).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scrollViewDiagnostics).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeOpensTheMarketOrSaysItCant() {
        SignalCheckActivity activity = start();
        select(activity, R.id.menuUpgrade);
        // Selecting the item records the market intent instead of launching anything.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.proapp", market.getDataString());

        // With checkActivities on, starting an intent that no activity resolves throws, and the
        // activity shows a toast instead.
        shadowOf(Phone.app()).checkActivities(true);
        select(activity, R.id.menuUpgrade);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to launch Market app"));
    }

    @Test
    public void preferencesScreenOpensWithTheLteToggles() {
        SignalCheckActivity activity = start();
        select(activity, R.id.menuPreferences);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignalCheckEditPrefsActivity.class.getName(), intent.getComponent().getClassName());
        // The preferences screen is built from the intent the activity started, which checks that
        // the intent targets the right class.
        PreferenceActivity prefs = Robolectric.buildActivity(SignalCheckEditPrefsActivity.class, intent).setup().get();
        assertNotNull(prefs.findPreference("show_lte_bw"));
        assertTrue(prefs.findPreference("show_lte_ca").isEnabled());
    }
}

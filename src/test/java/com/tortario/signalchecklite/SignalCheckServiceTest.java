/*
 * Tests the service's broadcasts. startServiceAndListen returns a list that collects every intent
 * the service broadcasts, and each phone event the test feeds through Phone adds a new one. The
 * extras of an intent carry each row's text, label, meter value and flags, and last() reads the
 * newest. Cell identities and signals come either from Phone's helpers or from Robolectric's
 * builders. Some tests also build the activity to check that a broadcast reaches the screen.
 */
package com.tortario.signalchecklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalCheckServiceTest {

    private static Intent last(List<Intent> broadcasts) {
        // Throws IndexOutOfBoundsException when nothing has been broadcast yet.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void lteUpdateBroadcastsTheLteRowOnATddBand() {
        Phone.grant(Phone.PERMISSIONS);
        List<Intent> broadcasts = Phone.startServiceAndListen();
        // EARFCN 40620 lies in band 41, whose downlink starts at 2496 MHz at EARFCN 39650: 2496 +
        // 0.1 × (40620 − 39650) = 2593.0 MHz.
        Phone.lteUpdate(40620, -95);

        Intent update = last(broadcasts);
        String lte = update.getStringExtra("textViewLteValue");
        assertTrue(lte, lte.startsWith("RSRP: -95 dBm"));
        // The provider name for PLMN 310260 comes from the provider database, followed by the band
        // and the PLMN.
        assertTrue(lte, lte.contains("\nProvider: T-Mobile B41 (310260)"));
        assertTrue(lte, lte.contains("\nRSRQ: -10 dB, SNR: 1.5 dB, CQI: 10"));
        assertTrue(lte, lte.contains("\nGCI: 00BC614E, PCI: 123, TAC: 31234"));
        assertTrue(lte, lte.contains("\nUL/DL EARFCN: 40620 (2593.0 MHz)"));
        assertEquals("LTE B41", update.getStringExtra("lteLabel"));
        // The same -95 dBm RSRP that gives 65 on the screen gives 65 in the meter extra.
        assertEquals(65, update.getIntExtra("meterLteValue", 0));
        assertEquals("Connected to LTE", update.getStringExtra("textViewNetworkValue"));
    }

    @Test
    public void powerOffDisablesEveryMobileRowAndTheScreenShowsOneMobileRow() {
        Phone.grant(Phone.PERMISSIONS);
        SignalCheckActivity activity = Robolectric.buildActivity(SignalCheckActivity.class).setup().get();
        List<Intent> broadcasts = Phone.startServiceAndListen();
        Phone.lteUpdate(5230, -95);
        // Powering off after an LTE update checks that the update's text is replaced, not kept.
        Phone.serviceState(ServiceState.STATE_POWER_OFF, "", "");

        Intent update = last(broadcasts);
        // The extra names are built from each row's name, for example textViewLteValue and
        // meterLteValue.
        for (String row : new String[]{"Cdma", "Gsm", "Evdo", "Lte", "Nr"}) {
            assertTrue(row, update.getStringExtra("textView" + row + "Value").startsWith("Disabled"));
            // The default of -1 tells a missing meter extra apart from a meter of 0.
            assertEquals(row, 0, update.getIntExtra("meter" + row + "Value", -1));
        }
        assertFalse(update.getBooleanExtra("isLte", true));
        TextView label = activity.findViewById(R.id.labelCdma);
        // With the radio off, the screen merges the mobile rows into the CDMA slot, relabelled
        // "Mobile".
        assertEquals("Mobile", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("Disabled\nTelephone calls unavailable", ((TextView) activity.findViewById(R.id.valueCdma)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.labelLte).getVisibility());
    }

    @Test
    public void dataConnectionShowsInTheSubtitleAndACallInTheMobileText() {
        Phone.grant(Phone.PERMISSIONS);
        SignalCheckActivity activity = Robolectric.buildActivity(SignalCheckActivity.class).setup().get();
        List<Intent> broadcasts = Phone.startServiceAndListen();
        Phone.lteUpdate(5230, -95);

        Phone.dataConnection(TelephonyManager.DATA_CONNECTED);
        // A data connection with no activity reported yet shows as "Idle".
        assertEquals("Mobile Data: Idle", activity.getSupportActionBar().getSubtitle().toString());
        // The activity callback goes straight to the service's listener; idle() then lets the
        // broadcast reach the subtitle.
        Phone.telephony().getListener().onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        Phone.idle();
        assertEquals("Mobile Data: Send & Rcvg", activity.getSupportActionBar().getSubtitle().toString());

        // The call state is picked up on the next update, which adds the call line to the end of
        // both the CDMA and the GSM text.
        Phone.telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Phone.lteUpdate(5230, -97);
        assertTrue(last(broadcasts).getStringExtra("textViewCdmaValue").endsWith("\nTelephone call in progress"));
        assertTrue(last(broadcasts).getStringExtra("textViewGsmValue").endsWith("\nTelephone call in progress"));
    }

    @Test
    public void withoutLocationAndPhonePermissionsTheServiceBroadcastsWithoutCellDataUntilGranted() {
        // Only the Wi-Fi permission is granted, so cell data is withheld and the voice type reads
        // as denied.
        Phone.grant(Manifest.permission.ACCESS_WIFI_STATE);
        List<Intent> broadcasts = Phone.startServiceAndListen();
        Phone.lteUpdate(5230, -95);

        assertEquals("No connection", last(broadcasts).getStringExtra("textViewLteValue"));
        assertTrue(last(broadcasts).getStringExtra("textViewDiagnosticsValue").contains(", VoiceType: [PERM-DENIED]"));
        // Each missing permission shows its own toast.
        assertTrue(ShadowToast.showedToast(Phone.app().getString(R.string.perm_denied_location)));
        assertTrue(ShadowToast.showedToast(Phone.app().getString(R.string.perm_denied_phone)));

        // Permissions granted while the service runs take effect on the next update, without a
        // restart.
        Phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Phone.lteUpdate(5230, -96);
        String lte = last(broadcasts).getStringExtra("textViewLteValue");
        assertTrue(lte, lte.startsWith("RSRP: -95 dBm"));
        assertTrue(last(broadcasts).getStringExtra("textViewDiagnosticsValue").contains(", VoiceType: [0]"));
    }

    @Test
    public void nrCellBroadcastsTheNrRowWithBandAndFrequency() {
        Phone.grant(Phone.PERMISSIONS);
        List<Intent> broadcasts = Phone.startServiceAndListen();
        // The signal is passed both inside the cell and on its own, so the row and the meter use
        // the same values.
        CellSignalStrengthNr signal = CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-90).setSsRsrq(-11).setSsSinr(12).build();
        Phone.update("310260", "T-Mobile", TelephonyManager.NETWORK_TYPE_NR,
                CellInfoNrBuilder.newBuilder().setRegistered(true).setCellSignalStrength(signal)
                        .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("310").setMnc("260")
                                .setNci(0x123456789L).setPci(500).setTac(4567).setNrarfcn(125000).build()).build(), signal);

        Intent update = last(broadcasts);
        // NR-ARFCN 125000 lies in the 5 kHz raster range, so 125000 × 0.005 = 625.0 MHz, and the
        // NCI is printed in hex.
        assertEquals("SS-RSRP: -90 dBm (50 asu)\nSS-RSRQ: -11 dB, SS-SINR: 12 dB\nProvider: T-Mobile n71 (310260)"
                + "\nNCI: 123456789, PCI: 500, TAC: 4567\nDL ARFCN: 125000 (625.0 MHz)", update.getStringExtra("textViewNrValue"));
        assertEquals("5G-NR n71", update.getStringExtra("nrLabel"));
        assertTrue(update.getBooleanExtra("isNr", false));
        // The meter of 70 comes from the SS-RSRP of -90 dBm.
        assertEquals(70, update.getIntExtra("meterNrValue", 0));
        assertEquals("Connected to 5G-NR", update.getStringExtra("textViewNetworkValue"));

        // an NSA cell reports no NCI: the PCI and TAC start their own line
        signal = CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-91).build();
        Phone.update("310260", "T-Mobile", TelephonyManager.NETWORK_TYPE_NR,
                CellInfoNrBuilder.newBuilder().setRegistered(true).setCellSignalStrength(signal)
                        .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("310").setMnc("260")
                                .setNci(CellInfo.UNAVAILABLE_LONG).setPci(812).setTac(9002).setNrarfcn(125900).build()).build(), signal);
        String nr = last(broadcasts).getStringExtra("textViewNrValue");
        // 125900 × 0.005 = 629.5 MHz.
        assertTrue(nr, nr.endsWith("\nProvider: T-Mobile n71 (310260)\nPCI: 812, TAC: 9002\nDL ARFCN: 125900 (629.5 MHz)"));

        // beside an LTE cell of a PLMN that the database lacks: the band suffix stays in the NR row
        CellSignalStrengthLte lteSignal = Phone.lteSignal(-70, -95, -10, 15, 10, 5);
        // PLMN 310990 is not in the provider database, so both rows fall back to the operator name
        // "Carrier".
        Phone.telephony().setNetworkOperator("310990");
        Phone.telephony().setNetworkOperatorName("Carrier");
        // Both cells are set at once, and only the LTE cell carries a full identity.
        Phone.telephony().setAllCellInfo(Arrays.asList(Phone.lteCell(310, 990, 12345678, 123, 31234, 5230, 10000, lteSignal),
                CellInfoNrBuilder.newBuilder().setRegistered(true).setCellSignalStrength(signal)
                        .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("310").setMnc("990").setNrarfcn(125900).build()).build()));
        Phone.serviceState(ServiceState.STATE_IN_SERVICE, "Carrier", "310990");
        // The signal after the service state is what triggers the broadcast checked below.
        Phone.signal(lteSignal);
        nr = last(broadcasts).getStringExtra("textViewNrValue");
        assertTrue(nr, nr.contains("\nProvider: Carrier n71 (310990)"));
        String lte = last(broadcasts).getStringExtra("textViewLteValue");
        assertTrue(lte, lte.contains("\nProvider: Carrier B13 (310990)"));
    }

    @Test
    public void wcdmaCellShowsItsDbmInTheGsmRow() {
        Phone.grant(Phone.PERMISSIONS);
        List<Intent> broadcasts = Phone.startServiceAndListen();
        GsmCellLocation location = new GsmCellLocation();
        // The LAC and CID match the WCDMA identity below.
        location.setLacAndCid(2201, 0x1234567);
        Phone.telephony().setCellLocation(location);
        CellSignalStrengthWcdma signal = CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(-79).setRscp(-85).build();
        CellIdentityWcdma identity = CellIdentityWcdmaBuilder.newBuilder().setMcc("302").setMnc("720")
                .setLac(2201).setCid(0x1234567).setPsc(300).build();
        Phone.update("302720", "Rogers", TelephonyManager.NETWORK_TYPE_HSPAP,
                CellInfoWcdmaBuilder.newBuilder().setRegistered(true).setCellIdentity(identity).setCellSignalStrength(signal).build(), signal);

        String gsm = last(broadcasts).getStringExtra("textViewGsmValue");
        // The GSM row shows the RSCP of -85 dBm as its RSSI, and -85 + 120 = 35 asu.
        assertTrue(gsm, gsm.startsWith("RSSI: -85 dBm (35 asu)"));
        assertEquals(65, last(broadcasts).getIntExtra("meterGsmValue", 0));

        // no dBm and no "ss=-" in the cell's text: no reading is made up from that text
        signal = CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(-120).build();
        Phone.update("302720", "Rogers", TelephonyManager.NETWORK_TYPE_HSPAP,
                CellInfoWcdmaBuilder.newBuilder().setRegistered(true).setCellIdentity(identity).setCellSignalStrength(signal).build(), signal);
        // With neither an RSCP nor a usable RSSI, the row shows no reading at all.
        assertEquals("No connection", last(broadcasts).getStringExtra("textViewGsmValue"));
    }

    @Test
    public void theCaLabelEndsTheLteTextOnlyWithShowLteCaOn() {
        Phone.grant(Phone.PERMISSIONS);
        List<Intent> broadcasts = Phone.startServiceAndListen();
        Phone.lteUpdate(5230, -95);
        // Two component carriers of 10000 and 20000 kHz, which the text shows as "2xCA: 10+20
        // MHz".
        ServiceState aggregated = Phone.serviceStateBuilder(ServiceState.STATE_IN_SERVICE, "T-Mobile", "310260")
                .setCellBandwidths(new int[]{10000, 20000}).build();
        Phone.serviceState(aggregated);
        // The signal after the service state triggers the broadcast; without show_lte_ca the CA
        // line stays out.
        Phone.signal(Phone.lteSignal(-70, -96, -10, 15, 10, 5));
        String lte = last(broadcasts).getStringExtra("textViewLteValue");
        assertFalse(lte, lte.contains("CA:"));

        Phone.prefs().edit().putBoolean("show_lte_ca", true).commit();
        // The service state and signal are sent again so that a new broadcast is built with the
        // preference now on.
        Phone.serviceState(aggregated);
        Phone.signal(Phone.lteSignal(-70, -97, -10, 15, 10, 5));
        lte = last(broadcasts).getStringExtra("textViewLteValue");
        // Only with show_lte_ca on does the CA line end the LTE text.
        assertTrue(lte, lte.endsWith("\n2xCA: 10+20 MHz"));
    }

    @Test
    public void anNrConnectedServiceStateAddsFiveGToTheLteLabel() {
        Phone.grant(Phone.PERMISSIONS);
        List<Intent> broadcasts = Phone.startServiceAndListen();
        // EARFCN 66986 falls in band 66, and the label starts as a plain "LTE B66".
        Phone.lteUpdate(66986, -95);
        assertEquals("LTE B66", last(broadcasts).getStringExtra("lteLabel"));

        NetworkRegistrationInfo registration = new NetworkRegistrationInfo.Builder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS).setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                .setAccessNetworkTechnology(TelephonyManager.NETWORK_TYPE_LTE).build();
        // An NR state of CONNECTED on the PS registration, together with the mmWave range, adds "+
        // 5G" to the LTE label and a 5G line to the diagnostics.
        registration.setNrState(NetworkRegistrationInfo.NR_STATE_CONNECTED);
        Phone.serviceState(Phone.serviceStateBuilder(ServiceState.STATE_IN_SERVICE, "T-Mobile", "310260")
                .setNetworkRegistrationInfoList(Collections.singletonList(registration))
                .setNrFrequencyRange(ServiceState.FREQUENCY_RANGE_MMWAVE).build());
        Phone.signal(Phone.lteSignal(-70, -96, -10, 15, 10, 5));
        assertEquals("LTE B66 + 5G", last(broadcasts).getStringExtra("lteLabel"));
        String diagnostics = last(broadcasts).getStringExtra("textViewDiagnosticsValue");
        assertTrue(diagnostics, diagnostics.contains("\n5G: CONNECTED, FR: MMWAVE\n"));
    }

    @Test
    public void wifiConnectionBroadcastsTheWifiRow() {
        Phone.grant(Phone.PERMISSIONS);
        WifiManager wifi = (WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Robolectric's WifiInfo shadow lets the test set fields that WifiInfo has no public
        // setters for.
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(-65);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setFrequency(5180);
        shadowOf(wifi).setConnectionInfo(info);
        // Wi-Fi is enabled before the service starts, so the first broadcast already carries the
        // Wi-Fi row.
        wifi.setWifiEnabled(true);
        List<Intent> broadcasts = Phone.startServiceAndListen();
        Phone.lteUpdate(5230, -95);

        String text = last(broadcasts).getStringExtra("textViewWifiValue");
        // The SSID is shown in quotes, and 5180 MHz gives channel (5180 − 5000) / 5 = 36.
        assertTrue(text, text.startsWith("Connected to: \"home\"\nRSSI: -65 dBm, Speed: 72 Mbps (n)\nChannel: 36 (5180 MHz) @ 20 MHz"));
        // The meter of 70 comes from the RSSI of -65 dBm.
        assertEquals(70, last(broadcasts).getIntExtra("meterWifiValue", 0));
    }

    /**
     * Every call starts the service and a new listener list, so each result comes from that call's
     * own broadcast. The SID is placed as the system id of the cell location.
     */
    private static String cdmaText(int sid, String operatorName) {
        Phone.grant(Phone.PERMISSIONS);
        List<Intent> broadcasts = Phone.startServiceAndListen();
        CdmaCellLocation location = new CdmaCellLocation();
        location.setCellLocationData(300, 0, 0, sid, 5);
        Phone.telephony().setCellLocation(location);
        Phone.update("310120", operatorName, TelephonyManager.NETWORK_TYPE_1xRTT, null,
                new CellSignalStrengthCdma(-80, -70, -120, -160, -1));
        return last(broadcasts).getStringExtra("textViewCdmaValue");
    }

    /**
     * The PLMN is split into MCC (its first three digits) and MNC (the rest), so it must have at
     * least three characters.
     */
    private static String gsmText(String plmn, String operatorName) {
        Phone.grant(Phone.PERMISSIONS);
        List<Intent> broadcasts = Phone.startServiceAndListen();
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(1234, 5678);
        Phone.telephony().setCellLocation(location);
        CellSignalStrengthGsm signal = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).setBer(0).build();
        CellIdentityGsm identity = CellIdentityGsmBuilder.newBuilder().setLac(1234).setCid(5678)
                .setMcc(plmn.substring(0, 3)).setMnc(plmn.substring(3)).build();
        Phone.update(plmn, operatorName, TelephonyManager.NETWORK_TYPE_EDGE,
                CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(identity).setCellSignalStrength(signal).build(), signal);
        return last(broadcasts).getStringExtra("textViewGsmValue");
    }

    @Test
    public void providerNamesComeFromTheDatabaseElseTheOperator() {
        // SID 4183 is in the provider database; BID 300 is also shown in hex as x12C.
        assertTrue(cdmaText(4183, "Carrier").endsWith("\nSID: 4183, NID: 5, BID: 300 (x12C)\nProvider: Sprint"));
        // SID 9999 finds no database row, so the operator name is shown instead.
        assertTrue(cdmaText(9999, "Carrier").endsWith("\nProvider: Carrier"));
        assertTrue(gsmText("310410", "Carrier").endsWith("\nProvider: AT&T (310410)"));
        // An unknown PLMN falls back to the operator name but still shows the PLMN.
        assertTrue(gsmText("310999", "Carrier").endsWith("\nProvider: Carrier (310999)"));
        // With an empty operator name, the fallback is "Unknown".
        assertTrue(gsmText("310999", "").endsWith("\nProvider: Unknown (310999)"));
    }

    @Test
    public void diagnosticsHoldTheDeviceProviderCountAndPrefsLines() {
        Phone.grant(Phone.PERMISSIONS);
        List<Intent> broadcasts = Phone.startServiceAndListen();
        // The preferences are set before the first update so that it already uses them;
        // metric_units and adjust_lte_ta together give the TA line in metres.
        Phone.prefs().edit().putBoolean("metric_units", true).putBoolean("adjust_lte_ta", true).commit();
        Phone.lteUpdate(5230, -95);

        String lte = last(broadcasts).getStringExtra("textViewLteValue");
        assertTrue(lte, lte.contains("\nTA: 10 (781 m)"));
        String diagnostics = last(broadcasts).getStringExtra("textViewDiagnosticsValue");
        assertTrue(diagnostics, diagnostics.contains("\nPhone type: GSM, SIM state: "));
        assertTrue(diagnostics, diagnostics.contains("\ndbProviders: 2\n"));
        assertTrue(diagnostics, diagnostics.contains("\n----- Prefs Start -----\n"));
        // show_hidden_data is not set in this test, yet the preferences dump shows it as true.
        assertTrue(diagnostics, diagnostics.contains("\nshow_hidden_data=true\n"));
        assertTrue(diagnostics, diagnostics.contains("\nmetric_units=true\n"));
        // With no NR registration, the 5G line reads NONE and UNKNOWN.
        assertTrue(diagnostics, diagnostics.contains("\n5G: NONE, FR: UNKNOWN\n"));
        // Without a data connection event, the broadcast carries no data connection status extra.
        assertNull(last(broadcasts).getStringExtra("statusDataConnection"));
    }
}

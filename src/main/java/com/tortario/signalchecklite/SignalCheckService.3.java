package com.tortario.signalchecklite;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.splunk.mint.u;

/**
 * Background service whose listener tracks data activity, data connection and service state. It
 * sends the resulting display strings and flags as extras on a single shared broadcast intent.
 */
public class SignalCheckService extends Service {

    SharedPreferences prefs;

    String networkTypeName = "";
    String serviceStateName;
    String dataConnectionStatus = "Unknown";
    String dataActivityStatus = "Unknown";

    int networkType;
    String operatorName;
    String operatorNumeric;

    a.k.a.a_2 broadcaster;
    Intent broadcastIntent;

    final String deviceName = Build.DEVICE;
    final int sdkInt = MyApplication.sdkInt;

    String[] valueParts;
    String connectedPrefix;
    String lteInfo;
    String gsmInfo;
    String cdmaInfo;
    String cdmaProvider;
    String dataProvider;
    String callsNote = "";
    String infoText = "";
    String caLabel = "";
    String bandwidthDetail;
    String lteBandLabel = "";
    String lteLabel = "LTE";
    String lastGci = "";

    int count = 0;
    int numericValue;
    int lastNetworkType = 0;
    // 999 means no service state has been seen yet
    int lastServiceState = 999;
    int cdmaSid = 0;
    int cdmaSidOld = 0;
    int cdmaDbm = 0;
    int evdoLevel = 0;
    int evdoDbm = 0;
    int lteRsrp = 999;
    int lteCqi2;
    int lteBand = 0;
    int lteBandGuess = 0;
    int lteBandCa = 0;

    boolean signalActive = false;
    boolean is800 = false;
    boolean isLte = false;
    boolean isLteOnly = false;
    boolean isEvdoOnly = false;

    int nrBand;
    String nrLabel;
    boolean isNr;

    // Reacts to changes in data activity, data connection and service state, and
    // updates the broadcast extras and the shown status strings for the network.
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onDataActivity(int direction) {
            switch (direction) {
                case TelephonyManager.DATA_ACTIVITY_NONE:
                    dataActivityStatus = ", Active";
                    break;
                case TelephonyManager.DATA_ACTIVITY_IN:
                    dataActivityStatus = ", Receiving";
                    break;
                case TelephonyManager.DATA_ACTIVITY_OUT:
                    dataActivityStatus = ", Sending";
                    break;
                case TelephonyManager.DATA_ACTIVITY_INOUT:
                    dataActivityStatus = ", Sending & Receiving";
                    break;
                case TelephonyManager.DATA_ACTIVITY_DORMANT:
                    dataActivityStatus = ", Idle";
                    break;
            }

            // The same intent is reused across callbacks, so this broadcast still carries the last
            // values of all other extras.
            broadcastIntent.putExtra("statusDataActivity", dataActivityStatus);
            broadcaster.d(broadcastIntent);
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            switch (state) {
                case TelephonyManager.DATA_DISCONNECTED:
                    dataConnectionStatus = "Inactive";
                    break;
                case TelephonyManager.DATA_CONNECTING:
                    dataConnectionStatus = "Connecting";
                    break;
                case TelephonyManager.DATA_CONNECTED:
                    dataConnectionStatus = "Active";
                    break;
                case TelephonyManager.DATA_SUSPENDED:
                    dataConnectionStatus = "Suspended";
                    break;
                case TelephonyManager.DATA_UNKNOWN:
                    dataConnectionStatus = "Unregistered";
                    break;
                // Codes without a case are shown with their numeric value.
                default:
                    dataConnectionStatus = "Unknown (" + state + ")";
                    break;
            }

            broadcastIntent.putExtra("statusDataConnection", dataConnectionStatus);
            // The activity text is cleared when the connection state changes, so an old activity
            // is not shown next to the new connection status.
            broadcastIntent.putExtra("statusDataActivity", "");
            broadcaster.d(broadcastIntent);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);

            int state = serviceState.getState();

            // The label is cleared on every callback, before the state filter below. Without this,
            // a CA label from an earlier multi-carrier state would survive into a single-carrier
            // or filtered event.
            caLabel = "";
            // Check if Carrier Aggregation is enabled

            // this method is API28+ (Android 9)+ specific
            if (sdkInt >= 28) {
                // The count in parentheses is the number of serving cells. The bracketed raw
                // values are added after it. For example, two cells of 20000 and 10000 kHz give
                // "(2) [20000][10000]".
                bandwidthDetail = "(" + serviceState.getCellBandwidths().length + ") ";

                // The CA label is built only when there is more than one cell and the
                // "show_lte_ca" preference is on. In every other case, even with several cells,
                // the detail becomes the count followed by "[N/A]".
                if ((serviceState.getCellBandwidths().length > 1) && (prefs.getBoolean("show_lte_ca", false))) {
                    caLabel = "\n" + serviceState.getCellBandwidths().length + "xCA: ";

                    for (int i = 0; i < serviceState.getCellBandwidths().length; i++) {
                        int carrierBandwidth = serviceState.getCellBandwidths()[i];
                        bandwidthDetail = bandwidthDetail + "[" + carrierBandwidth + "]";
                        // Cell bandwidths are reported in kHz, and integer division gives whole
                        // MHz. For example, 20000 becomes "20" and 1400 becomes "1". A value below
                        // 1000 gives "0", which is shown as "?". With cells of 20000 and 10000,
                        // caLabel becomes "\n2xCA: 20+10 MHz".
                        String carrierBandwidthMhz = String.valueOf(carrierBandwidth / 1000);
                        if (carrierBandwidthMhz.equals("0")) {
                            carrierBandwidthMhz = "?";
                        }
                        if (i == 0) { // primary channel
                            caLabel = caLabel + carrierBandwidthMhz;
                        } else { // secondary channel(s)
                            caLabel = caLabel + "+" + carrierBandwidthMhz;
                        }
                    }
                    caLabel = caLabel + " MHz";
                } else {
                    bandwidthDetail = bandwidthDetail + "[N/A]";
                }
            } else {
                bandwidthDetail = "[API<28]";
            }

            // only act on a changed state, or while the network is still connecting
            if (!((state == lastServiceState) && (!"Connecting..".equals(networkTypeName)))) {
                lastServiceState = state;
                switch (state) {
                    case ServiceState.STATE_IN_SERVICE:
                        serviceStateName = "IN_SERVICE";
                        signalActive = true;
                        // Regaining full service clears the LTE-only and EVDO-only flags set by
                        // the OUT_OF_SERVICE handling.
                        callsNote = "";
                        isLteOnly = false;
                        isEvdoOnly = false;

                        // telephone calls available
                        broadcastIntent.putExtra("signalActive", true);
                        broadcastIntent.putExtra("callsAvailable", true);
                        break;
                    case ServiceState.STATE_EMERGENCY_ONLY:
                        serviceStateName = "EMERGENCY_ONLY";
                        signalActive = true;
                        callsNote = "\nEmergency calls only";

                        // emergency telephone calls only
                        broadcastIntent.putExtra("signalActive", true);
                        broadcastIntent.putExtra("callsAvailable", false);
                        break;
                    case ServiceState.STATE_POWER_OFF:
                        serviceStateName = "POWER_OFF";
                        networkTypeName = "Mobile radio disabled";
                        // A networkType of 999 marks that no mobile network is present.
                        networkType = 999;
                        connectedPrefix = "";
                        cdmaProvider = "-";
                        cdmaSid = 0;
                        cdmaSidOld = 0;
                        lteInfo = "";
                        gsmInfo = "";
                        cdmaInfo = "";
                        dataProvider = "-";

                        cdmaDbm = 0;
                        evdoLevel = 0;
                        evdoDbm = 0;
                        // This reset sets RSRP to 0, while the field's initial value is 999.
                        lteRsrp = 0;
                        lteCqi2 = 0;
                        is800 = false;
                        isLte = false;
                        isLteOnly = false;
                        isEvdoOnly = false;
                        signalActive = false;
                        lteBand = 0;
                        lteBandGuess = 0;
                        lteBandCa = 0;
                        lteBandLabel = "";
                        lteLabel = "LTE";
                        isNr = false;
                        nrBand = 0;
                        nrLabel = "5G-NR";
                        lastGci = "";

                        callsNote = "\nTelephone calls unavailable";

                        operatorNumeric = serviceState.getOperatorNumeric();
                        operatorName = serviceState.getOperatorAlphaLong();

                        broadcastIntent.putExtra("signalActive", false);
                        // Only the CDMA and GSM texts carry the calls note. The EVDO, LTE and NR
                        // texts show the bare status.
                        broadcastIntent.putExtra("textViewCdmaValue", "Disabled" + callsNote);
                        broadcastIntent.putExtra("meterCdmaValue", 0);
                        broadcastIntent.putExtra("textViewGsmValue", "Disabled" + callsNote);
                        broadcastIntent.putExtra("meterGsmValue", 0);
                        broadcastIntent.putExtra("textViewEvdoValue", "Disabled");
                        broadcastIntent.putExtra("meterEvdoValue", 0);
                        broadcastIntent.putExtra("textViewNrValue", "Disabled");
                        broadcastIntent.putExtra("meterNrValue", 0);
                        broadcastIntent.putExtra("textViewLteValue", "Disabled");
                        broadcastIntent.putExtra("meterLteValue", 0);
                        broadcastIntent.putExtra("isLte", isLte);
                        broadcastIntent.putExtra("lteBand", 0);
                        broadcastIntent.putExtra("lteLabel", lteLabel);
                        broadcastIntent.putExtra("isNr", isNr);
                        broadcastIntent.putExtra("nrLabel", nrLabel);

                        // no telephone calls available
                        broadcastIntent.putExtra("callsAvailable", false);

                        break;
                    case ServiceState.STATE_OUT_OF_SERVICE:
                        serviceStateName = "OUT_OF_SERVICE";

                        // Losing voice service while LTE was up is treated as LTE-only data. The
                        // signal stays active and the LTE and NR values are kept, so only the GSM,
                        // CDMA and EVDO texts are set to "Disabled".
                        if (isLte) {
                            signalActive = true;
                            callsNote = "\nTelephone calls unavailable";

                            isLteOnly = true;
                            isEvdoOnly = false;

                            // telephone calls unavailable
                            broadcastIntent.putExtra("signalActive", true);
                            broadcastIntent.putExtra("callsAvailable", false);

                            operatorNumeric = serviceState.getOperatorNumeric();
                            operatorName = serviceState.getOperatorAlphaLong();

                            if (dataProvider != null) {
                                u.a("providerData", dataProvider);
                                com.bugsnag.android.i.a("network", "providerData", dataProvider);
                            } else {
                                u.a("providerData", "NULL");
                                com.bugsnag.android.i.a("network", "providerData", "NULL");
                            }

                            broadcastIntent.putExtra("textViewGsmValue", "Disabled");
                            broadcastIntent.putExtra("textViewCdmaValue", "Disabled");
                            broadcastIntent.putExtra("textViewEvdoValue", "Disabled");
                        }
                        // last network type was EVDO or eHRPD
                        else if ((lastNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_0) ||
                                (lastNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_A) ||
                                (lastNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_B) ||
                                (lastNetworkType == TelephonyManager.NETWORK_TYPE_EHRPD)) {

                            signalActive = true;
                            callsNote = "\nTelephone calls unavailable";

                            isLteOnly = false;
                            isEvdoOnly = true;

                            // no telephone calls available
                            broadcastIntent.putExtra("signalActive", true);
                            broadcastIntent.putExtra("callsAvailable", false);

                            if (dataProvider != null) {
                                u.a("providerData", dataProvider);
                                com.bugsnag.android.i.a("network", "providerData", dataProvider);
                            } else {
                                u.a("providerData", "NULL");
                                com.bugsnag.android.i.a("network", "providerData", "NULL");
                            }

                            broadcastIntent.putExtra("textViewGsmValue", "Disabled");
                            broadcastIntent.putExtra("textViewCdmaValue", "Disabled");
                            broadcastIntent.putExtra("textViewLteValue", "Disabled");
                            broadcastIntent.putExtra("textViewNrValue", "Disabled");
                        } else {
                            // If no data network survives, every field gets the same reset as in
                            // POWER_OFF. Only networkTypeName and the shown texts differ. Any new
                            // field should be reset in both places.
                            networkTypeName = "No mobile connection";
                            networkType = 999;
                            connectedPrefix = "";
                            cdmaProvider = "-";
                            cdmaSid = 0;
                            cdmaSidOld = 0;
                            lteInfo = "";
                            gsmInfo = "";
                            cdmaInfo = "";
                            dataProvider = "-";

                            cdmaDbm = 0;
                            evdoLevel = 0;
                            evdoDbm = 0;
                            lteRsrp = 0;
                            lteCqi2 = 0;
                            is800 = false;
                            isLte = false;
                            isLteOnly = false;
                            isEvdoOnly = false;
                            signalActive = false;
                            lteBand = 0;
                            lteBandGuess = 0;
                            lteBandCa = 0;
                            lteBandLabel = "";
                            lteLabel = "LTE";
                            isNr = false;
                            nrBand = 0;
                            nrLabel = "5G-NR";
                            lastGci = "";

                            callsNote = "\nTelephone calls unavailable";

                            operatorNumeric = serviceState.getOperatorNumeric();
                            operatorName = serviceState.getOperatorAlphaLong();

                            broadcastIntent.putExtra("signalActive", false);
                            broadcastIntent.putExtra("textViewCdmaValue", "No connection" + callsNote);
                            broadcastIntent.putExtra("meterCdmaValue", 0);
                            broadcastIntent.putExtra("textViewGsmValue", "No connection" + callsNote);
                            broadcastIntent.putExtra("meterGsmValue", 0);
                            broadcastIntent.putExtra("textViewEvdoValue", "No connection");
                            broadcastIntent.putExtra("meterEvdoValue", 0);
                            broadcastIntent.putExtra("textViewLteValue", "No connection");
                            broadcastIntent.putExtra("meterLteValue", 0);
                            broadcastIntent.putExtra("isLte", isLte);
                            broadcastIntent.putExtra("lteBand", 0);
                            broadcastIntent.putExtra("lteLabel", lteLabel);
                            broadcastIntent.putExtra("textViewNrValue", "No connection");
                            broadcastIntent.putExtra("meterNrValue", 0);
                            broadcastIntent.putExtra("isNr", isNr);
                            broadcastIntent.putExtra("nrLabel", nrLabel);

                            // no telephone calls available
                            broadcastIntent.putExtra("callsAvailable", false);
                        }
                        break;
                    // Any state code not handled above is logged together with isLte. It counts as
                    // an active signal, but calls are reported as unavailable.
                    default:
                        Log.w("SignalCheckLiteService", "ServiceState changed: UNKNOWN (" + state + "), isLte=" + isLte);
                        serviceStateName = "UNKNOWN (" + state + ")";
                        signalActive = true;
                        callsNote = "\nUnknown ServiceState [" + state + "]";

                        broadcastIntent.putExtra("signalActive", true);

                        // telephone calls unavailable
                        broadcastIntent.putExtra("callsAvailable", false);

                }

                // operator and 1x provider are only refreshed for the in service, emergency and unknown states
                if ((state != ServiceState.STATE_POWER_OFF) && (state != ServiceState.STATE_OUT_OF_SERVICE)) {
                    operatorNumeric = serviceState.getOperatorNumeric();
                    operatorName = serviceState.getOperatorAlphaLong();

                    // A null provider is recorded as the text "NULL".
                    if (cdmaProvider != null) {
                        u.a("provider1x", cdmaProvider);
                        com.bugsnag.android.i.a("network", "provider1x", cdmaProvider);

                    } else {
                        u.a("provider1x", "NULL");
                        com.bugsnag.android.i.a("network", "provider1x", "NULL");
                    }
                }

                broadcastIntent.putExtra("is800", is800);

                // This runs after the provider has been recorded, so null or empty values are
                // recorded as they came in. After this point the field is never null or empty.
                if ((cdmaProvider == null) || (cdmaProvider.length() == 0)) {
                    cdmaProvider = "-";
                }

                broadcastIntent.putExtra("textViewNetworkValue", connectedPrefix + networkTypeName);

                // The broadcast goes out once per processed state change. broadcastIntent is
                // reused, so it also carries every extra set by earlier events that was not
                // overwritten here.
                broadcaster.d(broadcastIntent);
            }

        }
    }

}

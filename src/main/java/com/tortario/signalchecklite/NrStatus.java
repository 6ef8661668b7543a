package com.tortario.signalchecklite;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

/**
 * The NR (5G NSA) state and frequency range of the phone's current ServiceState. The platform only
 * shows them in the ServiceState text ("nrState=CONNECTED", "mNrFrequencyRange=MMWAVE"), so they
 * are read from there.
 */
public class NrStatus {

    public static boolean hasNrConnection(TelephonyManager telephonyManager) {
        return "CONNECTED".equals(describeNrState(telephonyManager));
    }

    public static String describeNrState(TelephonyManager telephonyManager) {
        return readServiceStateValue(telephonyManager, "nrState=");
    }

    public static String describeFrequencyRange(TelephonyManager telephonyManager) {
        return readServiceStateValue(telephonyManager, "mNrFrequencyRange=");
    }

    /** The value after the label, or why it can't be read. */
    private static String readServiceStateValue(TelephonyManager telephonyManager, String label) {
        if (MyApplication.sdkInt < 29) return "N/A (API<29)";
        ServiceState serviceState;
        try {
            serviceState = telephonyManager.getServiceState();
        } catch (SecurityException e) {
            return "PERM-DENIED";
        }
        if (serviceState == null) return "Unknown";
        String text = serviceState.toString();
        int start = text.indexOf(label);
        if (start < 0) return "Unknown";
        start += label.length();
        int end = start;
        while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) end++;
        return text.substring(start, end);
    }
}

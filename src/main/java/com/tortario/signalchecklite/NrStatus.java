/*
 * Reads two hidden integer getters of the current ServiceState by name through reflection and
 * turns each value into a label from a fixed name array. hasNrConnection is true only when the
 * state label is exactly CONNECTED. Every failure becomes a text label rather than an exception,
 * so callers can show the result as it is.
 */
package com.tortario.signalchecklite;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * The NR (5G NSA) state and frequency range of the phone's current ServiceState. The platform
 * hides getNrState() and getNrFrequencyRange() from apps, so they are called by reflection.
 */
public class NrStatus {

    /**
     * Indexed directly by the getter's return value, so a value of 3 reads as CONNECTED and the
     * order of the names matters.
     */
    private static final String[] NR_STATES = {"NONE", "RESTRICTED", "NOT_RESTRICTED", "CONNECTED"};
    private static final String[] FREQUENCY_RANGES = {"UNKNOWN", "LOW", "MID", "HIGH", "MMWAVE"};

    /**
     * Any other label, including N/A, PERM-DENIED and Unknown, counts as no connection.
     */
    public static boolean hasNrConnection(TelephonyManager telephonyManager) {
        return "CONNECTED".equals(describeNrState(telephonyManager));
    }

    public static String describeNrState(TelephonyManager telephonyManager) {
        return readServiceStateValue(telephonyManager, "getNrState", NR_STATES);
    }

    public static String describeFrequencyRange(TelephonyManager telephonyManager) {
        return readServiceStateValue(telephonyManager, "getNrFrequencyRange", FREQUENCY_RANGES);
    }

    /** The name of the value that the getter returns, or why it can't be read. */
    private static String readServiceStateValue(TelephonyManager telephonyManager, String getter, String[] names) {
        // Below level 29 no call is made at all.
        if (MyApplication.sdkInt < 29) return "N/A (API<29)";
        ServiceState serviceState;
        try {
            // getServiceState throws SecurityException when the app lacks the permission it needs.
            serviceState = telephonyManager.getServiceState();
        } catch (SecurityException e) {
            return "PERM-DENIED";
        }
        if (serviceState == null) return "Unknown";
        int value;
        try {
            Method method = serviceState.getClass().getMethod(getter);
            // A missing or inaccessible method, an exception inside it, or a null result (where
            // unboxing throws) all end in the catch below as Unknown.
            value = (Integer) method.invoke(serviceState);
        } catch (Exception e) {
            return "Unknown";
        }
        // A value that has no name, such as -1 or 5, is shown as its number.
        return (value >= 0 && value < names.length) ? names[value] : String.valueOf(value);
    }
}

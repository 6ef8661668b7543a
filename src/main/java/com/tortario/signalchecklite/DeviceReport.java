/*
 * Builds a four-line text from what TelephonyManager and the display metrics report: phone type
 * and SIM state, network and SIM countries with roaming, data state with the active modem count,
 * then screen size and density.
 */
package com.tortario.signalchecklite;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class DeviceReport {

    /**
     * The device lines of the diagnostics text: what the phone reports of itself, its SIM and the
     * network that the other diagnostics lines don't hold.
     */
    public static String describe(Context context, int sdkVersion) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        StringBuilder text = new StringBuilder();
        // Only phone type and SIM state are turned into words; every other value is appended as
        // the platform returns it, so data state prints as a raw number and roaming as true or
        // false.
        text.append("Phone type: ").append(phoneType(telephonyManager.getPhoneType()));
        text.append(", SIM state: ").append(simState(telephonyManager.getSimState()));
        text.append("\nCountry: network ").append(telephonyManager.getNetworkCountryIso())
                .append(", SIM ").append(telephonyManager.getSimCountryIso());
        text.append(", Roaming: ").append(telephonyManager.isNetworkRoaming());
        text.append("\nData state: ").append(telephonyManager.getDataState());
        // getActiveModemCount exists only from API 30, so on older levels the third line ends
        // after the data state; the caller passes in the level to test.
        if (sdkVersion >= 30) text.append(", Modems: ").append(telephonyManager.getActiveModemCount());
        // Pixel size and density come from the context's DisplayMetrics, giving text such as
        // "1080x2340 @ 440 dpi".
        text.append("\nScreen: ").append(metrics.widthPixels).append("x").append(metrics.heightPixels)
                .append(" @ ").append(metrics.densityDpi).append(" dpi");
        return text.toString();
    }

    private static String phoneType(int type) {
        switch (type) {
            case TelephonyManager.PHONE_TYPE_GSM: return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA: return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP: return "SIP";
            case TelephonyManager.PHONE_TYPE_NONE: return "None";
            // A type not matched above is still shown, as "Unknown (n)" with its number, so the
            // text never drops a value.
            default: return "Unknown (" + type + ")";
        }
    }

    private static String simState(int state) {
        switch (state) {
            case TelephonyManager.SIM_STATE_READY: return "Ready";
            case TelephonyManager.SIM_STATE_ABSENT: return "Absent";
            case TelephonyManager.SIM_STATE_PIN_REQUIRED: return "PIN required";
            case TelephonyManager.SIM_STATE_PUK_REQUIRED: return "PUK required";
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED: return "Network locked";
            // States not listed, such as not ready or card error, land here and print with their
            // number.
            default: return "Unknown (" + state + ")";
        }
    }
}

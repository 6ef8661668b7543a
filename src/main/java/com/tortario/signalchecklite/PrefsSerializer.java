/*
 * Turns all the entries of a SharedPreferences file into one text, sorted by key through a
 * TreeMap, so the output doesn't depend on the map's own order.
 */
package com.tortario.signalchecklite;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;

public class PrefsSerializer {

    /** Every stored preference, sorted by key, each on a line of its own as "key=value". */
    public static String serialize(SharedPreferences prefs) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, ?> entry : new TreeMap<>(prefs.getAll()).entrySet()) {
            // Each entry starts with a newline, so the text begins with one and empty preferences
            // give an empty string; the keys vip_sub=2 and diag_username=tester become
            // "\ndiag_username=tester\nvip_sub=2".
            text.append('\n').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }
}

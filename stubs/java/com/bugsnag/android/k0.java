// Stand-in for a Bugsnag error event (see o): the error and the metadata it carries.
package com.bugsnag.android;

import java.util.Map;
import java.util.TreeMap;

public class k0 {
    final Throwable error;
    final Map<String, Map<String, Object>> metadata = new TreeMap<>();

    k0(Throwable error, Map<String, Map<String, Object>> metadata) {
        this.error = error;
        for (Map.Entry<String, Map<String, Object>> section : metadata.entrySet()) {
            this.metadata.put(section.getKey(), new TreeMap<>(section.getValue()));
        }
    }

    /** Adds a metadata value under a section of this event. */
    public void a(String section, String key, Object value) {
        put(metadata, section, key, value);
    }

    static void put(Map<String, Map<String, Object>> metadata, String section, String key, Object value) {
        Map<String, Object> values = metadata.get(section);
        if (values == null) {
            values = new TreeMap<>();
            metadata.put(section, values);
        }
        values.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder report = new StringBuilder("Unhandled error: " + error);
        for (Map.Entry<String, Map<String, Object>> section : metadata.entrySet()) {
            for (Map.Entry<String, Object> value : section.getValue().entrySet()) {
                report.append('\n').append(section.getKey()).append('.').append(value.getKey())
                        .append(": ").append(value.getValue());
            }
        }
        return report.toString();
    }
}

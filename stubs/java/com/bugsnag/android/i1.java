// Stand-in for Bugsnag's on-error callback (see o).
package com.bugsnag.android;

public interface i1 {
    /** Runs before an error is reported; false drops the report. */
    boolean a(k0 event);
}

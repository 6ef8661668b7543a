/*
 * Sends one diagnostics query on a background thread and shows the outcome as a long toast. post()
 * sends the query as a form POST, and a failed post hands the same text to
 * SavedDiagnosticsSender.save for a later try. SavedDiagnosticsSender also calls post(), so both
 * share the URL, the timeouts and the rule that only a 2xx answer counts as delivered.
 */
package com.tortario.signalchecklite;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts one diagnostics report off the main thread. A report that can't be delivered is saved
 * for SavedDiagnosticsSender to send later.
 */
public class DiagnosticsSender extends AsyncTask<String, Void, String> {
    private static final String TAG = "SignalCheckLiteDiag";
    /**
     * Used for the URL resource on the worker thread in doInBackground and for the toast on the
     * main thread in onPostExecute.
     */
    private final Context context;

    public DiagnosticsSender(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... queries) {
        // Only the first argument is sent, so execute must be given the query as its first
        // element.
        if (post(context, queries[0])) return "Diagnostics sent. Thank you!";
        try {
            // If saving throws IOException, for example because the report folder can't be
            // created, the user is told that nothing was kept.
            SavedDiagnosticsSender.save(queries[0]);
            return "Unable to send diagnostics now; the report was saved and will be sent later.";
        } catch (IOException e) {
            Log.e(TAG, "Unable to save diagnostics: " + e);
            return "Unable to send or save diagnostics.";
        }
    }

    @Override
    protected void onPostExecute(String outcome) {
        // Runs on the main thread with the message that doInBackground returned, so every path
        // ends in exactly one toast.
        Toast.makeText(context, outcome, Toast.LENGTH_LONG).show();
    }

    /** Posts the form-encoded query to the diagnostics URL; true when the server took it. */
    static boolean post(Context context, String query) {
        HttpURLConnection connection = null;
        try {
            // The query is encoded first so that the fixed streaming length is its byte count; a
            // query with non-ASCII characters has more bytes than chars.
            byte[] body = query.getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(context.getString(R.string.diagnostics_url)).openConnection();
            // Up to 15 s to connect plus 30 s waiting for data, so a single post can hold the
            // worker for about 45 s before it fails.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // A 4xx or 5xx answer returns false, so the caller saves the report or keeps it.
            return code >= 200 && code < 300;
        } catch (IOException e) {
            Log.w(TAG, "Diagnostics not delivered: " + e);
            return false;
        } finally {
            // Runs on every path once a connection object exists, including after a failed write.
            if (connection != null) connection.disconnect();
        }
    }
}

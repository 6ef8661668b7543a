/*
 * Keeps undelivered diagnostics queries as files in one folder on external storage and later posts
 * them through DiagnosticsSender.post. save writes one query per file and getSavedReports lists
 * the files in name order. doInBackground posts each one in turn and deletes only the reports that
 * were delivered. onPostExecute shows the outcome as a toast, or nothing when doInBackground
 * returned null.
 */
package com.tortario.signalchecklite;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends the diagnostics reports saved on external storage off the main thread, deleting each one
 * that is delivered. The argument says whether the user asked for this send: only then is an
 * outcome shown when nothing was saved.
 */
public class SavedDiagnosticsSender extends AsyncTask<Boolean, Void, String> {
    private final Context context;

    public SavedDiagnosticsSender(Context context) {
        this.context = context;
    }

    private static File reportFolder() {
        // Both save and the sending loop go through this method, so they work on the same files.
        return new File(Environment.getExternalStorageDirectory(), "SignalCheckLite/diagnostics");
    }

    /** The saved report files, oldest first. */
    public static List<File> getSavedReports() {
        List<File> reports = new ArrayList<>();
        // listFiles returns null when the folder doesn't exist or can't be read, which is treated
        // as no reports; subfolders are skipped.
        File[] files = reportFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) reports.add(file);
            }
        }
        // Files sort by path, and each name starts with its save time in milliseconds, so name
        // order is time order as long as those times have the same number of digits.
        Collections.sort(reports);
        return reports;
    }

    static void save(String query) throws IOException {
        File folder = reportFolder();
        // A failed mkdirs is turned into an IOException, which DiagnosticsSender reports as unable
        // to save.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Can't create " + folder);
        // createTempFile adds a unique part to the name, so two saves in the same millisecond get
        // separate files.
        File report = File.createTempFile("report-" + System.currentTimeMillis() + "-", ".txt", folder);
        try (OutputStream out = new FileOutputStream(report)) {
            out.write(query.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    protected String doInBackground(Boolean... userAsked) {
        List<File> reports = getSavedReports();
        // When nothing is saved, an automatic run returns null and shows no toast, while a run the
        // user asked for says so.
        if (reports.isEmpty()) return userAsked[0] ? "No saved diagnostics to send." : null;
        int sent = 0;
        for (File report : reports) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(report), StandardCharsets.UTF_8))) {
                // Only the first line is read back as the query; an empty file gives null and is
                // neither posted nor deleted.
                String query = reader.readLine();
                // A report counts as sent only when it was both posted and deleted; a failed post
                // keeps the file for the next run. The posts run one after another on this thread.
                if (query != null && DiagnosticsSender.post(context, query) && report.delete()) sent++;
            } catch (IOException e) {
                // unreadable now; it stays saved for the next try
            }
        }
        // For example, 3 saved reports with 2 delivered give "Sent 2 of 3 saved diagnostics
        // report(s); the rest stay saved."
        if (sent == reports.size()) return "Sent " + sent + " saved diagnostics report(s).";
        return "Sent " + sent + " of " + reports.size() + " saved diagnostics report(s); the rest stay saved.";
    }

    @Override
    protected void onPostExecute(String outcome) {
        if (outcome != null) Toast.makeText(context, outcome, Toast.LENGTH_LONG).show();
    }
}

/*
 * Drives the diagnostics report from the About dialog through to a local ReportServer, which
 * stores each posted body as a file in a temporary folder. The server listens on the port of the
 * app's diagnostics_url. When no server is started, the send fails and the app keeps the report,
 * and a later "Send Saved Only" delivers it. Sending runs on AsyncTask's serial executor, so every
 * tap is followed by awaitSenders before the results are checked.
 */
package com.tortario.signalchecklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class SendDiagnosticsTest {
    /**
     * Deleted after each test, so reports never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null in tests that never start it; those sends find no listener and fail.
     */
    private HttpServer server;
    /**
     * Each received report is one file here, so onlyReport can count them.
     */
    private File received;

    @Before
    public void setUp() throws IOException {
        received = folder.newFolder("reports");
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the listener at once; the null check covers tests that never started
        // a server.
        if (server != null) server.stop(0);
    }

    private void startServer() throws IOException {
        // The port is taken from the app's own URL, so the app posts to this server without any
        // change.
        server = ReportServer.start(Uri.parse(Phone.app().getString(R.string.diagnostics_url)).getPort(), received);
    }

    /** Runs the tap, waits for the senders it queued on AsyncTask's serial executor, then runs their results. */
    private static void awaitSenders() throws InterruptedException {
        Phone.idle();
        // The latch task is queued behind the senders, and the serial executor runs tasks in
        // order, so it counts down only after they finish.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // A sender still running after 60 seconds fails the test instead of hanging it.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // The second idle runs what the senders posted back to the main looper, such as their
        // toasts.
        Phone.idle();
    }

    /**
     * Collects EditTexts depth-first in child order; send() relies on this order, with the user
     * field first and the reason second.
     */
    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** About, then its "Send Diagnostics" button; the dialog it opens, or the one still on top. */
    private static AlertDialog openSendDialog(SignalCheckActivity activity) {
        SignalCheckActivityTest.select(activity, R.id.menuAbout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static SignalCheckActivity startWithUpdate() {
        SignalCheckActivity activity = SignalCheckActivityTest.start();
        SignalCheckActivityTest.lteUpdate();
        return activity;
    }

    private static void send(AlertDialog dialog, String user, String reason) throws InterruptedException {
        // With fewer than two fields in the dialog, the get calls below throw.
        List<EditText> fields = fields(dialog.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText(user);
        fields.get(1).setText(reason);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitSenders();
    }

    private String onlyReport() throws IOException {
        File[] reports = received.listFiles();
        assertEquals(1, reports.length);
        return new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sendPostsTheReportAndRemembersTheUser() throws Exception {
        Phone.grant(Phone.PERMISSIONS);
        startServer();
        SignalCheckActivity activity = startWithUpdate();
        send(openSendDialog(activity), "tester", "no LTE");

        // Prefixing "?" lets Uri parse the form-encoded body as a query, so each field is read by
        // name.
        Uri report = Uri.parse("?" + onlyReport());
        // The subject is assembled from bracketed parts (a number, the build number and the user)
        // followed by the reason.
        assertEquals("[SDR][46307][" + MyApplication.buildNumber + "][tester] no LTE", report.getQueryParameter("subject"));
        assertEquals("tester", report.getQueryParameter("User"));
        assertTrue(report.getQueryParameter("diagnostics").contains("\ndbProviders: 2\n"));
        assertEquals("Diagnostics sent. Thank you!", ShadowToast.getTextOfLatestToast());
        assertEquals("tester", Phone.app().getSharedPreferences(Phone.app().getString(R.string.sharedprefsname),
                Context.MODE_PRIVATE).getString("diag_username", null));
        // A report that was posted is not kept for a later resend.
        assertTrue(SavedDiagnosticsSender.getSavedReports().isEmpty());
    }

    @Test
    public void aReportThatCantBeSentIsSavedAndSentLater() throws Exception {
        Phone.grant(Phone.PERMISSIONS);
        SignalCheckActivity activity = startWithUpdate();
        send(openSendDialog(activity), "tester", "no LTE");
        assertEquals(1, SavedDiagnosticsSender.getSavedReports().size());

        AlertDialog dialog = openSendDialog(activity);
        // The neutral button's label carries the count of saved reports.
        assertEquals("Send Saved Only (1)", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The server starts only now, so the saved report is the only file it receives.
        startServer();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        awaitSenders();
        // The problem text typed on the failed send is carried in the saved report's UserProblem
        // field.
        assertEquals("no LTE", Uri.parse("?" + onlyReport()).getQueryParameter("UserProblem"));
        assertTrue(SavedDiagnosticsSender.getSavedReports().isEmpty());
        assertEquals("Sent 1 saved diagnostics report(s).", ShadowToast.getTextOfLatestToast());

        dialog = openSendDialog(activity);
        assertEquals("Send Saved Only (0)", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // With nothing saved, the button shows (0) and is disabled.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
    }

    @Test
    public void withoutStoragePermissionTheDialogStaysClosed() {
        // Every granted permission is listed here, and none of them is a storage permission.
        Phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET);
        SignalCheckActivity activity = SignalCheckActivityTest.start();
        SignalCheckActivityTest.select(activity, R.id.menuAbout);
        Dialog about = ShadowDialog.getLatestDialog();
        ((AlertDialog) about).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.idle();
        // The About dialog is still the latest, so the send dialog never opened; a toast names the
        // missing permission instead.
        assertSame(about, ShadowDialog.getLatestDialog());
        assertEquals(Phone.app().getString(R.string.perm_denied_storage), ShadowToast.getTextOfLatestToast());
    }
}

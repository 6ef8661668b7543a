/*
 * Displays live mobile and Wi-Fi signal readings that a background service pushes to this screen
 * as local broadcasts. onCreate starts SignalCheckService, shows a waiting dialog, and binds the
 * views; onResume clears them, restarts the service and registers statusReceiver; onPause
 * unregisters it. Each broadcast fills the text and meter views, then decides which technology
 * rows to show and sets the action bar subtitle from the data connection state. A menu toggle
 * swaps the main scroll view for a diagnostics view built from the last broadcast plus logcat. The
 * About dialog leads to a permission-gated form that sends a report through DiagnosticsSender and
 * SavedDiagnosticsSender.
 */
package com.tortario.signalchecklite;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermission;
import com.intentfilter.androidpermissions.models.DeniedPermissions;
import com.splunk.mint.Mint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

public class SignalCheckActivity extends AppCompatActivity {
    /**
     * Copied from MyApplication when the activity is constructed. It is compared with the stored
     * "changelog_version" so the change log shows once per build, and it is embedded in the
     * diagnostics subject.
     */
    final int buildNumber = MyApplication.buildNumber;
    private String appName;
    private String buildDate;
    /**
     * The same editor is reused for every write, and each put is followed by apply().
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Intent serviceIntent;
    private TextView labelCdma, labelEvdo, valueCdma, valueEvdo, labelGsm, valueGsm, labelLte, valueLte, labelWifi, valueWifi, valueNetwork;
    private TextView diagnosticsTextView;
    private String lteLabel = "LTE";
    /**
     * These four flags are overwritten on every broadcast; a missing extra reads as false, which
     * hides the matching row.
     */
    private boolean isGsm = false;
    private boolean is800 = false;
    private boolean isLte = false;
    private boolean isNr = false;
    private ProgressBar meterCdma, meterEvdo, meterGsm, meterLte, meterNr, meterWifi;
    private TextView labelNr, valueNr;
    private String nrLabel = "5G-NR";
    private boolean signalActive;
    private String netType;
    private int lteBand;
    private boolean dataActive;
    /**
     * Created and shown in onCreate, then dismissed by the first broadcast or by onPause,
     * whichever comes first.
     */
    private AlertDialog waitingDialog;
    private ActionBar actionBar;
    private LocalBroadcastManager broadcastManager;
    /**
     * True while the diagnostics scroll view replaces the main one. The receiver, onBackPressed
     * and onPrepareOptionsMenu all read it, so every toggle must update this field together with
     * both scroll views.
     */
    private boolean diagnosticsShown;
    private PermissionManager permissionManager;
    /**
     * Holds the latest diagnostics text from the service and stays null until the first broadcast
     * arrives.
     */
    private String diagnosticsText;
    private ScrollView scrollViewMain, scrollViewDiagnostics;
    /**
     * Runs on the main thread for each UPDATED broadcast. It is registered only in onResume, after
     * onCreate has bound every view field it touches. It writes all values first, then reads the
     * meters back to decide visibility, so the two phases must stay in this order.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            valueNetwork.setText(intent.getStringExtra("textViewNetworkValue"));
            valueCdma.setText(intent.getStringExtra("textViewCdmaValue"));
            // A missing int extra defaults to 0, and the visibility checks below treat that as no
            // signal.
            meterCdma.setProgress(intent.getIntExtra("meterCdmaValue", 0));
            valueEvdo.setText(intent.getStringExtra("textViewEvdoValue"));
            meterEvdo.setProgress(intent.getIntExtra("meterEvdoValue", 0));
            valueGsm.setText(intent.getStringExtra("textViewGsmValue"));
            meterGsm.setProgress(intent.getIntExtra("meterGsmValue", 0));
            valueLte.setText(intent.getStringExtra("textViewLteValue"));
            meterLte.setProgress(intent.getIntExtra("meterLteValue", 0));
            valueNr.setText(intent.getStringExtra("textViewNrValue"));
            meterNr.setProgress(intent.getIntExtra("meterNrValue", 0));
            valueWifi.setText(intent.getStringExtra("textViewWifiValue"));
            meterWifi.setProgress(intent.getIntExtra("meterWifiValue",0));
            diagnosticsText=intent.getStringExtra("textViewDiagnosticsValue");
            isGsm = intent.getBooleanExtra("isGsm", false);
            is800 = intent.getBooleanExtra("is800", false);
            isLte = intent.getBooleanExtra("isLte", false);
            isNr = intent.getBooleanExtra("isNr", false);
            signalActive = intent.getBooleanExtra("signalActive", false);
            netType = intent.getStringExtra("netType");
            lteBand = intent.getIntExtra("lteBand", 0);
            // These labels take the raw extras and may become null if the service omits them;
            // onResume restores the defaults.
            lteLabel = intent.getStringExtra("lteLabel");
            nrLabel = intent.getStringExtra("nrLabel");
            // Records whether any CDMA, EV-DO or LTE row became visible. NR and Wi-Fi do not
            // count. If none did on a non-GSM device, the CDMA row is reused as a generic "Mobile"
            // placeholder below.
            boolean signalLabelled = false;

            // adjust visibility of the mobile signal labels and progress bars
            if (meterCdma.getProgress() <= 0) {
                labelCdma.setVisibility(View.GONE);
                meterCdma.setVisibility(View.GONE);
                valueCdma.setVisibility(View.GONE);
            } else {
                // The is800 flag only changes the label text; visibility still depends on the
                // meter.
                if (is800) labelCdma.setText("1X 800");
                else labelCdma.setText("1xRTT");
                labelCdma.setVisibility(View.VISIBLE);
                meterCdma.setVisibility(View.VISIBLE);
                valueCdma.setVisibility(View.VISIBLE);
                signalLabelled = true;
            }
            if (meterEvdo.getProgress() <= 0) {
                labelEvdo.setVisibility(View.GONE);
                meterEvdo.setVisibility(View.GONE);
                valueEvdo.setVisibility(View.GONE);
            } else {
                // Checks the network text set at the top of this method, so a network value
                // containing "LTE" or "eHRPD" relabels the EV-DO row as eHRPD.
                if (valueNetwork.getText().toString().contains("eHRPD") || valueNetwork.getText().toString().contains("LTE"))
                {
                    labelEvdo.setText("eHRPD");
                } else {
                    labelEvdo.setText("EV-DO");
                }
                labelEvdo.setVisibility(View.VISIBLE);
                meterEvdo.setVisibility(View.VISIBLE);
                valueEvdo.setVisibility(View.VISIBLE);
                signalLabelled = true;
            }

            // The LTE row depends only on the isLte flag, not on the meter, so it can show with an
            // empty bar.
            if (!isLte) {
                labelLte.setVisibility(View.GONE);
                meterLte.setVisibility(View.GONE);
                valueLte.setVisibility(View.GONE);
            } else {
                labelLte.setText(lteLabel);
                labelLte.setVisibility(View.VISIBLE);
                meterLte.setVisibility(View.VISIBLE);
                valueLte.setVisibility(View.VISIBLE);
                signalLabelled = true;
            }

            // NR needs both the flag and a positive meter. For example, isNr true with
            // meterNrValue 0 still hides the row.
            if (!isNr || meterNr.getProgress() <= 0) {
                labelNr.setVisibility(View.GONE);
                meterNr.setVisibility(View.GONE);
                valueNr.setVisibility(View.GONE);
            } else {
                labelNr.setText(nrLabel);
                labelNr.setVisibility(View.VISIBLE);
                meterNr.setVisibility(View.VISIBLE);
                valueNr.setVisibility(View.VISIBLE);
            }

            if (meterWifi.getProgress() <= 0) {
                labelWifi.setVisibility(View.GONE);
                meterWifi.setVisibility(View.GONE);
                valueWifi.setVisibility(View.GONE);
            } else {
                labelWifi.setVisibility(View.VISIBLE);
                meterWifi.setVisibility(View.VISIBLE);
                valueWifi.setVisibility(View.VISIBLE);
            }

            // Example: a non-GSM device reports 0 for CDMA and EV-DO and isLte false. Nothing was
            // labelled, so the CDMA row shows as "Mobile" with an empty meter rather than leaving
            // no mobile row at all.
            if (!signalLabelled && !isGsm) {
                labelCdma.setText("Mobile");
                labelCdma.setVisibility(View.VISIBLE);
                meterCdma.setVisibility(View.VISIBLE);
                valueCdma.setVisibility(View.VISIBLE);
            }

            if (isGsm) {
                // The technology name from netType is used only for a connected GSM-family network
                // with no LTE or NR; otherwise the row is labelled "Mobile".
                if (valueNetwork.getText().toString().startsWith("Connected to") && !isLte && !isNr)
                {
                    labelGsm.setText(netType);
                } else {
                    labelGsm.setText("Mobile");
                }
                // hide GSM data if LTE or NR data present
                if (!isNr && !isLte) {
                    labelGsm.setVisibility(View.VISIBLE);
                    meterGsm.setVisibility(View.VISIBLE);
                    valueGsm.setVisibility(View.VISIBLE);
                } else {
                    labelGsm.setVisibility(View.GONE);
                    meterGsm.setVisibility(View.GONE);
                    valueGsm.setVisibility(View.GONE);
                }
            } else {
                labelGsm.setVisibility(View.GONE);
                meterGsm.setVisibility(View.GONE);
                valueGsm.setVisibility(View.GONE);
            }

            if (meterWifi.getProgress() > 0) { dataActive = false; }

            // The subtitle changes only when the service includes statusDataConnection; without
            // it, the previous subtitle stays.
            if (intent.getStringExtra("statusDataConnection")!=null) {
                if ("Active".equals(intent.getStringExtra("statusDataConnection"))) {
                    // For an Active connection, the service must also send statusDataActivity,
                    // because contains() is called on it directly. The "&" test comes first, so a
                    // combined value such as one containing both "Sending" and "Receiving" with
                    // "&" shows "Send & Rcvg" instead of matching "Sending". Any value matching
                    // none of the tests shows Idle, still in green.
                    if (intent.getStringExtra("statusDataActivity").contains("&")) {
                        actionBar.setSubtitle(HtmlCompat.fromHtml("<font color=\"#00FF00\">Mobile Data: Send & Rcvg</font>", HtmlCompat.FROM_HTML_MODE_COMPACT));
                        dataActive = true;
                    } else if (intent.getStringExtra("statusDataActivity").contains("Sending")) {
                        actionBar.setSubtitle(HtmlCompat.fromHtml("<font color=\"#00FF00\">Mobile Data: Sending</font>", HtmlCompat.FROM_HTML_MODE_COMPACT));
                        dataActive = true;
                    } else if (intent.getStringExtra("statusDataActivity").contains("Receiving")) {
                        actionBar.setSubtitle(HtmlCompat.fromHtml("<font color=\"#00FF00\">Mobile Data: Receiving</font>", HtmlCompat.FROM_HTML_MODE_COMPACT));
                        dataActive = true;
                    } else if (intent.getStringExtra("statusDataActivity").contains("Active")) {
                        actionBar.setSubtitle(HtmlCompat.fromHtml("<font color=\"#00FF00\">Mobile Data: Active</font>", HtmlCompat.FROM_HTML_MODE_COMPACT));
                        dataActive = true;
                    } else {
                        actionBar.setSubtitle(HtmlCompat.fromHtml("<font color=\"#00FF00\">Mobile Data: Idle</font>", HtmlCompat.FROM_HTML_MODE_COMPACT));
                        dataActive = true;
                    }
                }
                else if ("Connecting".equals(intent.getStringExtra("statusDataConnection"))) {
                    actionBar.setSubtitle(HtmlCompat.fromHtml("<font color=\"#FFFF00\">Mobile Data: Connecting</font>", HtmlCompat.FROM_HTML_MODE_COMPACT));
                    dataActive = false;
                }
                else if ("Suspended".equals(intent.getStringExtra("statusDataConnection"))) {
                    actionBar.setSubtitle(HtmlCompat.fromHtml("<font color=\"#FFFF00\">Mobile Data: Suspended</font>", HtmlCompat.FROM_HTML_MODE_COMPACT));
                    dataActive = false;
                }
                else if ("Unregistered".equals(intent.getStringExtra("statusDataConnection"))) {
                    actionBar.setSubtitle(HtmlCompat.fromHtml("<font color=\"#FF0000\">Mobile Data: Unregistered</font>", HtmlCompat.FROM_HTML_MODE_COMPACT));
                    dataActive = false;
                }
                else {
                    actionBar.setSubtitle(HtmlCompat.fromHtml("<font color=\"#FF0000\">Mobile Data: Inactive</font>", HtmlCompat.FROM_HTML_MODE_COMPACT));
                    dataActive = false;
                }
            }

            // Called on every broadcast, so the waiting dialog disappears as soon as the first
            // data arrives.
            if (waitingDialog != null) waitingDialog.dismiss();
            // While diagnostics are visible, each broadcast re-reads logcat, so the view keeps
            // refreshing with the live state.
            if (diagnosticsShown) {
                diagnosticsTextView.setText(diagnosticsText+"\nLOGCAT:\n"+ LogcatReader.readLogcat());
                scrollViewMain.setVisibility(View.GONE);
                scrollViewDiagnostics.setVisibility(View.VISIBLE);
            } else {
                scrollViewDiagnostics.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Uses the application context so the toast does not depend on this activity's window.
     */
    private void showToast(final String toast) {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts the HTML change-log resource to spans and adds clickable web URLs. The message
     * TextView is looked up only after show(), once the dialog's layout exists, so its movement
     * method can make the links respond to taps.
     */
    private void showChangeLog() {
        Spanned logText = HtmlCompat.fromHtml(getString(R.string.changelog), HtmlCompat.FROM_HTML_MODE_COMPACT);
        SpannableString s = new SpannableString(logText);
        Linkify.addLinks(s, Linkify.WEB_URLS);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(appName+" Recent Changes");
        alertDialogBuilder.setMessage(s);
        alertDialogBuilder.setNegativeButton("Close",null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Wraps the data between separator lines, then packs it with the user fields into one
     * URL-encoded query string. That string goes to DiagnosticsSender, and SavedDiagnosticsSender
     * is then started with false. Example: data "abc" becomes "-\n" plus a line of '=' characters,
     * then "abc", then another such line.
     */
    private void sendDiagnostics(String username, String comment, String data) {
        // build the diagnostics report body
        String dataSeparator = "-\n====================\n", dataTerminator="\n====================\n";
        // Only one section is appended, so the builder just joins the separators with the data.
        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append(dataSeparator+data+dataTerminator);
        // build the report query parameters
        DateFormat df = DateFormat.getDateTimeInstance();
        Uri.Builder builder = new Uri.Builder();
        // The subject takes the form "[SDR][46307][<build>][<username>] <comment>". For example,
        // build 463, user "sam" and comment "drops" give "[SDR][46307][463][sam] drops".
        builder.appendQueryParameter("email", "diagnostics@mail.example")
                .appendQueryParameter("subject", "[SDR][46307]["+buildNumber+"]["+username+"] "+comment)
                .appendQueryParameter("Submitted", df.format(new Date()))
                .appendQueryParameter("User", username)
                .appendQueryParameter("UserProblem", comment)
                .appendQueryParameter("diagnostics", bodyBuilder.toString());
        // Builds a URI that has only query parameters and keeps the percent-encoded query part, as
        // in "email=...&subject=...", with no scheme or path.
        String query = builder.build().getEncodedQuery();
        Toast.makeText(getApplicationContext(),"Sending diagnostics...", Toast.LENGTH_LONG).show();
        // send the report
        DiagnosticsSender diagnosticsSender = new DiagnosticsSender(getApplicationContext());
        diagnosticsSender.execute(query);
        // attempt to send saved diagnostics if any are stored locally
        SavedDiagnosticsSender savedDiagnosticsSender = new SavedDiagnosticsSender(getApplicationContext());
        // The "Send Saved Only" button starts this same sender with true instead of false.
        savedDiagnosticsSender.execute(false);
    }

    // launch link to SignalCheck Pro in Google Play store
    public void launchMarket(View view){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.example.proapp")));
        } catch (Exception anfe) {
            Log.e(getClass().getSimpleName(),"Error launching link to SignalCheck in Market.",anfe);
            Toast.makeText(getApplicationContext(), "Unable to launch Market app.. search for \"SignalCheck Pro\" on Google Play to upgrade.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Back first closes the diagnostics view and returns to the main one; only when it is not
     * shown does the activity handle back normally. The menu check mark is re-synced later by
     * onPrepareOptionsMenu.
     */
    @Override
    public void onBackPressed() {
        if (diagnosticsShown) {
            diagnosticsShown = false;
            scrollViewDiagnostics.setVisibility(View.GONE);
            scrollViewMain.setVisibility(View.VISIBLE);
        }
        else super.onBackPressed();
    }

    /**
     * Preferences are fetched before super.onCreate. The layout is set before any dialog or view
     * lookup. The service can start before the views are bound, because its broadcasts are not
     * received until onResume registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences(getString(R.string.sharedprefsname),MODE_PRIVATE);
        prefsEditor = prefs.edit();
        super.onCreate(savedInstanceState);
        // Passes a key that SignalCheckDecoder decodes at runtime.
        Mint.initAndStartSession(this.getApplication(), SignalCheckDecoder.decodeBase64("NTZmOTJjNjc="));
        appName = getString(R.string.blc_app_name);
        // Formats a fixed millisecond timestamp in the locale's default date style; the About
        // dialog shows the result as the build date.
        buildDate = SimpleDateFormat.getDateInstance().format(1604303022346L);
        setContentView(R.layout.activity_layout);
        // This spinner dialog covers the screen until the first status broadcast or until pause.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SignalCheckActivity.this);
        alertDialogBuilder.setView(R.layout.waiting_layout);
        waitingDialog = alertDialogBuilder.create();
        waitingDialog.show();
        serviceIntent = new Intent(SignalCheckActivity.this, SignalCheckService.class);
        // The service is started here and again in onResume. Starting an already running service
        // delivers another start command to the same instance rather than creating a second one.
        startService(serviceIntent);
        permissionManager = PermissionManager.getInstance(getApplicationContext());

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(appName);
        actionBar.setIcon(R.mipmap.ic_launcher);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // remove the cl_version preference
        prefsEditor.remove("cl_version").apply();
        // show change log when new version installed
        if (prefs.getInt("changelog_version",0)!=buildNumber) {
            // Each new build resets "hide_location_warning", so even users who chose "Don't prompt
            // again" see the location warning once more. A first install also lands here, because
            // the stored default 0 differs from any nonzero build number.
            prefsEditor.putInt("changelog_version",buildNumber).apply();
            prefsEditor.putBoolean("hide_location_warning",false).apply();
            showChangeLog();
        }
        // warn if network location services are disabled and the warning was not hidden
        if (!prefs.getBoolean("hide_location_warning",false)) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = false;
            // If the provider check throws, enabled stays false and the warning is shown.
            try {
                enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            catch (Exception e) {
                Log.e("SignalCheckLiteActivity","Exception checking mobile location services status... "+e);
            }
            if (!enabled) {
                AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this);
                alertDialogBuilder2.setTitle(appName);
                String locationText = "Mobile network location services appear to be disabled or unavailable on this device.\n\n";
                locationText += "Some devices require mobile network location services to retrieve mobile signal data.";
                locationText += " If you experience problems with SignalCheck, try enabling these services.\n\n";
                locationText += "Click \"Check settings\" below to update your location source settings.";
                alertDialogBuilder2.setMessage(locationText);
                // Opens the system location source settings; if no screen handles that intent, the
                // user gets a short toast instead.
                alertDialogBuilder2.setPositiveButton("Check settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(callGPSSettingIntent);
                        } catch (Exception e) {
                            Log.e("SignalCheckLiteActivity", "Exception launching location settings screen: "+e);
                            Toast.makeText(getApplicationContext(),"Location Settings not available on this device.",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                alertDialogBuilder2.setNeutralButton("Don't prompt again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // This suppresses the warning until the next build change resets it in the
                        // block above.
                        prefsEditor.putBoolean("hide_location_warning",true).apply();
                    }
                });
                alertDialogBuilder2.setNegativeButton("Cancel", null);
                AlertDialog alertDialog2 = alertDialogBuilder2.create();
                alertDialog2.show();
            }
        }

        // The views are bound last in onCreate, before onResume registers the receiver that
        // updates them.
        valueNetwork=this.findViewById(R.id.valueNetwork);
        labelCdma=this.findViewById(R.id.labelCdma);
        valueCdma=this.findViewById(R.id.valueCdma);
        meterCdma=this.findViewById(R.id.meterCdma);
        labelEvdo=this.findViewById(R.id.labelEvdo);
        valueEvdo=this.findViewById(R.id.valueEvdo);
        meterEvdo=this.findViewById(R.id.meterEvdo);
        labelGsm=this.findViewById(R.id.labelGsm);
        valueGsm=this.findViewById(R.id.valueGsm);
        meterGsm=this.findViewById(R.id.meterGsm);
        labelLte=this.findViewById(R.id.labelLte);
        valueLte=this.findViewById(R.id.valueLte);
        meterLte=this.findViewById(R.id.meterLte);
        labelNr=this.findViewById(R.id.labelNr);
        valueNr=this.findViewById(R.id.valueNr);
        meterNr=this.findViewById(R.id.meterNr);
        labelWifi=this.findViewById(R.id.labelWifi);
        valueWifi=this.findViewById(R.id.valueWifi);
        meterWifi=this.findViewById(R.id.meterWifi);
        diagnosticsTextView=this.findViewById(R.id.valueDiagnostics);
        scrollViewMain = this.findViewById(R.id.scrollViewMain);
        scrollViewDiagnostics = this.findViewById(R.id.scrollViewDiagnostics);
    }

    // creates items in the action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate menu resource file.
        inflater.inflate(R.menu.activity_menu, menu);
        // show the diagnostics menu item only on beta builds
        MenuItem item = menu.findItem(R.id.menuDiagnostics);
        // Only beta builds can open the diagnostics toggle; elsewhere the item is both hidden and
        // disabled.
        if (MyApplication.isBetaBuild()) {
            item.setVisible(true);
            item.setEnabled(true);
        } else {
            item.setVisible(false);
            item.setEnabled(false);
        }

        // This creates the preferences menu item with an intent to launch the "SignalCheckEditPrefsActivity"
        Intent intent = new Intent(SignalCheckActivity.this,SignalCheckEditPrefsActivity.class);
        menu.findItem(R.id.menuPreferences).setIntent(intent);

        // The method returns true whatever the superclass returns, so the menu is always shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    // called when items on the action bar are clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled case returns true; unknown items fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.menuHelp:
                Spanned helpText = HtmlCompat.fromHtml(getString(R.string.helpscreen), HtmlCompat.FROM_HTML_MODE_COMPACT);
                SpannableString s = new SpannableString(helpText);
                Linkify.addLinks(s, Linkify.WEB_URLS);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SignalCheckActivity.this);
                alertDialogBuilder.setTitle(appName+" Help");
                alertDialogBuilder.setMessage(s);
                alertDialogBuilder.setNegativeButton("Close",null);
                // Opens the change-log dialog on top of the help dialog.
                alertDialogBuilder.setNeutralButton("Change Log", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showChangeLog();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                return true;
            case R.id.menuDiagnostics:
                // The item's checked state and diagnosticsShown flip together.
                // onPrepareOptionsMenu re-syncs the check mark after back press or menu
                // invalidation. Logcat is read once here, and each broadcast refreshes it
                // afterwards.
                if (!item.isChecked()) {
                    item.setChecked(true);
                    diagnosticsShown = true;
                    scrollViewMain.setVisibility(View.GONE);
                    scrollViewDiagnostics.setVisibility(View.VISIBLE);
                    diagnosticsTextView.setText(diagnosticsText+"\nLOGCAT:\n"+ LogcatReader.readLogcat());
                } else {
                    item.setChecked(false);
                    diagnosticsShown = false;
                    // Clearing the text drops the possibly large logcat dump while the view is
                    // hidden.
                    diagnosticsTextView.setText("");
                    scrollViewDiagnostics.setVisibility(View.GONE);
                    scrollViewMain.setVisibility(View.VISIBLE);
                }
                return true;
            // Builds two dialogs. The send form (alertDialog2) is only created here and is shown
            // later, after the storage permission is granted. The About dialog (alertDialog3) is
            // shown immediately and offers the route to that form.
            case R.id.menuAbout:
                LinearLayout linearLayout = new LinearLayout(SignalCheckActivity.this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                TextView usernameText = new TextView(SignalCheckActivity.this);
                usernameText.setText("\nPlease enter a known username or e-mail address to associate"
                        +" with this report if a reply is needed:");
                linearLayout.addView(usernameText);
                final EditText usernameEditText = new EditText(SignalCheckActivity.this);
                usernameEditText.setSingleLine();
                // Prefills the username saved by the last "Send" press.
                usernameEditText.append(prefs.getString("diag_username",""));
                linearLayout.addView(usernameEditText);
                TextView reasonText = new TextView(SignalCheckActivity.this);
                reasonText.setText("\nExplain the reason for this report:");
                linearLayout.addView(reasonText);
                final EditText reasonEditText = new EditText(SignalCheckActivity.this);
                reasonEditText.setSingleLine();
                linearLayout.addView(reasonEditText);
                AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(SignalCheckActivity.this);
                alertDialogBuilder2.setTitle("Send Diagnostics");
                alertDialogBuilder2.setMessage("This will send a snapshot of technical information to the app developer."
                        +" Nothing that would identify your specific device is included."
                        +"\n\n'Send' submits a new report and any saved reports that failed to send."
                        +" 'Send Saved Only' only submits saved reports.");
                alertDialogBuilder2.setView(linearLayout);
                alertDialogBuilder2.setNegativeButton("Cancel", null);
                // The neutral button gets its real listener in the OnShowListener below, because
                // dialog buttons exist only once the dialog is shown; that listener dismisses the
                // dialog itself.
                alertDialogBuilder2.setNeutralButton("Send Saved Only",null);
                alertDialogBuilder2.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String username = usernameEditText.getText().toString().trim();
                        String comment = reasonEditText.getText().toString().trim();
                        // The trimmed username is saved even when empty, and it prefills the field
                        // next time.
                        prefsEditor.putString("diag_username",username).apply();
                        // upload diagnostics
                        diagnosticsText+="\nLOGCAT:\n"+LogcatReader.readLogcat();
                        sendDiagnostics(username,comment,diagnosticsText);
                    }
                });
                final AlertDialog alertDialog2 = alertDialogBuilder2.create();
                alertDialog2.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog2.dismiss();
                                Toast.makeText(getApplicationContext(),"Sending cached diagnostics...", Toast.LENGTH_LONG).show();
                                SavedDiagnosticsSender savedDiagnosticsSender = new SavedDiagnosticsSender(getApplicationContext());
                                savedDiagnosticsSender.execute(true);
                            }
                        });
                    }
                });

                String aboutText = "Version 4.63L ("+buildDate+")\n"+ getString(R.string.about_text);
                // s is the variable declared in the menuHelp case; all cases of a switch share one
                // scope, so it is reassigned here, not redeclared.
                s = new SpannableString(aboutText);
                Linkify.addLinks(s, Linkify.WEB_URLS);

                AlertDialog.Builder alertDialogBuilder3 = new AlertDialog.Builder(this);
                alertDialogBuilder3.setTitle(appName);
                alertDialogBuilder3.setMessage(s);
                alertDialogBuilder3.setNegativeButton("Close",null);
                alertDialogBuilder3.setNeutralButton("Send Diagnostics",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The send form opens only after WRITE_EXTERNAL_STORAGE is granted through
                        // PermissionManager; otherwise the denial callback below runs.
                        permissionManager.checkPermissions(Collections.singleton(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                new PermissionManager.PermissionRequestListener() {

                            // runs once storage permission is granted
                            @Override
                            @SuppressLint("MissingPermission")
                            public void onPermissionGranted() {
                                alertDialog2.show();
                                // The button lookups must follow show() so the buttons exist.
                                // Example: 3 saved reports label the button "Send Saved Only (3)";
                                // with 0, the button is disabled and reads "(0)".
                                int savedDiagnostics = SavedDiagnosticsSender.getSavedReports().size();
                                if (savedDiagnostics==0) {
                                    alertDialog2.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
                                    alertDialog2.getButton(AlertDialog.BUTTON_NEUTRAL).setText("Send Saved Only (0)");
                                } else {
                                    alertDialog2.getButton(AlertDialog.BUTTON_NEUTRAL).setText("Send Saved Only (" + savedDiagnostics + ")");
                                }
                            }

                            @Override
                            public void onPermissionDenied(DeniedPermissions deniedPermissions) {
                                // Every denied permission logs a warning and shows the same toast;
                                // the rationale flag only changes the log message.
                                for (DeniedPermission deniedPermission: deniedPermissions) {
                                    if (deniedPermission.shouldShowRationale()) {
                                        Log.w("SignalCheckLiteActivity","Storage permission denied, Send Diagnostics blocked");
                                        showToast(getString(R.string.perm_denied_storage));
                                    } else {
                                        Log.w("SignalCheckLiteActivity","Storage permission permanently denied, Send Diagnostics blocked");
                                        showToast(getString(R.string.perm_denied_storage));
                                    }
                                }
                            }
                        });
                    }
                });
                AlertDialog alertDialog3 = alertDialogBuilder3.create();
                alertDialog3.show();
                ((TextView) alertDialog3.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                return true;
            case R.id.menuUpgrade:
                // The View argument is unused by launchMarket, so null is passed.
                launchMarket(null);
                return true;
            case R.id.menuPreferences: // "Preferences"
                // Note that the intent for this screen was specified in onCreateOptionsMenu.
                startActivity(item.getIntent());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // dismiss the waiting dialog and unregister the status receiver when paused
    @Override
    public void onPause() {
        super.onPause();
        // The waiting dialog is dismissed so it does not outlive the paused window.
        if (waitingDialog != null)  waitingDialog.dismiss();
        // Any exception from unregistering, such as when the receiver was never registered, is
        // swallowed so pause always completes.
        try { broadcastManager.unregisterReceiver(statusReceiver); } catch (Exception e) {}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the diagnostics check mark matching diagnosticsShown each time the menu is
        // prepared.
        if (diagnosticsShown) menu.findItem(R.id.menuDiagnostics).setChecked(true);
        else menu.findItem(R.id.menuDiagnostics).setChecked(false);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.release();
        MyApplication.warmUp();
        // clear all data labels and values
        valueNetwork.setText("");
        valueCdma.setText("");
        labelCdma.setText("Mobile");
        valueEvdo.setText("");
        valueGsm.setText("");
        labelGsm.setText("GSM");
        valueLte.setText("");
        labelLte.setText("LTE");
        valueNr.setText("");
        labelNr.setText("5G-NR");
        valueWifi.setText("");
        // Invalidating the menu makes onPrepareOptionsMenu run again and re-sync the diagnostics
        // check mark.
        supportInvalidateOptionsMenu();
        startService(serviceIntent);
        // The action string must match the one the service broadcasts, or no updates reach this
        // screen.
        broadcastManager.registerReceiver(statusReceiver, new IntentFilter("com.tortario.signalchecklite.UPDATED"));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}

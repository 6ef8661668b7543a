package com.tortario.signalchecklite;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.intentfilter.androidpermissions.PermissionManager;
import com.splunk.mint.u;
import java.util.List;

public class SignalCheckService extends Service {
    private static final String TAG = "SignalCheckLiteService";
    final String deviceManufacturer = Build.MANUFACTURER;
    final int sdkVersion = MyApplication.sdkInt;

    String callStatus = "";
    TelephonyManager telephonyManager;
    ProviderDatabase providerDatabase;

    int cdmaMeter = 0;
    int evdoMeter = 0;
    int lteMeter = 0;

    int gsmAsu = 0;
    int evdoLevel = 0;

    boolean inCall = false;

    a.k.a.a_2 broadcaster;
    Intent broadcastIntent;
    CallStateListener callStateListener;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    private Object htcTelephony;
    int gsmLac = 0;
    int gsmCidRaw = 0;
    int gsmPsc = 0;
    String gsmPscHex;
    int dbProviderCount = 0;
    String htcSectorId = "";

    String networkOperatorName;
    int cellCount;
    String lastNrCells;
    String nrStatusText;
    int nrMeter;

    int nrMcc;
    int nrMnc;
    int nrTac;
    long nrNci;
    String nrCellString;
    int nrPci;
    int nrArfcn;
    int nrBand;

    int nrAsu;
    int nrRsrp;
    int nrRsrq;
    int nrSinr;

    int csiRsrp;
    int csiRsrq;
    int csiSinr;
    List<CellInfo> cellInfoList = null;
    String nrExtra;
    String nrLabel;
    boolean isNr;
    String wcdmaStatus = "[No WCDMA]";
    String lastWcdmaCells = "";
    int wcdmaMcc = 0;
    int wcdmaMnc = 0;
    String wcdmaSignalString = "";

    // Permission management
    PermissionManager permissionManager;

    @TargetApi(18)
    private void readWcdmaCells() {
        // CellInfoWcdma requires API 18. With a null list, this method only sets the status text
        // and keeps all earlier readings.
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfoList != null) {
            try  {
                // -----------------------------------------------------------------
                // Look through the cellInfoList for one of type CellInfoWcdma
                lastWcdmaCells = "";
                // This local counter shadows the cellCount field, so the field is written only by
                // readNrCells.
                int cellCount = 0;

                for (int i = 0; i < cellInfoList.size(); i++) {
                    if (cellInfoList.get(i) instanceof CellInfoWcdma) {
                        // Only registered (serving) WCDMA cells are read. Neighbour entries are
                        // skipped.
                        if (cellInfoList.get(i).isRegistered()) {
                            cellCount++;
                            try {
                                CellInfoWcdma wcdmaInfo = (CellInfoWcdma) cellInfoList.get(i);
                                CellIdentityWcdma wcdmaIdentityInfo = wcdmaInfo.getCellIdentity();
                                CellSignalStrengthWcdma wcdmaSignalInfo = wcdmaInfo.getCellSignalStrength();

                                wcdmaMcc = wcdmaIdentityInfo.getMcc();
                                wcdmaMnc = wcdmaIdentityInfo.getMnc();

                                wcdmaSignalString  = String.valueOf(wcdmaSignalInfo.toString());

                                int newCellLac = wcdmaIdentityInfo.getLac();
                                // 0 and 65535 are rejected as LAC values, so a bad report keeps
                                // the previous gsmLac.
                                if (newCellLac > 0 && newCellLac < 65535) {
                                    gsmLac = newCellLac;
                                }

                                int newCellId = wcdmaIdentityInfo.getCid();
                                // Integer.MAX_VALUE is the platform's "unavailable" value and is
                                // excluded.
                                if (newCellId > 0 && newCellId < 2147483647) {
                                    gsmCidRaw = newCellId;
                                }

                                int newPsc = wcdmaIdentityInfo.getPsc();
                                // PSC is 0..511, shown as three hex digits. For example, 511
                                // becomes "1FF".
                                if (newPsc >= 0 && newPsc <= 511) {
                                    gsmPsc = newPsc;
                                    gsmPscHex = String.format("%03X", newPsc);
                                }

                                // Signal values are stored as positive magnitudes. A reading
                                // outside the accepted range leaves the earlier value in place, so
                                // fields can hold data from a previous scan.
                                int newGsmAsu = Math.abs(wcdmaSignalInfo.getAsuLevel());
                                if (newGsmAsu > 0 && newGsmAsu < 99) {
                                    gsmAsu = newGsmAsu;
                                }

                                // Despite its name, evdoLevel receives the WCDMA dBm magnitude
                                // here. The range 1..119 covers -1 to -119 dBm.
                                int newEvdoLevel = Math.abs(wcdmaSignalInfo.getDbm());
                                if (newEvdoLevel > 0 && newEvdoLevel < 120) {
                                    evdoLevel = newEvdoLevel;
                                } else {
                                    // Parse the signal strength from the "ss=-" value in the toString output
                                    String stringToParse = wcdmaSignalString;
                                    // Fallback when the dBm reading is out of range: it takes the
                                    // digits after "ss=-" in the toString text, up to the next
                                    // space. If no space follows, substring throws, and the inner
                                    // catch records "[SSWcdma Exception]".
                                    String remainingString = (String) stringToParse.subSequence(stringToParse.indexOf("ss=-") + 4, stringToParse.length());
                                    evdoLevel = SafeIntParser.parseSafeInt(remainingString.substring(0, remainingString.indexOf(" ")));
                                    // This converts a dBm magnitude to ASU with ASU = (113 -
                                    // |dBm|) / 2. For example, ss=-85 gives (113 - 85) / 2 = 14.
                                    gsmAsu = (113 - evdoLevel) / 2;
                                }

                                // On Android N and later, a valid WCDMA PLMN always replaces
                                // lteInfo. On older releases it does so only when lteInfo is empty
                                // or one of the listed placeholder values. The MNC must be at
                                // least 10 because the int concatenation drops leading zeros. For
                                // example, MCC 310 and MNC 260 give "310260".
                                if (wcdmaMcc >= 200 && wcdmaMcc < 999 && wcdmaMnc >= 10 && wcdmaMnc < 999 && (sdkVersion >= Build.VERSION_CODES.N || (lteInfo == null || lteInfo.trim().isEmpty() || "0".equals(lteInfo) || "31000".equals(lteInfo) || "310000".equals(lteInfo)))) {
                                    lteInfo = String.valueOf(wcdmaMcc) + String.valueOf(wcdmaMnc);
                                }

                                // Entries are labelled with their index in cellInfoList, not with
                                // the count of registered cells.
                                lastWcdmaCells += "[R" + i + "]: " + wcdmaIdentityInfo.toString() + "\n" + wcdmaSignalInfo.toString() + "\n\n";
                                wcdmaStatus = "[SSWcdma OK][" + cellCount + "R]";
                            } catch (Exception e) {
                                Log.e(TAG, "Exception reading CellInfoWcdma information via API 18+.", e);
                                wcdmaStatus = "[SSWcdma Exception]";
                            } catch (Error err) {
                                Log.e(TAG, "Error reading CellInfoWcdma information via API 18+.", err);
                                wcdmaStatus = "[SSWcdma Error]";
                            }
                        } // End of cellInfoList item.isRegistered()
                    } // end of CellInfoWcdma if block
                } // end of cellInfoList content scan
            } catch (Exception e) {
                Log.e(TAG, "Exception checking API 18 WCDMA info... " + e);
                wcdmaStatus = "[SSWcdma Exception]";
            }
        } else {
            wcdmaStatus = "[SSWcdma cInfo null or Pre-4.3]";
        }
    }

    @TargetApi(29)
    private void readNrCells() {
        // CellInfoNr requires API 29. Like the WCDMA reader, it works only from cellInfoList as
        // already filled in by the caller.
        if (sdkVersion >= Build.VERSION_CODES.Q && cellInfoList != null) {
            try {
                // -----------------------------------------------------------------
                // Look through the cellInfoList for one of type CellInfoNr
                lastNrCells = "";
                cellCount = 0;

                nrExtra = "[No NR]"; // If we don't have valid cellInfoNr available by the time everything is over, record this in case debug log is enabled.

                for (int i=0;  i < cellInfoList.size(); i++) {
                    // NR entries are not filtered by isRegistered, so when several are present the
                    // last one's values win.
                    if (cellInfoList.get(i) instanceof CellInfoNr) {
                        try {
                            CellInfoNr cellInfoNr = (CellInfoNr) cellInfoList.get(i);
                            CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
                            CellIdentityNr cellIdentityNr = (CellIdentityNr) cellInfoNr.getCellIdentity();
                            nrMcc = SafeIntParser.parseSafeInt(cellIdentityNr.getMccString());
                            nrMnc = SafeIntParser.parseSafeInt(cellIdentityNr.getMncString());
                            nrTac = cellIdentityNr.getTac();
                            nrNci = cellIdentityNr.getNci();
                            // An NCI is 36 bits, so nine hex digits always suffice. The valid
                            // range checked below is 0..68719476735 (2^36 - 1).
                            nrCellString = String.format("%09X", nrNci);
                            nrPci = cellIdentityNr.getPci();
                            nrArfcn = cellIdentityNr.getNrarfcn();

                            // lteInfo is overwritten with the NR PLMN for every NR entry, without
                            // the range check used for WCDMA.
                            lteInfo=(String.valueOf(nrMcc) + String.valueOf(nrMnc)); // Assign 5G NR cell MCC and MNC to lteInfo

                            int newNrAsu = Math.abs(cellSignalStrengthNr.getAsuLevel());
                            if (newNrAsu >= 0 && newNrAsu <= 97) nrAsu = newNrAsu;
                            int newNrDbm = Math.abs(cellSignalStrengthNr.getDbm());
                            // getDbm fills nrRsrp first. A valid SS-RSRP on the next line then
                            // overrides it, so this order makes SS-RSRP take priority.
                            if (newNrDbm >= 44 && newNrDbm <= 140) nrRsrp = newNrDbm;
                            int newNrRsrp = Math.abs(cellSignalStrengthNr.getSsRsrp());
                            if (newNrRsrp >= 44 && newNrRsrp <= 140) nrRsrp = newNrRsrp;
                            int newNrRsrq = Math.abs(cellSignalStrengthNr.getSsRsrq());
                            if (newNrRsrq >= 3 && newNrRsrq <= 20) nrRsrq = newNrRsrq;
                            int newNrSinr = cellSignalStrengthNr.getSsSinr();
                            if (newNrSinr >= -23 && newNrSinr <= 40) nrSinr = newNrSinr;

                            // Gather values from the Channel State Information (CSI) reference signal, a sub-carrier signal used for channel quality estimation.
                            int newCsiRsrp = Math.abs(cellSignalStrengthNr.getCsiRsrp());
                            if (newCsiRsrp >= 44 && newCsiRsrp <= 140) csiRsrp = newCsiRsrp;
                            int newCsiRsrq = Math.abs(cellSignalStrengthNr.getCsiRsrq());
                            if (newCsiRsrq >= 3 && newCsiRsrq <= 20) csiRsrq = newCsiRsrq;
                            int newCsiSinr = cellSignalStrengthNr.getCsiSinr();
                            if (newCsiSinr >= -23 && newCsiSinr <= 23) csiSinr = newCsiSinr;
                            // The NR-ARFCN is kept only in 0..3279165. Anything else becomes -1,
                            // which disables the band and frequency output below.
                            if (nrArfcn < 0 || nrArfcn > 3279165) {
                                nrArfcn = -1;
                            }

                            cellSignalStrengthNr.toString();
                            lastNrCells += "[R" + i + "]: " + cellInfoNr.getCellSignalStrength().toString() + "\n\n";
                            nrExtra = "[NR OK][" + cellCount + "R]"; // Change from [No NR] to [NR OK]
                        } catch (Exception e) {
                            Log.e(TAG, "Exception reading CellSignalStrengthNr information.", e);
                            nrExtra = "[NR Exception]"; // Change from [No NR] to [NR Exception]
                        } catch (Error err) {
                            Log.e(TAG, "Error reading CellSignalStrengthNr information.", err);
                            nrExtra = "[NR Error]"; // Change from [No NR] to [NR Error]
                        }
                    }
                }

                // The NR fields are not cleared when this method starts. This test therefore also
                // passes on an nrRsrp kept from an earlier scan.
                if (nrRsrp >= 44 && nrRsrp <= 140) {
                    isNr = true;

                    // Append 5G NR values here as they look fine
                    nrStatusText = "SS-RSRP: -" + nrRsrp + " dBm";  // 44-140
                    // This maps RSRP magnitude 44..140 to a meter value of 116..20. For example,
                    // -100 dBm gives 60.
                    nrMeter = 160 - nrRsrp;

                    // Append ASU level if it is valid
                    if (nrAsu >= 0 && nrAsu <= 97) {
                        nrStatusText = nrStatusText + " (" + nrAsu + " asu)";
                    }

                    // Append our SS-RSRQ and SS-SINR information here if valid.
                    if (nrRsrq >= 3 && nrRsrq <= 20) {
                        nrStatusText = nrStatusText + "\nSS-RSRQ: -" + nrRsrq + " dB"; // If our value is reported in a logical range
                    }

                    if (nrSinr >= -23 && nrSinr <= 40) {
                        nrStatusText = nrStatusText + ", SS-SINR: " + nrSinr + " dB"; // If our value is reported in a logical range
                    }

                    // Values from the Channel State Information (CSI) reference signal, a sub-carrier signal used for channel quality estimation.
                    if (csiRsrp >= 44 && csiRsrp <= 140) { // Append our CSI-RSRP if valid
                        nrStatusText = nrStatusText + "\nCSI-RSRP: -" + csiRsrp + " dBm";
                    }
                    if (csiRsrq >= 3 && csiRsrq <= 20) { // Append our CSI-RSRQ if valid
                        nrStatusText = nrStatusText + "\nCSI-RSRQ: -" + csiRsrq + " dB";
                    }
                    if (csiSinr >= -23 && csiSinr <= 23) { // Append our CSI-SINR if valid
                        nrStatusText = nrStatusText + ", CSI-SINR: " + csiSinr + " dB";
                    }

                    if (nrArfcn >= 0) { // Set our RAT label for 5G
                        nrBand = NrBandTable.getBand(nrArfcn);
                        if (nrBand > 0) {
                            // This appends the band suffix to the shared networkOperatorName field
                            // itself, not to a copy.
                            networkOperatorName = networkOperatorName + " n" + nrBand;
                            nrLabel = "5G-NR " + NrBandTable.getBandName(nrBand);
                        }
                    }

                    if (nrMcc >= 200 && nrMcc < 999 && nrMnc >= 10 && nrMnc < 999) { // Append network provider PLMN values if appear valid
                        nrStatusText = nrStatusText + "\nProvider: " + networkOperatorName + " (" + nrMcc + nrMnc + ")";
                    }

                    if (nrNci >= 0 && nrNci <= 68719476735L) { // Append Cell ID and PCI values if appear valid
                        nrStatusText = nrStatusText + "\nNCI: " + nrCellString + ", ";
                    }

                    String nrPciString = "";
                    // NR defines 1008 physical cell IDs, 0..1007.
                    if (nrPci >= 0 && nrPci <= 1007) {
                        nrPciString = "PCI: " + nrPci;
                    }

                    String nrTacString = "";
                    // Integer.MAX_VALUE marks an unavailable TAC.
                    if (nrTac >= 0 && nrTac != 2147483647) {
                        nrTacString = ", TAC: " + nrTac;
                    }
                    nrStatusText = nrStatusText + nrPciString + nrTacString;

                    // This requires ARFCN > 0, stricter than the >= 0 test used for the band
                    // lookup.
                    if (nrArfcn > 0) {
                        // Append DL ARFCN and Frequency if supported and present
                        nrStatusText = nrStatusText + "\nDL ARFCN: " + nrArfcn + " (" + NrBandTable.getFrequency(nrArfcn) + " MHz)";
                    }
                } else {
                    // Only the meter is reset here. isNr and nrStatusText keep whatever they held
                    // before.
                    nrMeter = 0;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception checking CellSignalStrengthNr... " + e);
                nrExtra = "[NR Exception]"; // Change from [No NR] to [NR Exception]
            }
        } else {
            nrExtra = "[NR cInfo null or Pre-10.0]";
        }
    }

    public void showToast(final String toast) {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Only call state is handled. The other events registered in onStartCommand fall through to
     * PhoneStateListener's empty defaults.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    inCall = false;
                    callStatus = "";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    inCall = true;
                    callStatus = "\nTelephone call in progress";
                    break;
                // Ringing counts as not in a call; only OFFHOOK sets inCall.
                case TelephonyManager.CALL_STATE_RINGING:
                    inCall = false;
                    callStatus = "\nTelephone call incoming";
                    break;
            }
        }
    };

    @Override
    @SuppressLint("WrongConstant")
    public void onCreate() {
        getString(R.string.blc_app_name);
        Log.d(TAG, "SignalCheck 4.63L onCreate(): PID " + android.os.Process.myPid() + ".");

        MyApplication.release();
        // With readAgain false, the XML defaults are applied only once, and values the user has
        // set are never overwritten.
        PreferenceManager.setDefaultValues(this, getString(R.string.sharedprefsname), Context.MODE_PRIVATE, R.xml.preferences, false);
        prefs = getSharedPreferences(getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        providerDatabase = new ProviderDatabase(this);
        // The provider database is rebuilt when the stored version differs from 46307. The new
        // version is saved only if createDatabase reports success, so a failed rebuild is retried
        // on the next start.
        boolean versionChanged = prefs.getInt("dbProvidersVersion", 0) != 46307;
        try {
            if (providerDatabase.createDatabase(versionChanged)) {
                prefsEditor.putInt("dbProvidersVersion", 46307).apply();
            }
        } catch (Exception e) {
            Log.e(TAG, "Provider database init: Error, unable to create provider database!");
            // Throwing an Error stops the service from being created without a usable provider
            // database.
            throw new Error("Unable to create provider database");
        }
        dbProviderCount = providerDatabase.getRecordCount("sid");
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        telephonyManager = ((TelephonyManager) getSystemService("phone"));
        // getSystemService returns null for a service name the device does not provide, so this
        // field may be null.
        htcTelephony = getSystemService("htctelephony");
        permissionManager = PermissionManager.getInstance(getApplicationContext());
        broadcaster = a.k.a.a_2.b(this);
        broadcastIntent = new Intent("com.tortario.signalchecklite.UPDATED");
    }

    @Override
    public void onDestroy() {
        // This unregisters by listening with LISTEN_NONE. The listener is only non-null after
        // onStartCommand has run.
        if (callStateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }

        u.d(getApplication());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Each start command creates and registers a new listener. Only the latest one is
        // referenced for unregistering in onDestroy.
        this.callStateListener = new CallStateListener();
        final TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE));
        telephonyManager.listen(this.callStateListener,
                PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE
                        | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY
                        | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // With START_STICKY the system may restart the service with a null intent. The intent is
        // not read here.
        return START_STICKY;
    }

    /**
     * This converts a Wi-Fi centre frequency in MHz to a channel number and returns 0 for any
     * value not listed. On 5 GHz, channel = (freq - 5000) / 5; for example, 5180 gives 36. On 2.4
     * GHz, channels 1..13 are 5 MHz apart starting at 2412, and 2484 is channel 14.
     */
    private int frequencyToChannel(int freq) {
        int channel = 0;
        if (freq >= 2412 && freq <= 5825) {
            if (freq == 2412) { channel = 1; }
            else if (freq == 2417) { channel = 2; }
            else if (freq == 2422) { channel = 3; }
            else if (freq == 2427) { channel = 4; }
            else if (freq == 2432) { channel = 5; }
            else if (freq == 2437) { channel = 6; }
            else if (freq == 2442) { channel = 7; }
            else if (freq == 2447) { channel = 8; }
            else if (freq == 2452) { channel = 9; }
            else if (freq == 2457) { channel = 10; }
            else if (freq == 2462) { channel = 11; }
            else if (freq == 2467) { channel = 12; }
            else if (freq == 2472) { channel = 13; }
            else if (freq == 2484) { channel = 14; }
            else if (freq == 5180) { channel = 36; }
            else if (freq == 5190) { channel = 38; }
            else if (freq == 5200) { channel = 40; }
            else if (freq == 5210) { channel = 42; }
            else if (freq == 5220) { channel = 44; }
            else if (freq == 5230) { channel = 46; }
            else if (freq == 5240) { channel = 48; }
            else if (freq == 5250) { channel = 50; }
            else if (freq == 5260) { channel = 52; }
            else if (freq == 5270) { channel = 54; }
            else if (freq == 5280) { channel = 56; }
            else if (freq == 5290) { channel = 58; }
            else if (freq == 5300) { channel = 60; }
            else if (freq == 5310) { channel = 62; }
            else if (freq == 5320) { channel = 64; }
            else if (freq == 5500) { channel = 100; }
            else if (freq == 5510) { channel = 102; }
            else if (freq == 5520) { channel = 104; }
            else if (freq == 5530) { channel = 106; }
            else if (freq == 5540) { channel = 108; }
            else if (freq == 5550) { channel = 110; }
            else if (freq == 5560) { channel = 112; }
            else if (freq == 5570) { channel = 114; }
            else if (freq == 5580) { channel = 116; }
            else if (freq == 5590) { channel = 118; }
            else if (freq == 5600) { channel = 120; }
            else if (freq == 5610) { channel = 122; }
            else if (freq == 5620) { channel = 124; }
            else if (freq == 5630) { channel = 126; }
            else if (freq == 5640) { channel = 128; }
            else if (freq == 5650) { channel = 130; }
            else if (freq == 5660) { channel = 132; }
            else if (freq == 5670) { channel = 134; }
            else if (freq == 5680) { channel = 136; }
            else if (freq == 5690) { channel = 138; }
            else if (freq == 5700) { channel = 140; }
            else if (freq == 5710) { channel = 142; }
            else if (freq == 5720) { channel = 144; }
            else if (freq == 5745) { channel = 149; }
            else if (freq == 5755) { channel = 151; }
            else if (freq == 5765) { channel = 153; }
            else if (freq == 5775) { channel = 155; }
            else if (freq == 5785) { channel = 157; }
            else if (freq == 5795) { channel = 159; }
            else if (freq == 5805) { channel = 161; }
            else if (freq == 5815) { channel = 163; }
            else if (freq == 5825) { channel = 165; }
        }
        return channel;
    }

    int gsmPct = 0;
    String cdmaText;

    String lteInfo;
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through start commands.
        return null;
    }
}

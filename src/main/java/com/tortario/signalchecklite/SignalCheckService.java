/*
 * Runs as a started background service that turns telephony and Wi-Fi readings into display text,
 * meter values and a diagnostics report, all sent as extras on one reused local broadcast intent.
 * onCreate must run first: it prepares preferences, the provider database, the managers and that
 * intent, and onStartCommand then registers a CallStateListener whose callbacks do all later work.
 * Each signal-strength callback splits SignalStrength.toString() into tokens, reads cell location
 * and cell info, lets the per-technology readers overwrite shared fields, and builds the NR, CDMA,
 * EV-DO, GSM, LTE and Wi-Fi rows in that order. Fields persist between callbacks, so stored
 * last-seen values drive change detection and lookups.
 */
package com.tortario.signalchecklite;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugsnag.android.Bugsnag;
import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermission;
import com.intentfilter.androidpermissions.models.DeniedPermissions;
import com.splunk.mint.Mint;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Background service that turns each signal-strength update into display text, meters and
 * diagnostics, and broadcasts them locally. Its listener also tracks call state, data activity,
 * data connection and service state. It sends the resulting display strings and flags as extras
 * on a single shared broadcast intent.
 */
public class SignalCheckService extends Service {
    String providerText;
    /**
     * Active PLMN as a digit string. Each signal callback restarts it from getNetworkOperator();
     * the WCDMA, NR and LTE cell identities may then replace it with MCC and MNC joined as text,
     * and placeholder values can give way to the SIM operator. It is sent as activePlmn and keys
     * every provider lookup and band guess.
     */
    String lteInfo;
    String rfText = "";
    String lteBandLabel = "";
    String nrCellString;
    String gciText = "";
    String lteLabel = "LTE";
    String pciText = "";
    String lteAsuText = "";
    String tacText = "";
    /**
     * True after an in-service, emergency or unknown service state, or while LTE-only or
     * EV-DO-only data is assumed. While it is false the signal callback forces networkType to 0
     * and skips its final broadcast.
     */
    boolean signalActive = false;
    /**
     * Set near the end of each signal callback, so code earlier in the next callback, and the
     * service-state handler's "Connecting.." test, read the name left by the previous update.
     */
    String networkTypeName = "";
    String networkOperatorName;
    /**
     * Created once in onCreate and reused for every broadcast. Extras are only added or
     * overwritten, never removed, so each broadcast also carries every key set by earlier
     * callbacks, including those from other listener methods.
     */
    Intent broadcastIntent;
    String simOperatorName;
    String simOperator;
    int mccValue;
    PermissionManager permissionManager;
    // 999 means no service state has been seen yet
    int lastServiceState = 999;
    /**
     * Written only by the signal callback's permission handlers, and set to null on failure or
     * denial; the GSM and CDMA location blocks run only when it is an instance of their type.
     */
    CellLocation cellLocation;
    CdmaCellLocation cdmaCellLocation;
    GsmCellLocation gsmCellLocation;
    String lteRsrpText;
    String nrMode;
    ProviderDatabase providerDatabase;
    String lteRsrp2;
    LocalBroadcastManager contextHelper;
    CallStateListener callStateListener;
    String cdmaInfo;
    String gsmInfo;
    String lteCellText;
    private Object lockObject;
    /**
     * Opened in onCreate from the named preference file after defaults are applied. The callbacks
     * read display switches from it, and prefsEditor saves isGsm and the provider database
     * version.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String cdmaText;
    String evdoText;
    String gsmText;
    String wifiText;
    TelephonyManager telephonyManager;
    String lteSnrText = "";
    /**
     * Tokens of the latest SignalStrength text. Index 0 is the leading label; the code reads GSM
     * ASU and BER at 1 and 2, CDMA and EV-DO values at 3 to 7 and LTE values at 8 to 12, and from
     * API 29 also scans all tokens for labelled NR values.
     */
    String[] bandLabels;
    String lteRsrqText = "";
    String lteCqiText = "";
    String timingAdvanceText = "";
    final String androidRelease = Build.VERSION.RELEASE;
    final String deviceBrand = Build.BRAND;
    final String deviceName = Build.DEVICE;
    final String deviceManufacturer = Build.MANUFACTURER;
    final String deviceModel = Build.MODEL;
    /**
     * API level used by all version gates in this service except the service-state handler, which
     * reads the equal sdkInt.
     */
    final int sdkVersion = MyApplication.sdkInt;
    String htcGci = "";
    String htcSectorText = "";
    int sectorId = 0;
    int cdmaMeter = 0;
    int evdoMeter = 0;
    int gsmMeter = 0;
    int wifiMeter = 0;
    int networkType = 0;
    String serviceStateName = "";
    int lastNetworkType = 0;
    int gsmAsu = 0;
    int gsmBer = 0;
    int gsmDbm = 0;
    int cdmaDbm = 0;
    int cdmaEcio = 0;
    double cdmaEcioDb = 0.0;
    int evdoDbm = 0;
    int evdoEcio = 0;
    double evdoEcioDb = 0.0;
    int evdoSnr = 0;
    /**
     * 999 lies outside every range the LTE checks accept, so until a real reading arrives the ASU,
     * RSRP, RSRQ, SNR and CQI parts are left out and no LTE row is built.
     */
    int lteAsu = 999;
    String lteAsuString = "";
    int lteRsrp = 999;
    int lteRsrq = 999;
    String lteRsrqString = "";
    int lteSnr = 999;
    double lteSnrDb = 999.0;
    String lteSnrString = "";
    int lteCqi = 999;
    String lteCqiString = "";
    int lteMcc = 0;
    int lteMnc = 0;
    int lteCi = 0;
    /**
     * -1 marks an unknown PCI; the identity loop resets it to -1 for values outside 0 to 503,
     * which also keeps the PCI-based provider branch from matching.
     */
    int ltePci = -1;
    int lteTac = 0;
    String operatorNumeric = "";
    String operatorName = "";
    String caLabel = "";
    String bandwidthText = "";
    String lteLabelPrefix = "";
    String lteStatusLine = "";
    String lteStatus = "[No LTE]";
    /**
     * Marker for the LTE cell readers, shown as "E-LTE" in the diagnostics. readLteCells appends
     * to it, while the identity loop and the no-LTE branch replace it.
     */
    String lteCellStatus = "[No LTE]";
    int wifiRssi = 0;
    int wifiLinkSpeed = 0;
    int wifiFrequency = 0;
    String wifiSsid = "N/A";
    String wifiSummary = "";
    boolean isGsm = false;
    boolean inCall = false;
    boolean isCdmaAirave = false;
    boolean isLteOnly = false;
    boolean isEvdoOnly = false;
    /**
     * True only when the current GCI has more than four digits and the "new PLMN, same GCI" case
     * did not fire; it is broadcast as validLteSite.
     */
    boolean validLteSite = false;
    /**
     * Cleared when the fixed LTE tokens cannot be read; the LTE row then reads "Not available"
     * instead of "No connection".
     */
    boolean lteCapable = true;
    /**
     * True when the LTE cell identity reported a positive EARFCN; site changes then keep dlEarfcn
     * instead of zeroing it.
     */
    boolean apiRfAvailable = false;
    int sidValue = 0;
    int nidValue = 0;
    int bidValue = 0;
    /**
     * Last sector ID read through htcTelephony; a provider lookup runs only when a new ID differs
     * from it.
     */
    String lastSectorId = "";
    /**
     * LTE cell ID as upper-case hex, normally eight digits. The band guesses test its prefix,
     * third digit, next three digits and last two digits; it is cleared at the start of each LTE
     * pass.
     */
    String gciHex = "";
    int gsmLac = 0;
    int gsmCid = 0;
    int gsmSectorId = 0;
    int gsmPsc = 0;
    String cdmaStatusLine = "";
    String gsmStatusLine = "";
    int cellCount = 0;
    String nrStatusLine = "";
    String callStatus = "";
    String callsNote = "";
    String connectedPrefix = "";
    String diagnosticsText = "";
    String dataProvider = "";
    /**
     * Raw LTE timing advance from the last registered cell identity; values outside 0 to 1282
     * become -1 once the LTE text is built.
     */
    int timingAdvance = 999;
    String apMac = "";
    String dataConnectionStatus = "Unknown";
    String dataActivityStatus = "Unknown";
    int lteBand = 0;
    /**
     * Downlink EARFCN from the cell identity or from the htcTelephony RF info; zero means none.
     * Some values under PLMNs starting "31" get 65536 added before the band math.
     */
    int dlEarfcn = 0;
    double ulFreqMhz = 0.0;
    double dlFreqMhz = 0.0;
    boolean isSprint800 = false;
    /**
     * Band inferred from GCI digits per PLMN; it becomes lteBand when no EARFCN gave one.
     * lteBandGuessCa holds a second band that a combined label names.
     */
    int lteBandGuess = 0;
    String lteBandName = "";
    String networkLabel = "LTE";
    /**
     * Cell list from getAllCellInfo(), or from the API 29 update callback when that returns a
     * non-empty list. Null means unavailable or permission denied, and every reader checks for
     * null before iterating.
     */
    List<CellInfo> cellInfoList = null;
    String lastLteCells = "";
    /**
     * GCI of the last accepted LTE site. Comparing against it decides whether the site note and
     * non-API EARFCNs are cleared; power-off and loss of service empty it.
     */
    String lastGci = "";
    boolean is800 = false;
    boolean isTmobileBand = false;
    boolean wcdmaActive = false;
    int lteCellCount = 0;
    int wifiChannelWidth = -1;
    int lastLteCellCount = 0;
    int wcdmaCellId = 0;
    String wcdmaPrefix = "";
    String wcdmaStatus = "[No WCDMA]";
    String lastWcdmaCells = "";
    int wcdmaLac = 0;
    int wcdmaPsc = 0;
    double lteBandwidthKhz = 0.0;
    String wcdmaSectorText = "";
    String wcdmaSignalString = "";
    String cdmaStatusText = "[No LTE]";
    String lastCdmaCells = "";
    String gsmStatusText = "[No GSM]";
    String lastGsmCells = "";
    boolean nrAvailable = false;
    String lastNrCells = "";
    boolean nrSignalValid;
    String gsmPscHex;
    String nrPciString;
    int nrCellCount;
    String nrBandLabel;
    int nrMcc;
    int nrMnc;
    int nrPci;
    int nrArfcn;
    long nrNci;
    int nrBand;
    int nrBandNumber;
    int nrMeter;
    int nrAsu;
    int nrRsrp;
    int nrRsrq;
    int nrSinr;
    int csiRsrp;
    int csiRsrq;
    int csiSinr;
    int nrCqi;
    String nrSignalText;
    String nrLabel;
    boolean nrCapable;
    String pciAndNr;
    private static final String TAG = "SignalCheckLiteService";
    int lteMeter = 0;
    LocalBroadcastManager broadcaster;
    /**
     * System service looked up by name in onCreate; it is null where no such service exists. It is
     * used only through reflection, so a missing method ends in the surrounding catch blocks.
     */
    private Object htcTelephony;
    /**
     * Full cell ID from the GSM location or the WCDMA identity. gsmCid keeps only its low 16 bits,
     * while the LTE code falls back to this whole value for the GCI.
     */
    int gsmCidRaw = 0;
    int dbProviderCount = 0;
    String htcSectorId = "";
    String nrStatusText;
    int nrTac;
    String nrExtra;
    boolean isNr;
    int wcdmaMcc = 0;
    int wcdmaMnc = 0;
    int gsmPct = 0;
    /**
     * Same value as sdkVersion; only the service-state handler reads this copy.
     */
    final int sdkInt = MyApplication.sdkInt;
    String[] valueParts;
    String cdmaProvider;
    String infoText = "";
    String bandwidthDetail;
    int count = 0;
    int numericValue;
    int cdmaSid = 0;
    /**
     * SID whose provider was last looked up; resetting it to 0 makes the next valid SID trigger a
     * fresh database lookup.
     */
    int cdmaSidOld = 0;
    boolean isLte = false;
    String cdmaBandLabel;
    String statusDetail;
    boolean gciUnchanged;
    /**
     * PLMN of the last GSM provider lookup, so the database is queried only when the PLMN changes.
     */
    String lastGsmPlmn;
    /**
     * PLMN last handled by the LTE provider logic; comparing lteInfo with it detects PLMN changes
     * and skips repeated lookups.
     */
    String lastLtePlmn;
    int networkGeneration;
    String signalSummary;
    String statusSummary;
    String statusExtra;
    String lteText;
    String lastLteGciText;
    int operatorNumeric2 = 0;
    String lteGciText = "";
    String lteProviderText = "";
    String htcStatus = "[No LTE]";
    int freqValue = 0;
    String wifiData = "";
    int cdmaNid = 0;
    int cdmaBid = -1;
    String cdmaBidHex = "";
    String gsmProviderText = "";
    String evdoProvider = "";
    String evdoProviderText = "";
    /**
     * Text of the previous SignalStrength; an identical new one returns early unless the
     * stale-workaround preference is on.
     */
    String lastSignalStrength = "";
    int ulEarfcn = 0;
    int wifiBandwidth = -1;
    int lteBandGuessCa = 0;
    /**
     * Note appended at the end of the LTE text; cleared when the PLMN or the GCI changes.
     */
    String lteSiteNote = "";
    String signalDetail = "";
    boolean isFemtoSite;

    /**
     * Puts every NR field at its "absent" value before any callback: 999 fails each NR range
     * check, -1 for ARFCN, NCI and band number marks them unknown, and the label starts as plain
     * "5G-NR".
     */
    public SignalCheckService() {
        nrSignalValid = false;
        gsmPscHex = "";
        nrPciString = "";
        nrCellCount = 0;
        nrBandLabel = "";
        nrMcc = 0;
        nrMnc = 0;
        nrPci = 0;
        nrArfcn = -1;
        nrNci = -1L;
        nrBand = 0;
        nrBandNumber = -1;
        nrMeter = 0;
        nrAsu = 0;
        nrRsrp = 999;
        nrRsrq = 999;
        nrSinr = 999;
        csiRsrp = 999;
        csiRsrq = 999;
        csiSinr = 999;
        nrCqi = 999;
        nrSignalText = "";
        nrLabel = "5G-NR";
        nrCapable = false;
        pciAndNr = "";
    }

    /**
     * Builds the Wi-Fi row from the connection info and the scan results, puts its text and meter
     * on the shared intent and returns a short "SSID: -RSSI" summary. The caller must set wifiRssi
     * to a positive magnitude before calling, since both the text and the meter use it.
     */
    private String updateWifiStatus(WifiManager wifiManager) {
        String wifiChannelText, bandwidthStringLocal, wifiStandardText, channelWidthText;

        wifiSsid = wifiManager.getConnectionInfo().getSSID();
        wifiLinkSpeed = Math.abs(wifiManager.getConnectionInfo().getLinkSpeed());
        try {
            apMac = wifiManager.getConnectionInfo().getBSSID();
        } catch (NullPointerException e) {
            apMac = "NULL";
        }
        String ipStringText = "\nIP: " + Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        // The prefix alone is five characters, so this drops the IP line only when the formatted
        // address is shorter than two characters.
        if(ipStringText.length() < 7) { ipStringText = ""; }
        // Frequency and width are reset first, so a failed scan lookup leaves 0, shown as
        // "Channel: Unknown", and -1, which falls back to the speed-based width guess.
        wifiFrequency = 0;
        wifiChannelWidth = -1;
        try {
            // The first scan result whose BSSID equals the connected one gives the frequency and,
            // from API 23, the channel width. A null list or a null apMac throws here and is
            // caught below, leaving the reset values.
            List<ScanResult> apList = wifiManager.getScanResults();
            boolean apFound = false;
            for (int i = 0; !apFound && i < apList.size(); i++) {
                if (apMac.equals(apList.get(i).BSSID)) {
                    wifiFrequency = apList.get(i).frequency;
                    if (sdkVersion >= 23) { wifiChannelWidth = apList.get(i).channelWidth; }
                    apFound = true;
                }
            }
        } catch (Exception w) {
            Log.w("SignalCheckLiteService", "Exception obtaining Wi-Fi frequency: " + w);
        }
        // From API 21 the connection's own frequency replaces the scan value, while the channel
        // width still comes from the matched scan result.
        if (sdkVersion >= 21) wifiFrequency = wifiManager.getConnectionInfo().getFrequency();
        // For example 2437 MHz gives "Channel: 6 (2437 MHz)"; a frequency missing from the channel
        // table shows channel 0.
        if (wifiFrequency > 0) {
            wifiChannelText = "\nChannel: "+frequencyToChannel(wifiFrequency)+" ("+wifiFrequency+" MHz)";
        } else {
            wifiChannelText = "\nChannel: Unknown";
        }
        // Guess the Wi-Fi standard and channel width from the link speed
        switch (wifiLinkSpeed) {
            case 1: case 2: case 5: case 11:
                wifiStandardText = " (b)"; bandwidthStringLocal = " @ 20 MHz"; break;
            case 6: case 9: case 12: case 18: case 24: case 36: case 48:
                wifiStandardText = " (g)"; bandwidthStringLocal = " @ 20 MHz";
                if (wifiFrequency > 4900) { wifiStandardText = " (a)"; } break;
            // At 54 Mbps the frequency decides: above 4900 MHz the standard reads "(a/n)" with no
            // width, otherwise "(g)" at 20 MHz.
            case 54:
                if (wifiFrequency > 4900) { wifiStandardText = " (a/n)"; bandwidthStringLocal = ""; }
                else { wifiStandardText = " (g)"; bandwidthStringLocal = " @ 20 MHz"; }
                break;
            case 7: case 13: case 20: case 22: case 26: case 29: case 39: case 43:
            case 52: case 58: case 59: case 64: case 65: case 72:
                wifiStandardText = " (n)"; bandwidthStringLocal = " @ 20 MHz"; break;
            case 15: case 27: case 30: case 41: case 45: case 60: case 81:
            case 90: case 108: case 120: case 122: case 135: case 150:
                wifiStandardText = " (n)"; bandwidthStringLocal = " @ 40 MHz"; break;
            case 14:
                wifiStandardText = " (b/n)"; bandwidthStringLocal = ""; break;
            default: wifiStandardText = ""; bandwidthStringLocal = "";
        }
        // Speed ranges then refine the guess: above 1300 gives "(ax)", 721 to 1300 gives no
        // standard, 151 to 720 gives "(ac)", and only 150 or less keeps the switch result. For
        // example 433 Mbps yields " (ac)" with no width text.
        String speedStandardText = "";
        if (wifiLinkSpeed > 1300) { speedStandardText = " (ax)"; bandwidthStringLocal = ""; }
        else if (wifiLinkSpeed > 720) { bandwidthStringLocal = ""; }
        else if (wifiLinkSpeed <= 150) { speedStandardText = wifiStandardText; }
        else { speedStandardText = " (ac)"; bandwidthStringLocal = ""; }
        // A width code 0 to 4 from the scan result overrides the speed-based guess; -1 or any
        // other code keeps the guess.
        switch (wifiChannelWidth) {
            case 0: channelWidthText = " @ 20 MHz"; break;
            case 1: channelWidthText = " @ 40 MHz"; break;
            case 2: channelWidthText = " @ 80 MHz"; break;
            case 3: channelWidthText = " @ 160 MHz"; break;
            case 4: channelWidthText = " @ 80+80 MHz"; break;
            default: channelWidthText = bandwidthStringLocal; break;
        }
        // A zero link speed omits speed, standard and width, leaving only RSSI, channel and IP.
        if(wifiLinkSpeed == 0) {
            wifiText = "Connected to: " + wifiSsid + "\nRSSI: -" + wifiRssi + " dBm " + wifiChannelText + ipStringText;
        } else {
            wifiText = "Connected to: " + wifiSsid + "\nRSSI: -" + wifiRssi + " dBm, Speed: " + wifiLinkSpeed +
                    " Mbps" + speedStandardText + wifiChannelText + channelWidthText + ipStringText;
        }
        // The meter is 200 minus twice the magnitude: RSSI -60 dBm gives 80 and -100 dBm gives 0.
        wifiMeter = 200 - wifiRssi * 2;
        wifiSummary = wifiSsid + ": -" + wifiRssi + "  ";
        broadcastIntent.putExtra("textViewWifiValue", wifiText);
        broadcastIntent.putExtra("meterWifiValue", wifiMeter);
        return wifiSummary;
    }

    /**
     * Refreshes CDMA and EV-DO values from registered CellInfoCdma entries, overwriting the token
     * values parsed earlier only where a reading passes its range check. It reads the list only
     * from API 24 with a non-null list and otherwise records the reason in cdmaStatusText for the
     * diagnostics.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void readCdmaCells() {
        if (sdkVersion >= 24 && cellInfoList != null) {
            try {
                CellSignalStrengthCdma cdmaSignalStrength;
                CellInfoCdma cdmaCellInfo;
                int numCount = 0;
                // The dump is cleared on each call, but cdmaStatusText is not touched when the
                // list holds no registered CDMA entry, so the previous marker stays.
                lastCdmaCells = "";
                for (int i = 0; i < cellInfoList.size(); i++) {
                    if (cellInfoList.get(i) instanceof CellInfoCdma) {
                        if (cellInfoList.get(i).isRegistered()) {
                            numCount = numCount + 1;
                            try {
                                cdmaCellInfo = (CellInfoCdma) cellInfoList.get(i);
                                cdmaSignalStrength = cdmaCellInfo.getCellSignalStrength();
                                // dBm magnitudes from 30 to 120 are accepted; Ec/Io and SNR
                                // magnitudes only need to be below Integer.MAX_VALUE. For example
                                // getCdmaDbm() of -85 stores 85.
                                int value = Math.abs(cdmaSignalStrength.getCdmaDbm());
                                if (value >= 30 && value <= 120) cdmaDbm = value;
                                value = Math.abs(cdmaSignalStrength.getCdmaEcio());
                                if (value < Integer.MAX_VALUE) cdmaEcio = value;
                                value = Math.abs(cdmaSignalStrength.getEvdoDbm());
                                if (value >= 30 && value <= 120) evdoDbm = value;
                                value = Math.abs(cdmaSignalStrength.getEvdoEcio());
                                if (value < Integer.MAX_VALUE) evdoEcio = value;
                                value = Math.abs(cdmaSignalStrength.getEvdoSnr());
                                if (value < Integer.MAX_VALUE) evdoSnr = value;
                                lastCdmaCells += "[R" + i + "]: " + cdmaCellInfo.getCellSignalStrength().toString() + "\n\n";
                                // Rewritten for every registered entry, so the marker ends with
                                // the total count.
                                cdmaStatusText = "[SSCdma OK][" + numCount + "R]";
                            } catch (Exception cx) {
                                // A failure on one entry is logged and marked, and the loop goes
                                // on with the next entry.
                                Log.e("SignalCheckLiteService", "Exception reading CellInfoCdma information via API 17+.", cx);
                                cdmaStatusText = "[SSCdma Exception]";
                            } catch (Error cy) {
                                Log.e("SignalCheckLiteService", "Error reading CellInfoCdma information via API 17+.", cy);
                                cdmaStatusText = "[SSCdma Error]";
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("SignalCheckLiteService", "Exception checking API 17 CDMA info... " + e);
                cdmaStatusText = "[SSCdma Exception]";
            }
        } else {
            cdmaStatusText = "[SSCdma cInfo null or Pre-7.0]";
        }
    }

    /**
     * Copies LAC, CID, PSC, ASU and dBm from registered CellInfoGsm entries into the shared GSM
     * fields. It runs only in the signal callback's GSM location branch, after the token values,
     * so in-range cell readings replace them, and readWcdmaCells runs right after it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void readGsmCells() {
        if (sdkVersion >= 24 && cellInfoList != null) {
            try {
                CellIdentityGsm identityGsm;
                CellSignalStrengthGsm gsmSignalStrength;
                CellInfoGsm gsmCellInfo;
                int numCount = 0;
                lastGsmCells = "";
                for (int i = 0; i < cellInfoList.size(); i++) {
                    if (cellInfoList.get(i) instanceof CellInfoGsm) {
                        if (cellInfoList.get(i).isRegistered()) {
                            numCount = numCount + 1;
                            try {
                                gsmCellInfo = (CellInfoGsm) cellInfoList.get(i);
                                identityGsm = gsmCellInfo.getCellIdentity();
                                gsmSignalStrength = gsmCellInfo.getCellSignalStrength();
                                int value = identityGsm.getLac();
                                // LAC is accepted from 1 to 65534 and CID from 1 up to one less
                                // than Integer.MAX_VALUE; rejected values leave the last stored
                                // ones.
                                if (value > 0 && value < 65535) gsmLac = value;
                                value = identityGsm.getCid();
                                if (value > 0 && value < Integer.MAX_VALUE) gsmCid = value;
                                value = identityGsm.getPsc();
                                // PSC 0 to 511 is stored together with a three-digit hex form, so
                                // 300 becomes "12C".
                                if (value >= 0 && value <= 511) {
                                    gsmPsc = value;
                                    gsmPscHex = String.format("%03X", value);
                                }
                                // ASU must be 1 to 98 and dBm any positive magnitude below
                                // Integer.MAX_VALUE.
                                value = Math.abs(gsmSignalStrength.getAsuLevel());
                                if (value > 0 && value < 99) gsmAsu = value;
                                Log.d("SignalCheckLiteService","gsmAsu calc: " + gsmAsu);
                                value = Math.abs(gsmSignalStrength.getDbm());
                                if (value > 0 && value < Integer.MAX_VALUE) gsmDbm = value;
                                lastGsmCells += "[R" + i + "]: " + identityGsm.toString() + "\n" + gsmCellInfo.getCellSignalStrength().toString() + "\n\n";
                                // Overwritten for each cell, so it ends with the total count of
                                // registered GSM cells.
                                gsmStatusText = "[SSGsm OK][" + numCount + "R]";
                            } catch (Exception cx) {
                                Log.e("SignalCheckLiteService", "Exception reading CellInfoGsm information via API 17+.", cx);
                                gsmStatusText = "[SSGsm Exception]";
                            } catch (Error cy) {
                                Log.e("SignalCheckLiteService", "Error reading CellInfoGsm information via API 17+.", cy);
                                gsmStatusText = "[SSGsm Error]";
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("SignalCheckLiteService", "Exception checking API 17 GSM info... " + e);
                gsmStatusText = "[SSGsm Exception]";
            }
        } else {
            gsmStatusText = "[SSGsm cInfo null or Pre-7.0]";
        }
    }

    /**
     * Updates LTE ASU and RSRP and, from API 26, RSRQ, SNR and CQI from registered CellInfoLte
     * entries. It runs after the fixed LTE tokens are parsed, so valid cell readings replace them.
     * Later entries overwrite earlier ones, and each entry appends a marker to lteCellStatus
     * instead of replacing it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void readLteCells() {
        if (sdkVersion >= 24 && cellInfoList != null) {
            try {
                CellSignalStrengthLte lteSignalStrength;
                CellInfoLte lteCellInfo;
                lastLteCells = "";
                lteCellCount = 0;
                for (int i = 0; i < cellInfoList.size(); i++) {
                    if (cellInfoList.get(i) instanceof CellInfoLte) {
                        if (cellInfoList.get(i).isRegistered()) {
                            lteCellCount = lteCellCount + 1;
                            try {
                                lteCellInfo = (CellInfoLte) cellInfoList.get(i);
                                lteSignalStrength = lteCellInfo.getCellSignalStrength();
                                int value = Math.abs(lteSignalStrength.getAsuLevel());
                                if (value > 0 && value < 99) lteAsu = value;
                                value = Math.abs(lteSignalStrength.getDbm());
                                // getDbm() is the first source; from API 26 a getRsrp() magnitude
                                // in 44 to 140 replaces it. For example -97 dBm stores 97.
                                if (value >= 44 && value <= 140) lteRsrp = value;
                                if (sdkVersion >= 26) {
                                    value = Math.abs(lteSignalStrength.getRsrp());
                                    if (value >= 44 && value <= 140) lteRsrp = value;
                                    value = Math.abs(lteSignalStrength.getRsrq());
                                    if (value >= 3 && value <= 20) lteRsrq = value;
                                    value = lteSignalStrength.getRssnr();
                                    // A zero SNR is not stored. Its range check is signed, unlike
                                    // the other LTE fields, which keep magnitudes.
                                    if (value > -200 && value < 300 && value != 0) lteSnr = value;
                                    value = Math.abs(lteSignalStrength.getCqi());
                                    // CQI must be 1 to 15 to be stored; 0 and out-of-range values
                                    // keep the previous one.
                                    if (value > 0 && value <= 15) lteCqi = value;
                                }
                                lastLteCells += "[R" + i + "]: " + lteCellInfo.getCellSignalStrength().toString() + "\n\n";
                                lteCellStatus += "[SSLte OK][" + lteCellCount + "R]";
                            } catch (Exception cx) {
                                Log.e("SignalCheckLiteService", "Exception reading CellSignalStrengthLte information via API 17+.", cx);
                                lteCellStatus += "[SSLte Exception]";
                            } catch (Error cy) {
                                Log.e("SignalCheckLiteService", "Error reading CellSignalStrengthLte information via API 17+.", cy);
                                lteCellStatus += "[SSLte Error]";
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("SignalCheckLiteService", "Exception checking API 17 CellSignalStrengthLte... " + e);
                lteCellStatus += "[SSLte Exception]";
            }
        } else {
            lteCellStatus += "[SSLte cInfo null or Pre-7.0]";
        }
    }

    /**
     * Reads registered CellInfoWcdma entries from API 18 into the fields the GSM row shares
     * (gsmLac, gsmCidRaw, gsmPsc, gsmAsu, gsmDbm) and into wcdmaMcc and wcdmaMnc. It runs only in
     * the GSM location branch, after readGsmCells, so a WCDMA reading wins where both exist.
     */
    @TargetApi(18)
    private void readWcdmaCells() {
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfoList != null) {
            try  {
                // -----------------------------------------------------------------
                // Look through the cellInfoList for one of type CellInfoWcdma
                lastWcdmaCells = "";
                int cellCount = 0;

                for (int i = 0; i < cellInfoList.size(); i++) {
                    if (cellInfoList.get(i) instanceof CellInfoWcdma) {
                        if (cellInfoList.get(i).isRegistered()) {
                            cellCount++;
                            try {
                                CellInfoWcdma wcdmaInfo = (CellInfoWcdma) cellInfoList.get(i);
                                CellIdentityWcdma wcdmaIdentityInfo = wcdmaInfo.getCellIdentity();
                                CellSignalStrengthWcdma wcdmaSignalInfo = wcdmaInfo.getCellSignalStrength();

                                // MCC and MNC are stored unchecked for the diagnostics; the range
                                // test further down guards their use as the active PLMN.
                                wcdmaMcc = wcdmaIdentityInfo.getMcc();
                                wcdmaMnc = wcdmaIdentityInfo.getMnc();

                                wcdmaSignalString = wcdmaSignalInfo.toString();

                                int newCellLac = wcdmaIdentityInfo.getLac();
                                if (newCellLac > 0 && newCellLac < 65535) {
                                    gsmLac = newCellLac;
                                }

                                int newCellId = wcdmaIdentityInfo.getCid();
                                if (newCellId > 0 && newCellId < Integer.MAX_VALUE) {
                                    // The CID goes to gsmCidRaw in full; the caller derives the
                                    // 16-bit gsmCid from it right after this method returns.
                                    gsmCidRaw = newCellId;
                                }

                                int newPsc = wcdmaIdentityInfo.getPsc();
                                if (newPsc >= 0 && newPsc <= 511) {
                                    gsmPsc = newPsc;
                                    gsmPscHex = String.format("%03X", newPsc);
                                }

                                int newGsmAsu = Math.abs(wcdmaSignalInfo.getAsuLevel());
                                if (newGsmAsu > 0 && newGsmAsu < 99) {
                                    gsmAsu = newGsmAsu;
                                }

                                // The WCDMA dBm magnitude is the GSM/WCDMA row's gsmDbm. The
                                // range 1..119 covers -1 to -119 dBm.
                                int newGsmDbm = Math.abs(wcdmaSignalInfo.getDbm());
                                if (newGsmDbm > 0 && newGsmDbm < 120) {
                                    gsmDbm = newGsmDbm;
                                } else if (wcdmaSignalString.contains("ss=-")) {
                                    // Parse the signal strength from the "ss=-" value in the toString output
                                    // Fallback when the dBm reading is out of range and the text
                                    // has an "ss=-" value: it takes the digits after "ss=-", up to
                                    // the next space. If no space follows, substring throws, and
                                    // the inner catch records "[SSWcdma Exception]".
                                    String remainingString = (String) wcdmaSignalString.subSequence(wcdmaSignalString.indexOf("ss=-") + 4, wcdmaSignalString.length());
                                    gsmDbm = SafeIntParser.parseSafeInt(remainingString.substring(0, remainingString.indexOf(" ")));
                                    // ASU from the parsed dBm inverts dBm = 2 x ASU - 113 with
                                    // integer division: 95 gives (113 - 95) / 2 = 9.
                                    gsmAsu = (113 - gsmDbm) / 2;
                                }

                                // From API 24 a valid MCC and MNC replace lteInfo; before that
                                // only an empty or placeholder value is replaced. The numbers are
                                // joined as text, so MCC 234 with MNC 15 gives "23415".
                                if (wcdmaMcc >= 200 && wcdmaMcc < 999 && wcdmaMnc >= 10 && wcdmaMnc < 999 && (sdkVersion >= Build.VERSION_CODES.N || (lteInfo == null || lteInfo.trim().isEmpty() || "0".equals(lteInfo) || "31000".equals(lteInfo) || "310000".equals(lteInfo)))) {
                                    lteInfo = String.valueOf(wcdmaMcc) + String.valueOf(wcdmaMnc);
                                }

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

    /**
     * Collects NR readings from every CellInfoNr entry from API 29 and, when SS-RSRP ends valid,
     * builds nrStatusText and nrMeter. The signal callback resets the NR fields and fills some
     * from labelled tokens just before calling, so valid cell readings replace token values and
     * the validity test reflects only this update.
     */
    @TargetApi(29)
    private void readNrCells() {
        if (sdkVersion >= Build.VERSION_CODES.Q && cellInfoList != null) {
            try {
                // -----------------------------------------------------------------
                // Look through the cellInfoList for one of type CellInfoNr
                lastNrCells = "";
                cellCount = 0;

                nrExtra = "[No NR]"; // If we don't have valid cellInfoNr available by the time everything is over, record this in case debug log is enabled.

                for (int i=0;  i < cellInfoList.size(); i++) {
                    if (cellInfoList.get(i) instanceof CellInfoNr) {
                        // No isRegistered test is made here, so unregistered NR entries also
                        // overwrite the fields, and the last entry's values win.
                        cellCount++;
                        try {
                            CellInfoNr cellInfoNr = (CellInfoNr) cellInfoList.get(i);
                            CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
                            CellIdentityNr cellIdentityNr = (CellIdentityNr) cellInfoNr.getCellIdentity();
                            nrMcc = SafeIntParser.parseSafeInt(cellIdentityNr.getMccString());
                            nrMnc = SafeIntParser.parseSafeInt(cellIdentityNr.getMncString());
                            nrTac = cellIdentityNr.getTac();
                            nrNci = cellIdentityNr.getNci();
                            // The NCI is printed as nine zero-padded hex digits, for example 74565
                            // becomes "000012345".
                            nrCellString = String.format("%09X", nrNci);
                            nrPci = cellIdentityNr.getPci();
                            nrArfcn = cellIdentityNr.getNrarfcn();

                            // This runs without the MCC and MNC range test that the WCDMA and LTE
                            // paths apply; the LTE identity loop later in the callback may still
                            // replace it.
                            lteInfo=(String.valueOf(nrMcc) + String.valueOf(nrMnc)); // Assign 5G NR cell MCC and MNC to lteInfo

                            int newNrAsu = Math.abs(cellSignalStrengthNr.getAsuLevel());
                            if (newNrAsu >= 0 && newNrAsu <= 97) nrAsu = newNrAsu;
                            int newNrDbm = Math.abs(cellSignalStrengthNr.getDbm());
                            if (newNrDbm >= 44 && newNrDbm <= 140) nrRsrp = newNrDbm;
                            int newNrRsrp = Math.abs(cellSignalStrengthNr.getSsRsrp());
                            // An SS-RSRP magnitude in 44 to 140 replaces the getDbm() value stored
                            // just above.
                            if (newNrRsrp >= 44 && newNrRsrp <= 140) nrRsrp = newNrRsrp;
                            int newNrRsrq = Math.abs(cellSignalStrengthNr.getSsRsrq());
                            if (newNrRsrq >= 3 && newNrRsrq <= 20) nrRsrq = newNrRsrq;
                            int newNrSinr = cellSignalStrengthNr.getSsSinr();
                            // SS-SINR keeps its sign and is accepted from -23 to 40 dB, while the
                            // CSI SINR below is capped at 23.
                            if (newNrSinr >= -23 && newNrSinr <= 40) nrSinr = newNrSinr;

                            // Gather values from the Channel State Information (CSI) reference signal, a sub-carrier signal used for channel quality estimation.
                            int newCsiRsrp = Math.abs(cellSignalStrengthNr.getCsiRsrp());
                            if (newCsiRsrp >= 44 && newCsiRsrp <= 140) csiRsrp = newCsiRsrp;
                            int newCsiRsrq = Math.abs(cellSignalStrengthNr.getCsiRsrq());
                            if (newCsiRsrq >= 3 && newCsiRsrq <= 20) csiRsrq = newCsiRsrq;
                            int newCsiSinr = cellSignalStrengthNr.getCsiSinr();
                            if (newCsiSinr >= -23 && newCsiSinr <= 23) csiSinr = newCsiSinr;
                            // ARFCNs outside 0 to 3279165 become -1, which skips the band lookup
                            // and the ARFCN line.
                            if (nrArfcn < 0 || nrArfcn > 3279165) {
                                nrArfcn = -1;
                            }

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

                // For example SS-RSRP 100, ASU 40 and RSRQ 11 give "SS-RSRP: -100 dBm (40 asu)",
                // then "SS-RSRQ: -11 dB" on the next line, and meter 160 - 100 = 60.
                if (nrRsrp >= 44 && nrRsrp <= 140) {
                    isNr = true;

                    // Append 5G NR values here as they look fine
                    nrStatusText = "SS-RSRP: -" + nrRsrp + " dBm";  // 44-140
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

                    // The band suffix goes only into this local copy, so the network operator name
                    // used elsewhere stays unchanged.
                    String nrOperatorName = networkOperatorName;
                    if (nrArfcn >= 0) { // Set our RAT label for 5G
                        nrBand = NrBandTable.getBand(nrArfcn);
                        if (nrBand > 0) {
                            // The band suffix goes on a copy, so the other rows keep the plain
                            // operator name.
                            nrOperatorName = networkOperatorName + " n" + nrBand;
                            nrLabel = "5G-NR " + NrBandTable.getBandName(nrBand);
                        }
                    }

                    // The provider line needs MCC 200 to 998 and MNC 10 to 998.
                    if (nrMcc >= 200 && nrMcc < 999 && nrMnc >= 10 && nrMnc < 999) { // Append network provider PLMN values if appear valid
                        nrStatusText = nrStatusText + "\nProvider: " + nrOperatorName + " (" + nrMcc + nrMnc + ")";
                    }

                    // 68719476735 is the largest 36-bit value, the most nine hex digits can hold;
                    // without a valid NCI the PCI and TAC start a fresh line.
                    if (nrNci >= 0 && nrNci <= 68719476735L) { // Append Cell ID and PCI values if appear valid
                        nrStatusText = nrStatusText + "\nNCI: " + nrCellString + ", ";
                    } else {
                        nrStatusText = nrStatusText + "\n";
                    }

                    String nrPciString = "";
                    // PCI is shown for 0 to 1007, and TAC when it is non-negative and not
                    // Integer.MAX_VALUE.
                    if (nrPci >= 0 && nrPci <= 1007) {
                        nrPciString = "PCI: " + nrPci;
                    }

                    String nrTacString = "";
                    if (nrTac >= 0 && nrTac != Integer.MAX_VALUE) {
                        nrTacString = ", TAC: " + nrTac;
                    }
                    nrStatusText = nrStatusText + nrPciString + nrTacString;

                    // ARFCN 0 passes the earlier range check but gets no frequency line here.
                    if (nrArfcn > 0) {
                        // Append DL ARFCN and Frequency if supported and present
                        nrStatusText = nrStatusText + "\nDL ARFCN: " + nrArfcn + " (" + NrBandTable.getFrequency(nrArfcn) + " MHz)";
                    }
                } else {
                    // Without a valid SS-RSRP only the meter is zeroed; nrStatusText keeps the "No
                    // connection" the caller set, and isNr is left as it was.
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

    /**
     * Shows a long toast through the application context; the permission-denied handlers use it
     * when a rationale should be shown.
     */
    public void showToast(final String toast) {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Receives every event registered in onStartCommand: call state, data activity, data
     * connection, service state and signal strengths.
     */
    private class CallStateListener extends PhoneStateListener {
        /**
         * Only OFFHOOK sets inCall, which hides the SID, NID and BID part of the CDMA text;
         * callStatus is appended to the CDMA and GSM rows on the next signal callback. Other state
         * codes change nothing.
         */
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
                case TelephonyManager.CALL_STATE_RINGING:
                    inCall = false;
                    callStatus = "\nTelephone call incoming";
                    break;
            }
        }

        // Reacts to changes in data activity, data connection and service state, and
        // updates the broadcast extras and the shown status strings for the network.
        @Override
        public void onDataActivity(int direction) {
            // Direction codes not listed keep the previous text. Each text starts with ", "
            // because the diagnostics append it after dataConnectionStatus on the "MDN" line.
            switch (direction) {
                case TelephonyManager.DATA_ACTIVITY_NONE:
                    dataActivityStatus = ", Active";
                    break;
                case TelephonyManager.DATA_ACTIVITY_IN:
                    dataActivityStatus = ", Receiving";
                    break;
                case TelephonyManager.DATA_ACTIVITY_OUT:
                    dataActivityStatus = ", Sending";
                    break;
                case TelephonyManager.DATA_ACTIVITY_INOUT:
                    dataActivityStatus = ", Sending & Receiving";
                    break;
                case TelephonyManager.DATA_ACTIVITY_DORMANT:
                    dataActivityStatus = ", Idle";
                    break;
            }

            // Broadcasts the whole shared intent at once, so this event also resends every other
            // extra already set.
            broadcastIntent.putExtra("statusDataActivity", dataActivityStatus);
            broadcaster.sendBroadcast(broadcastIntent);
        }

        /**
         * Maps the connection state to text, clears the statusDataActivity extra and broadcasts.
         * The dataActivityStatus field keeps its text, which still appears in the diagnostics;
         * codes not listed show as "Unknown (n)".
         */
        @Override
        public void onDataConnectionStateChanged(int state) {
            switch (state) {
                case TelephonyManager.DATA_DISCONNECTED:
                    dataConnectionStatus = "Inactive";
                    break;
                case TelephonyManager.DATA_CONNECTING:
                    dataConnectionStatus = "Connecting";
                    break;
                case TelephonyManager.DATA_CONNECTED:
                    dataConnectionStatus = "Active";
                    break;
                case TelephonyManager.DATA_SUSPENDED:
                    dataConnectionStatus = "Suspended";
                    break;
                case TelephonyManager.DATA_UNKNOWN:
                    dataConnectionStatus = "Unregistered";
                    break;
                default:
                    dataConnectionStatus = "Unknown (" + state + ")";
                    break;
            }

            broadcastIntent.putExtra("statusDataConnection", dataConnectionStatus);
            broadcastIntent.putExtra("statusDataActivity", "");
            broadcaster.sendBroadcast(broadcastIntent);
        }

        /**
         * Rebuilds the carrier-aggregation label on every call, but changes the service-state
         * fields and broadcasts only when the state differs from lastServiceState or the network
         * still reads "Connecting..". In-service and emergency keep the readings; power-off clears
         * them; out-of-service keeps LTE-only or EV-DO-only data when the last readings show it,
         * otherwise clears everything.
         */
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);

            int state = serviceState.getState();

            caLabel = "";
            // Check if Carrier Aggregation is enabled

            // this method is API28+ (Android 9)+ specific
            if (sdkInt >= 28) {
                // From API 28 the carrier bandwidths come from the service state; their count
                // starts bandwidthDetail for the diagnostics "lteCa" line.
                bandwidthDetail = "(" + serviceState.getCellBandwidths().length + ") ";

                // The label needs more than one carrier and the show_lte_ca preference. Bandwidths
                // 20000 and 10000 give "2xCA: 20+10 MHz" on a new line and detail "(2)
                // [20000][10000]"; a value under 1000 shows as "?".
                if ((serviceState.getCellBandwidths().length > 1) && (prefs.getBoolean("show_lte_ca", false))) {
                    caLabel = "\n" + serviceState.getCellBandwidths().length + "xCA: ";

                    for (int i = 0; i < serviceState.getCellBandwidths().length; i++) {
                        int carrierBandwidth = serviceState.getCellBandwidths()[i];
                        bandwidthDetail = bandwidthDetail + "[" + carrierBandwidth + "]";
                        String carrierBandwidthMhz = String.valueOf(carrierBandwidth / 1000);
                        if (carrierBandwidthMhz.equals("0")) {
                            carrierBandwidthMhz = "?";
                        }
                        if (i == 0) { // primary channel
                            caLabel = caLabel + carrierBandwidthMhz;
                        } else { // secondary channel(s)
                            caLabel = caLabel + "+" + carrierBandwidthMhz;
                        }
                    }
                    caLabel = caLabel + " MHz";
                } else {
                    bandwidthDetail = bandwidthDetail + "[N/A]";
                }
            } else {
                bandwidthDetail = "[API<28]";
            }

            // only act on a changed state, or while the network is still connecting
            if (!((state == lastServiceState) && (!"Connecting..".equals(networkTypeName)))) {
                lastServiceState = state;
                switch (state) {
                    case ServiceState.STATE_IN_SERVICE:
                        serviceStateName = "IN_SERVICE";
                        signalActive = true;
                        callsNote = "";
                        isLteOnly = false;
                        isEvdoOnly = false;

                        // telephone calls available
                        broadcastIntent.putExtra("signalActive", true);
                        broadcastIntent.putExtra("callsAvailable", true);
                        break;
                    case ServiceState.STATE_EMERGENCY_ONLY:
                        serviceStateName = "EMERGENCY_ONLY";
                        signalActive = true;
                        callsNote = "\nEmergency calls only";

                        // emergency telephone calls only
                        broadcastIntent.putExtra("signalActive", true);
                        broadcastIntent.putExtra("callsAvailable", false);
                        break;
                    // Power-off clears the LTE, NR, CDMA and provider state, zeroes the signal
                    // values and puts "Disabled" texts and zero meters for every radio row, so the
                    // broadcast at the end blanks the display.
                    case ServiceState.STATE_POWER_OFF:
                        serviceStateName = "POWER_OFF";
                        networkTypeName = "Mobile radio disabled";
                        // 999 matches no case in the signal callback's switch, but that switch
                        // reads networkType afresh first, so this value lasts only until the next
                        // signal update.
                        networkType = 999;
                        connectedPrefix = "";
                        cdmaProvider = "-";
                        cdmaSid = 0;
                        cdmaSidOld = 0;
                        lteInfo = "";
                        gsmInfo = "";
                        cdmaInfo = "";
                        dataProvider = "-";

                        cdmaDbm = 0;
                        gsmDbm = 0;
                        evdoDbm = 0;
                        lteRsrp = 0;
                        lteCqi = 0;
                        is800 = false;
                        isLte = false;
                        isLteOnly = false;
                        isEvdoOnly = false;
                        signalActive = false;
                        lteBand = 0;
                        lteBandGuess = 0;
                        lteBandGuessCa = 0;
                        lteBandLabel = "";
                        lteLabel = "LTE";
                        isNr = false;
                        nrBand = 0;
                        nrLabel = "5G-NR";
                        lastGci = "";

                        callsNote = "\nTelephone calls unavailable";

                        operatorNumeric = serviceState.getOperatorNumeric();
                        operatorName = serviceState.getOperatorAlphaLong();

                        broadcastIntent.putExtra("signalActive", false);
                        broadcastIntent.putExtra("textViewCdmaValue", "Disabled" + callsNote);
                        broadcastIntent.putExtra("meterCdmaValue", 0);
                        broadcastIntent.putExtra("textViewGsmValue", "Disabled" + callsNote);
                        broadcastIntent.putExtra("meterGsmValue", 0);
                        broadcastIntent.putExtra("textViewEvdoValue", "Disabled");
                        broadcastIntent.putExtra("meterEvdoValue", 0);
                        broadcastIntent.putExtra("textViewNrValue", "Disabled");
                        broadcastIntent.putExtra("meterNrValue", 0);
                        broadcastIntent.putExtra("textViewLteValue", "Disabled");
                        broadcastIntent.putExtra("meterLteValue", 0);
                        broadcastIntent.putExtra("isLte", isLte);
                        broadcastIntent.putExtra("lteBand", 0);
                        broadcastIntent.putExtra("lteLabel", lteLabel);
                        broadcastIntent.putExtra("isNr", isNr);
                        broadcastIntent.putExtra("nrLabel", nrLabel);

                        // no telephone calls available
                        broadcastIntent.putExtra("callsAvailable", false);

                        break;
                    case ServiceState.STATE_OUT_OF_SERVICE:
                        serviceStateName = "OUT_OF_SERVICE";

                        // isLte comes from the last signal callback, so an LTE reading before the
                        // loss keeps the row active as LTE-only data with calls unavailable.
                        if (isLte) {
                            signalActive = true;
                            callsNote = "\nTelephone calls unavailable";

                            isLteOnly = true;
                            isEvdoOnly = false;

                            // telephone calls unavailable
                            broadcastIntent.putExtra("signalActive", true);
                            broadcastIntent.putExtra("callsAvailable", false);

                            operatorNumeric = serviceState.getOperatorNumeric();
                            operatorName = serviceState.getOperatorAlphaLong();

                            // The data provider is recorded as crash-report metadata in both
                            // reporting libraries, with "NULL" when it is unset.
                            if (dataProvider != null) {
                                Mint.addExtraData("providerData", dataProvider);
                                Bugsnag.addMetadata("network", "providerData", dataProvider);
                            } else {
                                Mint.addExtraData("providerData", "NULL");
                                Bugsnag.addMetadata("network", "providerData", "NULL");
                            }

                            broadcastIntent.putExtra("textViewGsmValue", "Disabled");
                            broadcastIntent.putExtra("textViewCdmaValue", "Disabled");
                            broadcastIntent.putExtra("textViewEvdoValue", "Disabled");
                        }
                        // last network type was EVDO or eHRPD
                        else if ((lastNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_0) ||
                                (lastNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_A) ||
                                (lastNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_B) ||
                                (lastNetworkType == TelephonyManager.NETWORK_TYPE_EHRPD)) {

                            // lastNetworkType comes from the previous signal callback; an EV-DO or
                            // eHRPD type there keeps EV-DO data active, and every other row is
                            // marked "Disabled".
                            signalActive = true;
                            callsNote = "\nTelephone calls unavailable";

                            isLteOnly = false;
                            isEvdoOnly = true;

                            // no telephone calls available
                            broadcastIntent.putExtra("signalActive", true);
                            broadcastIntent.putExtra("callsAvailable", false);

                            if (dataProvider != null) {
                                Mint.addExtraData("providerData", dataProvider);
                                Bugsnag.addMetadata("network", "providerData", dataProvider);
                            } else {
                                Mint.addExtraData("providerData", "NULL");
                                Bugsnag.addMetadata("network", "providerData", "NULL");
                            }

                            broadcastIntent.putExtra("textViewGsmValue", "Disabled");
                            broadcastIntent.putExtra("textViewCdmaValue", "Disabled");
                            broadcastIntent.putExtra("textViewLteValue", "Disabled");
                            broadcastIntent.putExtra("textViewNrValue", "Disabled");
                        } else {
                            // Otherwise the same reset as power-off runs, with "No connection"
                            // texts instead of "Disabled".
                            networkTypeName = "No mobile connection";
                            networkType = 999;
                            connectedPrefix = "";
                            cdmaProvider = "-";
                            cdmaSid = 0;
                            cdmaSidOld = 0;
                            lteInfo = "";
                            gsmInfo = "";
                            cdmaInfo = "";
                            dataProvider = "-";

                            cdmaDbm = 0;
                            gsmDbm = 0;
                            evdoDbm = 0;
                            lteRsrp = 0;
                            lteCqi = 0;
                            is800 = false;
                            isLte = false;
                            isLteOnly = false;
                            isEvdoOnly = false;
                            signalActive = false;
                            lteBand = 0;
                            lteBandGuess = 0;
                            lteBandGuessCa = 0;
                            lteBandLabel = "";
                            lteLabel = "LTE";
                            isNr = false;
                            nrBand = 0;
                            nrLabel = "5G-NR";
                            lastGci = "";

                            callsNote = "\nTelephone calls unavailable";

                            operatorNumeric = serviceState.getOperatorNumeric();
                            operatorName = serviceState.getOperatorAlphaLong();

                            broadcastIntent.putExtra("signalActive", false);
                            broadcastIntent.putExtra("textViewCdmaValue", "No connection" + callsNote);
                            broadcastIntent.putExtra("meterCdmaValue", 0);
                            broadcastIntent.putExtra("textViewGsmValue", "No connection" + callsNote);
                            broadcastIntent.putExtra("meterGsmValue", 0);
                            broadcastIntent.putExtra("textViewEvdoValue", "No connection");
                            broadcastIntent.putExtra("meterEvdoValue", 0);
                            broadcastIntent.putExtra("textViewLteValue", "No connection");
                            broadcastIntent.putExtra("meterLteValue", 0);
                            broadcastIntent.putExtra("isLte", isLte);
                            broadcastIntent.putExtra("lteBand", 0);
                            broadcastIntent.putExtra("lteLabel", lteLabel);
                            broadcastIntent.putExtra("textViewNrValue", "No connection");
                            broadcastIntent.putExtra("meterNrValue", 0);
                            broadcastIntent.putExtra("isNr", isNr);
                            broadcastIntent.putExtra("nrLabel", nrLabel);

                            // no telephone calls available
                            broadcastIntent.putExtra("callsAvailable", false);
                        }
                        break;
                    default:
                        // Unknown codes keep the readings and count as active, but report calls
                        // unavailable and show the raw state number.
                        Log.w("SignalCheckLiteService", "ServiceState changed: UNKNOWN (" + state + "), isLte=" + isLte);
                        serviceStateName = "UNKNOWN (" + state + ")";
                        signalActive = true;
                        callsNote = "\nUnknown ServiceState [" + state + "]";

                        broadcastIntent.putExtra("signalActive", true);

                        // telephone calls unavailable
                        broadcastIntent.putExtra("callsAvailable", false);

                }

                // operator and 1x provider are only refreshed for the in service, emergency and unknown states
                if ((state != ServiceState.STATE_POWER_OFF) && (state != ServiceState.STATE_OUT_OF_SERVICE)) {
                    operatorNumeric = serviceState.getOperatorNumeric();
                    operatorName = serviceState.getOperatorAlphaLong();

                    if (cdmaProvider != null) {
                        Mint.addExtraData("provider1x", cdmaProvider);
                        Bugsnag.addMetadata("network", "provider1x", cdmaProvider);

                    } else {
                        Mint.addExtraData("provider1x", "NULL");
                        Bugsnag.addMetadata("network", "provider1x", "NULL");
                    }
                }

                broadcastIntent.putExtra("is800", is800);

                // Turning an empty provider into "-" lets the signal callback's invalid-provider
                // test fall back to the network operator name.
                if ((cdmaProvider == null) || (cdmaProvider.length() == 0)) {
                    cdmaProvider = "-";
                }

                // The network row uses connectedPrefix and networkTypeName as left by the last
                // signal callback or by the resets above.
                broadcastIntent.putExtra("textViewNetworkValue", connectedPrefix + networkTypeName);

                broadcaster.sendBroadcast(broadcastIntent);
            }

        }

        /**
         * Main update path. In order it reads locations and cell info, fills GSM, WCDMA and CDMA
         * values from tokens and cell readers, builds the NR, CDMA, EV-DO, GSM, LTE and Wi-Fi
         * rows, names the network type and assembles the diagnostics. Each step reads fields left
         * by earlier steps, so moving a block changes which source wins. It broadcasts only while
         * signalActive is true.
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // With the workaround preference off, an unchanged SignalStrength text returns before
            // any field changes, so nothing is recomputed or broadcast.
            if (!prefs.getBoolean("use_stale_workaround", false)
                    && lastSignalStrength.equals(signalStrength.toString()))
                return;
            lastSignalStrength = signalStrength.toString();
            signalSummary = "";
            signalDetail = "";
            statusSummary = "";
            statusDetail = "";
            statusExtra = "";
            // " = " becomes "=" so a labelled value stays one token, ", " becomes "/", and a bare
            // "," becomes a space before splitting on spaces. For example "a=1 b = -2,c" gives
            // tokens "a=1", "b=-2" and "c".
            bandLabels = signalStrength.toString().replace(" = ", "=")
                    .replace(", ", "/").replace(",", " ")
                    .split(" ");

            // The location permission gates both cell sources. Granted reads the current location
            // and list; denial sets both to null, so the location branches and every cell reader
            // skip this update.
            permissionManager.checkPermissions(Collections.singleton(android.Manifest.permission.ACCESS_FINE_LOCATION),
                    new PermissionManager.PermissionRequestListener() {
                        @SuppressLint("MissingPermission")
                        @TargetApi(17)
                        @Override
                        public void onPermissionGranted() {
                            try {
                                cellLocation = telephonyManager.getCellLocation();
                                if (sdkVersion >= 17)
                                    cellInfoList = telephonyManager.getAllCellInfo();

                                // From Q onward a fresh list is also requested. Its callback runs
                                // on the main thread, as the readers of cellInfoList do, and
                                // replaces cellInfoList only with a non-empty list, so a null or
                                // empty reply keeps the previous list.
                                if (sdkVersion >= Build.VERSION_CODES.Q) {
                                    TelephonyManager.CellInfoCallback cellInfoCallback =
                                            new TelephonyManager.CellInfoCallback() {
                                                @Override
                                                public void onCellInfo(List<CellInfo> cellInfos) {
                                                    if ((cellInfos != null) && !cellInfos.isEmpty())
                                                        cellInfoList = cellInfos;
                                                    else
                                                        Log.w("SignalCheckLiteService", "CellInfoCallback: Empty/Null");
                                                }
                                            };
                                    telephonyManager.requestCellInfoUpdate(getMainExecutor(),
                                            cellInfoCallback);
                                }
                            } catch (Exception e) {
                                Log.e("SignalCheckLiteService", "Exception obtaining cell info... ", e);
                                // Any failure clears both, with the same effect as a denial.
                                cellLocation = null;
                                cellInfoList = null;
                            }
                        }

                        @Override
                        public void onPermissionDenied(DeniedPermissions permissionsDenied) {
                            for (DeniedPermission deniedPermission : permissionsDenied) {
                                // Only the rationale case shows a toast; a permanent denial just
                                // logs.
                                if (deniedPermission.shouldShowRationale()) {
                                    Log.w("SignalCheckLiteService", "LOCATION permission denied, " +
                                            "getCellLocation() and getAllCellInfo() blocked");
                                    cellLocation = null;
                                    cellInfoList = null;
                                    showToast(getString(R.string.perm_denied_location));
                                } else {
                                    Log.w("SignalCheckLiteService", "LOCATION permission " +
                                            "permanently denied, getCellLocation() and " +
                                            "getAllCellInfo() blocked");
                                    cellLocation = null;
                                    cellInfoList = null;
                                }
                            }
                        }
                    }
            );

            simOperator = telephonyManager.getSimOperator();
            simOperatorName = telephonyManager.getSimOperatorName();
            // lteInfo restarts from the network operator on each update; the WCDMA, NR and LTE
            // code below may replace it.
            lteInfo = telephonyManager.getNetworkOperator();
            networkOperatorName = telephonyManager.getNetworkOperatorName();

            // Only a GsmCellLocation sets isGsm and runs the GSM and WCDMA readers; it also clears
            // is800.
            if (cellLocation instanceof GsmCellLocation) {
                isGsm = true;
                is800 = false;
                gsmCellLocation = (GsmCellLocation) cellLocation;
                if (gsmCellLocation != null) {
                    CellLocation.requestLocationUpdate();
                    gsmLac = gsmCellLocation.getLac();
                    gsmCidRaw = gsmCellLocation.getCid();
                    gsmPsc = gsmCellLocation.getPsc();
                    // Token 1 is the ASU and token 2 the BER; dBm is |2 x ASU - 113|, so ASU 15
                    // gives 83, shown as "-83 dBm". The two readers below may overwrite these with
                    // in-range cell values.
                    gsmAsu = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[1], false));
                    gsmBer = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[2], false));
                    gsmDbm = Math.abs(gsmAsu * 2 - 113);
                }
                readGsmCells();
                readWcdmaCells();
                // Only the low 16 bits form the displayed CID: a raw 0x01A2B3C4 gives 0xB3C4,
                // which is 46020.
                gsmCid = gsmCidRaw & 0xffff;
            }

            if (cellLocation instanceof CdmaCellLocation) {
                isGsm = false;
                cdmaCellLocation =
                        (CdmaCellLocation) cellLocation;
                if (cdmaCellLocation != null) {
                    CellLocation.requestLocationUpdate();
                    cdmaSid = cdmaCellLocation.getSystemId();
                    cdmaNid = cdmaCellLocation.getNetworkId();
                    cdmaBid = cdmaCellLocation.getBaseStationId();
                    // Any positive BID sets isCdmaAirave; BID 0 sets it only for NID 500 to 506; a
                    // negative BID clears it.
                    if ((cdmaBid > 0)) {
                        isCdmaAirave = true;
                    } else if (cdmaBid == 0) {
                        if ((cdmaNid >= 500) && (cdmaNid <= 506))
                            isCdmaAirave = true;
                        else
                            isCdmaAirave = false;
                    } else {
                        isCdmaAirave = false;
                    }

                    // The hex BID is kept when the BID exceeds 256 or isCdmaAirave is set,
                    // otherwise "-"; for example BID 4660 gives "1234".
                    if (cdmaBid > 256)
                        cdmaBidHex = String.format("%X", cdmaBid);
                    else if (isCdmaAirave)
                        cdmaBidHex = String.format("%X", cdmaBid);
                    else
                        cdmaBidHex = "-";
                }
            }

            // Fixed positions 3 to 7 hold CDMA dBm, CDMA Ec/Io, EV-DO dBm, EV-DO Ec/Io and EV-DO
            // SNR; each is read only if the array is long enough, otherwise the earlier value
            // stays.
            if (bandLabels.length > 3)
                cdmaDbm = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[3], false));
            if (bandLabels.length > 4)
                cdmaEcio = Math
                        .abs(SafeIntParser.parseSafeIntLogged(bandLabels[4], false));
            if (bandLabels.length > 5)
                evdoDbm = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[5], false));
            if (bandLabels.length > 6)
                evdoEcio = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[6], false));
            if (bandLabels.length > 7)
                evdoSnr = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[7], false));

            // Newer releases label the CDMA/EV-DO values instead of using fixed positions
            if (sdkVersion >= Build.VERSION_CODES.Q) {
                // Only a value still 0 is filled, and only from the labelled token at that
                // position: "cdmaDbm=-85" at index 1 gives 85 once the eight-character label is
                // cut off.
                if (bandLabels.length > 1 && (cdmaDbm == 0) && (bandLabels[1].startsWith("cdmaDbm=")))
                    cdmaDbm = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[1].substring(8), false));
                if (bandLabels.length > 2 && (cdmaEcio == 0) && (bandLabels[2].startsWith("cdmaEcio=")))
                    cdmaEcio = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[2].substring(9), false));
                if (bandLabels.length > 3 && (evdoDbm == 0) && (bandLabels[3].startsWith("evdoDbm=")))
                    evdoDbm = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[3].substring(8), false));
                if (bandLabels.length > 4 && (evdoEcio == 0) && (bandLabels[4].startsWith("evdoEcio=")))
                    evdoEcio = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[4].substring(9), false));
                if (bandLabels.length > 5 && (evdoSnr == 0) && (bandLabels[5].startsWith("evdoSnr=")))
                    evdoSnr = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[5].substring(8), false));
            }

            // Runs after both token passes, so in-range cell readings replace them.
            readCdmaCells();

            // Ec/Io is kept in tenths of a dB: 75 becomes 7.5, shown as "-7.5 dB".
            if (cdmaEcio < Integer.MAX_VALUE)
                cdmaEcioDb = (cdmaEcio * 0.1);
            else
                cdmaEcioDb = 0;
            if (evdoEcio < Integer.MAX_VALUE)
                evdoEcioDb = (evdoEcio * 0.1);
            else
                evdoEcioDb = 0;
            broadcastIntent.putExtra("isGsm", isGsm);
            // isGsm is also saved to preferences; apply() writes it in the background.
            prefsEditor.putBoolean("isGsm", isGsm).apply();

            // Tokens 8 to 12 are LTE ASU, RSRP, RSRQ, SNR and CQI, with SNR keeping its sign. A
            // token array that is too short throws and marks the device as not LTE-capable for the
            // row text.
            try {
                lteAsu = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[8], false));
                lteRsrp = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[9], false));
                lteRsrq = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[10], false));
                lteSnr = SafeIntParser.parseSafeIntLogged(bandLabels[11], false);
                lteCqi = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[12], false));
                lteCapable = true;
            } catch (Exception e) {
                Log.i("SignalCheckLiteService", "Exception reading LTE signal information.. perhaps not an LTE-capable device.");
                lteCapable = false;
            }

            // Runs after the tokens, so valid cell readings replace them.
            readLteCells();

            // 999 and any other value above 99 drop the ASU part.
            if (lteAsu > 99)
                lteAsuText = "";
            else
                lteAsuText = "(" + lteAsu + " asu)";

            if ((lteRsrq < 3) || (lteRsrq > 20))
                lteRsrqText = "";
            else
                lteRsrqText = "\nRSRQ: -" + lteRsrq + " dB";

            // SNR is in tenths of a dB: 135 becomes "SNR: 13.5 dB". It joins the RSRQ line with ",
            // " when that line exists, else starts a new line; CQI below follows the same rule
            // against both.
            if ((lteSnr <= -200) || (lteSnr >= 300)
                    || (lteSnr == 0)) {
                lteSnrText = "";
            } else {
                lteSnrDb = lteSnr * 0.1;
                lteSnrText = "SNR: " + String.format("%.1f", lteSnrDb) + " dB";

                if (lteRsrqText.length() > 0)
                    lteSnrText = ", " + lteSnrText;
                else
                    lteSnrText = "\n" + lteSnrText;
            }

            if ((lteCqi <= 0) || (lteCqi > 15)) {
                lteCqiText = "";
            } else {
                lteCqiText = "CQI: " + lteCqi;

                if ((lteRsrqText.length() > 0) || (lteSnrText.length() > 0))
                    lteCqiText = ", " + lteCqiText;
                else
                    lteCqiText = "\n" + lteCqiText;
            }

            // With show_hidden_data off, EV-DO dBm is zeroed unless the network name is EV-DO or
            // eHRPD, and LTE RSRP unless the current type is LTE or IWLAN, so those rows fail
            // their checks. networkTypeName here is still the previous update's name.
            if (!prefs.getBoolean("show_hidden_data", true)) {
                if (!((networkTypeName.contains("EV-DO"))
                        || ("eHRPD".equals(networkTypeName))))
                    evdoDbm = 0;
                if (!((telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE)
                        || (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_IWLAN)))
                    lteRsrp = 0;
            }

            // From API 29 all NR values are reset before this update's tokens and cells are read,
            // so nothing from an earlier update keeps the NR row alive.
            if (sdkVersion >= Build.VERSION_CODES.Q) {
                nrStatusText = "No connection";
                nrMcc = 0;
                nrMnc = 0;
                nrPci = -1;
                nrNci = -1L;
                nrCellString = "";
                nrArfcn = -1;
                nrBand = 0;
                nrAsu = 999;
                nrRsrp = 999;
                nrRsrq = 999;
                nrSinr = 999;
                csiRsrp = 999;
                csiRsrq = 999;
                csiSinr = 999;

                // "csiRsrp=" is eight characters and "ssRsrp=" seven, so "ssRsrp=-95" yields 95.
                // RSRP and RSRQ are kept as magnitudes; SINR keeps its sign.
                for (int i = 1; i < bandLabels.length; i++) {
                    if (bandLabels[i].startsWith("csiRsrp="))
                        csiRsrp = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[i].substring(8), false));
                    else if (bandLabels[i].startsWith("csiRsrq="))
                        csiRsrq = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[i].substring(8), false));
                    else if (bandLabels[i].startsWith("csiSinr="))
                        csiSinr = SafeIntParser.parseSafeIntLogged(bandLabels[i].substring(8), false);
                    else if (bandLabels[i].startsWith("ssRsrp="))
                        nrRsrp = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[i].substring(7), false));
                    else if (bandLabels[i].startsWith("ssRsrq="))
                        nrRsrq = Math.abs(SafeIntParser.parseSafeIntLogged(bandLabels[i].substring(7), false));
                    else if (bandLabels[i].startsWith("ssSinr="))
                        nrSinr = SafeIntParser.parseSafeIntLogged(bandLabels[i].substring(7), false);
                }
            }

            // The NR row is built before the others; its meter is 0 when no valid SS-RSRP was
            // found.
            readNrCells();

            broadcastIntent.putExtra("textViewNrValue", nrStatusText);
            broadcastIntent.putExtra("meterNrValue", nrMeter);
            broadcastIntent.putExtra("nrLabel", nrLabel);
            broadcastIntent.putExtra("isNr", isNr);

            // The CDMA row needs a dBm magnitude of 30 to 119.
            if ((cdmaDbm < 120) && (cdmaDbm >= 30)) {
                // A SID change triggers one database lookup; an empty result keeps the earlier
                // provider name.
                if (cdmaSid > 0) {
                    if (cdmaSid != cdmaSidOld) {
                        Log.i("SignalCheckLiteService",
                                "SID changed from [" + cdmaSidOld
                                        + "] to ["
                                        + cdmaSid + "], looking up provider name...");
                        String lookedUpProvider = providerDatabase.lookup("sid", cdmaSid);
                        if ((lookedUpProvider != null) && (lookedUpProvider.length() > 0))
                            cdmaProvider = lookedUpProvider;
                        cdmaSidOld = cdmaSid;
                    }

                    // A looked-up name with the tested prefix is relabelled: NID 500 to 506 first,
                    // then SID 22000 to 22999, else the bare prefix.
                    if ((cdmaProvider != null) && (cdmaProvider.startsWith("Sprint"))) {
                        if ((cdmaNid >= 500) && (cdmaNid <= 506))
                            cdmaProvider = "Sprint Airave";
                        else if ((cdmaSid >= 22000) && (cdmaSid < 23000))
                            cdmaProvider = "Sprint 800";
                        else
                            cdmaProvider = "Sprint";
                    }
                } else {
                    cdmaSid = 0;
                    cdmaSidOld = 0;
                    cdmaProvider = "N/A";
                }

                // An empty or "-" provider falls back to the network operator name, and clearing
                // cdmaSidOld makes the next update look the SID up again.
                if ((cdmaProvider == null) || (cdmaProvider.length() == 0) || ("-".equals(cdmaProvider))) {
                    Log.w("SignalCheckLiteService", "Provider lookup invalid: [" + cdmaProvider
                            + "], setting to [" + networkOperatorName + "]");
                    cdmaProvider = networkOperatorName;
                    cdmaSidOld = 0;
                }

                // Reads the previous update's network name, since networkTypeName is set later in
                // this method.
                if (networkTypeName.contains("1xRTT") || networkTypeName.contains("1X"))
                    dataProvider = cdmaProvider;

                cdmaText = "RSSI: -" + cdmaDbm + " dBm, Ec/Io: -"
                        + String.format("%.1f", cdmaEcioDb) + " dB";

                // During a call, or without a SID, only the signal line shows and cdmaProvider is
                // cleared.
                if (!inCall && cdmaSid >= 1) {
                    cdmaText += "\nSID: " + cdmaSid + ", NID: "
                            + cdmaNid + ", BID: " + cdmaBid;

                    if (isCdmaAirave)
                        cdmaText += " (x" + cdmaBidHex + ")";

                    if ((cdmaProvider != null) && (cdmaProvider.length() > 1))
                        cdmaText += "\nProvider: " + cdmaProvider;
                } else
                    cdmaProvider = "";

                // SID 22000 to 22999 sets is800 and the "800" short label; the 1xRTT network name
                // later in this update reads is800.
                if ((cdmaSid >= 22000) && (cdmaSid < 23000)) {
                    is800 = true;
                    cdmaBandLabel = "800: -" + cdmaDbm + "  ";
                } else {
                    is800 = false;
                    cdmaBandLabel = "1X: -" + cdmaDbm + "  ";
                }
                // The meter is 150 minus the magnitude: -85 dBm gives 65.
                cdmaMeter = 150 - cdmaDbm;

            } else {
                // The invalid-reading text depends on the LTE-only and EV-DO-only flags from the
                // service-state handler; the site values reset so the next valid SID is looked up
                // again.
                if (isLteOnly || isEvdoOnly)
                    cdmaText = "Disabled";
                else
                    cdmaText = "No connection";

                is800 = false;
                cdmaBandLabel = "";
                cdmaMeter = 0;
                cdmaDbm = 0;
                cdmaBid = -1;
                cdmaBidHex = "";
                cdmaSidOld = 0;
            }

            broadcastIntent.putExtra("textViewCdmaValue",
                    cdmaText + callsNote + callStatus);
            broadcastIntent.putExtra("is800", is800);
            broadcastIntent.putExtra("cdmaBid", cdmaBid);
            broadcastIntent.putExtra("cdmaNid", cdmaNid);
            broadcastIntent.putExtra("cdmaSid", cdmaSid);
            broadcastIntent.putExtra("meterCdmaValue", cdmaMeter);

            // The EV-DO row uses the same 30 to 119 dBm range.
            if (((evdoDbm < 120) && (evdoDbm >= 30))) {
                htcSectorText = "";
                if (htcTelephony != null) {
                    try {
                        // The reflective call with argument 0 returns the EV-DO sector ID; any
                        // failure, including a missing method, is logged and leaves htcSectorText
                        // empty.
                        Method getSectorId = htcTelephony.getClass().getMethod(
                                "getSectorId", int.class);
                        htcSectorText = "\nID: " + getSectorId.invoke(htcTelephony, 0);
                    } catch (Exception e) {
                        Log.e("SignalCheckLiteService",
                                "Exception obtaining HTC EV-DO Sector ID:" + e.getCause());
                    }

                    // "\nID: " is five characters, so substring(5, 13) takes the first eight
                    // characters of the ID, upper-cased. The lookup runs only when that differs
                    // from lastSectorId, and an empty result reads "Unknown".
                    if ((htcSectorText != null) && (htcSectorText.length() >= 13)) {
                        htcSectorId = htcSectorText.substring(5, 13).toUpperCase(Locale.US);
                        if (!htcSectorId.equals(lastSectorId)) {
                            evdoProvider = providerDatabase.lookupGci(htcSectorId);

                            if ((evdoProvider == null) || (evdoProvider.length() <= 0))
                                evdoProvider = "Unknown";
                            dataProvider = evdoProvider;
                            evdoProviderText = "\nProvider: " + evdoProvider;
                        }
                        lastSectorId = htcSectorId;
                    } else {
                        htcSectorText = "";
                        evdoProvider = "";
                        evdoProviderText = "";
                        lastSectorId = "";
                    }
                } else {
                    // Without htcTelephony the data provider follows the CDMA provider, cut to the
                    // bare prefix when it starts with the tested one.
                    dataProvider = cdmaProvider;
                    if ((dataProvider != null) && dataProvider.startsWith("Sprint"))
                        dataProvider = "Sprint";
                }

                evdoText = "RSSI: -" + evdoDbm + " dBm, Ec/Io: -"
                        + String.format("%.1f", evdoEcioDb) + " dB, SNR: "
                        + evdoSnr + " dB"
                        + evdoProviderText + htcSectorText;
                // The short label uses "EH" when the previous network name is eHRPD or LTE,
                // otherwise "EV".
                if (("eHRPD".equals(networkTypeName))
                        || ("LTE".equals(networkTypeName)))
                    cdmaStatusLine = "EH: -" + evdoDbm + "  ";
                else
                    cdmaStatusLine = "EV: -" + evdoDbm + "  ";
                evdoMeter = 150 - evdoDbm;
            } else {
                // Clearing lastSectorId makes the next valid sector ID trigger a lookup.
                if (isLteOnly)
                    evdoText = "Disabled";
                else
                    evdoText = "No connection";
                cdmaStatusLine = "";
                evdoMeter = 0;
                evdoDbm = 0;
                lastSectorId = "";
            }
            broadcastIntent.putExtra("textViewEvdoValue", evdoText);
            broadcastIntent.putExtra("meterEvdoValue", evdoMeter);

            // The GSM row needs a GSM location and ASU 1 to 98.
            if (isGsm && (gsmAsu > 0) && (gsmAsu < 99)) {
                try {
                    // If parsing throws, lteInfo becomes null and the provider part below is left
                    // empty.
                    operatorNumeric2 = SafeIntParser.parseSafeInt(lteInfo);
                } catch (Exception e) {
                    lteInfo = null;
                }

                if ((lteInfo != null) && (lteInfo.length() > 0)
                        && (operatorNumeric2 > 0)) {
                    // The lookup chain runs only when the PLMN changed: database name, then
                    // network operator name, then SIM operator name when the PLMN equals the
                    // SIM's, else "Unknown". Each success sets both cdmaProvider and dataProvider.
                    if (!lteInfo.equals(lastGsmPlmn)) {
                        gsmProviderText = providerDatabase.lookup("mccmnc",
                                SafeIntParser.parseSafeInt(lteInfo));
                        if ((gsmProviderText != null) && (gsmProviderText.length() > 1)) {
                            dataProvider = cdmaProvider = gsmProviderText;
                            gsmProviderText = "\nProvider: " + gsmProviderText
                                    + " (" + lteInfo + ")";
                        } else if ((networkOperatorName != null) && (networkOperatorName.length() > 0)) {
                            dataProvider = cdmaProvider = networkOperatorName;
                            gsmProviderText = "\nProvider: " + dataProvider
                                    + " (" + lteInfo + ")";
                        } else if (lteInfo.equals(simOperator)) {
                            dataProvider = cdmaProvider = simOperatorName;
                            gsmProviderText = "\nProvider: " + dataProvider
                                    + " (" + lteInfo + ")";
                        } else {
                            cdmaProvider = "ID: " + lteInfo;
                            dataProvider = cdmaProvider;
                            gsmProviderText = "\nProvider: Unknown (" + lteInfo + ")";
                        }
                        lastGsmPlmn = lteInfo;
                    }

                    // For this PLMN the label comes from gsmCid: 20 to 23 picks the first label
                    // and 91 to 93 the second; otherwise below 32768 picks the first and above
                    // 32767 the second.
                    if ("20815".equals(lteInfo)) {
                        if ((gsmCid >= 20) && (gsmCid <= 23))
                            gsmProviderText = "\nProvider: Free Mobile B1 (20815)";
                        else if ((gsmCid >= 91) && (gsmCid <= 93))
                            gsmProviderText = "\nProvider: Free Mobile B8 (20815)";
                        else {
                            if (gsmCid < 32768)
                                gsmProviderText = "\nProvider: Free Mobile B1 (20815)";
                            else if (gsmCid > 32767)
                                gsmProviderText = "\nProvider: Free Mobile B8 (20815)";
                        }
                    }
                } else
                    gsmProviderText = "";

                // PSC 0 to 0x1FF is shown in decimal and three-digit hex, such as "PSC: 300
                // (x12C)".
                String pscText = "";
                if ((gsmPsc >= 0) && (gsmPsc <= 0x1ff)) {
                    gsmPscHex = String.format("%03X", gsmPsc);
                    pscText = ", PSC: " + gsmPsc + " (x" + gsmPscHex + ")";
                }

                String berText = "";
                // BER 0 to 98 is shown; 99 and above are left out.
                if ((gsmBer >= 0) && (gsmBer < 99))
                    berText = ", BER: " + gsmBer + "%";

                gsmText = "RSSI: -" + gsmDbm + " dBm (" + gsmAsu
                        + " asu)" + berText + "\nLAC: " + gsmLac
                        + ", CID: " + gsmCid + pscText + gsmProviderText;
                gsmStatusLine = "GSM: -" + gsmDbm + "  ";
                // The meter is 150 minus the dBm magnitude, so -83 dBm gives 67.
                gsmMeter = 150 - gsmDbm;
            } else {
                if (isLteOnly || isEvdoOnly)
                    gsmText = "Disabled";
                else
                    gsmText = "No connection";
                gsmStatusLine = "";
                gsmMeter = 0;
                gsmDbm = 0;
            }
            broadcastIntent.putExtra("textViewGsmValue",
                    gsmText + callsNote + callStatus);
            broadcastIntent.putExtra("meterGsmValue", gsmMeter);
            broadcastIntent.putExtra("activePlmn", lteInfo);
            broadcastIntent.putExtra("gsmLac", gsmLac);
            broadcastIntent.putExtra("gsmCid", gsmCid);
            broadcastIntent.putExtra("gsmPsc", gsmPsc);

            // Band state is cleared on every update, so labels come only from this update's EARFCN
            // and guesses.
            lteBand = 0;
            lteBandGuess = 0;
            lteBandGuessCa = 0;
            lteBandLabel = "";
            lteLabel = "LTE";
            lteCi = 0;
            gciHex = "";

            // LTE counts as present for an RSRP magnitude of 45 to 139, except for the pair RSRQ
            // 20 with SNR 12.0 dB. lteSnrDb changes only when a valid SNR is read, so it may come
            // from an earlier update.
            if ((lteRsrp > 44) && (lteRsrp < 140)
                    && ((lteRsrq != 20) || (lteSnrDb != 12.0))) {
                isLte = true;

                // Without htcTelephony no GCI comes from it and the marker reads "[No data]".
                if (htcTelephony == null) {
                    htcGci = "";
                    htcStatus = "[No data]";
                } else {
                    try {
                        Method getLteGci =
                                htcTelephony.getClass().getMethod("getSectorId", int.class);
                        // getSectorId(1) returns the LTE GCI as hex; longer than four characters
                        // it is parsed base 16, so "00A90001" gives 11075585.
                        htcGci = ((String) getLteGci.invoke(htcTelephony, 1));
                        if ((htcGci != null) && (htcGci.length() > 4)) {
                            lteCi = Integer.parseInt(htcGci, 16);
                            htcStatus = "[GCI OK]";
                        } else {
                            htcStatus = "[GCI Invalid (" + htcGci + ")]";
                            htcGci = "";
                        }
                    } catch (Exception e) {
                        Log.i("SignalCheckLiteService", "Exception reading LTE GCI via HTCTM: " + e
                                + "\n-----Cause: " + e.getCause());
                        htcGci = "";
                        htcStatus = "[GCI Exception]";
                    }

                    try {
                        Method getLteRfInfo =
                                htcTelephony.getClass().getMethod("requestGetLTERFBandInfo");
                        // The last element of the returned array becomes the downlink EARFCN; an
                        // empty array throws and is marked "[RF Exception]".
                        int[] rfBandInfo = (int[]) (getLteRfInfo.invoke(htcTelephony));
                        if (rfBandInfo != null)
                            dlEarfcn = rfBandInfo[rfBandInfo.length - 1];
                        else
                            htcStatus += "[RF null]";
                    } catch (Exception e) {
                        Log.i("SignalCheckLiteService",
                                "Exception reading LTE RFBandInfo via HTCTM: " + e
                                        + "\n-----Cause: " + e.getCause());
                        htcStatus += "[RF Exception]";
                    }
                }

                try {
                    // Later registered entries overwrite earlier ones, so the last registered LTE
                    // cell supplies MCC, MNC, TAC, CI, PCI and timing advance.
                    if ((sdkVersion >= 17) && (cellInfoList != null)) {
                        lastLteCells = "";
                        lteCellCount = 0;

                        for (int i = 0; i < cellInfoList.size(); i++) {
                            if ((cellInfoList.get(i) instanceof CellInfoLte)
                                    && ((cellInfoList.get(i)).isRegistered())) {
                                lteCellCount++;
                                try {
                                    final CellInfoLte cellInfo = (CellInfoLte) cellInfoList.get(i);
                                    final CellIdentityLte cellIdentityLte = cellInfo.getCellIdentity();
                                    lteMcc = cellIdentityLte.getMcc();
                                    lteMnc = cellIdentityLte.getMnc();
                                    lteTac = cellIdentityLte.getTac();
                                    lteCi = cellIdentityLte.getCi();
                                    ltePci = cellIdentityLte.getPci();
                                    timingAdvance = cellInfo.getCellSignalStrength().getTimingAdvance();

                                    // From API 28 the bandwidth arrives in kHz; it is turned into
                                    // MHz only when shown.
                                    if (sdkVersion >= Build.VERSION_CODES.P)
                                        lteBandwidthKhz = cellIdentityLte.getBandwidth();

                                    if (sdkVersion >= 24) {
                                        if (cellIdentityLte.getEarfcn() > 0) {
                                            apiRfAvailable = true;
                                            dlEarfcn = cellIdentityLte.getEarfcn();
                                        } else
                                            apiRfAvailable = false;
                                    }

                                    // Same PLMN replacement as in the WCDMA reader, with one more
                                    // placeholder value accepted before API 24.
                                    if ((lteMcc >= 200) && (lteMcc < 999)
                                            && (lteMnc >= 10) && (lteMnc < 999)
                                            && ((sdkVersion >= 24) || (lteInfo == null) || (lteInfo.trim().isEmpty())
                                            || "0".equals(lteInfo) || "31000".equals(lteInfo)
                                            || "310000".equals(lteInfo) || "310120".equals(lteInfo)))
                                        lteInfo = String.valueOf(lteMcc) + String.valueOf(lteMnc);

                                    // TAC 1 to 65534 is shown; other values reset lteTac to 0. PCI
                                    // outside 0 to 503 likewise resets to -1.
                                    if ((lteTac > 0) && (lteTac < 65535))
                                        tacText = ", TAC: " + lteTac;
                                    else {
                                        tacText = "";
                                        lteTac = 0;
                                    }

                                    if ((ltePci >= 0) && (ltePci <= 503))
                                        pciText = "PCI: " + ltePci;
                                    else {
                                        pciText = "";
                                        ltePci = -1;
                                    }

                                    lastLteCells = lastLteCells + "[R" + i + "]: " + cellIdentityLte.toString()
                                            + "\n" + cellInfo.getCellSignalStrength().toString() + "\n\n";
                                    // This replaces the markers readLteCells appended earlier in
                                    // the update.
                                    lteCellStatus = "[CellInfoLte OK][" + lteCellCount + "R]";
                                } catch (Exception e) {
                                    Log.e("SignalCheckLiteService",
                                            "Exception reading CellInfoLte information via API 17+.", e);
                                    lteCellStatus = "[CellInfoLte Exception]";
                                    lteGciText = "";
                                } catch (Error e) {
                                    Log.e("SignalCheckLiteService",
                                            "Error reading CellInfoLte information via API 17+.", e);
                                    lteCellStatus = "[CellInfoLte Error]";
                                    lteGciText = "";
                                }
                            }
                        }
                    } else {
                        lteGciText = "";
                        lteCellStatus = "[Pre-17 or no CellInfoLte]";
                    }
                } catch (Exception e) {
                    Log.e("SignalCheckLiteService", "Exception checking API 17 LTE info... " + e);
                    lteGciText = "";
                    lteCellStatus = "[CellInfoLte Exception]";
                }

                // GCI sources in order: the reflective GCI as returned, then the identity CI, then
                // gsmCidRaw, the last two as eight hex digits, so CI 11075585 gives "00A90001".
                // With none, lteCi is 0 and the GCI text is cleared.
                if ((htcGci != null) && (htcGci.length() > 4)) {
                    lteCi = Integer.parseInt(htcGci, 16);
                    gciHex = htcGci;
                    htcGci = "";
                } else {
                    if ((lteCi > 0) && (lteCi < Integer.MAX_VALUE))
                        gciHex = String.format("%08X", lteCi);
                    else if ((gsmCidRaw > 0) && (gsmCidRaw < Integer.MAX_VALUE)) {
                        lteCi = gsmCidRaw;
                        gciHex = String.format("%08X", gsmCidRaw);
                    } else {
                        lteCi = 0;
                        gciHex = "";
                        gciText = "";
                    }
                }

                if ((gciHex != null) && (gciHex.length() >= 8))
                    gciText = "GCI: " + gciHex;

                // Both parts give "GCI: x, PCI: n" on a new line; one part stands alone on a new
                // line; the TAC text is then appended.
                if (gciText.equals("") && pciText.equals(""))
                    lteGciText = "";
                else if (gciText.equals(""))
                    lteGciText = "\n" + pciText;
                else if (pciText.equals(""))
                    lteGciText = "\n" + gciText;
                else
                    lteGciText = "\n" + gciText + ", " + pciText;

                lteGciText += tacText;
                lastLteGciText = lteGciText;

                if (dlEarfcn > 0) {
                    // Band 1 is not used in the US
                    if (lteInfo.startsWith("31") && (dlEarfcn <= 599)
                            && ("samsung".equalsIgnoreCase(deviceManufacturer))) {
                        // With the tested manufacturer, an EARFCN of 599 or less under a PLMN
                        // starting "31" is dropped, leaving the band to the guesses below.
                        Log.w("SignalCheckLiteService", "Reported LTE B1 EARFCN [" + dlEarfcn + "] is invalid in US; ignoring");
                        dlEarfcn = 0;
                    } else {
                        // Under a PLMN starting "31", EARFCNs 0 to 599, 1200 to 1949 and 2650 to
                        // 4949 get 65536 added before the band math, so 1300 becomes 66836; other
                        // values pass unchanged.
                        if (lteInfo.startsWith("31") && (dlEarfcn <= 599))
                            dlEarfcn = dlEarfcn + 65536;
                        else if (lteInfo.startsWith("31") && (dlEarfcn <= 1949) && (dlEarfcn >= 1200))
                            dlEarfcn = dlEarfcn + 65536;
                        else if (lteInfo.startsWith("31") && (dlEarfcn <= 4949) && (dlEarfcn >= 2650))
                            dlEarfcn = dlEarfcn + 65536;

                        // The EarfcnMath results fill lteBand, ulEarfcn and both frequencies; only
                        // a positive band sets the "B" label.
                        lteBand = EarfcnMath.bandOf(dlEarfcn);
                        ulEarfcn = EarfcnMath.ulEarfcnOf(dlEarfcn);
                        ulFreqMhz = EarfcnMath.ulFreqOf(ulEarfcn);
                        dlFreqMhz = EarfcnMath.dlFreqOf(dlEarfcn);
                        if (lteBand > 0)
                            lteBandLabel = "B" + lteBand;
                    }
                }

                // The guesses need lteInfo to parse to a positive number; otherwise the provider
                // line reads "Identifying..".
                if ((lteInfo != null) && (lteInfo.length() > 0)
                        && (SafeIntParser.parseSafeInt(lteInfo) > 0)) {

                    // Band guesses from the sector part of the GCI, per carrier
                    if ((("310120".equals(lteInfo)) || ("312250".equals(lteInfo))
                            || ("312530".equals(lteInfo))
                            || (("311490".equals(lteInfo)) && telephonyManager.getSimOperatorName().startsWith("Virgin"))
                            || (("311870".equals(lteInfo)) && telephonyManager.getSimOperatorName().startsWith("Boost")))
                            && (gciHex != null) && (gciHex.length() > 4)) {
                        // Each PLMN in this group sets a fixed provider name before the band
                        // tests.
                        if ("310120".equals(lteInfo))
                            dataProvider = "Sprint";
                        if ("312250".equals(lteInfo))
                            dataProvider = "Sprint";
                        if ("312530".equals(lteInfo))
                            dataProvider = "Sprint";
                        if ("311490".equals(lteInfo))
                            dataProvider = "Virgin Mobile";
                        if ("311870".equals(lteInfo))
                            dataProvider = "Boost Mobile";

                        // This CI-range flag feeds the preference branch and several suffix tests
                        // below.
                        if (((lteCi >= 0x75FE5C0) && (lteCi <= 0xBA062FF)) || gciHex.startsWith("062"))
                            isSprint800 = true;
                        else
                            isSprint800 = false;

                        // A GCI starting "0FE" or "0FF" sets isFemtoSite. That flag blocks every
                        // ci3 >= 2304 branch, so such sites drop through to the later suffix
                        // tables.
                        if (gciHex.startsWith("0FE") || gciHex.startsWith("0FF"))
                            isFemtoSite = true;
                        else
                            isFemtoSite = false;
                        int thirdDigitEven = 0;
                        // Sets thirdDigitEven when the third hex digit of the GCI is even (0, 2,
                        // 4 … E). Every odd third digit falls into the "thirdDigitEven == 0"
                        // branch further down, so the later suffix tables only see GCIs with an
                        // even third digit that matched none of the earlier cases.
                        if ((gciHex.charAt(2) == '0') || (gciHex.charAt(2) == '2')
                                || (gciHex.charAt(2) == '4') || (gciHex.charAt(2) == '6')
                                || (gciHex.charAt(2) == '8') || (gciHex.charAt(2) == 'A')
                                || (gciHex.charAt(2) == 'C') || (gciHex.charAt(2) == 'E'))
                            thirdDigitEven = 1;
                        // Reads the three hex digits after that one as a number. For example,
                        // gciHex "00A90001" has an even third digit 'A', so thirdDigitEven is 1;
                        // "900" gives ci3 = 2304; the "01" suffix then selects "B41 SC" unless
                        // the site is flagged as femto.
                        int ci3 = Integer.parseInt(gciHex.substring(3, 6), 16);

                        // Prefix tests come first, so a GCI with one of these prefixes is labelled
                        // by the prefix alone, whatever its suffix; 0E9, 0EB, 0FD and the femto
                        // prefixes 0FE and 0FF are not listed and fall through.
                        if (gciHex.startsWith("0E8") || gciHex.startsWith("0EA")) {
                            lteBandGuess = 41;
                            lteBandLabel = "B41 Airave/S1000";
                        } else if (gciHex.startsWith("0EC") || gciHex.startsWith("0ED")
                                || gciHex.startsWith("0EE") || gciHex.startsWith("0EF")
                                || gciHex.startsWith("0F0") || gciHex.startsWith("0F1")
                                || gciHex.startsWith("0F2") || gciHex.startsWith("0F3")
                                || gciHex.startsWith("0F4") || gciHex.startsWith("0F5")
                                || gciHex.startsWith("0F6") || gciHex.startsWith("0F7")
                                || gciHex.startsWith("0F8") || gciHex.startsWith("0F9")
                                || gciHex.startsWith("0FB") || gciHex.startsWith("0FC")) {
                            lteBandGuess = 41;
                            lteBandLabel = "B41 MB";
                        } else if (gciHex.startsWith("0FA")) {
                            lteBandGuess = 41;
                            lteBandLabel = "B41 Airave/MB";
                        } else if (thirdDigitEven != 0 && ci3 >= 2304 && gciHex.endsWith("01") && !isFemtoSite) {
                            lteBandGuess = 41;
                            lteBandLabel = "B41 SC";
                        } else if (thirdDigitEven != 0 && ci3 >= 2304 && (gciHex.endsWith("32") || gciHex.endsWith("33")) && !isFemtoSite) {
                            lteBandGuess = 41;
                            lteBandLabel = "B41 MM";
                        } else if (thirdDigitEven != 0 && ci3 >= 2304 && gciHex.endsWith("31") && !isFemtoSite) {
                            lteBandGuess = 41;
                            lteBandLabel = "B41 MM/SC";
                        } else if (thirdDigitEven != 0 && ci3 >= 2304 && (gciHex.endsWith("3A") || gciHex.endsWith("3B")) && !isFemtoSite) {
                            lteBandGuess = 41;
                            lteBandLabel = "B41 MM\u00b2";
                        } else if (thirdDigitEven != 0 && ci3 >= 2304 && gciHex.endsWith("39") && !isFemtoSite) {
                            lteBandGuess = 41;
                            lteBandLabel = "B41 MM\u00b2/SC\u00b2";
                        } else if (thirdDigitEven != 0 && ci3 >= 2304 && (gciHex.endsWith("34") || gciHex.endsWith("35")
                                || gciHex.endsWith("36") || (gciHex.endsWith("3C") || gciHex.endsWith("3D")
                                || gciHex.endsWith("3E"))) && !isFemtoSite) {
                            lteBandGuess = 41;
                            lteBandLabel = "B41 MM HC";
                        } else if (thirdDigitEven == 0) {
                            // Every odd third digit lands here with band 41; the suffix only picks
                            // the variant, and unmatched suffixes give plain "B41".
                            lteBandGuess = 41;
                            if (gciHex.endsWith("03") || gciHex.endsWith("04") || gciHex.endsWith("05") ||
                                    gciHex.endsWith("39") || gciHex.endsWith("3A") || gciHex.endsWith("3B")) {
                                lteBandLabel = "B41\u00b2";
                            } else if (gciHex.endsWith("06") || gciHex.endsWith("07") || gciHex.endsWith("08") ||
                                    gciHex.endsWith("41") || gciHex.endsWith("42") || gciHex.endsWith("43")) {
                                lteBandLabel = "B41\u00b3";
                            } else if (gciHex.endsWith("09") || gciHex.endsWith("0A") || gciHex.endsWith("0B")) {
                                lteBandLabel = "B41 TB";
                            } else if (gciHex.endsWith("0C") || gciHex.endsWith("0D") || gciHex.endsWith("0E")) {
                                lteBandLabel = "B41\u2075";
                            } else if (gciHex.endsWith("0F") || gciHex.endsWith("10") || gciHex.endsWith("11")) {
                                lteBandLabel = "B41\u2076";
                            } else {
                                lteBandLabel = "B41";
                            }
                        } else if (prefs.getBoolean("use_sprint_samsung_2018", false) && isSprint800) {
                            if (gciHex.endsWith("00") || gciHex.endsWith("09") || gciHex.endsWith("12")) {
                                lteBandGuess = 25;
                                lteBandLabel = "B25";
                            } else if (gciHex.endsWith("01") || gciHex.endsWith("0A") || gciHex.endsWith("13")) {
                                lteBandGuess = 25;
                                lteBandLabel = "B25\u00b2";
                            } else if (gciHex.endsWith("02") || gciHex.endsWith("0B") || gciHex.endsWith("14")) {
                                lteBandGuess = 26;
                                lteBandLabel = "B26";
                            } else if (gciHex.endsWith("03") || gciHex.endsWith("04") || gciHex.endsWith("05")) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41";
                            } else if (gciHex.endsWith("0C") || gciHex.endsWith("0D") || gciHex.endsWith("0E")) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41\u00b2";
                            } else if (gciHex.endsWith("06") || gciHex.endsWith("07") || gciHex.endsWith("08")) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41\u00b3";
                            }
                        } else if (gciHex.endsWith("0F") || gciHex.endsWith("10")
                                || (isSprint800 && gciHex.endsWith("11"))
                                || gciHex.endsWith("19") || gciHex.endsWith("1A") || gciHex.endsWith("1B")) {
                            lteBandGuess = 26;
                            lteBandLabel = "B26";
                        } else if (gciHex.endsWith("00") || gciHex.endsWith("01") || gciHex.endsWith("02")
                                || (!isSprint800 && gciHex.endsWith("03"))) {
                            lteBandGuess = 25;
                            lteBandLabel = "B25";
                        } else if ((isSprint800 && gciHex.endsWith("03"))
                                || gciHex.endsWith("04") || gciHex.endsWith("05")
                                || gciHex.endsWith("09") || gciHex.endsWith("0A") || gciHex.endsWith("0B")) {
                            lteBandGuess = 25;
                            lteBandLabel = "B25\u00b2";
                        } else if ((isSprint800 && (gciHex.endsWith("06") || gciHex.endsWith("07") || gciHex.endsWith("08")))
                                || (!isSprint800 && (gciHex.endsWith("11") || gciHex.endsWith("12") || gciHex.endsWith("13")))) {
                            lteBandGuess = 25;
                            lteBandLabel = "B25\u00b2 10x10";
                        } else if (!isSprint800 && (gciHex.endsWith("07") || gciHex.endsWith("08"))) {
                            lteBandGuess = 25;
                            lteBandLabel = "B25 oDAS";
                        }
                    } else if (("311490".equals(lteInfo)) || ("311870".equals(lteInfo))
                            || ("311940".equals(lteInfo))) {
                        dataProvider = "Clearwire";
                        lteBandGuess = 41;

                        if (gciHex.endsWith("09") || gciHex.endsWith("0A") || gciHex.endsWith("0B"))
                            lteBandLabel = "B41\u00b2";
                        else {
                            if (gciHex.endsWith("03") || gciHex.endsWith("04") || gciHex.endsWith("05"))
                                lteBandLabel = "B41\u00b3";
                        }
                    } else if ((("310470".equals(lteInfo)) || ("312190".equals(lteInfo)))
                            && (gciHex != null) && (gciHex.length() > 4)) {
                        dataProvider = "Shentel";
                        if (gciHex.startsWith("018")) {
                            if (gciHex.endsWith("01") || gciHex.endsWith("02") || gciHex.endsWith("03")) {
                                lteBandGuess = 25;
                                lteBandLabel = "B25";
                            } else if (gciHex.endsWith("0D") || gciHex.endsWith("17") || gciHex.endsWith("21")) {
                                lteBandGuess = 25;
                                lteBandLabel = "B25\u00b2";
                            } else if (gciHex.endsWith("0C") || gciHex.endsWith("16") || gciHex.endsWith("20")) {
                                lteBandGuess = 26;
                                lteBandLabel = "B26";
                            }
                        } else if (gciHex.startsWith("01A") || gciHex.startsWith("01B")) {
                            if (gciHex.endsWith("01") || gciHex.endsWith("02") || gciHex.endsWith("03")) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41";
                            } else if (gciHex.endsWith("0C") || gciHex.endsWith("16") || gciHex.endsWith("20")) {
                                lteBandGuess = 41;
                                lteBandLabel = "B41\u00b2";
                            }
                        }
                    } else if ("310260".equals(lteInfo) && (ltePci >= 498) && (ltePci <= 503)) {
                        dataProvider = "T-Mobile";
                        lteBandGuess = 4;

                        if (ltePci < 501)
                            lteBandLabel = "B4 In-Store Pico";
                        else
                            lteBandLabel = "B4 Cellspot";
                    } else if ("310260".equals(lteInfo) && (gciHex != null) && (gciHex.length() > 4)) {
                        dataProvider = "T-Mobile";
                        isTmobileBand = false;
                        // Only the listed TAC ranges set the flag; the B5 suffixes need no flag,
                        // while every other band in this table does.
                        if ((lteTac >= 30000) && (lteTac <= 39999))
                            isTmobileBand = true;
                        else if ((lteTac >= 40000) && (lteTac <= 49999))
                            isTmobileBand = true;
                        else if ((lteTac >= 11300) && (lteTac <= 11399))
                            isTmobileBand = true;
                        else if ((lteTac >= 13400) && (lteTac <= 13499))
                            isTmobileBand = true;
                        else if ((lteTac >= 13600) && (lteTac <= 13699))
                            isTmobileBand = true;
                        else if ((lteTac >= 15700) && (lteTac <= 15799))
                            isTmobileBand = true;

                        if (isTmobileBand && (gciHex.endsWith("0B") || gciHex.endsWith("0C")
                                || gciHex.endsWith("0D") || gciHex.endsWith("0E")
                                || gciHex.endsWith("10") || gciHex.endsWith("11"))) {
                            lteBandGuess = 2;
                            lteBandLabel = "B2";
                        } else if (isTmobileBand && (gciHex.endsWith("01") || gciHex.endsWith("02")
                                || gciHex.endsWith("03") || gciHex.endsWith("04")
                                || gciHex.endsWith("05") || gciHex.endsWith("06"))) {
                            lteBandGuess = 4;
                            lteBandLabel = "B4";
                        } else if (isTmobileBand && (gciHex.endsWith("65") || gciHex.endsWith("66")
                                || gciHex.endsWith("67") || gciHex.endsWith("68")
                                || gciHex.endsWith("69") || gciHex.endsWith("70"))) {
                            lteBandGuess = 4;
                            lteBandLabel = "B4\u00b2";
                        } else if (gciHex.endsWith("29") || gciHex.endsWith("2A")
                                || gciHex.endsWith("2B") || gciHex.endsWith("2C")
                                || gciHex.endsWith("30") || gciHex.endsWith("31")) {
                            lteBandGuess = 5;
                            lteBandLabel = "B5";
                        } else if (isTmobileBand && (gciHex.endsWith("15") || gciHex.endsWith("16")
                                || gciHex.endsWith("17") || gciHex.endsWith("18")
                                || gciHex.endsWith("19") || gciHex.endsWith("1A"))) {
                            lteBandGuess = 12;
                            lteBandLabel = "B12";
                        } else if (isTmobileBand && (gciHex.endsWith("3D") || gciHex.endsWith("3E")
                                || gciHex.endsWith("3F") || gciHex.endsWith("40")
                                || gciHex.endsWith("41") || gciHex.endsWith("42"))) {
                            lteBandGuess = 71;
                            lteBandLabel = "B71";
                        }
                    } else if ("310410".equals(lteInfo) && (gciHex != null) && (gciHex.length() > 4)) {
                        // Several entries here also set lteBandGuessCa, which lets the
                        // reconciliation below swap the combined label for the EARFCN band.
                        dataProvider = "AT&T";
                        if (gciHex.endsWith("08") || gciHex.endsWith("09") || gciHex.endsWith("0A")
                                || gciHex.endsWith("0B") || gciHex.endsWith("0C") || gciHex.endsWith("0D")) {
                            lteBandGuess = 2;
                            lteBandLabel = "B2";
                        } else if (gciHex.endsWith("24") || gciHex.endsWith("25") || gciHex.endsWith("26")
                                || gciHex.endsWith("27") || gciHex.endsWith("AB") || gciHex.endsWith("AC")
                                || gciHex.endsWith("AD") || gciHex.endsWith("AE") || gciHex.endsWith("B3")
                                || gciHex.endsWith("B4") || gciHex.endsWith("B5") || gciHex.endsWith("B6")) {
                            lteBandGuess = 2;
                            lteBandLabel = "B2\u00b2";
                        } else if (gciHex.endsWith("7B") || gciHex.endsWith("7C")
                                || gciHex.endsWith("7D") || gciHex.endsWith("7E")) {
                            lteBandGuess = 2;
                            lteBandLabel = "B2 iDAS";
                        } else if (gciHex.endsWith("5B") || gciHex.endsWith("5C") || gciHex.endsWith("5D")
                                || gciHex.endsWith("5E") || gciHex.endsWith("5F") || gciHex.endsWith("60")
                                || gciHex.endsWith("61") || gciHex.endsWith("62")) {
                            lteBandGuess = 2;
                            lteBandLabel = "B2 oDAS";
                        } else if (gciHex.endsWith("23") || gciHex.endsWith("3F") || gciHex.endsWith("63")) {
                            lteBandGuess = 2;
                            lteBandLabel = "B2 SC";
                        } else if (gciHex.endsWith("16") || gciHex.endsWith("17") || gciHex.endsWith("18")
                                || gciHex.endsWith("19") || gciHex.endsWith("1A") || gciHex.endsWith("1B")) {
                            lteBandGuess = 4;
                            lteBandGuessCa = 66;
                            lteBandLabel = "B4/B66";
                        } else if (gciHex.endsWith("32") || gciHex.endsWith("33") || gciHex.endsWith("34")
                                || gciHex.endsWith("35") || gciHex.endsWith("B7") || gciHex.endsWith("B8")
                                || gciHex.endsWith("BA") || gciHex.endsWith("BB") || gciHex.endsWith("BC")
                                || gciHex.endsWith("BD") || gciHex.endsWith("E0") || gciHex.endsWith("E1")
                                || gciHex.endsWith("E2") || gciHex.endsWith("E3")) {
                            lteBandGuess = 4;
                            lteBandGuessCa = 66;
                            lteBandLabel = "B4/B66\u00b2";
                        } else if (gciHex.endsWith("31") || gciHex.endsWith("4D") || gciHex.endsWith("73")) {
                            lteBandGuess = 4;
                            lteBandGuessCa = 66;
                            lteBandLabel = "B4/B66 SC";
                        } else if (gciHex.endsWith("8B") || gciHex.endsWith("8C")
                                || gciHex.endsWith("8D") || gciHex.endsWith("8E")) {
                            lteBandGuess = 4;
                            lteBandGuessCa = 66;
                            lteBandLabel = "B4/B66 iDAS";
                        } else if (gciHex.endsWith("6C") || gciHex.endsWith("6D") || gciHex.endsWith("6E")) {
                            lteBandGuess = 4;
                            lteBandGuessCa = 66;
                            lteBandLabel = "B4/B66 oDAS";
                        } else if (gciHex.endsWith("01") || gciHex.endsWith("02") || gciHex.endsWith("03")
                                || gciHex.endsWith("04") || gciHex.endsWith("05") || gciHex.endsWith("06")) {
                            lteBandGuess = 5;
                            lteBandLabel = "B5";
                        } else if (gciHex.endsWith("74") || gciHex.endsWith("75")) {
                            lteBandGuess = 5;
                            lteBandLabel = "B5 iDAS";
                        } else if (gciHex.endsWith("0F") || gciHex.endsWith("10") || gciHex.endsWith("11")
                                || gciHex.endsWith("12") || gciHex.endsWith("13") || gciHex.endsWith("14")) {
                            lteBandGuess = 17;
                            lteBandGuessCa = 12;
                            lteBandLabel = "B12/B17";
                        } else if (gciHex.endsWith("2A") || gciHex.endsWith("6B")) {
                            lteBandGuess = 17;
                            lteBandGuessCa = 12;
                            lteBandLabel = "B12/B17 SC";
                        } else if (gciHex.endsWith("0E")) {
                            lteBandGuess = 17;
                            lteBandGuessCa = 12;
                            lteBandLabel = "B12/B17 SS";
                        } else if (gciHex.endsWith("84") || gciHex.endsWith("85")
                                || gciHex.endsWith("86") || gciHex.endsWith("87")) {
                            lteBandGuess = 17;
                            lteBandGuessCa = 12;
                            lteBandLabel = "B12/B17 iDAS";
                        } else if (gciHex.endsWith("64") || gciHex.endsWith("65")
                                || gciHex.endsWith("66") || gciHex.endsWith("67")) {
                            lteBandGuess = 17;
                            lteBandGuessCa = 12;
                            lteBandLabel = "B12/B17 oDAS";
                        } else if (gciHex.endsWith("D7") || gciHex.endsWith("D8") || gciHex.endsWith("D9")
                                || gciHex.endsWith("DA") || gciHex.endsWith("DD") || gciHex.endsWith("DE")
                                || gciHex.endsWith("DF")) {
                            lteBandGuess = 14;
                            lteBandLabel = "B14 FirstNet";
                        } else if (gciHex.endsWith("95") || gciHex.endsWith("96") || gciHex.endsWith("97")
                                || gciHex.endsWith("98") || gciHex.endsWith("99") || gciHex.endsWith("9A")) {
                            lteBandGuess = 30;
                            lteBandLabel = "B30";
                        } else if (gciHex.endsWith("A3") || gciHex.endsWith("A4") || gciHex.endsWith("A5")
                                || gciHex.endsWith("A6") || gciHex.endsWith("A7") || gciHex.endsWith("A8")) {
                            lteBandGuess = 30;
                            lteBandLabel = "B30 iDAS";
                        }
                    } else if ("311480".equals(lteInfo) && (gciHex != null) && (gciHex.length() > 4)) {
                        // A suffix not listed leaves the guess at 0 and the label empty, as in
                        // every table here.
                        dataProvider = "Verizon";
                        if (gciHex.endsWith("0E") || gciHex.endsWith("18") || gciHex.endsWith("22")
                                || gciHex.endsWith("2C") || gciHex.endsWith("36") || gciHex.endsWith("40")) {
                            lteBandGuess = 2;
                            lteBandLabel = "B2";
                        } else if (gciHex.endsWith("0C") || gciHex.endsWith("16") || gciHex.endsWith("20")
                                || gciHex.endsWith("2A") || gciHex.endsWith("34") || gciHex.endsWith("3E")) {
                            lteBandGuess = 4;
                            lteBandLabel = "B4";
                        } else if (gciHex.endsWith("0D") || gciHex.endsWith("17") || gciHex.endsWith("21")
                                || gciHex.endsWith("2B") || gciHex.endsWith("35") || gciHex.endsWith("3F")) {
                            lteBandGuess = 4;
                            lteBandLabel = "B4\u00b2";
                        } else if (gciHex.endsWith("11") || gciHex.endsWith("1B") || gciHex.endsWith("25")
                                || gciHex.endsWith("2F") || gciHex.endsWith("39") || gciHex.endsWith("43")) {
                            lteBandGuess = 5;
                            lteBandLabel = "B5";
                        } else if (gciHex.endsWith("01") || gciHex.endsWith("02") || gciHex.endsWith("03")
                                || gciHex.endsWith("04") || gciHex.endsWith("05") || gciHex.endsWith("06")) {
                            lteBandGuess = 13;
                            lteBandLabel = "B13";
                        }
                    } else if ("302720".equals(lteInfo) && (gciHex != null) && (gciHex.length() > 4)) {
                        dataProvider = "Rogers";
                        if (gciHex.endsWith("0C") || gciHex.endsWith("0D") || gciHex.endsWith("0E")) {
                            lteBandGuess = 2;
                            lteBandLabel = "B2";
                        } else if (gciHex.endsWith("04") || gciHex.endsWith("05") || gciHex.endsWith("06")) {
                            lteBandGuess = 4;
                            lteBandLabel = "B4";
                        } else if (gciHex.endsWith("07") || gciHex.endsWith("08") || gciHex.endsWith("09")) {
                            lteBandGuess = 7;
                            lteBandLabel = "B7";
                        } else if (gciHex.endsWith("01") || gciHex.endsWith("02") || gciHex.endsWith("03")) {
                            lteBandGuess = 17;
                            lteBandLabel = "B17";
                        }
                    } else if (!"31000".equals(lteInfo) && !"310000".equals(lteInfo)) {
                        // Other PLMNs skip band guesses and only look the provider up, repeating
                        // while lteProviderText is null or shorter than 12 characters; an empty
                        // result falls back to the network operator name.
                        if (!lteInfo.equals(lastLtePlmn) || (lteProviderText == null)
                                || (lteProviderText.length() < 12)) {
                            lteProviderText = providerDatabase.lookup("mccmnc", SafeIntParser.parseSafeInt(lteInfo));
                            if ((lteProviderText != null) && (lteProviderText.length() > 0))
                                dataProvider = lteProviderText;
                            else
                                dataProvider = networkOperatorName;
                            lastLtePlmn = lteInfo;
                        }
                    } else {
                        // The placeholder PLMNs take both name and PLMN from the SIM.
                        dataProvider = simOperatorName;
                        lteInfo = simOperator;
                    }

                    if ((gciHex != null) && (gciHex.length() > 4)) {
                        validLteSite = true;
                        // In the lookup branch above lastLtePlmn was just set to lteInfo, so after
                        // a lookup only the GCI comparison further down can fire.
                        if (!lteInfo.equals(lastLtePlmn)) {
                            Log.d("SignalCheckLiteService", "PLMN changed: [" + lastLtePlmn + "] to ["
                                    + lteInfo + "]..");
                            if ((lastLtePlmn != null) && (lastLtePlmn.length() > 4))
                                lteSiteNote = "";
                            if (!gciHex.equals(lastGci)) {
                                Log.d("SignalCheckLiteService", "and GCI changed: [" + lastGci + "] to ["
                                        + gciHex + "]");
                                lastGci = gciHex;
                                lastLtePlmn = lteInfo;
                                gciUnchanged = false;
                                if (!apiRfAvailable) {
                                    dlEarfcn = 0;
                                    ulEarfcn = 0;
                                }
                            } else {
                                Log.d("SignalCheckLiteService", "and GCI [" + gciHex
                                        + "] unchanged; possible problem?");
                                // A new PLMN with the same GCI is treated as suspect: the site is
                                // invalid and all band values and labels are cleared.
                                gciUnchanged = true;
                                validLteSite = false;
                                lteBand = 0;
                                lteBandGuess = 0;
                                lteBandGuessCa = 0;
                                lteBandLabel = "";
                                lteLabel = "LTE";
                                lastLtePlmn = lteInfo;
                            }
                        } else if (!gciHex.equals(lastGci)) {
                            // Same PLMN with a new GCI clears the site note, unless no GCI was
                            // recorded, and drops EARFCNs that did not come from the API.
                            Log.d("SignalCheckLiteService", "PLMN same, GCI changed: [" + lastGci + "] to ["
                                    + gciHex + "]");
                            if (!lastGci.isEmpty())
                                lteSiteNote = "";
                            lastGci = gciHex;
                            if (!apiRfAvailable) {
                                dlEarfcn = 0;
                                ulEarfcn = 0;
                            }
                        }
                    } else
                        validLteSite = false;

                    // An EARFCN band that differs from both guesses replaces the label; one
                    // matching a combined label narrows it; with no EARFCN band the guess is used.
                    // For example band 66 with label "B4/B66²" becomes "B66²".
                    if ((lteBand > 0) && (lteBand != lteBandGuess) && (lteBand != lteBandGuessCa))
                        lteBandLabel = "B" + lteBand;
                    else if ((lteBand > 0) && lteBandLabel.startsWith("B4/B66"))
                        lteBandLabel = lteBandLabel.replace("B4/B66", "B" + lteBand);
                    else if ((lteBand > 0) && lteBandLabel.startsWith("B12/B17"))
                        lteBandLabel = lteBandLabel.replace("B12/B17", "B" + lteBand);
                    else
                        lteBand = lteBandGuess;

                    // The provider line shows the band label between the provider name and the
                    // PLMN when one exists.
                    if (lteBandLabel.length() > 0)
                        lteProviderText = "\nProvider: " + dataProvider + " " + lteBandLabel
                                + " (" + lteInfo + ")";
                    else
                        lteProviderText = "\nProvider: " + dataProvider + " (" + lteInfo + ")";
                } else {
                    validLteSite = false;
                    lteProviderText = "\nProvider: Identifying..";
                }

                rfText = "";
                // Uplink 452.5 to 5925 MHz and downlink 462.5 to 5925 MHz are shown; equal EARFCNs
                // give one combined line, and if neither frequency fits only the raw numbers are
                // shown.
                if (dlEarfcn > 0) {
                    if ((ulFreqMhz >= 452.5) && (ulFreqMhz <= 5925.0))
                        rfText = "\nUL EARFCN: " + ulEarfcn + " (" + ulFreqMhz + " MHz)";
                    if ((dlFreqMhz >= 462.5) && (dlFreqMhz <= 5925.0))
                        rfText += "\nDL EARFCN: " + dlEarfcn + " (" + dlFreqMhz + " MHz)";
                    if (dlEarfcn == ulEarfcn)
                        rfText = "\nUL/DL EARFCN: " + dlEarfcn + " (" + dlFreqMhz + " MHz)";
                    htcStatus += "[RF OK (" + dlEarfcn + ")]";
                    if (TextUtils.isEmpty(rfText)) {
                        rfText = "\nUL EARFCN: " + ulEarfcn + ", DL EARFCN: " + dlEarfcn;
                        htcStatus += "[RF EARFCN only (" + dlEarfcn + ")]";
                    }
                } else {
                    rfText = "";
                    htcStatus += "[RF Invalid (" + dlEarfcn + ")]";
                }

                // lteLabel gets the band name only for a positive band.
                if (lteBand > 0)
                    lteLabel = "LTE " + EarfcnMath.bandNameOf(lteBand);
                else
                    lteLabel = "LTE";

                // TA 0 to 1282 is shown. Bands 33 to 53 subtract 19 first, and the adjust_lte_ta
                // preference doubles it.
                if ((timingAdvance >= 0) && (timingAdvance <= 1282)) {
                    // TDD bands report the timing advance with an offset
                    if ((lteBand >= 33) && (lteBand <= 53))
                        timingAdvance -= 19;
                    if (prefs.getBoolean("adjust_lte_ta", false))
                        timingAdvance *= 2;
                    // Each step is 78.07 m: TA 10 gives 781 m, or 0.49 mi after rounding to two
                    // decimals.
                    double taMeters = timingAdvance * 78.07;
                    if (prefs.getBoolean("metric_units", false)) {
                        long roundedMeters = Math.round(taMeters);
                        timingAdvanceText = "TA: " + timingAdvance + " (" + roundedMeters + " m)";
                    } else {
                        double roundedMiles = Math.round(taMeters * 0.0006213712 * 100.0);
                        timingAdvanceText = "TA: " + timingAdvance + " (" + roundedMiles / 100.0 + " mi)";
                    }
                    // TA starts a new line only when RSRQ, SNR and CQI are all present, otherwise
                    // it follows with ", ".
                    if ((lteRsrqText.length() > 0) && (lteSnrText.length() > 0) && (lteCqiText.length() > 0))
                        timingAdvanceText = "\n" + timingAdvanceText;
                    else
                        timingAdvanceText = ", " + timingAdvanceText;
                } else {
                    timingAdvanceText = "";
                    timingAdvance = -1;
                }

                bandwidthText = "";
                // The bandwidth shows only with the show_lte_bw preference, at 1 MHz or more and
                // with one decimal, so 15000 kHz gives "15 MHz" and 1400 kHz "1.4 MHz".
                if ((lteBandwidthKhz >= 100.0) && (lteBandwidthKhz < 2.147483647E09)
                        && prefs.getBoolean("show_lte_bw", false)) {
                    lteBandwidthKhz /= 1000.0;
                    DecimalFormat bandwidthFormat = new DecimalFormat("#.#;#.#");
                    if (lteBandwidthKhz >= 1.0)
                        bandwidthText = ", BW: " + bandwidthFormat.format(lteBandwidthKhz) + " MHz";
                    else
                        bandwidthText = "";
                }

                // The label gains the registered cell count when above one, and " + 5G" when
                // NrStatus reports an NR connection.
                if (lteCellCount > 1)
                    lteLabel = lteLabel + " [" + lteCellCount + "]";
                if (NrStatus.hasNrConnection(telephonyManager))
                    lteLabel = lteLabel + " + 5G";

                // The text order here is the display order; caLabel comes from the service-state
                // handler.
                lteText = "RSRP: -" + lteRsrp + " dBm " + lteAsuText + bandwidthText + lteRsrqText
                        + lteSnrText + lteCqiText + timingAdvanceText + lteProviderText + lteGciText
                        + rfText + lteSiteNote + caLabel;
                // The meter is 160 minus the RSRP magnitude: -95 dBm gives 65.
                lteMeter = 160 - lteRsrp;
            } else {
                // Without LTE the text depends on lteCapable and isEvdoOnly, and the band, EARFCN
                // and GCI text are cleared.
                if (!lteCapable)
                    lteText = "Not available";
                else if (isEvdoOnly)
                    lteText = "Disabled";
                else
                    lteText = "No connection";
                isLte = false;
                lteStatusLine = "";
                lteMeter = 0;
                lteRsrp = 0;
                lteCellStatus = "[No LTE]";
                htcStatus = "[No LTE]";
                lteGciText = "";
                lteBand = 0;
                lteLabel = "LTE";
                dlEarfcn = 0;
                ulEarfcn = 0;
            }

            broadcastIntent.putExtra("textViewLteValue", lteText);
            broadcastIntent.putExtra("meterLteValue", lteMeter);
            broadcastIntent.putExtra("isLte", isLte);
            broadcastIntent.putExtra("activePlmn", lteInfo);
            broadcastIntent.putExtra("lteBand", lteBand);
            broadcastIntent.putExtra("lteLabel", lteLabel);
            broadcastIntent.putExtra("lteGci", gciHex);
            broadcastIntent.putExtra("validLteSite", validLteSite);
            broadcastIntent.putExtra("lteGciDisplay", gciText);

            // Wi-Fi off gives "Disabled"; an RSSI magnitude of 127 or more counts as no
            // connection.
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                wifiText = "Disabled";
                wifiMeter = 0;
                wifiRssi = 0;
                wifiData = "";
            } else {
                wifiRssi = Math.abs(wifiManager.getConnectionInfo().getRssi());
                if (wifiRssi >= 127) {
                    wifiText = "No connection";
                    wifiMeter = 0;
                    wifiData = "";
                } else if (sdkVersion < 27) {
                    wifiData = updateWifiStatus(wifiManager);
                } else {
                    // From API 27 the location permission is checked first, but granted and denied
                    // outcomes alike call updateWifiStatus; denial only adds a log line and
                    // possibly a toast.
                    permissionManager.checkPermissions(Collections.singleton(android.Manifest.permission.ACCESS_FINE_LOCATION),
                            new PermissionManager.PermissionRequestListener() {
                                @SuppressLint("MissingPermission")
                                @Override
                                public void onPermissionGranted() {
                                    wifiData = updateWifiStatus(wifiManager);
                                }

                                @Override
                                public void onPermissionDenied(DeniedPermissions deniedPermissions) {
                                    for (DeniedPermission deniedPermission : deniedPermissions) {
                                        if (deniedPermission.shouldShowRationale()) {
                                            Log.w(
                                                    "SignalCheckLiteService", "LOCATION permission " +
                                                            "denied, getWifiData() limited");
                                            wifiData = updateWifiStatus(wifiManager);
                                            showToast(getString(R.string.perm_denied_location));
                                        } else {
                                            Log.w("SignalCheckLiteService",
                                                    "LOCATION permission permanently denied, " +
                                                            "getWifiData() limited");
                                            wifiData = updateWifiStatus(wifiManager);
                                        }
                                    }
                                }
                            }
                    );
                }
            }

            // These repeat what updateWifiStatus put, and also cover the disabled and
            // no-connection cases above.
            broadcastIntent.putExtra("textViewWifiValue", wifiText);
            broadcastIntent.putExtra("meterWifiValue", wifiMeter);

            // For IWLAN the voice type can replace networkType only if the permission handler
            // runs; otherwise IWLAN stays.
            networkType = telephonyManager.getNetworkType();
            // For IWLAN on API 24+, a positive voice network type replaces it before the name lookup.
            if ((networkType == TelephonyManager.NETWORK_TYPE_IWLAN) && (sdkVersion >= 24)) {
                permissionManager.checkPermissions(Collections.singleton(android.Manifest.permission.READ_PHONE_STATE),
                        new PermissionManager.PermissionRequestListener() {
                            @SuppressLint("MissingPermission")
                            @TargetApi(24)
                            @Override
                            public void onPermissionGranted() {
                                if (telephonyManager.getVoiceNetworkType() > 0)
                                    networkType = telephonyManager.getVoiceNetworkType();
                            }

                            @Override
                            public void onPermissionDenied(DeniedPermissions permissionsDenied) {
                                for (DeniedPermission deniedPermission :
                                        permissionsDenied) {
                                    if (deniedPermission.shouldShowRationale()) {
                                        Log.w("SignalCheckLiteService", "PHONE permission denied, getVoiceNetworkType() blocked");
                                        showToast(getString(R.string.perm_denied_phone));
                                    } else {
                                        Log.w("SignalCheckLiteService", "PHONE permission permanently denied, getVoiceNetworkType() blocked");
                                    }
                                }
                            }
                        }
                );
            }
            // An inactive signal forces type 0, which shows "Connecting.." without the "Connected
            // to " prefix.
            if (!signalActive)
                networkType = 0;

            if (signalActive)
                connectedPrefix = "Connected to ";
            else
                connectedPrefix = "";
            // networkGeneration is 1 for GSM and WCDMA types, 2 for CDMA and 1xRTT, 3 for EV-DO
            // and eHRPD, 4 for LTE and NR, 0 for unknown; IWLAN takes 4 or 1 from isLte.
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    networkTypeName = "Connecting..";
                    connectedPrefix = "";
                    networkGeneration = 0;
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkTypeName = "GPRS";
                    networkGeneration = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkTypeName = "EDGE";
                    networkGeneration = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkTypeName = "WCDMA";
                    networkGeneration = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    networkTypeName = "CDMA";
                    networkGeneration = 2;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    networkTypeName = "EV-DO Rev. 0";
                    networkGeneration = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    networkTypeName = "EV-DO Rev. A";
                    networkGeneration = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    // is800 was set from the SID earlier in this update, so the 800 name reflects
                    // the current SID.
                    if (is800)
                        networkTypeName = "1X 800";
                    else if ((cdmaProvider != null) && (cdmaProvider.startsWith("Sprint Airave")))
                        networkTypeName = "1xRTT";
                    else
                        networkTypeName = "1xRTT";
                    networkGeneration = 2;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    networkTypeName = "HSDPA";
                    networkGeneration = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    networkTypeName = "HSUPA";
                    networkGeneration = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    networkTypeName = "HSPA";
                    networkGeneration = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkTypeName = "iDEN";
                    networkGeneration = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    networkTypeName = "EV-DO Rev. B";
                    networkGeneration = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkTypeName = "LTE";
                    networkGeneration = 4;
                    isLte = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    networkTypeName = "eHRPD";
                    networkGeneration = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkTypeName = "HSPA+";
                    networkGeneration = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_GSM:
                    networkTypeName = "GSM";
                    networkGeneration = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    networkTypeName = "TD-SCDMA";
                    networkGeneration = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    networkTypeName = "IWLAN";
                    if (isLte)
                        networkGeneration = 4;
                    else
                        networkGeneration = 1;
                    break;
                case 19:
                    networkTypeName = "LTE-CA";
                    networkGeneration = 4;
                    isLte = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_NR:
                    networkTypeName = "5G-NR";
                    networkGeneration = 4;
                    isNr = true;
                    break;
                default:
                    networkTypeName = "Unknown (" + networkType + ")";
                    networkGeneration = 0;
                    break;
            }

            broadcastIntent.putExtra("textViewNetworkValue",
                    connectedPrefix + networkTypeName);
            broadcastIntent.putExtra("netType", networkTypeName);

            // The diagnostics collect device and build facts, every token, each reader's marker,
            // providers, PLMN sources, site values, preferences and a timestamp.
            diagnosticsText = deviceManufacturer + " " + deviceModel + " (" + deviceBrand + " " + deviceName + ")";
            diagnosticsText += "\n" + Build.getRadioVersion();
            diagnosticsText += "\nAPI: " + sdkVersion + " (" + androidRelease + "), App: " + "4.63L" + ", PID: " + android.os.Process.myPid() + "\n";
            // Tokens are listed from index 1, each as "Cn: value".
            for (int i = 1; i < bandLabels.length; i++)
                diagnosticsText += "C" + i + ": " + bandLabels[i] + "\n";

            // This is the type reported by the telephony manager, not the substituted networkType;
            // the service-state handler reads it to decide EV-DO-only data.
            lastNetworkType = telephonyManager.getNetworkType();

            diagnosticsText += "\n" + DeviceReport.describe(
                    getApplicationContext(), sdkVersion);
            diagnosticsText += "\ndbProviders: " + dbProviderCount;
            diagnosticsText += "\nE-CDMA: " + cdmaStatusText;
            diagnosticsText += "\nE-LTE: " + lteCellStatus;
            diagnosticsText += "\nE-NR: " + nrExtra;
            diagnosticsText += "\nE-HTC: " + htcStatus;
            diagnosticsText += "\nE-WCDMA: " + wcdmaStatus;
            diagnosticsText += "\nE-GSM: " + gsmStatusText;
            diagnosticsText += "\nVoice provider: [" + cdmaProvider + "]";
            diagnosticsText += "\nData provider: [" + dataProvider + "]";
            diagnosticsText += "\nActive: " + lteInfo;
            diagnosticsText += "\nHome: " + simOperator + " ("
                    + simOperatorName + ")";
            diagnosticsText += "\nTM: " + telephonyManager.getNetworkOperator() + " ("
                    + telephonyManager.getNetworkOperatorName() + ")";
            diagnosticsText += "\nSS: " + operatorNumeric + " ("
                    + operatorName + "): " + serviceStateName;
            diagnosticsText += "\nSIM: " + telephonyManager.getSimOperator() + " ("
                    + telephonyManager.getSimOperatorName() + ")";
            diagnosticsText += "\nLTE17: " + lteMcc + "-" + lteMnc;
            diagnosticsText += "\nWCDMA18: " + wcdmaMcc + "-" + wcdmaMnc;
            diagnosticsText += "\nNR29: " + nrMcc + "-" + nrMnc;

            diagnosticsText += "\nType: " + networkTypeName
                    + " (" + networkType + ") ["
                    + lastNetworkType + "]";

            // From API 24 the voice network type, or a permission marker, is appended only when
            // the permission handler runs.
            if (sdkVersion >= 24) {
                permissionManager.checkPermissions(Collections.singleton(android.Manifest.permission.READ_PHONE_STATE),
                        new PermissionManager.PermissionRequestListener() {
                            @SuppressLint("MissingPermission")
                            @TargetApi(24)
                            @Override
                            public void onPermissionGranted() {
                                diagnosticsText += ", VoiceType: ["
                                        + telephonyManager.getVoiceNetworkType() + "]";
                            }

                            @Override
                            public void onPermissionDenied(DeniedPermissions permissionsDenied) {
                                for (DeniedPermission deniedPermission :
                                        permissionsDenied) {
                                    if (deniedPermission.shouldShowRationale()) {
                                        Log.w("SignalCheckLiteService", "PHONE permission denied, getVoiceNetworkType() blocked");
                                        diagnosticsText += ", VoiceType: [PERM-DENIED]";
                                        showToast(getString(R.string.perm_denied_phone));
                                    } else {
                                        Log.w("SignalCheckLiteService", "PHONE permission permanently denied, getVoiceNetworkType() blocked");
                                        diagnosticsText += ", VoiceType: [PERM-DISABLED]";
                                    }
                                }
                            }
                        }
                );
            }

            diagnosticsText += "\n1X Site: " + cdmaSid + "/" + cdmaNid + "/" + cdmaBid;
            diagnosticsText += "\ncdmaSidOld: " + cdmaSidOld;
            diagnosticsText += "\nMDN: " + dataConnectionStatus
                    + dataActivityStatus;
            diagnosticsText += "\nLRF: [" + rfText + "]";
            diagnosticsText += "\napiRF: " + apiRfAvailable;
            diagnosticsText += "\nlteBand: " + lteBand
                    + ", lteBandGuess: " + lteBandGuess + "/" + lteBandGuessCa;
            diagnosticsText += "\nlteCa: " + bandwidthDetail;
            diagnosticsText += "\nvalidLteSite: " + validLteSite;
            diagnosticsText += "\nisGsm: " + isGsm + ", CIDraw: " + gsmCidRaw;
            diagnosticsText += "\nLAC: " + gsmLac + ", CID: " + gsmCid
                    + ", PSC: " + gsmPsc + "(x" + gsmPscHex + ")";
            diagnosticsText += "\nis800: " + is800 + ", isLte: " + isLte + ", isLteOnly: " + isLteOnly;
            diagnosticsText += "\n5G: " + NrStatus.describeNrState(telephonyManager)
                    + ", FR: " + NrStatus.describeFrequencyRange(telephonyManager);
            diagnosticsText += "\nisEvdoOnly: " + isEvdoOnly + ", lteCapable: " + lteCapable;
            diagnosticsText += "\nsignalActive: " + signalActive + ", offHook: " + inCall;
            diagnosticsText += "\napMAC: " + apMac + ", freq: " + wifiFrequency + ", bw: " + wifiChannelWidth;
            diagnosticsText += "\ndefaultFolder: "
                    + Environment.getExternalStorageDirectory().getPath();
            diagnosticsText += "\n----- cInfo -----\n";
            // The full cell list is dumped, or "[null]" when unavailable.
            if (cellInfoList == null)
                diagnosticsText += "[null]";
            else
                diagnosticsText += cellInfoList.toString();

            diagnosticsText += "\n----- Last CDMA Cells -----\n" + lastCdmaCells;
            diagnosticsText += "\n----- Last GSM Cells -----\n" + lastGsmCells;
            diagnosticsText += "\n----- Last WCDMA Cells -----\n" + lastWcdmaCells;
            diagnosticsText += "\n----- Last LTE Cells -----\n" + lastLteCells;
            diagnosticsText += "\n----- Last NR Cells -----\n" + lastNrCells;
            diagnosticsText += "\n----- CDMA -----\n" + cdmaText;
            diagnosticsText += "\n----- EV-DO -----\n" + evdoText;
            diagnosticsText += "\n----- GSM (" + networkTypeName + ") -----\n"
                    + gsmText;
            diagnosticsText += "\n----- " + lteLabel + " -----\n" + lteText;
            diagnosticsText += "\n----- " + nrLabel + " -----\n" + nrStatusText;
            diagnosticsText += "\n----- Wi-Fi -----\n" + wifiText;
            diagnosticsText += "\n----- Prefs Start -----";
            diagnosticsText += PrefsSerializer.serialize(prefs);
            diagnosticsText += "\n----- Prefs End -----";
            // The timestamp uses the default locale's date-time format.
            diagnosticsText += "\n" + DateFormat.getDateTimeInstance().format(new Date());

            broadcastIntent.putExtra("textViewDiagnosticsValue",
                    diagnosticsText);

            // While signalActive is false nothing is sent here; the extras stay on the shared
            // intent and go out with the next broadcast from any callback.
            if (signalActive) {
                broadcastIntent.putExtra("signalActive", true);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Prepares everything the listener callbacks use: preferences, the provider database, the
     * telephony and permission managers, the broadcaster and the shared intent. onStartCommand
     * registers the listener, and its callbacks rely on these fields being set.
     */
    @Override
    @SuppressLint("WrongConstant")
    public void onCreate() {
        Log.d(TAG, "SignalCheck 4.63L onCreate(): PID " + android.os.Process.myPid() + ".");

        MyApplication.release();
        // With readAgain false, defaults are written only for keys not yet set, so user choices
        // survive restarts.
        PreferenceManager.setDefaultValues(this, getString(R.string.sharedprefsname), Context.MODE_PRIVATE, R.xml.preferences, false);
        prefs = getSharedPreferences(getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        providerDatabase = new ProviderDatabase(this);
        // The provider database is rebuilt when the stored version differs from the build number.
        // The new version is saved only if createDatabase reports success, so a failed rebuild is
        // retried on the next start.
        boolean versionChanged = prefs.getInt("dbProvidersVersion", 0) != MyApplication.buildNumber;
        try {
            if (providerDatabase.createDatabase(versionChanged)) {
                prefsEditor.putInt("dbProvidersVersion", MyApplication.buildNumber).apply();
            }
        } catch (Exception e) {
            Log.e(TAG, "Provider database init: Error, unable to create provider database!");
            // Throwing an Error ends onCreate, so the service fails to start instead of running
            // without a provider database.
            throw new Error("Unable to create provider database");
        }
        // The SID record count is shown as "dbProviders" in the diagnostics.
        dbProviderCount = providerDatabase.getRecordCount("sid");
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Requested by name; null where the platform has no such service, which every htcTelephony
        // branch checks.
        htcTelephony = getSystemService("htctelephony");
        permissionManager = PermissionManager.getInstance(getApplicationContext());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The shared intent is created last, with the action the local receivers match.
        broadcastIntent = new Intent("com.tortario.signalchecklite.UPDATED");
    }

    /**
     * Unregisters the listener, if one was registered, before ending the reporting session and the
     * service.
     */
    @Override
    public void onDestroy() {
        if (callStateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }

        Mint.closeSession(getApplication());
        super.onDestroy();
    }

    /**
     * Registers a fresh listener for service state, call state, data connection, data activity and
     * signal strengths. START_STICKY asks the system to recreate the service after it is killed,
     * which calls this again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Each start command replaces the listener: the one before is unregistered first, so
        // onDestroy unregisters the only one left.
        if (this.callStateListener != null)
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(this.callStateListener, PhoneStateListener.LISTEN_NONE);
        this.callStateListener = new CallStateListener();
        final TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE));
        telephonyManager.listen(this.callStateListener,
                PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE
                        | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY
                        | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        return START_STICKY;
    }

    /**
     * Maps an exact Wi-Fi centre frequency in MHz to its channel number, for example 2437 to 6 and
     * 5745 to 149. Any frequency outside 2412 to 5825 or missing from the table returns 0.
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

    /**
     * Binding is not supported; clients get their data from the local broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

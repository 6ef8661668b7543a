package com.tortario.signalchecklite;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Formatter;
import android.util.Log;

import com.intentfilter.androidpermissions.PermissionManager;
import java.util.ArrayList;
import java.util.List;

public class SignalCheckService extends Service {
    String providerText;
    String lteInfo;
    String rfText;
    String lteBandLabel;
    String nrCellString;
    String gciText;
    String lteLabel;
    String pciText;
    String lteAsuText;
    String tacText;
    boolean signalActive;
    String networkTypeName;
    String networkOperatorName;
    Intent broadcastIntent;
    String simOperatorName;
    String simOperator;
    int mccValue;
    PermissionManager permissionManager;
    int lastServiceState;
    CellLocation cellLocation;
    CdmaCellLocation cdmaCellLocation;
    GsmCellLocation gsmCellLocation;
    String lteRsrpText;
    String nrMode;
    ProviderDatabase providerDatabase;
    String lteRsrp2;
    a.k.a.a_2 contextHelper;
    CallStateListener callStateListener;
    String cdmaInfo;
    String gsmInfo;
    String lteCellText;
    private Object lockObject;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String cdmaText;
    String evdoText;
    String gsmText;
    String wifiText;
    TelephonyManager telephonyManager;
    String lteSnrText;
    String[] bandLabels;
    String lteRsrqText;
    String lteCqiText;
    String timingAdvanceText;
    final String androidRelease = Build.VERSION.RELEASE;
    final String deviceBrand = Build.BRAND;
    final String deviceName = Build.DEVICE;
    final String deviceManufacturer = Build.MANUFACTURER;
    final String deviceModel = Build.MODEL;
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
     * 999 marks an LTE value that has not been read yet. Every reader only overwrites it with a
     * value that passes its range check.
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
     * -1 marks no PCI, since 0 is itself a valid PCI.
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
    boolean validLteSite = false;
    boolean lteCapable = false;
    boolean apiRfAvailable = true;
    int sidValue = 0;
    int nidValue = 0;
    int bidValue = 0;
    int lastSectorId = -1;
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
     * 999 marks an unknown timing advance.
     */
    int timingAdvance = 999;
    String apMac = "";
    String dataConnectionStatus = "Unknown";
    String dataActivityStatus = "Unknown";
    int lteBand = 0;
    int dlEarfcn = 0;
    double ulFreqMhz = 0.0;
    double dlFreqMhz = 0.0;
    boolean isSprint800 = false;
    int lteBandGuess = 0;
    int lteBandCa = 0;
    String lteBandName = "";
    String networkLabel = "LTE";
    List<CellInfo> cellInfoList = null;
    String lastLteCells = "";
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
    String nrBand;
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

    /**
     * NR signal fields start at 999 and NR identifiers at -1, marking that no reading has been
     * taken yet.
     */
    public SignalCheckService() {
        new ArrayList<>();
        new ArrayList<>();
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
        nrBand = "";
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

    private String updateWifiStatus(WifiManager mWiFiManager) {
        String wifiChannelText, bandwidthStringLocal, wifiStandardText, channelWidthText;

        wifiSsid = mWiFiManager.getConnectionInfo().getSSID();
        // Stored as a magnitude, so the speed switch only ever sees values of zero or more.
        wifiLinkSpeed = Math.abs(mWiFiManager.getConnectionInfo().getLinkSpeed());
        try {
            apMac = mWiFiManager.getConnectionInfo().getBSSID();
        } catch (NullPointerException e) {
            apMac = "NULL";
        }
        String ipStringText = "\nIP: " + Formatter.formatIpAddress(mWiFiManager.getConnectionInfo().getIpAddress());
        if(ipStringText.length() < 7) { ipStringText = ""; }
        wifiFrequency = 0;
        wifiChannelWidth = -1;
        try {
            List<ScanResult> apList = mWiFiManager.getScanResults();
            boolean APFound = false;
            // Stops at the first scan result whose BSSID equals the connected AP. If apMac is
            // null, equals throws and the catch below logs it.
            for (int i = 0; !APFound && i < apList.size(); i++) {
                if (apMac.equals(apList.get(i).BSSID)) {
                    wifiFrequency = apList.get(i).frequency;
                    // ScanResult.channelWidth exists only from API 23.
                    if (sdkVersion >= 23) { wifiChannelWidth = apList.get(i).channelWidth; }
                    APFound = true;
                }
            }
        } catch (Exception w) {
            Log.w("SignalCheckLiteService", "Exception obtaining Wi-Fi frequency: " + w);
        }
        // On API 21+ the connected frequency replaces any value found in the scan list. From then
        // on, the scan only supplies the channel width.
        if (sdkVersion >= 21) wifiFrequency = mWiFiManager.getConnectionInfo().getFrequency();
        if (wifiFrequency > 0) {
            wifiChannelText = "\nChannel: "+frequencyToChannel(wifiFrequency)+" ("+wifiFrequency+" MHz)";
        } else {
            wifiChannelText = "\nChannel: Unknown";
        }
        // Guess the Wi-Fi standard and channel width from the link speed
        switch (wifiLinkSpeed) {
            // These are the 802.11b rates.
            case 1: case 2: case 5: case 11:
                wifiStandardText = " (b)"; bandwidthStringLocal = " @ 20 MHz"; break;
            case 6: case 9: case 12: case 18: case 24: case 36: case 48:
                wifiStandardText = " (g)"; bandwidthStringLocal = " @ 20 MHz";
                if (wifiFrequency > 4900) { wifiStandardText = " (a)"; } break;
            // 54 Mbps is shared by several standards, so the band decides the label: above 4900
            // MHz it is a/n, otherwise g.
            case 54:
                if (wifiFrequency > 4900) { wifiStandardText = " (a/n)"; bandwidthStringLocal = ""; }
                else { wifiStandardText = " (g)"; bandwidthStringLocal = " @ 20 MHz"; }
                break;
            // These are the 20 MHz 802.11n rates.
            case 7: case 13: case 20: case 22: case 26: case 29: case 39: case 43:
            case 52: case 58: case 59: case 64: case 65: case 72:
                wifiStandardText = " (n)"; bandwidthStringLocal = " @ 20 MHz"; break;
            // These are the 40 MHz 802.11n rates.
            case 15: case 27: case 30: case 41: case 45: case 60: case 81:
            case 90: case 108: case 120: case 122: case 135: case 150:
                wifiStandardText = " (n)"; bandwidthStringLocal = " @ 40 MHz"; break;
            case 14:
                wifiStandardText = " (b/n)"; bandwidthStringLocal = ""; break;
            default: wifiStandardText = ""; bandwidthStringLocal = "";
        }
        String speedStandardText = "";
        // The link speed overrides the table guess. Above 1300 Mbps it is labelled ax, 721–1300
        // gets no label, and 151–720 is labelled ac. Above 150 the guessed width is dropped, so
        // only a reported channel width can show.
        if (wifiLinkSpeed > 1300) { speedStandardText = " (ax)"; bandwidthStringLocal = ""; }
        else if (wifiLinkSpeed > 720) { bandwidthStringLocal = ""; }
        else if (wifiLinkSpeed <= 150) { speedStandardText = wifiStandardText; }
        else { speedStandardText = " (ac)"; bandwidthStringLocal = ""; }
        // Codes 0–4 match the ScanResult channel width constants. A reported width wins over the
        // guess. The -1 set earlier in this method falls back to the guess.
        switch (wifiChannelWidth) {
            case 0: channelWidthText = " @ 20 MHz"; break;
            case 1: channelWidthText = " @ 40 MHz"; break;
            case 2: channelWidthText = " @ 80 MHz"; break;
            case 3: channelWidthText = " @ 160 MHz"; break;
            case 4: channelWidthText = " @ 80+80 MHz"; break;
            default: channelWidthText = bandwidthStringLocal; break;
        }
        // A zero speed leaves out the speed, the standard guess and the width.
        if(wifiLinkSpeed == 0) {
            wifiText = "Connected to: " + wifiSsid + "\nRSSI: -" + wifiRssi + " dBm " + wifiChannelText + ipStringText;
        } else {
            wifiText = "Connected to: " + wifiSsid + "\nRSSI: -" + wifiRssi + " dBm, Speed: " + wifiLinkSpeed +
                    " Mbps" + speedStandardText + wifiChannelText + channelWidthText + ipStringText;
        }
        // wifiRssi holds the magnitude; the text adds the minus sign. For example, RSSI 65 gives
        // meter 70, and 100 gives 0.
        wifiMeter = 200 - wifiRssi * 2;
        wifiSummary = wifiSsid + ": -" + wifiRssi + "  ";
        // This only adds extras to broadcastIntent, which must already exist; it does not send it.
        broadcastIntent.putExtra("textViewWifiValue", wifiText);
        broadcastIntent.putExtra("meterWifiValue", wifiMeter);
        return wifiSummary;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void readCdmaCells() {
        // Requires API 24+ even though the annotation allows 17. A null cell list, or an older
        // release, only sets the status text and leaves all CDMA values unchanged.
        if (sdkVersion >= 24 && cellInfoList != null) {
            try {
                CellSignalStrengthCdma cdmaSignalStrength;
                CellInfoCdma cdmaCellInfo;
                int numCount = 0;
                lastCdmaCells = "";
                // Only registered cells are read. Each one overwrites the shared CDMA fields, so
                // the last registered cell wins.
                for (int i = 0; i < cellInfoList.size(); i++) {
                    if (cellInfoList.get(i) instanceof CellInfoCdma) {
                        if (cellInfoList.get(i).isRegistered()) {
                            numCount = numCount + 1;
                            try {
                                cdmaCellInfo = (CellInfoCdma) cellInfoList.get(i);
                                cdmaSignalStrength = cdmaCellInfo.getCellSignalStrength();
                                int value = Math.abs(cdmaSignalStrength.getCdmaDbm());
                                // Out-of-range magnitudes keep the previous reading rather than
                                // clearing it.
                                if (value >= 30 && value <= 120) cdmaDbm = value;
                                value = Math.abs(cdmaSignalStrength.getCdmaEcio());
                                // CellInfo.UNAVAILABLE is Integer.MAX_VALUE, so that unavailable
                                // marker is rejected here.
                                if (value < Integer.MAX_VALUE) cdmaEcio = value;
                                value = Math.abs(cdmaSignalStrength.getEvdoDbm());
                                if (value >= 30 && value <= 120) evdoDbm = value;
                                value = Math.abs(cdmaSignalStrength.getEvdoEcio());
                                if (value < Integer.MAX_VALUE) evdoEcio = value;
                                value = Math.abs(cdmaSignalStrength.getEvdoSnr());
                                if (value < Integer.MAX_VALUE) evdoSnr = value;
                                cdmaSignalStrength.toString();
                                lastCdmaCells += "[R" + i + "]: " + cdmaCellInfo.getCellSignalStrength().toString() + "\n\n";
                                // Overwritten for each cell, so it ends with the total count of
                                // registered CDMA cells.
                                cdmaStatusText = "[SSCdma OK][" + numCount + "R]";
                            } catch (Exception cx) {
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
                                // Accepts LAC 1–65534; 0 and 65535 keep the previous value.
                                if (value > 0 && value < 65535) gsmLac = value;
                                value = identityGsm.getCid();
                                if (value > 0 && value < Integer.MAX_VALUE) gsmCid = value;
                                value = identityGsm.getPsc();
                                // PSC must be 0–511. The hex form is zero-padded to three digits;
                                // 300 gives "12C".
                                if (value >= 0 && value <= 511) {
                                    gsmPsc = value;
                                    gsmPscHex = String.format("%03X", value);
                                }
                                value = Math.abs(gsmSignalStrength.getAsuLevel());
                                // ASU 99 means unknown, so only 1–98 is kept.
                                if (value > 0 && value < 99) gsmAsu = value;
                                Log.d("SignalCheckLiteService","gsmAsu calc: " + gsmAsu);
                                value = Math.abs(gsmSignalStrength.getDbm());
                                if (value > 0 && value < Integer.MAX_VALUE) gsmDbm = value;
                                gsmSignalStrength.toString();
                                lastGsmCells += "[R" + i + "]: " + identityGsm.toString() + "\n" + gsmCellInfo.getCellSignalStrength().toString() + "\n\n";
                                // This appends to gsmStatusText instead of replacing it, so
                                // markers pile up across calls. Only the outer catch or the
                                // no-list branch resets the text.
                                gsmStatusText += "[SSGsm OK][" + numCount + "R]";
                            } catch (Exception cx) {
                                Log.e("SignalCheckLiteService", "Exception reading CellInfoGsm information via API 17+.", cx);
                                gsmStatusText += "[SSGsm Exception]";
                            } catch (Error cy) {
                                Log.e("SignalCheckLiteService", "Error reading CellInfoGsm information via API 17+.", cy);
                                gsmStatusText += "[SSGsm Error]";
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

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void readLteCells() {
        if (sdkVersion >= 24 && cellInfoList != null) {
            try {
                CellSignalStrengthLte lteSignalStrength;
                CellInfoLte lteCellInfo;
                lastLteCells = "";
                // The count is reset each pass, but the signal fields keep their last accepted
                // values.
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
                                // getDbm is accepted first and needs a magnitude of 44–140. On API
                                // 26+ getRsrp with the same range replaces it.
                                if (value >= 44 && value <= 140) lteRsrp = value;
                                if (sdkVersion >= 26) {
                                    value = Math.abs(lteSignalStrength.getRsrp());
                                    if (value >= 44 && value <= 140) lteRsrp = value;
                                    value = Math.abs(lteSignalStrength.getRsrq());
                                    // RSRQ magnitude must be 3–20.
                                    if (value >= 3 && value <= 20) lteRsrq = value;
                                    value = lteSignalStrength.getRssnr();
                                    // The SNR is stored only while lteSnr is non-zero. Its range
                                    // check is signed, unlike the other LTE fields, which keep
                                    // magnitudes.
                                    if (value > -200 && value < 300 && lteSnr != 0) lteSnr = value;
                                    value = Math.abs(lteSignalStrength.getCqi());
                                    // Only CQI 1–15 is stored; anything else leaves the 999
                                    // default or the prior value.
                                    if (value > 0 && value <= 15) lteCqi = value;
                                }
                                lteSignalStrength.toString();
                                lastLteCells += "[R" + i + "]: " + lteCellInfo.getCellSignalStrength().toString() + "\n\n";
                                // lteCellStatus is also appended to, one marker per registered
                                // cell. Here every branch appends and none resets.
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

}

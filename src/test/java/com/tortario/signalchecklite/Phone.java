/*
 * Test helpers that drive the Robolectric application, the TelephonyManager shadow and
 * SignalCheckService the way a device would. Each telephony helper sets the shadow's state and
 * then idles the main looper, so queued callbacks and broadcasts run before the test checks
 * anything. update sets out the order that a full cell change needs: operator, network type and
 * cell list first, then a service state update and then a signal update.
 */
package com.tortario.signalchecklite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The host's part in tests and in RunApp: permissions, the service's start and the phone's updates. */
final class Phone {
    /**
     * Pass these to grant together; the shadow application answers permission checks from whatever
     * has been granted.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    static ShadowTelephonyManager telephony() {
        // The shadow lets tests set what the app's TelephonyManager reports and reach the listener
        // registered with it.
        return shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
    }

    /** Creates the service and delivers a start command, as the system does on startService. */
    static ServiceController<SignalCheckService> startService() {
        // startCommand(0, 1) passes no flags and start id 1, so onStartCommand runs once, after
        // onCreate.
        return Robolectric.buildService(SignalCheckService.class).create().startCommand(0, 1);
    }

    /** Starts the service; every UPDATED broadcast from then on. */
    static List<Intent> startServiceAndListen() {
        startService();
        final List<Intent> received = new ArrayList<>();
        // The receiver is registered after the start, and LocalBroadcastManager picks receivers
        // when a broadcast is sent, so earlier broadcasts are missed. Delivery goes through the
        // main looper, so the list grows as tests idle it.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A copy is kept so that the test sees the extras as they were when this intent
                // arrived.
                received.add(new Intent(intent));
            }
        }, new IntentFilter("com.tortario.signalchecklite.UPDATED"));
        return received;
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted listener calls and broadcasts take
        // effect before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The registered listener's data connection callback; Robolectric's setDataState calls none. */
    static void dataConnection(int state) {
        // Calls the listener the service registered with the shadow directly, then idles so that
        // any work it posted runs as well.
        telephony().getListener().onDataConnectionStateChanged(state);
        idle();
    }

    static ServiceStateBuilder serviceStateBuilder(int state, String operatorName, String operator) {
        // Voice and data registration get the same state, and the long and short operator names
        // get the same text.
        return ServiceStateBuilder.newBuilder().setVoiceRegState(state).setDataRegState(state)
                .setOperatorName(operatorName, operatorName, operator);
    }

    static void serviceState(int state, String operatorName, String operator) {
        serviceState(serviceStateBuilder(state, operatorName, operator).build());
    }

    static void serviceState(ServiceState serviceState) {
        // Idling after setServiceState lets whatever the registered listener posted finish before
        // the helper returns.
        telephony().setServiceState(serviceState);
        idle();
    }

    /** A signal update of one cell's signal. */
    static void signal(CellSignalStrength signal) {
        // The SignalStrength holds only this one cell signal.
        telephony().setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(signal)).build());
        idle();
    }

    static CellSignalStrengthLte lteSignal(int rssi, int rsrp, int rsrq, int rssnr, int cqi, int timingAdvance) {
        return CellSignalStrengthLteBuilder.newBuilder().setRssi(rssi).setRsrp(rsrp).setRsrq(rsrq)
                .setRssnr(rssnr).setCqi(cqi).setTimingAdvance(timingAdvance).build();
    }

    static CellInfo lteCell(int mcc, int mnc, int ci, int pci, int tac, int earfcn, int bandwidthKhz,
                            CellSignalStrengthLte signal) {
        // The cell is marked as registered, so it is the cell the phone serves on; MCC and MNC go
        // in as decimal text, so 310 and 260 become "310" and "260".
        return CellInfoLteBuilder.newBuilder().setRegistered(true).setCellSignalStrength(signal)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(String.valueOf(mcc))
                        .setMnc(String.valueOf(mnc)).setCi(ci).setPci(pci).setTac(tac)
                        .setEarfcn(earfcn).setBandwidth(bandwidthKhz).build())
                .build();
    }

    /**
     * An LTE phone on T-Mobile's cell with this EARFCN (RSRP -95 dBm), then a signal update with
     * this RSRP: one that differs from the last is not skipped as a repeat.
     */
    static void lteUpdate(int earfcn, int signalRsrp) {
        // The cell carries an RSRP of -95, so passing -95 as signalRsrp makes the signal update
        // equal to the cell's, while any other value makes it differ.
        CellSignalStrengthLte cellSignal = lteSignal(-70, -95, -10, 15, 10, 5);
        // MCC 310 and MNC 260 match the operator text "310260" set on the shadow, so the cell and
        // the operator agree.
        update("310260", "T-Mobile", TelephonyManager.NETWORK_TYPE_LTE,
                lteCell(310, 260, 12345678, 123, 31234, earfcn, 10000, cellSignal), lteSignal(-70, signalRsrp, -10, 15, 10, 5));
    }

    /** A phone in service on the operator, registered on the cell, then a signal update. */
    static void update(String operator, String operatorName, int networkType, CellInfo cell, CellSignalStrength signal) {
        ShadowTelephonyManager telephony = telephony();
        // Operator, name, network type and cell list are all set before any callback fires, so
        // code that reacts to the service state or the signal reads this cell and this operator.
        telephony.setNetworkOperator(operator);
        telephony.setNetworkOperatorName(operatorName);
        telephony.setNetworkType(networkType);
        telephony.setAllCellInfo(Collections.singletonList(cell));
        // The service state update comes before the signal update, so the phone is in service when
        // the signal arrives.
        serviceState(ServiceState.STATE_IN_SERVICE, operatorName, operator);
        signal(signal);
    }
}

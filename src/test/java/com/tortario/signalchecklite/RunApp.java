/*
 * Reads the readings as integer properties, grants permissions before the activity is built, then
 * starts the service. It feeds the service one LTE cell together with its signal, and afterwards
 * reads the results back from the activity's views. The signal object is built first because the
 * cell takes it as an argument. The update comes after the service start, and so after the
 * activity's setup, so the broadcast has a running screen to reach. Both file paths are relative
 * to the working directory, so the run must start from the project root.
 */
package com.tortario.signalchecklite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthLte;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Starts the app under Robolectric (see README): the main screen with its permissions granted,
 * the service, one phone update from stubs/phone.properties; prints the screen's rows and writes
 * target/screenshot.png. Its name matches no test pattern, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws IOException {
        Properties phone = new Properties();
        // A missing file throws here, and the run stops before any app code starts.
        try (FileInputStream in = new FileInputStream("stubs/phone.properties")) {
            phone.load(in);
        }
        // Granted before buildActivity so the activity's own permission checks at setup already
        // pass.
        Phone.grant(Phone.PERMISSIONS);
        // setup() drives the activity through create, start and resume, so its views exist and are
        // attached when the update arrives.
        SignalCheckActivity activity = Robolectric.buildActivity(SignalCheckActivity.class).setup().get();
        Phone.startService();
        CellSignalStrengthLte signal = Phone.lteSignal(number(phone, "rssi"), number(phone, "rsrp"),
                number(phone, "rsrq"), number(phone, "rssnr"), number(phone, "cqi"), number(phone, "timingAdvance"));
        CellInfo cell = Phone.lteCell(number(phone, "mcc"), number(phone, "mnc"), number(phone, "ci"),
                number(phone, "pci"), number(phone, "tac"), number(phone, "earfcn"), number(phone, "bandwidthKhz"), signal);
        // Operator and operator name are taken as raw strings; every other value goes through
        // number().
        Phone.update(phone.getProperty("operator"), phone.getProperty("operatorName"), number(phone, "networkType"), cell, signal);
        Phone.dataConnection(number(phone, "dataState"));

        System.out.println("== " + activity.getSupportActionBar().getTitle() + " | " + activity.getSupportActionBar().getSubtitle());
        System.out.println(((TextView) activity.findViewById(R.id.valueNetwork)).getText());
        // The network value's parent holds all the rows, so the loop below walks that container.
        ViewGroup rows = (ViewGroup) ((TextView) activity.findViewById(R.id.valueNetwork)).getParent();
        // Children come in groups of three starting at index 1; the label is at i, its value at
        // i+1, and the third child is skipped. The test i+1 < count keeps the value index in
        // range: with 7 children, i takes 1 and 4, then stops at 7.
        for (int i = 1; i + 1 < rows.getChildCount(); i += 3) {
            TextView label = (TextView) rows.getChildAt(i);
            // Rows that the update hid stay in the layout as GONE, so only visible labels are
            // printed.
            if (label.getVisibility() == View.VISIBLE) {
                System.out.println("-- " + label.getText() + "\n" + ((TextView) rows.getChildAt(i + 1)).getText());
            }
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
        // size is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * trim() drops spaces around a value in the properties file. A missing key gives null and a
     * NullPointerException; a non-numeric value throws NumberFormatException.
     */
    private static int number(Properties phone, String key) {
        return Integer.parseInt(phone.getProperty(key).trim());
    }
}

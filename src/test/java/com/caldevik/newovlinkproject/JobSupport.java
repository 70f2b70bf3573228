/*
 * Base for the job tests. It clears the static ByteUtils fields before each test and starts
 * OtdrServer once per JVM. Its helpers store a trace file where the app looks for one, pump the
 * main looper until a condition holds, read a chart's pole line and accept the download dialog.
 */
package com.caldevik.newovlinkproject;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.caldevik.gfdproject.R;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import lecho.lib.hellocharts.model.PoleLine;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowDialog;

import otdrserver.OtdrServer;

/** What the job tests share: the device-server stand-in, stored traces, waiting on the app. */
public abstract class JobSupport {

    @Before
    public void resetGlobals() {
        // These fields are static and outlive a test, so every test starts at device 0 with no
        // template and the pole at 0.
        ByteUtils.deviceId = 0;
        ByteUtils.templateState = 0;
        ByteUtils.templateTime = 0;
        ByteUtils.poleIndex = 0;
        ByteUtils.poleDistance = 0;
    }

    @BeforeClass
    public static void startServer() throws IOException {
        // The ports are fixed, so only the first start in a JVM can bind them; later test classes
        // reuse that server.
        try {
            OtdrServer.start();
        } catch (BindException alreadyRunning) {
            // an earlier test class started it in this JVM
        }
    }

    /** Stores a 15 km trace as otdrDownload/name, with the tail value at point (the end if < 0). */
    static File storeTrace(String name, int point) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "otdrDownload");
        dir.mkdirs();
        File file = new File(dir, name);
        // A 15000 m range with pulse width 0 and test time 5000, the same form of file OtdrServer
        // serves after a download.
        Files.write(file.toPath(), OtdrServer.trace(15000, 0, 5000, point));
        return file;
    }

    /** Runs the main looper until done holds, while the app's threads talk to the server. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Fails after 30 s. Between checks it idles the main looper so posted callbacks run, then
        // sleeps 100 ms so background threads can reach the server.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    /** The pole line of a trace screen. */
    static PoleLine pole(Activity chart) {
        // Index 1 of the chart's lines is cast to PoleLine, so the trace screens must add the pole
        // as their second line.
        return (PoleLine) ((LineChartView) chart.findViewById(R.id.line_chart)).getLineChartData().getLines().get(1);
    }

    /** Waits for the "download complete" dialog and answers 确定. */
    static void confirmDownload() throws InterruptedException {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing();
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling once more lets the button's handler, which the tests expect to start the next
        // screen, run before they check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

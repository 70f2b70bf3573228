/*
 * Runs the template and locate jobs against OtdrServer. ByteUtils.templateState is expected to go
 * from 0 to 1 after a template download and to 2 after a locate, while templateTime stamps the
 * template. A locate from DrawModOtdrActivity or PointParameterActivity is refused unless the
 * state is 1 and the stamp is under 100 s old. ByteUtils.poleIndex carries the chosen sample to
 * the point test, whose served file holds that index as its tail value.
 */
package com.caldevik.newovlinkproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.caldevik.gfdproject.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J4-J8: template test, stored template, template trace with locate, point test and result. */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest extends JobSupport {

    /**
     * Stores 0.txt for device 0 with the tail at the fibre end and runs readFile, giving an object
     * ready to pass as the OTDR extra.
     */
    static DataResolve template(String name) throws Exception {
        DataResolve data = new DataResolve(storeTrace(name, -1).getPath());
        data.readFile();
        return data;
    }

    @Test
    public void templateTestDownloadsThenLocatesOnTheTrace() throws Exception {
        ModParameterActivity screen = Robolectric.setupActivity(ModParameterActivity.class);
        screen.findViewById(R.id.otdr_preset_1).performClick();
        screen.testTimeSpinner.setSelection(0);
        screen.findViewById(R.id.sendParamBtn).performClick();
        confirmDownload();
        // 1 marks a template that has been downloaded but not yet used by a locate.
        assertEquals(1, ByteUtils.templateState);

        Intent trace = shadowOf(screen).getNextStartedActivity();
        assertEquals(DrawModOtdrActivity.class.getName(), trace.getComponent().getClassName());
        DataResolve data = (DataResolve) trace.getSerializableExtra("OTDR");
        // 18750 m is 1.25 × 15000, with 10 m allowed for the rounding of pointCount.
        data.parseHeader();
        // preset 1 is the 15 km range; the stand-in's trace runs to 1.25 x the range
        assertEquals(18750, data.getPointCount() * data.getRangeScale(), 10);

        Activity chart = Robolectric.buildActivity(DrawModOtdrActivity.class, trace).setup().get();
        int tail = data.getTailValue();
        // The template chart opens with the pole at the tail value and copies that index to
        // ByteUtils.poleIndex.
        assertEquals(tail, pole(chart).index);
        assertEquals(tail, ByteUtils.poleIndex);
        shadowOf(chart).clickMenuItem(R.id.pole_left1);
        assertEquals(tail - 1, pole(chart).index);
        shadowOf(chart).clickMenuItem(R.id.pole_right1);
        shadowOf(chart).clickMenuItem(R.id.pole_right1);
        assertEquals(tail + 1, pole(chart).index);

        // showEvent1 sends a locate at the moved pole, tail + 1; the served point file carries
        // that index as its tail value, which getTailValue reads back.
        shadowOf(chart).clickMenuItem(R.id.showEvent1);
        confirmDownload();
        assertEquals(2, ByteUtils.templateState);
        Intent result = shadowOf(chart).getNextStartedActivity();
        assertEquals(DrawPointOtdrActivity.class.getName(), result.getComponent().getClassName());
        PointDataResolve point = (PointDataResolve) result.getSerializableExtra("OTDR");
        point.parseHeader();
        assertEquals(tail + 1, point.getTailValue());
    }

    @Test
    public void storedTemplateOpensOnlyWhenPresentAndWhole() throws Exception {
        ModParameterActivity screen = Robolectric.setupActivity(ModParameterActivity.class);
        screen.findViewById(R.id.drawOtdrBtn).performClick();
        // With no 0.txt for device 0 yet, the button only shows the no-data toast for ID 0 and
        // starts nothing.
        assertEquals("未找到ID号为0的数据！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        File file = storeTrace("0.txt", -1);
        screen.findViewById(R.id.drawOtdrBtn).performClick();
        assertEquals(DrawModOtdrActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        byte[] bytes = Files.readAllBytes(file.toPath());
        // Dropping the last byte leaves the size field wrong and shifts the last four bytes, so
        // the screen shows the bad-data toast, asks for a new download and opens nothing.
        Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length - 1));
        screen.findViewById(R.id.drawOtdrBtn).performClick();
        assertEquals("数据有误，请重新下载！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void locateNeedsATemplateTakenWithin100Seconds() throws Exception {
        Intent trace = new Intent().putExtra("OTDR", template("0.txt"));
        Activity chart = Robolectric.buildActivity(DrawModOtdrActivity.class, trace).setup().get();
        Activity pointTest = Robolectric.setupActivity(PointParameterActivity.class);

        ByteUtils.templateState = 1;
        // 100001 ms ago is just past the 100 s limit, so both the chart's locate and the point
        // test show the expired-template toast.
        ByteUtils.templateTime = System.currentTimeMillis() - 100001;
        shadowOf(chart).clickMenuItem(R.id.showEvent1);
        assertEquals("模板过期，请重新获取模板", ShadowToast.getTextOfLatestToast());
        // Resetting between checks makes each assertion see only a toast raised by the click just
        // before it.
        ShadowToast.reset();
        pointTest.findViewById(R.id.sendParamBtn).performClick();
        assertEquals("模板过期，请重新获取模板", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A state of 2, a template already used by a locate, is refused the same way even with a
        // fresh stamp.
        ByteUtils.templateState = 2;
        ByteUtils.templateTime = System.currentTimeMillis();
        shadowOf(chart).clickMenuItem(R.id.showEvent1);
        assertEquals("模板过期，请重新获取模板", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        pointTest.findViewById(R.id.sendParamBtn).performClick();
        assertEquals("模板过期，请重新获取模板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pointTestLocatesAndShowsThePoint() throws Exception {
        PointParameterActivity screen = Robolectric.setupActivity(PointParameterActivity.class);
        screen.findViewById(R.id.drawOtdrBtn).performClick();
        // With nothing stored for device 0, the draw button only shows the no-data toast.
        assertEquals("未找到ID号为0的数据！", ShadowToast.getTextOfLatestToast());

        ByteUtils.templateState = 1;
        ByteUtils.templateTime = System.currentTimeMillis();
        // A fresh template at state 1 with poleIndex 300 lets the point test send a locate at
        // sample 300; the result chart's pole then stands at 300, the served file's tail value.
        ByteUtils.poleIndex = 300;
        screen.findViewById(R.id.sendParamBtn).performClick();
        confirmDownload();
        assertEquals(2, ByteUtils.templateState);

        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(DrawPointOtdrActivity.class.getName(), result.getComponent().getClassName());
        Activity chart = Robolectric.buildActivity(DrawPointOtdrActivity.class, result).setup().get();
        assertEquals(300, pole(chart).index);
    }

    @Test
    public void unreachableServerShowsTheError() throws Exception {
        String server = ByteUtils.serverAddress;
        ByteUtils.serverAddress = "127.0.0.2";
        try {
            Activity template = Robolectric.setupActivity(ModParameterActivity.class);
            template.findViewById(R.id.sendParamBtn).performClick();
            // Both screens are expected to report the failure in a toast starting "error: ";
            // waitFor gives their background connection attempt time to end.
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("error: "));

            ShadowToast.reset();
            ByteUtils.templateState = 1;
            ByteUtils.templateTime = System.currentTimeMillis();
            Activity pointTest = Robolectric.setupActivity(PointParameterActivity.class);
            pointTest.findViewById(R.id.sendParamBtn).performClick();
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("error: "));
        } finally {
            // The address is static and shared, so it is restored even when an assertion fails;
            // otherwise later tests would also miss the server.
            ByteUtils.serverAddress = server;
        }
    }
}

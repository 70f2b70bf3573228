/*
 * Drives the OTDR screens against OtdrServer: a test run from ParameterActivity, opening a stored
 * trace, the event list, moving the pole, the wave view, and the wave view with nothing stored.
 * The pole's sample index and ByteUtils.poleDistance, the pole position in rounded metres, carry
 * the position from DrawOtdrActivity into DrawWaveActivity.
 */
package com.caldevik.newovlinkproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.caldevik.gfdproject.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J9-J12: OTDR test, OTDR trace with its menu, event list and wave view. */
@RunWith(RobolectricTestRunner.class)
public class OtdrTest extends JobSupport {

    @Test
    public void otdrTestDownloadsAndOpensTheOtdrTrace() throws Exception {
        ParameterActivity screen = Robolectric.setupActivity(ParameterActivity.class);
        screen.rangeSpinner.setSelection(0);
        screen.testTimeSpinner.setSelection(0);
        screen.findViewById(R.id.sendParamBtn).performClick();
        confirmDownload();

        Intent trace = shadowOf(screen).getNextStartedActivity();
        assertEquals(DrawOtdrActivity.class.getName(), trace.getComponent().getClassName());
        DataResolve data = (DataResolve) trace.getSerializableExtra("OTDR");
        data.parseHeader();
        // pointCount × rangeScale is the trace length in metres, which OtdrServer.trace makes 1.25
        // × the range. 1250 therefore means spinner selection 0 asked for 1000 m, within 10 m of
        // rounding.
        assertEquals(1250, data.getPointCount() * data.getRangeScale(), 10);
    }

    @Test
    public void otdrTraceListsEventsMovesPoleAndOpensWaveView() throws Exception {
        // Device 0 reads 0.txt; with -1 the tail value is the fibre end, at 0.8 × 15000 m.
        storeTrace("0.txt", -1);
        Activity screen = Robolectric.setupActivity(ParameterActivity.class);
        screen.findViewById(R.id.drawOtdrBtn).performClick();
        Intent trace = shadowOf(screen).getNextStartedActivity();
        assertEquals(DrawOtdrActivity.class.getName(), trace.getComponent().getClassName());
        DataResolve data = (DataResolve) trace.getSerializableExtra("OTDR");
        // The chart is built from the very intent the button started, so it reads the same extra.
        Activity chart = Robolectric.buildActivity(DrawOtdrActivity.class, trace).setup().get();
        int tail = data.getTailValue();
        float rangeScale = data.getRangeScale();
        assertEquals(tail, pole(chart).index);
        // Opening the chart stores the pole in metres: for example, end sample 1469 × 8.1676 m ≈
        // 11998 m.
        assertEquals(Math.round(tail * rangeScale), ByteUtils.poleDistance);

        shadowOf(chart).clickMenuItem(R.id.showEventList);
        Intent eventList = shadowOf(chart).getNextStartedActivity();
        assertEquals(EventListActivity.class.getName(), eventList.getComponent().getClassName());
        ArrayList<Object[]> events = (ArrayList<Object[]>) eventList.getSerializableExtra("event");
        ListView rows = Robolectric.buildActivity(EventListActivity.class, eventList).setup().get().findViewById(R.id.event_list);
        // The served trace has three events, a splice, a connector and the end. The third row must
        // show each of its seven values as text.
        assertEquals(3, rows.getAdapter().getCount());
        Object[] end = events.get(2);
        String row = (String) rows.getAdapter().getItem(2);
        for (Object value : end) {
            assertTrue(row + " lacks " + value, row.contains(String.valueOf(value)));
        }
        // The end event's distance is tail × rangeScale kept to two decimals, so it matches the
        // pole distance to within 0.01.
        assertEquals(Math.round(tail * rangeScale * 100f) / 100f, (Float) end[2], 0.01f);

        // pole_left and pole_right move the pole one sample each, so it goes from tail to tail - 1
        // and then to tail + 1.
        shadowOf(chart).clickMenuItem(R.id.pole_left);
        assertEquals(tail - 1, pole(chart).index);
        shadowOf(chart).clickMenuItem(R.id.pole_right);
        shadowOf(chart).clickMenuItem(R.id.pole_right);
        shadowOf(chart).clickMenuItem(R.id.showEvent);
        // After showEvent, poleDistance holds the moved pole, round((tail + 1) × rangeScale), and
        // the wave view has been started.
        int distance = Math.round((tail + 1) * rangeScale);
        assertEquals(distance, ByteUtils.poleDistance);
        Intent wave = shadowOf(chart).getNextStartedActivity();
        assertEquals(DrawWaveActivity.class.getName(), wave.getComponent().getClassName());

        Activity waveView = Robolectric.buildActivity(DrawWaveActivity.class, wave).setup().get();
        // DrawWaveActivity turns that distance back into index tail + 1 and leaves poleDistance as
        // it was.
        assertEquals(tail + 1, pole(waveView).index);
        assertEquals(distance, ByteUtils.poleDistance);
    }

    @Test
    public void waveViewWithoutStoredTraceSaysSoAndCloses() {
        Activity waveView = Robolectric.setupActivity(DrawWaveActivity.class);
        // With no 0.txt stored, readFile reports File Not Found, the toast names id 0 and the
        // screen finishes.
        assertEquals("未找到ID号为0的数据！", ShadowToast.getTextOfLatestToast());
        assertTrue(waveView.isFinishing());
    }
}

/*
 * Checks the menu screens by clicking each button and reading which activity it started from
 * Robolectric's record. The id label shows ByteUtils.deviceId followed by 号. The point test button
 * starts PointParameterActivity only once ByteUtils.templateState allows it. NewTestActivity must
 * inflate a LinearLayout as its root.
 */
package com.caldevik.newovlinkproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldevik.gfdproject.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends JobSupport {

    /**
     * getNextStartedActivity takes the oldest start not yet checked, so each call must follow
     * exactly one click that started something; if nothing started, it returns null and this
     * throws.
     */
    private static String opened(Activity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainMenuShowsIdAndOpensBothSubMenus() {
        Activity menu = Robolectric.setupActivity(SelectActivity.class);
        // deviceId is 0 from resetGlobals, so the label reads 0号.
        assertEquals("0号", ((TextView) menu.findViewById(R.id.tv_displayID)).getText().toString());
        assertEquals(SelectWaveActivity.class.getName(), opened(menu, R.id.btn_call_wave));
        assertEquals(SelectPointActivity.class.getName(), opened(menu, R.id.btn_call_modotdr));
    }

    @Test
    public void waveMenuOpensWaveViewAndOtdrTest() {
        ByteUtils.deviceId = 7;
        Activity menu = Robolectric.setupActivity(SelectWaveActivity.class);
        assertEquals("7号", ((TextView) menu.findViewById(R.id.tv_displayID)).getText().toString());
        assertEquals(DrawWaveActivity.class.getName(), opened(menu, R.id.btn_call_wave));
        assertEquals(ParameterActivity.class.getName(), opened(menu, R.id.btn_call_otdr));
    }

    @Test
    public void pointMenuOpensPointTestOnlyOnceATemplateWasTaken() {
        Activity menu = Robolectric.setupActivity(SelectPointActivity.class);
        assertEquals(ModParameterActivity.class.getName(), opened(menu, R.id.btn_call_modotdr));

        // With templateState 0, the click starts nothing and only shows the toast asking for a
        // template first.
        menu.findViewById(R.id.btn_call_pointotdr).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("请先获取模板", ShadowToast.getTextOfLatestToast());

        // 2 is the state TemplateTest sees after a locate download; here it is set directly.
        ByteUtils.templateState = 2;
        assertEquals(PointParameterActivity.class.getName(), opened(menu, R.id.btn_call_pointotdr));
    }

    @Test
    public void newTestScreenOpens() {
        Activity screen = Robolectric.setupActivity(NewTestActivity.class);
        ViewGroup content = screen.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof LinearLayout);
    }
}

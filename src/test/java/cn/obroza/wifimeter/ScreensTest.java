/*
 * Starts each of three screens under Robolectric through full setup, checks that it has a content
 * view and a dark theme, then drives it to destroyed; each test only names the activity class
 * handed to the shared check.
 */
package cn.obroza.wifimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.TypedArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static void startsWithTheme(Class<? extends Activity> type) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        Activity activity = controller.get();
        assertNotNull(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        TypedArray dark = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.isLightTheme});
        // getBoolean falls back to true when the theme lacks isLightTheme, so the check passes
        // only when the theme sets it to false.
        assertTrue(!dark.getBoolean(0, true));
        dark.recycle();
        // Taking the activity through pause, stop and destroy makes its teardown callbacks run as
        // well, so a crash there fails the test.
        controller.pause().stop().destroy();
    }

    @Test public void overviewStarts() { startsWithTheme(Overview.class); }

    @Test public void heatMapStarts() { startsWithTheme(HeatMapActivity.class); }

    @Test public void speedViewStarts() { startsWithTheme(SpeedActivity.class); }
}

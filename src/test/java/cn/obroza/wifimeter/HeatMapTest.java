package cn.obroza.wifimeter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HeatMapTest {
    @After public void still() { Session.cameraPose = new Pose(new float[3], new float[] {0, 0, 0, 1}); }

    @Test public void statusShowsTheNetworkAndSignalFromWifiManager() {
        OverviewTest.wifi("Office", -58);
        HeatMapActivity map = Robolectric.buildActivity(HeatMapActivity.class).setup().get();
        String shown = OverviewTest.allText(map.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Office  ·  5 GHz") && shown.contains("-58 dBm"));
    }

    @Test public void withoutLocationPermissionTheStatusAsksForIt() {
        OverviewTest.wifi("Office", -58);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HeatMapActivity map = Robolectric.buildActivity(HeatMapActivity.class).setup().get();
        String shown = OverviewTest.allText(map.getWindow().getDecorView());
        assertTrue(shown, shown.contains("点此允许精确位置"));
    }

    @Test public void arWalkAddsReadingsWhereThePoseMoves() {
        OverviewTest.wifi("Office", -58);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HeatMapActivity map = Robolectric.buildActivity(HeatMapActivity.class).setup().get();
        View root = map.getWindow().getDecorView();
        OverviewTest.find(root, "AR 定位  ▾").performClick();
        AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(methods).clickOnItem(Arrays.asList(shadowOf(methods).getItems()).indexOf("相机定位 · AR"));
        OverviewTest.find(root, "开始走测").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Session.cameraPose = new Pose(new float[] {2, 0, 1}, new float[] {0, 0, 0, 1});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        String shown = OverviewTest.allText(root);
        assertTrue(shown, shown.contains("2 个测点  ·  最弱 -58 dBm") && shown.contains("结束走测"));
    }
}

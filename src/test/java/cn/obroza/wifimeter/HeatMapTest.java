/*
 * Robolectric tests for HeatMapActivity. They reuse OverviewTest's helpers to fake a Wi-Fi
 * connection and to find and read views. The tests cover the status line with and without fine
 * location, an AR walk driven by moving the static Session.cameraPose, and a floor image imported
 * from a test content provider, tapped three times and exported as a PNG. Dialogs are answered
 * through ShadowAlertDialog. Time moves only when a test idles the main looper; the file tests
 * also sleep while the provider's file work finishes.
 */
package cn.obroza.wifimeter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeatMapTest {
    /**
     * Puts the pose back at the origin with the identity quaternion (0,0,0,1), so no test inherits
     * another's movement.
     */
    @After public void still() { Session.cameraPose = new Pose(new float[3], new float[] {0, 0, 0, 1}); }

    @Test public void statusShowsTheNetworkAndSignalFromWifiManager() {
        OverviewTest.wifi("Office", -58);
        HeatMapActivity map = Robolectric.buildActivity(HeatMapActivity.class).setup().get();
        String shown = OverviewTest.allText(map.getWindow().getDecorView());
        // 5 GHz follows from the 5180 MHz frequency that wifi() sets.
        assertTrue(shown, shown.contains("Office  ·  5 GHz") && shown.contains("-58 dBm"));
    }

    @Test public void withoutLocationPermissionTheStatusAsksForIt() {
        OverviewTest.wifi("Office", -58);
        // Withdraws the fine-location grant that wifi() just gave.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HeatMapActivity map = Robolectric.buildActivity(HeatMapActivity.class).setup().get();
        String shown = OverviewTest.allText(map.getWindow().getDecorView());
        assertTrue(shown, shown.contains("点此允许精确位置"));
    }

    @Test public void arWalkAddsReadingsWhereThePoseMoves() {
        OverviewTest.wifi("Office", -58);
        // Granted up front so choosing AR needs no camera prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HeatMapActivity map = Robolectric.buildActivity(HeatMapActivity.class).setup().get();
        View root = map.getWindow().getDecorView();
        OverviewTest.find(root, "AR 定位  ▾").performClick();
        AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the AR method by its label, so reordering the items does not break the test.
        shadowOf(methods).clickOnItem(Arrays.asList(shadowOf(methods).getItems()).indexOf("相机定位 · AR"));
        OverviewTest.find(root, "开始走测").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With 100 ms polls, 300 ms gives several frames at the starting pose.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // By ArTracker's mapping this is map position x 2, y 1, facing north.
        Session.cameraPose = new Pose(new float[] {2, 0, 1}, new float[] {0, 0, 0, 1});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        String shown = OverviewTest.allText(root);
        // One reading at the start and one after the move; all carry -58 dBm, so that is also the
        // weakest.
        assertTrue(shown, shown.contains("2 个测点  ·  最弱 -58 dBm") && shown.contains("结束走测"));
    }

    /** Opens the files of one folder for content://test.folder/NAME, for reading and writing, as a document picker's provider does. */
    public static class Folder extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns picker modes such as "r" or "w" into ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri uri, String[] columns, String filter, String[] arguments, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String filter, String[] arguments) { return 0; }
        @Override public int delete(Uri uri, String filter, String[] arguments) { return 0; }
    }

    /**
     * Depth-first search returning the first HeatMapView, or null.
     */
    private static View canvas(View root) {
        if (root instanceof HeatMapView) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = canvas(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Chooses a 更多 menu item that asks the system for a document, and answers with content://test.folder/name. */
    private static void document(HeatMapActivity map, String item, String name) {
        OverviewTest.find(map.getWindow().getDecorView(), "更多").performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(item));
        // Answers the next started activity with RESULT_OK and the content Uri, as a document
        // picker would.
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.folder/" + name)));
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void importedImageTakesTapsAndExportsWithItsHeader() throws Exception {
        OverviewTest.wifi("Office", -58);
        // Registers Folder under the authority that document() puts in its Uris.
        Robolectric.setupContentProvider(Folder.class, "test.folder");
        File folder = RuntimeEnvironment.getApplication().getCacheDir(), out = new File(folder, "out.png");
        // An 80 × 60 white PNG to serve as the floor plan.
        Bitmap floor = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        floor.eraseColor(Color.WHITE);
        try (FileOutputStream file = new FileOutputStream(new File(folder, "floor.png"))) { floor.compress(Bitmap.CompressFormat.PNG, 100, file); }
        HeatMapActivity map = Robolectric.buildActivity(HeatMapActivity.class).setup().get();
        document(map, "导入图片或 PDF", "floor.png");
        // Polls up to 300 times at 10 ms (about 3 s) for the calibration dialog, idling the looper
        // each time so posted results can run.
        for (int i = 0; i < 300 && !"校准比例".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The negative button leaves the calibration dialog without setting a scale.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        View canvas = canvas(map.getWindow().getDecorView());
        // Three taps across the vertical middle at 30 %, 50 % and 70 % of the width.
        for (float x : new float[] {0.3f, 0.5f, 0.7f}) {
            long now = SystemClock.uptimeMillis();
            canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, canvas.getWidth() * x, canvas.getHeight() / 2f, 0));
            canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, canvas.getWidth() * x, canvas.getHeight() / 2f, 0));
            // Gives each tap 3 s of looper time before the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        }
        String shown = OverviewTest.allText(map.getWindow().getDecorView());
        assertTrue(shown, shown.contains("导入图纸") && shown.contains("3 个测点"));
        document(map, "导出热力图 PNG", "out.png");
        // Same polling pattern, this time waiting for the saved toast.
        for (int i = 0; i < 300 && !"热力图已保存".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap image = BitmapFactory.decodeFile(out.getPath());
        // Converts view pixels to image pixels; an image twice the view's width turns 30 into 60.
        float scale = image.getWidth() / (float) canvas.getWidth();
        // Requires at least one pixel of exactly the first colour in the top 30 view pixels, and
        // one of the second colour between 30 and 52.
        assertTrue(OverviewTest.has(image, 0xffffcc66, 0, 0, image.getWidth(), (int) (30 * scale))
                && OverviewTest.has(image, 0xffebeff0, 0, (int) (30 * scale), image.getWidth(), (int) (52 * scale)));
    }
}

/*
 * Renders screens to PNG files under target, each named after the activity's simple class name.
 * Overview and HeatMapActivity are saved right after setup. SpeedActivity is launched with the
 * Wi-Fi extras from SpeedTest.plainWifi while a local SpeedServer listens on port 443, and is
 * saved after about three seconds of its run. Native graphics mode lets the view tree draw real
 * pixels into the bitmap.
 */
package cn.obroza.wifimeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import server.SpeedServer;

/** The start command: opens each screen under Robolectric and saves it to target/NAME.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotRunner {
    private static void save(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force a fixed 1080 by 1920 pixel size whatever the emulated display is, so
        // every image has the same dimensions; layout and bitmap reuse the same numbers.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream throws rather than
        // creating it.
        try (FileOutputStream out = new FileOutputStream("target/" + activity.getClass().getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** SpeedActivity gets the overview's extras for plain Wi-Fi and is shown three seconds into a run against the speed-server stand-in. */
    @Test public void screens() throws Exception {
        save(Robolectric.buildActivity(Overview.class).setup().get());
        save(Robolectric.buildActivity(HeatMapActivity.class).setup().get());
        // The JVM's trust store path is loaded as the server's PKCS12 keystore with password
        // changeit, so the certificate the server presents comes from the store this JVM trusts.
        SpeedServer server = new SpeedServer(System.getProperty("javax.net.ssl.trustStore"), "changeit", 443);
        try {
            Activity speed = Robolectric.buildActivity(SpeedActivity.class, SpeedTest.plainWifi(false)).setup().get();
            // 300 rounds of 10 ms give three seconds. idleFor advances the paused main looper and
            // runs what is posted to it, while the real sleep gives background threads wall-clock
            // time to talk to the server.
            for (int i = 0; i < 300; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            save(speed);
        } finally {
            // Stopping in finally releases port 443 even if launching the activity throws.
            server.stop();
        }
    }
}

/*
 * Runs an ARCore session and reports the device's position to a listener. start() creates,
 * configures and resumes the session, then posts frame(). frame() polls the session, reports one
 * pose, a one-time hint or a failure, and re-posts itself until stop() clears the handler and
 * drops the session. All listener calls run on the main thread. The static helpers map ARCore's
 * availability check to a support code and to Chinese status text for callers to show before
 * starting.
 */
package cn.obroza.wifimeter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.util.ArrayList;
import java.util.List;

/**
 * AR positioning over ARCore. A session with vertical plane finding is polled on the main thread
 * ten times a second; each tracked camera pose is turned into x east and y south in metres and a
 * yaw clockwise from north (-y), and vertical planes into wall segments on the floor.
 */
final class ArTracker {
    /**
     * Called on the main thread. walls is null when no vertical plane is tracked; otherwise it
     * holds four floats per wall: x1, y1, x2, y2.
     */
    interface Listener {
        void onPose(float x, float y, float yaw, float[] walls);
        void onHint(String hint);
        void onFailure(String reason);
    }

    private static final long FRAME_MS = 100;
    private final Activity activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Session session;
    private Listener listener;
    /**
     * Set once a lost frame sends its hint, so onHint fires once per loss rather than every 100
     * ms; cleared by the next tracked frame.
     */
    private boolean lost;

    ArTracker(Activity activity) { this.activity = activity; }

    /** -1 unavailable, 0 not known yet, 1 ready, 2 supported but needing install or update. */
    static int support(Context context) {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(context);
        // A transient answer means the check is still running, so 0 tells the caller to ask again
        // later.
        if (availability.isTransient()) return 0;
        if (availability == ArCoreApk.Availability.SUPPORTED_INSTALLED) return 1;
        // SUPPORTED_INSTALLED is tested first because it also counts as supported; any other
        // supported state, such as not installed or too old, gives 2.
        return availability.isSupported() ? 2 : -1;
    }

    static String availability(Context context) {
        switch (support(context)) {
            case 1: return "本机支持 AR 相机定位";
            case 2: return "本机支持 AR，需要安装或更新 AR 服务";
            case 0: return "正在检查本机的 AR 支持";
            default: return "本机不支持 AR 相机定位";
        }
    }

    /**
     * True only when ARCore reports INSTALLED at once; any other status or any thrown exception
     * gives false.
     */
    static boolean requestInstall(Activity activity, boolean explicit) {
        try {
            return ArCoreApk.getInstance().requestInstall(activity, explicit)
                    == ArCoreApk.InstallStatus.INSTALLED;
        } catch (Exception e) {
            return false;
        }
    }

    View start(Listener listener) {
        this.listener = listener;
        // A plain coloured view with no camera image; it is returned even when the session fails
        // to start.
        View preview = new View(activity);
        preview.setBackgroundColor(Color.rgb(40, 44, 52));
        try {
            session = new Session(activity);
            session.configure(new Config(session).setPlaneFindingMode(Config.PlaneFindingMode.VERTICAL));
            session.resume();
            // Posted rather than called, so the first poll runs after start() has returned its
            // view.
            ui.post(this::frame);
        } catch (Exception e) {
            session = null;
            // The failure is also posted, so the listener hears it after start() returns, and no
            // poll loop is scheduled.
            ui.post(() -> listener.onFailure("AR 会话无法启动。"));
        }
        return preview;
    }

    void stop() {
        // Drops any queued poll or queued failure message; safe to call twice because the session
        // is nulled after closing.
        ui.removeCallbacksAndMessages(null);
        if (session != null) { session.pause(); session.close(); session = null; }
    }

    private void frame() {
        if (session == null) return;
        Frame frame;
        try {
            frame = session.update();
        } catch (Exception e) {
            // stop() runs before the listener is told, and the return skips the re-post, so the
            // loop ends here.
            stop(); listener.onFailure("AR 定位中断。"); return;
        }
        Camera camera = frame.getCamera();
        if (camera.getTrackingState() != TrackingState.TRACKING) {
            if (!lost) { lost = true; listener.onHint("定位丢失，请放慢移动并对准有纹理的地面或墙面。"); }
        } else {
            lost = false;
            Pose pose = camera.getPose();
            float[] forward = pose.rotateVector(new float[] {0, 0, -1});
            // The camera looks along its own -Z. Facing (0,0,-1) gives atan2(0, 1) = 0, which is
            // north; facing (1,0,0) gives atan2(1, 0) = π/2, east. World z is used as y, so +z is
            // south.
            listener.onPose(pose.tx(), pose.tz(), (float) Math.atan2(forward[0], -forward[2]), walls());
        }
        // Re-posted whether tracking or not, so polling goes on through a loss.
        ui.postDelayed(this::frame, FRAME_MS);
    }

    /** Each tracked vertical plane gives the segment along its X extent through its centre. */
    private float[] walls() {
        List<float[]> segments = new ArrayList<>();
        for (Plane plane : session.getAllTrackables(Plane.class)) {
            if (plane.getType() != Plane.Type.VERTICAL || plane.getTrackingState() != TrackingState.TRACKING) continue;
            Pose center = plane.getCenterPose();
            float[] axis = center.rotateVector(new float[] {1, 0, 0});
            float half = plane.getExtentX() / 2;
            // The floor projection drops Y. For example, a centre at (1, _, 2), axis (1,0,0) and
            // extent 4 give the segment (-1, 2) to (3, 2).
            segments.add(new float[] {center.tx() - axis[0] * half, center.tz() - axis[2] * half,
                    center.tx() + axis[0] * half, center.tz() + axis[2] * half});
        }
        // Null rather than an empty array, so "no walls" is one case for the listener.
        if (segments.isEmpty()) return null;
        float[] walls = new float[segments.size() * 4];
        for (int i = 0; i < segments.size(); i++) System.arraycopy(segments.get(i), 0, walls, i * 4, 4);
        return walls;
    }
}

/*
 * Tracks a walker's position by dead reckoning, fed by a rotation sensor for heading and a step
 * detector, step counter or accelerometer for steps. A start call validates the points and sizes,
 * stops any earlier run and registers one Session on the main looper, which also runs a
 * once-per-second watchdog. The Session waits until the heading stays within 8 degrees for 300 ms,
 * then reports onReady. Each later step moves the position one stride along the map bearing plus
 * the heading change since readiness. Only the session held in active acts on events, and any
 * failure stops it and reports onStop once.
 */
package cn.obroza.wifimeter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Dead-reckons a walking position on a normalized map from step events and the
 * device heading, starting from a user-chosen start point and direction point.
 */
final class WalkTracker {
    /**
     * All callbacks arrive on the main thread, because sensor events and the watchdog both go
     * through the ui handler.
     */
    interface Listener {
        void onReady();

        void onStep(float x, float y);

        /**
         * Called only in free mode, at most about once per 120 ms, with the current bearing in
         * radians.
         */
        default void onBearing(float bearing) { }

        void onStop(String error);
    }

    private final SensorManager sensors;
    private final WindowManager windows;
    private final PackageManager features;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Sessions compare themselves with this field, so events or watchdog runs that are still
     * queued after stop or a restart are ignored.
     */
    private Session active;

    WalkTracker(Context context) {
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        features = context.getPackageManager();
    }

    /**
     * Returns null when there is no sensor service; the fallback is used only if the preferred
     * type is absent.
     */
    private Sensor preferred(int preferred, int fallback) {
        if (sensors == null) {
            return null;
        }
        Sensor found = sensors.getDefaultSensor(preferred);
        return found != null ? found : sensors.getDefaultSensor(fallback);
    }

    /**
     * Tries the game rotation vector first, then the rotation vector, then the geomagnetic
     * rotation vector.
     */
    private Sensor rotation() {
        Sensor found = preferred(Sensor.TYPE_GAME_ROTATION_VECTOR,
                Sensor.TYPE_ROTATION_VECTOR);
        return found != null
                ? found : sensors == null ? null
                : sensors.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
    }

    private Sensor steps() {
        return preferred(Sensor.TYPE_STEP_DETECTOR, Sensor.TYPE_STEP_COUNTER);
    }

    /**
     * Also true when the system declares a step feature but no default step sensor is returned.
     */
    boolean hardwareStep() {
        return steps() != null || features.hasSystemFeature(
                PackageManager.FEATURE_SENSOR_STEP_DETECTOR)
                || features.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
    }

    /**
     * The accelerometer counts as a step source because start falls back to detecting steps from
     * it; when sensors is null, rotation() is null and the check stops before dereferencing it.
     */
    boolean available() {
        return windows != null && rotation() != null
                && (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                || steps() != null
                || features.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)
                || features.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER));
    }

    private static boolean normalized(float value) {
        return value >= 0 && value <= 1;
    }

    private static boolean positive(float value) {
        return Float.isFinite(value) && value > 0;
    }

    /** Bearing from the start point to the direction point, scaled to the map's real size. */
    static double mapBearing(float sx, float sy, float ex, float ey,
                             float width, float height) {
        // Deltas are in normalized units with y growing downward, so north is sy - ey; scaling by
        // width and height gives real proportions. Example: start (0.5,0.5), point (0.8,0.5),
        // width 10 gives atan2(3,0) = π/2, due right.
        double deltaEast = (double) ex - sx;
        double deltaNorth = (double) sy - ey;
        return Math.atan2(deltaEast * width, deltaNorth * height);
    }

    /**
     * Applies one pedestrian stride on the normalized map. Returns null when the
     * stride would leave the map; invalid motion is not projected onto a boundary.
     */
    static float[] advance(float fromX, float fromY,
                           float width, float height,
                           float stride, double bearing) {
        // Positions must lie in [0,1], and sizes and stride must be finite and positive.
        if (!normalized(fromX) || !normalized(fromY)
                || !positive(width) || !positive(height)
                || !positive(stride) || !Double.isFinite(bearing)) {
            return null;
        }
        // Dividing by width or height converts a real stride to normalized units: width 20, stride
        // 0.7, bearing π/2 from x 0.5 gives 0.535.
        double nextX = fromX + Math.sin(bearing) * stride / width;
        double nextY = fromY - Math.cos(bearing) * stride / height;
        // The 1e-9 tolerance absorbs rounding at the edges, and the clamp below then keeps the
        // result exactly inside [0,1].
        if (nextX < -1e-9 || nextX > 1 + 1e-9 || nextY < -1e-9 || nextY > 1 + 1e-9) {
            return null;
        }
        return new float[]{
                (float) Math.max(0, Math.min(1, nextX)),
                (float) Math.max(0, Math.min(1, nextY))
        };
    }

    void startFree(float stride, boolean rearFacing,
                   Listener listener) {
        // Start (0,0), direction (0,-1) and unit size give a map bearing of 0. The free flag lets
        // ey be -1, and coordinates then grow without bounds in stride units.
        start(0, 0, 0, -1, 1, 1, stride, listener, true, rearFacing);
    }

    void start(float sx, float sy, float ex, float ey,
               float width, float height, float stride,
               Listener listener) {
        start(sx, sy, ex, ey, width, height, stride, listener, false,
                false);
    }

    private void start(float sx, float sy, float ex, float ey,
               float width, float height, float stride,
               Listener listener, boolean freeOrientation,
               boolean rearFacing) {
        // Runs before validation, so a failed start still ends the previous session, and a null
        // listener throws only after that stop.
        stop();
        if (listener == null) {
            throw new IllegalArgumentException("缺少步行采点监听器");
        }
        // Identical start and direction points give no bearing.
        if (!normalized(sx) || !normalized(sy) || !normalized(ex)
                || (!freeOrientation && !normalized(ey))
                || (sx == ex && sy == ey) || !positive(width)
                || !positive(height) || !positive(stride)) {
            listener.onStop("请检查场地尺寸、步长，并重新指定起点和朝向点");
            return;
        }
        Sensor direction = rotation();
        Sensor step = steps();
        // Without a step sensor, steps are detected from accelerometer samples in pulse.
        if (step == null && sensors != null) {
            step = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (direction == null || step == null || windows == null) {
            listener.onStop("当前手机无法使用朝向或计步传感器，可用手动采点");
            return;
        }
        Session session = new Session(sx, sy, width, height, stride,
                mapBearing(sx, sy, ex, ey, width, height), listener);
        session.free = freeOrientation;
        session.rearFacing = rearFacing;
        // Must come before registration: fail and onSensorChanged act only on the active session,
        // and fail relies on stop to unregister.
        active = session;
        try {
            // The accelerometer needs game-rate samples for peak detection. Because of
            // short-circuiting, the step sensor is not registered if the rotation registration
            // fails.
            boolean ok = sensors.registerListener(session, direction,
                    SensorManager.SENSOR_DELAY_GAME, 0, ui)
                    && sensors.registerListener(session, step,
                    step.getType() == Sensor.TYPE_ACCELEROMETER
                            ? SensorManager.SENSOR_DELAY_GAME
                            : SensorManager.SENSOR_DELAY_NORMAL,
                    0, ui);
            if (!ok) {
                session.fail("无法启动传感器，可用手动采点");
                return;
            }
            // The first watchdog check runs one second after a successful start.
            ui.postDelayed(session, 1000);
        } catch (SecurityException ignored) {
            session.fail("请授予身体活动识别权限，或使用手动采点");
        }
    }

    /**
     * Does not call onStop. Clearing active first makes already-queued callbacks of the old
     * session return early.
     */
    void stop() {
        Session current = active;
        active = null;
        if (current != null) {
            ui.removeCallbacks(current);
            sensors.unregisterListener(current);
        }
    }

    /**
     * One tracking run, acting both as the sensor listener and as the watchdog runnable.
     */
    private final class Session implements SensorEventListener, Runnable {
        private final float width;
        private final float height;
        private final float stride;
        /**
         * Map bearing of the direction point; the heading change since readiness is added to it.
         */
        private final double mapStart;
        private final Listener listener;
        private final long started = SystemClock.elapsedRealtimeNanos();
        private final float[] matrix = new float[9];
        private float x;
        private float y;
        /**
         * -1 means no counter reading has been seen yet, so the first reading only sets the
         * baseline.
         */
        private float previousCount = -1;
        private int lastRotation = -1;
        /**
         * 0 means no stability window is running.
         */
        private long stableSince;

        private double heading;
        /**
         * Heading at the start of the current stability window.
         */
        private double anchor;
        private double startHeading;
        private long headingTime;
        /**
         * Set to the ready time, so step events stamped before readiness are ignored.
         */
        private long lastStep;
        private boolean ready;
        private boolean free;
        private boolean rearFacing;
        private long lastBearing;
        private long linearTime;
        private long peakTime;
        private double gravity = SensorManager.GRAVITY_EARTH;
        /**
         * Filtered acceleration magnitude minus the gravity estimate, which swings positive and
         * negative with each stride.
         */
        private double lowPass;

        Session(float sx, float sy, float width, float height,
                float stride, double mapStart, Listener listener) {
            x = sx;
            y = sy;
            this.width = width;
            this.height = height;
            this.stride = stride;
            this.mapStart = mapStart;
            this.listener = listener;
        }

        /**
         * Reports a step when a peak above 1.14 is followed, 60 to 590 ms later, by a trough below
         * -0.64, with at least 290 ms since the last step. It ignores samples until the session is
         * ready.
         */
        boolean pulse(SensorEvent event) {
            if (!ready || event.values.length < 3
                    || event.timestamp <= linearTime) {
                return false;
            }
            double magnitude = Math.sqrt(event.values[0] * event.values[0]
                    + event.values[1] * event.values[1]
                    + event.values[2] * event.values[2]);
            // Filter gains scale with the sample interval, capped so that long
            // gaps between samples do not dominate.
            double seconds = linearTime == 0 ? 0.02
                    : Math.min(0.12, (event.timestamp - linearTime) * 1e-9);
            linearTime = event.timestamp;
            // Magnitudes outside 3 to 20 m/s² are not treated as walking, and the detector state
            // is reset.
            if (!Double.isFinite(magnitude) || magnitude < 3
                    || magnitude > 20) {
                peakTime = 0;
                lowPass = 0;
                return false;
            }
            // At 50 Hz (0.02 s) the gravity gain is 0.017 and the lowPass gain is 0.36, so gravity
            // follows slowly while lowPass tracks stride swings.
            gravity += (magnitude - gravity)
                    * Math.min(0.09, seconds * 0.85);
            lowPass += (magnitude - gravity - lowPass)
                    * Math.min(1.0, seconds * 18.0);
            // A peak with no trough within 590 ms is dropped.
            if (peakTime != 0 && event.timestamp - peakTime > 590_000_000L) {
                peakTime = 0;
            }
            if (peakTime == 0 && lowPass > 1.14
                    && event.timestamp - lastStep > 290_000_000L) {
                peakTime = event.timestamp;
            }
            if (peakTime != 0 && lowPass < -0.64
                    && event.timestamp - peakTime >= 60_000_000L) {
                peakTime = 0;
                return true;
            }
            return false;
        }

        void fail(String error) {
            // Only the active session reports, so onStop fires at most once per session.
            if (active != this) {
                return;
            }
            stop();
            listener.onStop(error);
        }

        @Override
        public void run() {
            if (active != this) {
                return;
            }
            long now = SystemClock.elapsedRealtimeNanos();
            // The session gets 8 s to become ready; after that, heading updates must keep arriving
            // within 3 s.
            if ((!ready && now - started > 8_000_000_000L)
                    || (ready && now - headingTime > 3_000_000_000L)) {
                fail(rearFacing ? "无法取得稳定朝向，请竖持手机，镜头朝前"
                        : "无法取得稳定朝向，请平持手机后重新开始");
                return;
            }
            ui.postDelayed(this, 1000);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (active != this || event.timestamp < started
                    || event.values.length == 0) {
                return;
            }
            int type = event.sensor.getType();
            if (type == Sensor.TYPE_ROTATION_VECTOR
                    || type == Sensor.TYPE_GAME_ROTATION_VECTOR
                    || type == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
                updateHeading(event);
                return;
            }
            float value = event.values[0];
            // Because && binds tighter, negative values are rejected only for step sensors, since
            // accelerometer axes may be negative.
            if (!Float.isFinite(value) || type != Sensor.TYPE_ACCELEROMETER
                    && value < 0) {
                return;
            }
            if (type == Sensor.TYPE_ACCELEROMETER) {
                if (!pulse(event)) {
                    return;
                }
            } else if (type == Sensor.TYPE_STEP_COUNTER) {
                // The counter is cumulative: 1203 then 1204 gives delta 1. The baseline is updated
                // even before readiness.
                float delta = previousCount < 0 ? 0 : value - previousCount;
                previousCount = value;
                if (!ready || delta == 0) {
                    return;
                }
                // A jump of several steps cannot be placed one stride at a time, so the session
                // ends.
                if (delta != 1) {
                    fail("计步数据不连续，请在图上重新定位起点");
                    return;
                }
            } else if (type != Sensor.TYPE_STEP_DETECTOR || value != 1) {
                return;
            }
            if (!ready || event.timestamp <= lastStep) {
                return;
            }
            // A heading older or newer than the step by more than 1 s would put the step on the
            // wrong bearing.
            if (Math.abs(event.timestamp - headingTime) > 1_000_000_000L) {
                fail("步伐与朝向数据不同步，请重新指定起点");
                return;
            }
            // Example: mapStart 0, startHeading 1.0 and heading 1.5 give bearing 0.5 rad, turned
            // right of the direction point.
            double bearing = mapStart + heading - startHeading;
            // Free mode adds the real stride with no bounds check, so next is never null here.
            float[] next = free
                    ? new float[]{
                    x + (float) (Math.sin(bearing) * stride),
                    y - (float) (Math.cos(bearing) * stride)
            }
                    : advance(x, y, width, height, stride, bearing);
            if (next == null) {
                fail("推算位置已超出场地图，请核对位置后重新指定起点");
                return;
            }
            x = next[0];
            y = next[1];
            lastStep = event.timestamp;
            listener.onStep(x, y);
        }

        private void updateHeading(SensorEvent event) {
            if (event.timestamp <= headingTime || event.values.length < 3) {
                return;
            }
            // With three values the norm must be at most 1.02, since the scalar part is derived;
            // with four it must be between 0.98 and 1.02.
            int count = Math.min(4, event.values.length);
            double norm = 0;
            for (int i = 0; i < count; i++) {
                if (!Float.isFinite(event.values[i])) {
                    return;
                }
                norm += (double) event.values[i] * event.values[i];
            }
            if (norm > 1.02 || count == 4 && norm < 0.98) {
                return;
            }
            // Rows of the matrix are east, north and up; columns are device axes. Indices axis and
            // axis+3 give the east and north parts of the screen-up axis, and -matrix[2],
            // -matrix[5] give those of the rear camera direction, -Z.
            SensorManager.getRotationMatrixFromVector(matrix,
                    event.values);
            int rotation = windows.getDefaultDisplay().getRotation();
            if (rotation != lastRotation) {
                if (ready) {
                    fail("屏幕方向已改变，请在图上重新指定起点和朝向");
                    return;
                }
                // Stillness at the old orientation is not evidence for
                // the rotated matrix mapping that will now be used.
                lastRotation = rotation;
                stableSince = 0;
            }
            boolean swapped = rotation == Surface.ROTATION_90
                    || rotation == Surface.ROTATION_270;
            // Matrix column of the device axis pointing "up" on screen.
            int axis = swapped ? 0 : 1;
            // The axis direction is flipped for 180 and 270 rotations.
            int sign = rotation == Surface.ROTATION_180
                    || rotation == Surface.ROTATION_270 ? -1 : 1;
            double sceneX = rearFacing ? -matrix[2]
                    : sign * matrix[axis];
            double sceneY = rearFacing ? -matrix[5]
                    : sign * matrix[axis + 3];
            // A horizontal part below 0.30 means the axis is within about 17.5 degrees of
            // vertical.
            if (!Double.isFinite(sceneX) || !Double.isFinite(sceneY)
                    || Math.hypot(sceneX, sceneY) < 0.30) {
                stableSince = 0;
                // No heading can be derived near the pole; while walking
                // this ends the session.
                if (ready) {
                    fail(rearFacing ? "请保持镜头朝向前方，避免朝向地面"
                            : "手机接近竖直，朝向无法判断，请平持手机后重新定位");
                }
                return;
            }
            // atan2(east, north) measures clockwise from north, like mapBearing.
            heading = Math.atan2(sceneX, sceneY);
            headingTime = event.timestamp;
            if (ready) {
                if (free && headingTime - lastBearing > 120_000_000L) {
                    lastBearing = headingTime;
                    listener.onBearing((float) (mapStart + heading
                            - startHeading));
                }
                return;
            }
            // IEEEremainder wraps the difference into [-π, π]: anchor 3.1 and heading -3.1 give
            // about 0.083 rad, not 6.2.
            double diff = Math.IEEEremainder(heading - anchor,
                    2 * Math.PI);
            // Any jump over 8 degrees restarts the window from the new heading.
            if (stableSince == 0 || Math.abs(diff) > Math.toRadians(8)) {
                anchor = heading;
                stableSince = headingTime;
            } else if (headingTime - stableSince >= 300_000_000L) {
                startHeading = heading;
                lastStep = headingTime;
                ready = true;
                listener.onReady();
            }
        }

        /**
         * Accuracy changes are ignored; only the norm and timing checks filter samples.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    }
}

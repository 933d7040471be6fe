/*
 * Shows a live camera preview from the back lens whose field of view is closest to a
 * 26mm-equivalent lens, on a TextureView handed out by start. Each start creates a Run that
 * listens for the view's surface; every surface that becomes available launches a fresh Attempt,
 * which selects a lens and buffer size, opens the camera and starts a repeating preview request.
 * Camera opening, callbacks and teardown all run on the single CAMERA worker, while Run state and
 * the view transform are touched only from posted main-thread tasks. Stale attempts are ignored by
 * checking that their Run and Attempt are still current, and any failure stops the preview and
 * reports a message once.
 */
package cn.obroza.wifimeter;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class LensPreview {
    /**
     * With a core size of zero and an unbounded queue, at most one worker thread exists, so open,
     * close and every camera callback run one at a time in submission order; the idle thread exits
     * after ten seconds.
     */
    private static final ThreadPoolExecutor CAMERA =
            new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private final Activity activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Run run;

    LensPreview(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs the full lens search, so any error while querying cameras counts as no usable lens
     * rather than escaping.
     */
    static boolean available(Activity activity) {
        try {
            return select(activity.getSystemService(CameraManager.class)) != null;
        } catch (CameraAccessException | RuntimeException e) {
            return false;
        }
    }

    // Picks the back lens whose 35mm-equivalent focal length is closest to 26mm.
    private static Lens select(CameraManager manager) throws CameraAccessException {
        Lens lens = null;
        double best = Double.POSITIVE_INFINITY;
        for (String id : manager.getCameraIdList()) {
            var chars = manager.getCameraCharacteristics(id);
            if (!Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK)
                    .equals(chars.get(CameraCharacteristics.LENS_FACING))) {
                continue;
            }
            var map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            var sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
            if (sizes == null || sizes.length == 0) {
                continue;
            }
            var physical = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            var focal = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            // Fallback used when focal data is missing: camera "0" scores 0.2 and beats any other
            // unmeasured lens, but loses to a measured lens within about 22% of 26mm (e^0.2 ≈
            // 1.22).
            double score = "0".equals(id) ? 0.2 : 0.7;
            if (physical != null && physical.getWidth() > 0 && focal != null && focal.length > 0
                    && focal[0] > 0) {
                // Scales to a 36mm-wide frame; e.g. focal 4.2mm on a 5.6mm-wide sensor gives 27mm,
                // scoring |ln(27/26)| ≈ 0.038, so ratios above and below 26mm are penalised
                // symmetrically.
                double equivalent = focal[0] * 36.0 / physical.getWidth();
                score = Math.abs(Math.log(equivalent / 26));
            }
            // Strict comparison keeps the earliest lens on ties; null is returned when no back
            // lens offers SurfaceTexture output sizes.
            if (score < best) {
                best = score;
                lens = new Lens();
                lens.id = id;
                lens.sizes = sizes;
                var orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
                lens.orientation = orientation == null ? 0 : orientation;
            }
        }
        return lens;
    }

    View start(Consumer<String> failure) {
        // Tears down any previous Run first so only one preview is ever live for this instance.
        stop();
        run = new Run(failure);
        run.view.setSurfaceTextureListener(run);
        return run.view;
    }

    void stop() {
        var current = run;
        run = null;
        if (current != null) {
            current.view.setSurfaceTextureListener(null);
            current.cancel();
        }
    }

    private static Size choose(Size[] sizes, int width, int height) {
        // Target pixel count is the view area clamped between 640×480 and 1280×720, so tiny or
        // very large views still get a moderate buffer.
        double target = Math.min(921600.0, Math.max(307200.0, (double) width * height));
        double aspect = width / (double) Math.max(1, height);
        Size best = sizes[0];
        double score = Double.POSITIVE_INFINITY;
        for (Size size : sizes) {
            double areaScore = Math.abs(Math.log(target / (size.getWidth() * (double) size.getHeight())));
            double aspectScore = Math.abs(Math.log(aspect / (size.getWidth() / (double) size.getHeight())));
            // Aspect mismatch is weighted twice as heavily as area mismatch, both measured as
            // absolute log ratios; sizes[0] is returned if every score is infinite or NaN.
            double candidate = areaScore + aspectScore * 2;
            if (candidate < score) {
                score = candidate;
                best = size;
            }
        }
        return best;
    }

    private static class Lens {
        String id;
        Size[] sizes;
        int orientation;
    }

    private final class Attempt extends CameraDevice.StateCallback {
        final Run owner;
        final SurfaceTexture texture;
        Surface surface;
        CameraDevice camera;
        CameraCaptureSession session;
        /**
         * Volatile because cancel sets it on the main thread while the camera worker reads it.
         */
        volatile boolean cancelled;

        Attempt(Run owner, SurfaceTexture texture) {
            this.owner = owner;
            this.texture = texture;
        }

        void open(int width, int height, int rotation) {
            try {
                if (cancelled) return;
                var manager = activity.getSystemService(CameraManager.class);
                var lens = select(manager);
                if (lens == null) {
                    fail("未找到可预览的后置摄像头");
                    return;
                }
                int sensor = lens.orientation;
                // When sensor and display rotation differ by 90 degrees, view width and height are
                // swapped before matching, so a portrait 1080×2340 view on a 90-degree sensor at
                // rotation 0 is matched as 2340×1080 against landscape buffer sizes.
                int reference = (sensor + rotation) % 180 == 0 ? width : height;
                var size = choose(lens.sizes, reference,
                        (sensor + rotation) % 180 == 0 ? height : width);
                if (cancelled) return;
                // The buffer size must be set before the Surface is created so the camera stream
                // is produced at the chosen size.
                texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
                surface = new Surface(texture);
                // Size and sensor angle are applied on the main thread, and only if this attempt
                // is still the current one of the live Run.
                ui.post(() -> {
                    if (!cancelled && LensPreview.this.run == owner && owner.current == Attempt.this) {
                        owner.size = size;
                        owner.sensorAngle = lens.orientation;
                        owner.transform();
                    }
                });
                // Callbacks are delivered on CAMERA, the same thread that runs close, so camera,
                // session and surface fields need no further locking.
                manager.openCamera(lens.id, CAMERA, Attempt.this);
            } catch (SecurityException e) {
                fail("请授予相机权限后再开启实景预览");
            } catch (CameraAccessException | RuntimeException e) {
                fail("无法打开后置摄像头，请检查相机开关或占用情况");
            }
        }

        @Override
        public void onOpened(CameraDevice opened) {
            // Cancellation may arrive while the device is opening; the newly opened device is
            // closed at once instead of being kept.
            if (cancelled) {
                opened.close();
                return;
            }
            camera = opened;
            try {
                var configuration = new SessionConfiguration(
                        SessionConfiguration.SESSION_REGULAR,
                        Collections.singletonList(new OutputConfiguration(surface)),
                        CAMERA,
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession configured) {
                                // Same race as onOpened: a session configured after cancellation
                                // is closed and never stored.
                                if (cancelled) {
                                    configured.close();
                                    return;
                                }
                                session = configured;
                                try {
                                    var request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    request.addTarget(surface);
                                    session.setRepeatingRequest(request.build(), null, null);
                                } catch (CameraAccessException | RuntimeException e) {
                                    fail("相机预览中断，请重新开启");
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession failed) {
                                failed.close();
                                fail("设备无法配置后置相机预览");
                            }
                        });
                camera.createCaptureSession(configuration);
            } catch (CameraAccessException | RuntimeException e) {
                fail("设备无法启动后置相机预览");
            }
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            device.close();
            fail("后置摄像头已断开");
        }

        @Override
        public void onError(CameraDevice device, int error) {
            device.close();
            fail("后置摄像头不可用，请检查系统相机开关及其他应用占用情况");
        }

        void fail(String message) {
            // Runs at most once per attempt; later failures, including those caused by its own
            // close, are ignored.
            if (cancelled) return;
            cancelled = true;
            close();
            ui.post(() -> {
                // Stop runs before the failure handler, so the handler sees no active Run and may
                // safely call start again.
                if (LensPreview.this.run == owner && owner.current == this) {
                    LensPreview.this.stop();
                    owner.failure.accept(message);
                }
            });
        }

        void close() {
            // Releases in dependency order: session, then device, then the surface they render
            // into.
            if (session != null) {
                session.close();
                session = null;
            }
            if (camera != null) {
                camera.close();
                camera = null;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }
    }

    private final class Run implements TextureView.SurfaceTextureListener {
        final TextureView view = new TextureView(activity);
        final Consumer<String> failure;
        Attempt current;
        Size size;
        int sensorAngle;
        int lastRotation = -1;

        Run(Consumer<String> failure) {
            this.failure = failure;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture available, int width,
                int height) {
            // A new surface always replaces any attempt still in progress; the open is queued
            // behind that attempt's close on CAMERA.
            cancel();
            current = new Attempt(this, available);
            int rotation = rotation();
            var attempt = current;
            CAMERA.execute(() -> attempt.open(width, height, rotation));
        }

        /**
         * Clearing size and lastRotation stops transform from applying a stale buffer size until
         * the next attempt posts its own.
         */
        void cancel() {
            var previous = current;
            current = null;
            size = null;
            lastRotation = -1;
            if (previous != null) {
                previous.cancelled = true;
                CAMERA.execute(previous::close);
            }
        }

        int rotation() {
            return view.getDisplay() == null ? 0 : view.getDisplay().getRotation() * 90;
        }

        void transform() {
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            if (size == null || viewWidth == 0 || viewHeight == 0) return;
            // Buffer dimensions are swapped when the sensor is mounted at 90 or 270 degrees,
            // giving the upright image shape.
            int bufferWidth = sensorAngle % 180 == 0 ? size.getWidth() : size.getHeight();
            int bufferHeight = sensorAngle % 180 == 0 ? size.getHeight() : size.getWidth();
            int rotation = rotation();
            lastRotation = rotation;
            // Scale is the larger of the two fit ratios, so the image fills the view and the
            // excess is cropped; e.g. a 1280×720 buffer on a 90-degree sensor in a 1080×2340 view
            // at rotation 0 gives max(1.5, 1.83) = 1.83, yielding scales of about 1.22 on x and
            // 1.0 on y.
            float scale = Math.max(viewWidth / (float) (rotation % 180 == 0 ? bufferWidth : bufferHeight),
                    viewHeight / (float) (rotation % 180 == 0 ? bufferHeight : bufferWidth));
            var matrix = new Matrix();
            matrix.setScale(scale * bufferWidth / viewWidth, scale * bufferHeight / viewHeight,
                    viewWidth / 2f, viewHeight / 2f);
            // Counter-rotates by the display rotation about the centre so the preview stays
            // upright.
            matrix.postRotate(-rotation, viewWidth / 2f, viewHeight / 2f);
            view.setTransform(matrix);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width,
                int height) {
            transform();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            cancel();
            // Returning true lets the view release the SurfaceTexture itself once the attempt is
            // cancelled.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            // Called for every frame, this catches display rotation changes that arrive without a
            // size change; lastRotation of -1 forces the first transform.
            if (lastRotation != rotation()) transform();
        }
    }
}

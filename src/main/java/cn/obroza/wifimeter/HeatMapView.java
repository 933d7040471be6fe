/*
 * A custom View that shows signal-strength samples in dBm as a coloured heat map, in one of two
 * modes. In plan mode, points are fractions of a floor plan or rectangle, and a cloud texture is
 * stretched over the zoomable frame. In free mode, points, walls and the current position are in
 * metres, drawn through a camera of pixels-per-metre and a centre point. Clouds are rendered on a
 * single-thread executor and posted back to the main thread, where revision, epoch and survey
 * counters drop stale results. The free-mode background is cached in a Picture that is cleared
 * whenever the camera, samples, walls or path change.
 */
package cn.obroza.wifimeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fields are read and written on the main thread; background lambdas only read the point lists and
 * numbers captured when they were queued.
 */
public final class HeatMapView extends View {

    /**
     * Receives frame fractions (0..1) in plan mode, or world metres in free mode.
     */
    public interface Listener {
        void tap(float x, float y);
    }

    /**
     * x and y are fractions when passed to setPoints and metres when passed to setField; both
     * setters keep only samples with dbm from -127 to -1.
     */
    public static final class Point {
        public final float x;
        public final float y;
        public final int dbm;

        public Point(float x, float y, int dbm) {
            this.x = x;
            this.y = y;
            this.dbm = dbm;
        }
    }

    /**
     * Used to hand rendered bitmaps from the executor thread back to the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int FIELD = 0xff161b1e;
    private static final int GOLD = 0xffe9bf77;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF frame = new RectF();
    private final RectF viewport = new RectF();
    private final float density;
    private final int slop;
    @Nullable private Bitmap plan;
    @Nullable private Bitmap overlay;
    private float metersX = 6f;
    private float metersY = 4f;
    /**
     * Zoom is kept between 1 and 8 by track; the pan offsets are in pixels and are clamped by
     * updateFrame.
     */
    private float zoom = 1f;
    private float panX;
    private float panY;
    /**
     * Focus and two-finger span of the previous touch event; lastSpan is 0 when only one pointer
     * was down.
     */
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private float lastSpan;
    private boolean dragged;
    private boolean multiple;
    private boolean free;
    private boolean moving;
    private boolean closedOutline;
    /**
     * Set once the user pans or pinches in free mode; while true, fitField is not run
     * automatically.
     */
    private boolean manualCamera;
    private float hereX;
    private float hereY;
    private float yaw;
    private boolean fieldStarted;
    /**
     * Stays 0 until fitField runs on a non-empty view, and every screen/world conversion and
     * free-mode draw checks for that.
     */
    private float pixelsPerMeter;
    private float cameraX;
    private float cameraY;
    private List<Point> points = Collections.emptyList();
    private List<Point> fieldPoints = Collections.emptyList();
    private String[] labels = new String[0];
    private String[] fieldLabels = new String[0];
    private float[] fieldWalls = new float[0];
    /**
     * Bounding box of field points and valid walls, always grown from the origin.
     */
    private final RectF fieldExtent = new RectF();
    private final RectF cloudWorld = new RectF();
    /**
     * Identity of the list that produced fieldCloud; it is compared by reference to avoid
     * rendering the same list twice.
     */
    private List<Point> cloudSamples;
    @Nullable private Bitmap fieldCloud;
    /**
     * Label rectangles reused across frames so drawLabels does not allocate one per label each
     * time.
     */
    private final ArrayList<RectF> boxes = new ArrayList<>();
    private final List<PointF> outline = new ArrayList<>();
    private final Path outlinePath = new Path();
    /**
     * A value of -1 means no anchor is shown.
     */
    private float anchorX = -1f;
    private float anchorY;
    @Nullable private Listener listener;
    @Nullable private ExecutorService executor;
    @Nullable private Future<?> pending;
    /**
     * Ticket for the plan overlay; a posted result is installed only if this is still equal to its
     * ticket.
     */
    private int revision;
    private String widthLabel = "6 m";
    private String heightLabel = "4 m";
    private final RectF target = new RectF();
    private final Path fieldPath = new Path();
    /**
     * fieldDirty means the points changed since the last queued render, fieldBusy means a render
     * is in flight, fieldEpoch changes on detach, and surveyRevision changes when the point list
     * is not a pure append.
     */
    @Nullable private Picture fieldLayer;
    private boolean fieldDirty;
    private boolean fieldBusy;
    private int fieldEpoch;
    private int surveyRevision;
    /**
     * Integer.MAX_VALUE means the path joins every field point.
     */
    private int pathCount = Integer.MAX_VALUE;
    private boolean pathEnabled;
    /**
     * Indices of the labels already drawn this frame, sized to the 64-label cap in drawLabels.
     */
    private final int[] labelOrder = new int[64];

    /**
     * The touch slop decides when a press turns into a drag; setClickable makes taps go through
     * performClick.
     */
    public HeatMapView(Context c) {
        super(c);
        density = getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setClickable(true);
        setContentDescription("信号热力图，轻点平面记录测点，双指缩放，拖动平移");
    }

    public void setListener(@Nullable Listener l) {
        listener = l;
    }

    /**
     * Entering free mode refits the camera and queues a cloud. Leaving it drops the cached picture
     * and rebuilds the frame, and also restarts the plan overlay, which refreshOverlay skips while
     * free.
     */
    public void setFree(boolean v) {
        if (free == v) {
            return;
        }
        free = v;
        setContentDescription(v ? "自由信号热力图，轻点记录测点，双指缩放，拖动平移"
                : "信号热力图，轻点平面记录测点，双指缩放，拖动平移");
        if (free) {
            manualCamera = false;
            fitField();
            queueField();
        } else {
            fieldLayer = null;
            updateFrame();
            refreshOverlay();
        }
        invalidate();
    }

    /**
     * True when there is nothing left to wait for: plan mode, no field points, or no render queued
     * or running.
     */
    boolean cloudReady() {
        return !free || fieldPoints.isEmpty() || (!fieldBusy && !fieldDirty);
    }

    /**
     * Limits the path to the first points entries; the path is recorded into fieldLayer, so the
     * layer must be rebuilt.
     */
    void pathLength(int points) {
        if (points == pathCount) {
            return;
        }
        pathCount = points;
        fieldLayer = null;
        invalidate();
    }

    void showPath(boolean shown) {
        if (pathEnabled == shown) {
            return;
        }
        pathEnabled = shown;
        fieldLayer = null;
        invalidate();
    }

    /**
     * Filters the samples, detects whether they only grew, rebuilds the labels and extent, stores
     * walls, position and heading, and in free mode refits the camera and queues a new cloud when
     * needed.
     */
    public void setField(List<Point> v, float[] walls, float x, float y, float heading,
                         boolean walking) {
        boolean dataChanged = !sameField(v);
        if (dataChanged) {
            ArrayList<Point> usable = new ArrayList<>();
            if (v != null) {
                for (Point point : v) {
                    if (usable(point)) {
                        usable.add(point);
                    }
                }
            }

            // Only a pure append keeps the current cloud; anything else starts a new survey.
            boolean append = usable.size() >= fieldPoints.size();
            // Example: old [A,B] and new [A,B,C] stay an append, so a render in flight for [A,B]
            // can still be shown until the [A,B,C] cloud arrives.
            for (int i = 0; append && i < fieldPoints.size(); i++) {
                append = samePoint(fieldPoints.get(i), usable.get(i));
            }
            if (!append) {
                // Bumping the survey makes queueField's callback discard any result rendered from
                // the old samples.
                surveyRevision++;
                fieldCloud = null;
                cloudSamples = null;
            }
            fieldPoints = usable;
            // Labels are parallel to fieldPoints, so index i of each describes the same sample.
            fieldLabels = new String[usable.size()];
            for (int i = 0; i < usable.size(); i++) {
                fieldLabels[i] = Integer.toString(usable.get(i).dbm);
            }
            fieldDirty = true;
            // An emptied survey also releases the camera and returns to the standby marker.
            if (usable.isEmpty()) {
                fieldCloud = null;
                cloudSamples = null;
                manualCamera = false;
                fieldStarted = false;
            }
        }
        // fieldStarted stays true from here on and is cleared only when the samples become empty.
        if (walking || !fieldPoints.isEmpty()) {
            fieldStarted = true;
        }

        // A null wall array counts as equal to an empty one; the clone keeps later changes to the
        // caller's array from reaching the view.
        boolean wallChanged = walls == null ? fieldWalls.length > 0
                : !Arrays.equals(fieldWalls, walls);
        if (wallChanged) {
            fieldWalls = walls == null ? new float[0] : walls.clone();
        }
        if (dataChanged || wallChanged) {
            // Because the box starts at (0,0), the origin is always inside it; for example, points
            // at (3,2) and (5,4) give 0,0,5,4.
            fieldExtent.set(0f, 0f, 0f, 0f);
            for (Point point : fieldPoints) {
                fieldExtent.union(point.x, point.y);
            }
            // Walls are flat groups of x1,y1,x2,y2; a trailing incomplete group and segments with
            // non-finite ends are ignored.
            for (int i = 0; i + 3 < fieldWalls.length; i += 4) {
                if (validWall(i)) {
                    fieldExtent.union(fieldWalls[i], fieldWalls[i + 1]);
                    fieldExtent.union(fieldWalls[i + 2], fieldWalls[i + 3]);
                }
            }
        }
        // The path is drawn while moving, so a change in walking state also invalidates the cached
        // layer.
        if (dataChanged || wallChanged || moving != walking) {
            fieldLayer = null;
        }
        moving = walking;
        // Non-finite position or heading values are ignored, so the last good ones stay in use.
        if (Float.isFinite(x) && Float.isFinite(y)) {
            hereX = x;
            hereY = y;
        }
        if (Float.isFinite(heading)) {
            yaw = heading;
        }
        if (free) {
            // Refit only if the user has not moved the camera, and the samples were cleared, the
            // position left the central area, or a corner of the new extent fell outside it.
            if (!manualCamera && (dataChanged && fieldPoints.isEmpty()
                    || !insideCamera(hereX, hereY)
                    || ((dataChanged || wallChanged)
                    && (!insideCamera(fieldExtent.left, fieldExtent.top)
                    || !insideCamera(fieldExtent.right, fieldExtent.bottom))))) {
                fitField();
            }
            if (dataChanged) {
                // Wall-only changes do not need a new cloud, since the cloud depends only on the
                // samples.
                queueField();
            }
            postInvalidateOnAnimation();
        }
    }

    /**
     * Free-mode filter: finite coordinates and a dbm from -127 to -1.
     */
    private static boolean usable(@Nullable Point point) {
        return point != null && Float.isFinite(point.x) && Float.isFinite(point.y)
                && point.dbm >= -127 && point.dbm < 0;
    }

    private static boolean samePoint(Point left, Point right) {
        return left.x == right.x && left.y == right.y && left.dbm == right.dbm;
    }

    /**
     * Compares the usable entries of v, in order, with fieldPoints. It fails as soon as v has an
     * extra or different usable point, and the final count check catches a shorter v.
     */
    private boolean sameField(@Nullable List<Point> v) {
        int compared = 0;
        if (v != null) {
            for (Point point : v) {
                if (!usable(point)) {
                    continue;
                }
                if (compared >= fieldPoints.size() || !samePoint(point, fieldPoints.get(compared++))) {
                    return false;
                }
            }
        }
        return compared == fieldPoints.size();
    }

    private boolean validWall(int index) {
        return Float.isFinite(fieldWalls[index]) && Float.isFinite(fieldWalls[index + 1])
                && Float.isFinite(fieldWalls[index + 2]) && Float.isFinite(fieldWalls[index + 3]);
    }

    /**
     * Checks that the point lies within 37% of the width and height from the centre, i.e. inside
     * the middle 74% of the view; always false before the camera exists.
     */
    private boolean insideCamera(float x, float y) {
        return pixelsPerMeter > 0f && Math.abs(x - cameraX) * pixelsPerMeter <= getWidth() * 0.37f
                && Math.abs(y - cameraY) * pixelsPerMeter <= getHeight() * 0.37f;
    }

    /**
     * Example: extent 0,0,5,4, position (2,1), view 1080x1920 gives width 9.4 m and height 8.4 m
     * (2.2 m margin per side), scale min(114.9, 228.6) = 114.9 px/m, centre (2.5,2). Returns early
     * on a zero-sized view; onSizeChanged calls it again.
     */
    private void fitField() {
        if (getWidth() < 1 || getHeight() < 1) {
            return;
        }
        float minX = Math.min(fieldExtent.left, hereX);
        float maxX = Math.max(fieldExtent.right, hereX);
        float minY = Math.min(fieldExtent.top, hereY);
        float maxY = Math.max(fieldExtent.bottom, hereY);
        minX = (float) Math.floor(minX);
        minY = (float) Math.floor(minY);
        maxX = (float) Math.ceil(maxX);
        maxY = (float) Math.ceil(maxY);
        float width = Math.max(6f, maxX - minX + 4.4f);
        float height = Math.max(5f, maxY - minY + 4.4f);
        float scale = Math.min(getWidth() / width, getHeight() / height);
        float nextX = (minX + maxX) * 0.5f;
        float nextY = (minY + maxY) * 0.5f;
        if (pixelsPerMeter != scale || cameraX != nextX || cameraY != nextY) {
            fieldLayer = null;
        }
        pixelsPerMeter = scale;
        cameraX = nextX;
        cameraY = nextY;
    }

    /**
     * screenX/screenY and worldX/worldY are inverse pairs around the view centre; the world
     * conversions divide by pixelsPerMeter, so callers check it first.
     */
    private float screenX(float x) {
        return getWidth() * 0.5f + (x - cameraX) * pixelsPerMeter;
    }

    private float screenY(float y) {
        return getHeight() * 0.5f + (y - cameraY) * pixelsPerMeter;
    }

    private float worldX(float x) {
        return cameraX + (x - getWidth() * 0.5f) / pixelsPerMeter;
    }

    private float worldY(float y) {
        return cameraY + (y - getHeight() * 0.5f) / pixelsPerMeter;
    }

    /**
     * Runs at most one render at a time. It snapshots epoch, survey and the list reference;
     * setField replaces fieldPoints rather than changing it, so the captured list keeps its
     * contents.
     */
    private void queueField() {
        if (!free || !isAttachedToWindow() || fieldBusy || !fieldDirty || fieldPoints.isEmpty()) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        fieldBusy = true;
        fieldDirty = false;
        int epoch = fieldEpoch;
        int survey = surveyRevision;
        List<Point> values = fieldPoints;
        executor.execute(() -> {
            RectF extent = new RectF();
            Bitmap bitmap = renderField(values, extent);
            MAIN.post(() -> {
                // A different epoch means the view was detached after queuing; detach already
                // reset the busy and dirty flags.
                if (epoch != fieldEpoch) {
                    return;
                }
                fieldBusy = false;
                // The cloudSamples check skips a result when drawField already rendered the
                // current list synchronously.
                if (bitmap != null && surveyRevision == survey && !fieldPoints.isEmpty()
                        && cloudSamples != fieldPoints) {
                    acceptCloud(values, bitmap, extent);
                    invalidate();
                }
                // Starts another render if the samples changed while this one ran, since that left
                // fieldDirty set again.
                queueField();
            });
        });
    }

    /**
     * Records which list the cloud came from and forces the cached layer to re-record with the new
     * bitmap.
     */
    private void acceptCloud(List<Point> values, Bitmap bitmap, RectF extent) {
        cloudSamples = values;
        fieldCloud = bitmap;
        cloudWorld.set(extent);
        fieldLayer = null;
    }

    /**
     * Needs a non-empty list; both callers check for that. Example: samples spanning 10x4 m pad to
     * about 14.1x8.1 m, scale min(20, 638/14.1) = 20 px/m, giving roughly 282x162 pixels. The
     * right and bottom edges are then re-derived so whole pixels map exactly to metres. The
     * half-pixel origin makes pixel centres sample the field, and the radius is 2 m in pixels.
     */
    @Nullable
    private static Bitmap renderField(List<Point> values, RectF extent) {
        Point first = values.get(0);
        extent.set(first.x, first.y, first.x, first.y);
        for (Point point : values) {
            extent.union(point.x, point.y);
        }
        extent.inset(-2.05f, -2.05f);
        float scale = Math.min(20f, 638f / Math.max(extent.width(), extent.height()));
        int texWidth = Math.max(2, (int) Math.ceil(extent.width() * scale));
        int texHeight = Math.max(2, (int) Math.ceil(extent.height() * scale));
        extent.right = extent.left + texWidth / scale;
        extent.bottom = extent.top + texHeight / scale;
        return cloud(values, texWidth, texHeight, extent.left + 0.5f / scale, extent.top + 0.5f / scale,
                scale, scale, Math.max(1f, 2f * scale));
    }

    /**
     * Non-positive or non-finite sizes become 1. Any change resets the plan's zoom and pan, also in
     * free mode, and re-renders the overlay, because the aspect ratio may differ.
     */
    public void setPlan(@Nullable Bitmap bitmap, float w, float h) {
        w = validLength(w);
        h = validLength(h);
        if (plan == bitmap && metersX == w && metersY == h) {
            return;
        }
        overlay = null;
        plan = bitmap;
        metersX = w;
        metersY = h;
        widthLabel = formatLength(w);
        heightLabel = formatLength(h);
        zoom = 1f;
        panX = panY = 0f;
        updateFrame();
        refreshOverlay();
    }

    private static float validLength(float v) {
        return !Float.isFinite(v) || !(v > 0f) ? 1f : v;
    }

    /**
     * Only fractions from 0 to 1 with a dbm from -127 to -1 are kept, and a new overlay render is
     * started.
     */
    public void setPoints(List<Point> v) {
        ArrayList<Point> usable = new ArrayList<>();
        if (v != null) {
            for (Point p : v) {
                if (p != null && p.x >= 0f && p.x <= 1f && p.y >= 0f && p.y <= 1f
                        && p.dbm < 0 && p.dbm >= -127) {
                    usable.add(p);
                }
            }
        }
        points = usable;
        labels = new String[usable.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = Integer.toString(usable.get(i).dbm);
        }
        refreshOverlay();
    }

    /**
     * The points are copied, so later changes to the caller's PointF objects do not move the
     * outline; closing needs at least three points.
     */
    public void setOutline(List<PointF> v, boolean closed) {
        outline.clear();
        if (v != null) {
            for (PointF point : v) {
                if (point != null && point.x >= 0f && point.x <= 1f && point.y >= 0f && point.y <= 1f) {
                    outline.add(new PointF(point.x, point.y));
                }
            }
        }
        closedOutline = closed && outline.size() >= 3;
        invalidate();
    }

    /**
     * Any coordinate outside 0..1 hides the anchor by setting anchorX to -1.
     */
    public void setAnchor(float x, float y) {
        anchorX = x >= 0f && x <= 1f && y >= 0f && y <= 1f ? x : -1f;
        anchorY = y;
        invalidate();
    }

    /**
     * Free mode gives control of the camera back to auto-fit, while plan mode resets zoom and pan.
     */
    public void resetZoom() {
        if (free) {
            manualCamera = false;
            fitField();
            invalidate();
            return;
        }
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        updateFrame();
        invalidate();
    }

    /**
     * Uses the plan bitmap's pixel ratio when a plan exists, otherwise metersX/metersY, e.g. 6/4 =
     * 1.5.
     */
    private float aspect() {
        return (plan == null ? metersX : plan.getWidth())
                / (plan == null ? metersY : plan.getHeight());
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private static float bound(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Example: viewport 1000x600 and aspect 1.5 give w = min(1000, 900) = 900 and h = 600, so pan
     * is forced to 0. At zoom 2, w = 1800 and h = 1200 allow pan of ±400 and ±300, so the frame
     * never uncovers the viewport's edges.
     */
    private void updateFrame() {
        float insetX = Math.min(density * 25f, getWidth() * 0.10f);
        float insetY = Math.min(density * 24f, getHeight() * 0.12f);
        viewport.set(insetX, insetY, getWidth() - insetX, getHeight() - insetY);
        if (viewport.isEmpty()) {
            frame.setEmpty();
            return;
        }
        float a = aspect();
        float w = Math.min(viewport.width(), viewport.height() * a) * zoom;
        float h = Math.min(viewport.height(), viewport.width() / a) * zoom;
        float maxPanX = Math.max(0f, (w - viewport.width()) / 2f);
        float maxPanY = Math.max(0f, (h - viewport.height()) / 2f);
        panX = bound(panX, -maxPanX, maxPanX);
        panY = bound(panY, -maxPanY, maxPanY);
        float cx = viewport.centerX() + panX;
        float cy = viewport.centerY() + panY;
        frame.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fieldLayer = null;
        if (free && !manualCamera) {
            fitField();
        }
        updateFrame();
    }

    /**
     * Two linear ramps: from -85 to -67 between the first two colours, and from -67 to -50 between
     * the next two, clamped at both ends. Example: -76 gives t = 9/18 = 0.5, halfway along the
     * lower ramp.
     */
    public static int colorFor(int dbm) {
        boolean good = dbm >= -67;
        int poor = good ? 0xffffca54 : 0xffef594a;
        int fair = good ? 0xff36c692 : 0xffffca54;
        float t = good ? (dbm + 67) / 17f : (dbm + 85) / 18f;
        t = bound(t, 0f, 1f);
        return Color.rgb(
                Math.round(Color.red(poor) + (Color.red(fair) - Color.red(poor)) * t),
                Math.round(Color.green(poor) + (Color.green(fair) - Color.green(poor)) * t),
                Math.round(Color.blue(poor) + (Color.blue(fair) - Color.blue(poor)) * t));
    }

    /**
     * Restarts work that detaching cancelled; detach leaves fieldDirty set so the cloud is
     * rebuilt.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (free) {
            queueField();
        } else {
            refreshOverlay();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Bumping both counters makes results already posted from the executor get ignored. The
        // cancel and shutdownNow interrupt the worker, which makes cloud return null.
        revision++;
        fieldEpoch++;
        fieldLayer = null;
        fieldCloud = null;
        cloudSamples = null;
        fieldBusy = false;
        fieldDirty = !fieldPoints.isEmpty();
        if (pending != null) {
            pending.cancel(true);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = null;
        pending = null;
        overlay = null;
        super.onDetachedFromWindow();
    }

    /**
     * The old overlay is kept on screen until its replacement arrives, unless there are no points.
     * The weak reference lets queued work finish without holding the view.
     */
    private void refreshOverlay() {
        int ticket = ++revision;
        if (pending != null) {
            pending.cancel(true);
        }
        if (points.isEmpty()) {
            overlay = null;
        }
        invalidate();
        if (free || !isAttachedToWindow() || points.isEmpty()) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        WeakReference<HeatMapView> self = new WeakReference<>(this);
        List<Point> sourcePoints = points;
        float a = aspect();
        pending = executor.submit(() -> renderOverlay(self, ticket, sourcePoints, a));
    }

    /**
     * Example: aspect 1.5 gives a 384x256 texture with a 64 px radius. Fractions are scaled by
     * size minus one, so 0 and 1 land on the first and last pixel centres.
     */
    private static void renderOverlay(WeakReference<HeatMapView> self, int ticket,
                                      List<Point> sourcePoints, float a) {
        int texWidth = Math.max(2, Math.round(384f * Math.min(1f, a)));
        int texHeight = Math.max(2, Math.round(384f * Math.min(1f, 1f / a)));
        Bitmap texture = cloud(sourcePoints, texWidth, texHeight, 0f, 0f, texWidth - 1f,
                texHeight - 1f, Math.max(2f, Math.min(texWidth, texHeight) * 0.25f));
        if (texture == null) {
            return;
        }
        MAIN.post(() -> {
            HeatMapView view = self.get();
            if (view != null && view.revision == ticket) {
                view.overlay = texture;
                view.invalidate();
            }
        });
    }

    // Inverse-distance blend of the samples; opacity grows with how well a pixel is covered.
    // Returns null when the rendering thread is interrupted.
    @Nullable
    private static Bitmap cloud(List<Point> points, int width, int height, float originX, float originY,
                                float scaleX, float scaleY, float radius) {
        // Every pixel within radius of a sample gets contributions; pixels never reached keep
        // weight 0 and stay fully transparent.
        int count = width * height;
        float[] weightedSum = new float[count];
        float[] totalWeight = new float[count];
        float[] confidence = new float[count];
        for (Point point : points) {
            float cx = (point.x - originX) * scaleX;
            float cy = (point.y - originY) * scaleY;
            int left = Math.max(0, (int) (cx - radius));
            int right = Math.min(width - 1, (int) (cx + radius));
            int top = Math.max(0, (int) (cy - radius));
            int bottom = Math.min(height - 1, (int) (cy + radius));
            for (int y = top; y <= bottom; y++) {
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                for (int x = left; x <= right; x++) {
                    float dx = x - cx;
                    float dy = y - cy;
                    float distance = dx * dx + dy * dy;
                    // shape falls from 1 at the sample to 0 at the radius. The weight
                    // shape²/distance² is clamped at 0.01 so a pixel right on a sample does not
                    // divide by zero, and that sample dominates it.
                    float shape = 1f - distance / (radius * radius);
                    if (shape <= 0f) {
                        continue;
                    }
                    int index = y * width + x;
                    float weight = shape * shape / Math.max(0.01f, distance);
                    weightedSum[index] += point.dbm * weight;
                    totalWeight[index] += weight;
                    // Coverage accumulates as 1 - Π(1 - shape²), so it stays below 1; two samples
                    // with shape² 0.5 give 0.5, then 0.75.
                    confidence[index] += (1f - confidence[index]) * shape * shape;
                }
            }
        }

        int[] map = new int[count];
        for (int i = 0; i < count; i++) {
            if (totalWeight[i] <= 0f) {
                continue;
            }
            int dbm = Math.round(weightedSum[i] / totalWeight[i]);
            // The maximum alpha is 159, so the plan or grid underneath always shows through.
            int opacity = Math.round(159f * confidence[i]);
            map[i] = (opacity << 24) | (colorFor(dbm) & 0x00ffffff);
        }
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }
        return Bitmap.createBitmap(map, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The same Paint is shared by all drawing, so every draw first sets its style and colour;
     * stroke widths are given in dp.
     */
    private void fill(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    private void stroke(int color, float widthDp) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(widthDp * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Plan mode draws, in order: background, plan, overlay, outline or border, points, labels
        // and anchor, all clipped to the viewport.
        canvas.drawColor(0xff101417);
        if (free) {
            drawField(canvas);
            return;
        }
        if (frame.isEmpty()) {
            return;
        }
        canvas.save();
        canvas.clipRect(viewport);
        fill(plan == null ? FIELD : Color.WHITE);
        canvas.drawRect(frame, paint);
        fill(Color.WHITE);
        if (plan != null) {
            canvas.drawBitmap(plan, null, frame, paint);
        }
        if (overlay != null) {
            canvas.drawBitmap(overlay, null, frame, paint);
        }

        if (plan == null && !outline.isEmpty()) {
            drawOutline(canvas);
        } else {
            stroke(0xffab9471, 1);
            canvas.drawRect(frame, paint);
        }
        // Points more than 8 dp outside the viewport are skipped, and the newest point gets a
        // ring.
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            float x = frame.left + point.x * frame.width();
            float y = frame.top + point.y * frame.height();
            if (x < viewport.left - density * 8f || x > viewport.right + density * 8f
                    || y < viewport.top - density * 8f || y > viewport.bottom + density * 8f) {
                continue;
            }
            fill(0xff202426);
            canvas.drawCircle(x, y, density * 4.7f, paint);
            fill(colorFor(point.dbm));
            canvas.drawCircle(x, y, density * 3.2f, paint);
            if (i == points.size() - 1) {
                stroke(0xff252421, 3);
                canvas.drawCircle(x, y, density * 7.1f, paint);
                stroke(GOLD, 1.7f);
                canvas.drawCircle(x, y, density * 7.1f, paint);
            }
        }
        drawLabels(canvas);

        if (anchorX >= 0f) {
            drawAnchor(canvas);
        }
        canvas.restore();
        // The size labels are drawn outside the clip, only for a plain unzoomed rectangle.
        if (plan == null && outline.isEmpty() && zoom == 1f) {
            fill(GOLD);
            paint.setTextSize(density * 11f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(widthLabel, frame.centerX(), frame.top - density * 6f, paint);
            canvas.save();
            canvas.rotate(-90f, frame.left - density * 6f, frame.centerY());
            canvas.drawText(heightLabel, frame.left - density * 6f, frame.centerY(), paint);
            canvas.restore();
        }
    }

    private void drawField(Canvas canvas) {
        // This also rejects NaN, and it guarantees the divisions and the grid loops below have a
        // positive scale.
        if (!(pixelsPerMeter > 0f)) {
            return;
        }
        // Software canvases (e.g. snapshots) render the cloud synchronously.
        boolean renderCloud = !canvas.isHardwareAccelerated()
                && (isHardwareAccelerated() || !isAttachedToWindow())
                && !fieldPoints.isEmpty() && cloudSamples != fieldPoints;
        // acceptCloud marks this list as rendered, so an async result for the same list is
        // discarded later.
        if (renderCloud) {
            RectF extent = new RectF();
            Bitmap bitmap = renderField(fieldPoints, extent);
            if (bitmap != null) {
                acceptCloud(fieldPoints, bitmap, extent);
            }
        }

        // The cached Picture holds everything except the position marker, so moving the marker
        // alone does not re-record it.
        if (fieldLayer == null) {
            Picture layer = new Picture();
            drawFieldBackground(layer.beginRecording(getWidth(), getHeight()));
            layer.endRecording();
            fieldLayer = layer;
        }
        canvas.drawPicture(fieldLayer);
        float x = screenX(hereX);
        float y = screenY(hereY);
        float scale = density;
        // Standby shows the larger start marker before a survey has begun.
        boolean standby = !fieldStarted && !moving && fieldPoints.isEmpty();

        if (standby) {
            fill(0x07efc782);
            canvas.drawCircle(x, y, 27f * scale, paint);
            fill(0x0cefc782);
            canvas.drawCircle(x, y, 19f * scale, paint);
            stroke(0x25dcb677, 0.8f);
            canvas.drawCircle(x, y, 20f * scale, paint);
            stroke(0x14dcb677, 0.8f);
            canvas.drawCircle(x, y, 30f * scale, paint);
        }
        stroke(0x705b482e, 4f);
        canvas.drawCircle(x, y, 8f * scale, paint);
        stroke(GOLD, 1.3f);
        canvas.drawCircle(x, y, 8f * scale, paint);
        fill(0xffffda91);
        canvas.drawCircle(x, y, 2.6f * scale, paint);

        if (standby) {
            stroke(GOLD, 1.2f);
            for (int direction = 0; direction < 4; direction++) {
                canvas.save();
                canvas.rotate(direction * 90f, x, y);
                canvas.drawLine(x, y - 13f * scale, x, y - 6f * scale, paint);
                canvas.restore();
            }
            fill(0xffbbaa8c);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(11f * scale);
            canvas.drawText("走测起点", x, y + 49f * scale, paint);
        } else if (moving) {
            canvas.save();
            canvas.rotate((float) Math.toDegrees(yaw), x, y);
            fieldPath.rewind();
            fieldPath.moveTo(x, y - 17f * scale);
            fieldPath.lineTo(x - 3.8f * scale, y - 10f * scale);
            fieldPath.lineTo(x + 3.8f * scale, y - 10f * scale);
            fieldPath.close();
            canvas.drawPath(fieldPath, paint);
            canvas.restore();
        }
    }

    /**
     * Only called once pixelsPerMeter is positive, which the scaling loops need. Example: 10 px/m
     * at density 2 doubles to 40 px (4 m), within the 36–84 px range.
     */
    private void drawFieldBackground(Canvas canvas) {
        float scale = density;
        float step = pixelsPerMeter;
        while (step < 18f * scale) {
            step *= 2f;
        }
        while (step > 42f * scale) {
            step *= 0.5f;
        }
        // The double modulo keeps the grid aligned with the world origin even when the origin is
        // left of or above the screen.
        float startX = (screenX(0f) % step + step) % step;
        float startY = (screenY(0f) % step + step) % step;
        fill(0xff2d3335);
        for (float y = startY; y < getHeight(); y += step) {
            for (float x = startX; x < getWidth(); x += step) {
                canvas.drawCircle(x, y, 0.8f * scale, paint);
            }
        }
        if (fieldCloud != null) {
            target.set(screenX(cloudWorld.left), screenY(cloudWorld.top),
                    screenX(cloudWorld.right), screenY(cloudWorld.bottom));
            fill(Color.WHITE);
            canvas.drawBitmap(fieldCloud, null, target, paint);
        }
        stroke(0xbfb3a991, 1.3f);
        for (int i = 0; i + 3 < fieldWalls.length; i += 4) {
            if (validWall(i)) {
                canvas.drawLine(screenX(fieldWalls[i]), screenY(fieldWalls[i + 1]),
                        screenX(fieldWalls[i + 2]), screenY(fieldWalls[i + 3]), paint);
            }
        }

        // The path joins the first pathCount samples, with a dark wide stroke under a light thin
        // one.
        if ((moving || pathEnabled) && pathCount > 1 && fieldPoints.size() > 1) {
            fieldPath.rewind();
            for (int i = 0; i < Math.min(pathCount, fieldPoints.size()); i++) {
                Point point = fieldPoints.get(i);
                if (i == 0) {
                    fieldPath.moveTo(screenX(point.x), screenY(point.y));
                } else {
                    fieldPath.lineTo(screenX(point.x), screenY(point.y));
                }
            }
            stroke(0x860e2020, 2.8f);
            canvas.drawPath(fieldPath, paint);
            stroke(0xfff2d697, 1.18f);
            canvas.drawPath(fieldPath, paint);
        }
        // Samples more than 4 dp off screen are skipped.
        for (Point point : fieldPoints) {
            float x = screenX(point.x);
            float y = screenY(point.y);
            if (x < -4f * scale || y < -4f * scale || x > getWidth() + 4f * scale
                    || y > getHeight() + 4f * scale) {
                continue;
            }
            fill(0xe51a2021);
            canvas.drawCircle(x, y, 3.8f * scale, paint);
            fill(colorFor(point.dbm));
            canvas.drawCircle(x, y, 2.6f * scale, paint);
        }

        drawLabels(canvas);
        // Halves or doubles the bar length so it stays between min(32 dp, 13% of width) and 25% of
        // width. Example: at 114.9 px/m on a 1080 px view at density 3, the bar stays at 1 m.
        float meters = 1f;
        while (pixelsPerMeter * meters > getWidth() * 0.25f) {
            meters *= 0.5f;
        }
        while (pixelsPerMeter * meters < Math.min(32f * scale, getWidth() * 0.13f)) {
            meters *= 2f;
        }
        float barX = 14f * scale;
        float barY = getHeight() - 12f * scale;
        float barWidth = pixelsPerMeter * meters;
        stroke(0xffa7a294, 1f);
        canvas.drawLine(barX, barY, barX + barWidth, barY, paint);
        canvas.drawLine(barX, barY, barX, barY - 4f * scale, paint);
        canvas.drawLine(barX + barWidth, barY, barX + barWidth, barY - 4f * scale, paint);
        fill(0xffc7c0af);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(10f * scale);
        canvas.drawText(formatLength(meters), barX, barY - 6f * scale, paint);
    }

    /**
     * Outline vertices are frame fractions mapped onto the current frame, and each vertex gets a
     * dot.
     */
    private void drawOutline(Canvas canvas) {
        outlinePath.rewind();
        for (int i = 0; i < outline.size(); i++) {
            PointF point = outline.get(i);
            float x = frame.left + frame.width() * point.x;
            float y = frame.top + frame.height() * point.y;
            if (i == 0) {
                outlinePath.moveTo(x, y);
            } else {
                outlinePath.lineTo(x, y);
            }
        }
        if (closedOutline) {
            outlinePath.close();
        }
        stroke(0xffa9906d, 1.6f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(outlinePath, paint);
        fill(GOLD);
        for (PointF point : outline) {
            canvas.drawCircle(frame.left + frame.width() * point.x, frame.top + frame.height() * point.y,
                    density * 2.5f, paint);
        }
    }

    private void drawAnchor(Canvas canvas) {
        float x = frame.left + anchorX * frame.width();
        float y = frame.top + anchorY * frame.height();
        float radius = density * 9f;
        float gap = radius + density * 4f;
        // Two passes draw a dark wide underlay, then a light thin crosshair.
        for (int pass = 0; pass < 2; pass++) {
            stroke(pass == 0 ? 0xff302820 : 0xffffdb96, pass == 0 ? 3.8f : 1.5f);
            canvas.drawCircle(x, y, radius, paint);
            canvas.drawLine(x - gap, y, x - radius / 2f, y, paint);
            canvas.drawLine(x + radius / 2f, y, x + gap, y, paint);
            canvas.drawLine(x, y - gap, x, y - radius / 2f, paint);
            canvas.drawLine(x, y + radius / 2f, x, y + gap, paint);
        }
    }

    /**
     * Examples: 6 gives "6 m", 0.5 gives "0.5 m", 10 gives "10 m"; trailing zeros and a bare dot
     * are removed.
     */
    private static String formatLength(float meters) {
        return String.format(Locale.ROOT, "%.2f", meters).replaceAll("\\.?0+$", "") + " m";
    }

    /**
     * Walks from the newest sample back, drawing at most 64 labels; the newest sample's label is
     * highlighted.
     */
    private void drawLabels(Canvas canvas) {
        List<Point> labelPoints = free ? fieldPoints : points;
        String[] content = free ? fieldLabels : labels;
        float minX = free ? 0f : viewport.left;
        float minY = free ? 0f : viewport.top;
        float maxX = free ? getWidth() : viewport.right;
        // In free mode the bottom 30 dp is left free for the scale bar.
        float maxY = free ? getHeight() - density * 30f : viewport.bottom;
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(density * 11f);
        int drawn = 0;
        for (int i = labelPoints.size() - 1; i >= 0 && drawn < 64; i--) {
            Point point = labelPoints.get(i);
            float x = free ? screenX(point.x) : frame.left + point.x * frame.width();
            float y = free ? screenY(point.y) : frame.top + point.y * frame.height();
            if (x < minX || x > maxX || y < minY || y > maxY) {
                continue;
            }
            if (free) {
                boolean near = false;
                for (int j = 0; j < drawn; j++) {
                    Point other = labelPoints.get(labelOrder[j]);
                    // Samples within 2 dBm of an already labelled one need 79 dp of separation
                    // instead of 39 dp, so similar readings are thinned out more.
                    float limit = (Math.abs(other.dbm - point.dbm) <= 2 ? 79f : 39f) * density;
                    float dx = (point.x - other.x) * pixelsPerMeter;
                    float dy = (point.y - other.y) * pixelsPerMeter;
                    if (dx * dx + dy * dy < limit * limit) {
                        near = true;
                        break;
                    }
                }
                if (near) {
                    continue;
                }
            }

            float textWidth = paint.measureText(content[i]);
            float boxWidth = textWidth + density * 9f;
            float boxHeight = density * 17f;
            float boxX = x + density * 9f;
            // The label goes right of the point, flipped to the left if it would overflow; it is
            // skipped if it still starts before minX.
            if (boxX + boxWidth > maxX) {
                boxX = x - density * 9f - boxWidth;
            }
            float boxY = bound(y - boxHeight / 2f, minY, maxY - boxHeight);
            if (boxX < minX) {
                continue;
            }
            if (drawn == boxes.size()) {
                boxes.add(new RectF());
            }
            RectF box = boxes.get(drawn);
            box.set(boxX, boxY, boxX + boxWidth, boxY + boxHeight);
            boolean crowded = false;
            for (int j = 0; j < drawn; j++) {
                if (RectF.intersects(box, boxes.get(j))) {
                    crowded = true;
                    break;
                }
            }
            if (free) {
                float pointClearance = density * 4.5f;
                float offset = density * 10f;
                // Try right, left, above and below the point, keeping the first free spot.
                for (int direction = 0; direction < 4; direction++) {
                    if (direction == 0) {
                        boxX = x + offset;
                        boxY = y - boxHeight / 2f;
                    }
                    if (direction == 1) {
                        boxX = x - offset - boxWidth;
                        boxY = y - boxHeight / 2f;
                    }
                    if (direction == 2) {
                        boxX = x - boxWidth / 2f;
                        boxY = y - boxHeight - offset;
                    }
                    if (direction == 3) {
                        boxX = x - boxWidth / 2f;
                        boxY = y + offset;
                    }
                    float right = boxX + boxWidth;
                    float bottom = boxY + boxHeight;
                    box.set(boxX, boxY, right, bottom);
                    crowded = boxX < minX + density * 2f || right > maxX - density * 2f
                            || boxY < minY || bottom > maxY;
                    for (int j = 0; !crowded && j < drawn; j++) {
                        crowded = RectF.intersects(box, boxes.get(j));
                    }
                    for (int j = 0; !crowded && j < labelPoints.size(); j++) {
                        if (j == i) {
                            continue;
                        }
                        Point other = labelPoints.get(j);
                        float pointX = screenX(other.x);
                        float pointY = screenY(other.y);
                        crowded = pointX > boxX - pointClearance && pointX < box.right + pointClearance
                                && pointY > boxY - pointClearance && pointY < box.bottom + pointClearance;
                    }
                    if (!crowded) {
                        break;
                    }
                }
                // The first label drawn is always placed, clamped above and to the right, even if
                // every spot was crowded.
                if (crowded && drawn == 0) {
                    boxX = bound(x + offset, minX, maxX - boxWidth);
                    boxY = bound(y - boxHeight - offset, minY, maxY - boxHeight);
                    box.set(boxX, boxY, boxX + boxWidth, boxY + boxHeight);
                    crowded = false;
                }
            }
            if (crowded) {
                continue;
            }

            labelOrder[drawn++] = i;
            fill(0xe51a1e20);
            canvas.drawRoundRect(box, density * 4f, density * 4f, paint);
            fill(i == labelPoints.size() - 1 ? GOLD : Color.WHITE);
            canvas.drawText(content[i], boxX + density * 4.5f,
                    box.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true so the view keeps getting the whole gesture, and asks the parent not
        // to intercept until the gesture ends.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = downX = event.getX();
                lastY = downY = event.getY();
                dragged = multiple = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                multiple = true;
                // Re-bases the focus and span when a finger is added or lifted, so the content
                // does not jump; a lifted pointer is left out.
                track(event, event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                        ? event.getActionIndex() : -1, false);
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a second finger appears or the finger moves past slop, the rest of the
                // gesture counts as a drag.
                if (multiple || Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    dragged = true;
                }
                if (dragged) {
                    track(event, -1, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                float x = event.getX();
                float y = event.getY();
                if (free && event.getActionMasked() == MotionEvent.ACTION_UP && !multiple && !dragged
                        && pixelsPerMeter > 0f && Math.hypot(x - downX, y - downY) <= slop) {
                    performClick();
                    if (listener != null) {
                        listener.tap(worldX(x), worldY(y));
                    }
                    break;
                }
                // In plan mode a tap must lie inside both the frame and the viewport, since a
                // zoomed frame can extend past the clip.
                if (!free && event.getActionMasked() == MotionEvent.ACTION_UP && !multiple && !dragged
                        && !frame.isEmpty() && Math.hypot(x - downX, y - downY) <= slop
                        && x >= frame.left && x <= frame.right
                        && y >= frame.top && y <= frame.bottom
                        && x >= viewport.left && x <= viewport.right
                        && y >= viewport.top && y <= viewport.bottom) {
                    performClick();
                    if (listener != null) {
                        listener.tap((x - frame.left) / frame.width(),
                                (y - frame.top) / frame.height());
                    }
                    break;
                }
                break;
        }
        return true;
    }

    /**
     * Picks the first two pointer indices, skipping the ignored one: -1 gives 0 and 1, 0 gives 1
     * and 2, 1 gives 0 and 2. One pointer gives span 0, which means pan only.
     */
    private void track(MotionEvent event, int ignored, boolean moveAnchor) {
        int first = ignored == 0 ? 1 : 0;
        int second = first + 1 == ignored ? first + 2 : first + 1;
        float focusX = event.getX(first);
        float focusY = event.getY(first);
        float span = 0f;
        if (second < event.getPointerCount()) {
            float secondX = event.getX(second);
            float secondY = event.getY(second);
            span = (float) Math.hypot(secondX - focusX, secondY - focusY);
            focusX = (focusX + secondX) / 2f;
            focusY = (focusY + secondY) / 2f;
        }
        // Keeps the world point under the previous focus under the new focus. The scale is bounded
        // below by the smaller of 16% of the overview fit and one density unit, and above by 700
        // dp per metre.
        if (moveAnchor && free && pixelsPerMeter > 0f) {
            float anchoredX = worldX(lastX);
            float anchoredY = worldY(lastY);
            if (span > 0f && lastSpan > 0f) {
                float overview = Math.min(getWidth() / Math.max(6f, fieldExtent.width() + 5f),
                        getHeight() / Math.max(5f, fieldExtent.height() + 5f));
                pixelsPerMeter = bound(pixelsPerMeter * span / lastSpan,
                        Math.min(overview * 0.16f, density), density * 700f);
            }
            cameraX = anchoredX - (focusX - getWidth() * 0.5f) / pixelsPerMeter;
            cameraY = anchoredY - (focusY - getHeight() * 0.5f) / pixelsPerMeter;
            manualCamera = true;
            fieldLayer = null;
            invalidate();
        } else if (moveAnchor && !free) {
            // Sets pan so the content point under the previous focus stays under the new one;
            // updateFrame then clamps the pan.
            float previous = zoom;
            if (span > 0f && lastSpan > 0f) {
                zoom = bound(zoom * span / lastSpan, 1f, 8f);
            }
            float contentScale = zoom / previous;
            panX = focusX - viewport.centerX() - (lastX - frame.centerX()) * contentScale;
            panY = focusY - viewport.centerY() - (lastY - frame.centerY()) * contentScale;
            updateFrame();
            invalidate();
        }
        // Stored for the next event; a zero span means the next two-finger move only sets a
        // baseline and does not zoom.
        lastSpan = span;
        lastX = focusX;
        lastY = focusY;
    }
}

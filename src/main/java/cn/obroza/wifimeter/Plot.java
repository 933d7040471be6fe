/*
 * Draws a chart view in one of three modes: the access points of one Wi‑Fi band as channel shapes
 * or bars, or signal or traffic trend lines from sample history. Callers pass data through
 * spectrum or lines, which store it, switch kind, refit the x limits through limits and setRange,
 * and invalidate. onDraw then lays out box, picks the y range, draws axes, and hands off to
 * drawChannel and channelLabels or to trace. The visible window left..right stays inside
 * minX..maxX and is moved by pinch, horizontal drag and double tap, all through setRange. The
 * paint, path and box objects are shared by every drawing helper, so each helper sets the paint up
 * again before drawing.
 */
package cn.obroza.wifimeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Spectrum/trend chart drawn directly on the framework Canvas. */
public class Plot extends View {
    /**
     * Values of kind; kind starts at -1, meaning no data has been set, and onDraw then draws
     * nothing.
     */
    private static final int SPECTRUM = 0, SIGNAL = 1, TRAFFIC = 2;
    /**
     * Two rows of colors with ten entries each, row 0 for the dark theme and row 1 for light;
     * color and trace pick the row with light ? 1 : 0.
     */
    private static final int[][] PALETTE = {
        {0xff56dcc1, 0xffffcc66, 0xff80bcff, 0xffd99aff, 0xffff927e, 0xffc4dd71, 0xfff69ec7, 0xff81d7eb, 0xffb9adff, 0xffffae65},
        {0xff087b6e, 0xff92620a, 0xff2772b9, 0xff8954af, 0xffa74737, 0xff59781f, 0xffab4475, 0xff177387, 0xff6755a9, 0xff95551e}};

    private final boolean light;
    private final float density;
    private final int mute, grid, ink;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF box = new RectF();
    private final ScaleGestureDetector pinch;
    private final GestureDetector gesture;
    private List<Radio.Ap> aps = Collections.emptyList();
    private List<float[]> samples = Collections.emptyList();
    private int[] colors = new int[0];
    /**
     * band holds 2, 5 or 6 by GHz; count is the length of the longest sample series.
     */
    private int kind = -1, band = 2, count = 0;
    /**
     * multitouch is set when a second finger goes down and blocks panning until the next
     * ACTION_DOWN; fullScale widens the signal y range.
     */
    private boolean bars, mini, multitouch, fullScale;
    /**
     * x is in MHz in spectrum mode and in seconds before the newest sample (negative up to 0) in
     * trend modes; low and high are recomputed on every draw.
     */
    private double left, right, minX, maxX, low, high;
    private Runnable expand;

    public Plot(Context context, boolean light) {
        super(context);
        this.light = light;
        density = getResources().getDisplayMetrics().density;
        mute = light ? 0xff52646b : 0xffa8b5b9;
        grid = light ? 0x22627778 : 0x2b98a7ac;
        ink = light ? 0xff1c3339 : 0xfff2f4f5;
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Refusing in mini mode or before the first layout, when box width is 0, keeps
                // onScale from dividing by zero.
                return !mini && box.width() > 0;
            }

            @Override public boolean onScale(ScaleGestureDetector detector) {
                // The focus is kept fixed in data units: with a window of 2400..2496 and the focus
                // at 25%, center is 2424, and scale factor 2 gives wanted 48, so the new window is
                // 2412..2460.
                double fraction = Math.max(0, Math.min(1, (detector.getFocusX() - box.left) / box.width()));
                double range = right - left;
                double center = left + fraction * range;
                // Zooming in stops at 45 MHz in spectrum mode or 4 seconds in trend modes, unless
                // the whole span is narrower; zooming out stops at the full span.
                double wanted = Math.max(Math.min(maxX - minX, kind == SPECTRUM ? 45 : 4),
                        Math.min(maxX - minX, range / detector.getScaleFactor()));
                setRange(center - fraction * wanted, wanted);
                invalidate();
                return true;
            }
        });
        // Turning off quick scale leaves double tap free for onDoubleTap.
        pinch.setQuickScaleEnabled(false);
        gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent event) {
                // Without an expand callback, a double tap resets to the full span.
                if (expand != null) expand.run(); else { setRange(minX, maxX - minX); invalidate(); }
                return true;
            }

            @Override public boolean onSingleTapConfirmed(MotionEvent event) { return performClick(); }

            @Override public boolean onScroll(MotionEvent first, MotionEvent second, float dx, float dy) {
                // Panning only works when zoomed in; the 0.001 tolerance covers floating error and
                // setRange's minimum width.
                if (mini || multitouch || right - left >= maxX - minX - 0.001 || box.width() <= 0) return false;
                // Mostly vertical drags return false so the parent can scroll.
                if (Math.abs(dx) < Math.abs(dy)) return false;
                holdParent(true);
                // dx is the pixel distance since the last scroll event, positive when the finger
                // moves left; it is scaled to data units by range over box width, and setRange
                // clamps the shifted window.
                setRange(left + dx * (right - left) / box.width(), right - left);
                invalidate();
                return true;
            }

            @Override public boolean onDown(MotionEvent event) { return true; }
        });
    }

    void useFullScale(boolean full) { fullScale = full; invalidate(); }

    private void holdParent(boolean hold) {
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(hold);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Each new gesture clears the multitouch flag.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) multitouch = false;
        // A second pointer means a pinch, so the parent is stopped from taking the gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) { multitouch = true; holdParent(true); }
        // Both detectors see every event, including during a pinch.
        pinch.onTouchEvent(event); gesture.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) holdParent(false);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
    @Override public boolean performClick() { super.performClick(); return true; }

    public void onExpand(Runnable runnable) { expand = runnable; }

    /**
     * Equal BSSIDs in any letter case get the same color; null hashes to 0, giving the first
     * entry. Folding the high bits down and masking the sign bit keeps the modulo non-negative.
     */
    public static int color(String bssid, boolean light) {
        int hash = bssid == null ? 0 : bssid.toLowerCase(Locale.ROOT).hashCode();
        hash = (hash ^ (hash >>> 16)) & Integer.MAX_VALUE;
        return PALETTE[light ? 1 : 0][hash % PALETTE[0].length];
    }

    private void setRange(double start, double width) {
        // Width is clamped to 0.001..span and start so the window fits inside the limits: with
        // limits 2400..2496, start 2480 and width 48, left becomes 2448 and right 2496.
        width = Math.max(0.001, Math.min(width, maxX - minX));
        left = Math.max(minX, Math.min(start, maxX - width));
        right = left + width;
    }

    private void limits(double min, double max, boolean forceFit) {
        // A window that showed the whole span before the change is refitted to the new span, so a
        // full view stays full as data grows; otherwise the zoom is kept and clamped.
        boolean full = right - left >= maxX - minX - 0.001;
        minX = min; maxX = max;
        if (forceFit || full) setRange(min, max - min); else setRange(left, right - left);
    }

    public void spectrum(int band, List<Radio.Ap> source, boolean bars) {
        // Switching band, or coming from a trend mode, forces a refit of the window.
        boolean bandChanged = kind != SPECTRUM || band != this.band;
        this.band = band; kind = SPECTRUM; this.bars = bars; mini = false;
        List<Radio.Ap> clean = new ArrayList<>();
        // Default x limits per band; only the 5 GHz limits grow to fit the channels found.
        double min = band == 2 ? 2400 : band == 5 ? 5140 : 5925;
        double max = band == 2 ? 2496 : band == 5 ? 5895 : 7125;
        // APs that are null, have rssi at or below -127, or lie outside the band are dropped.
        if (source != null) for (Radio.Ap ap : source) if (ap != null && ap.rssi > -127 && matches(band, ap.freq)) {
            clean.add(ap);
            if (band == 5) {
                // Limits widen to cover each channel's full width, and the second segment at
                // center2 plus or minus 40 MHz.
                min = Math.min(min, center(ap) - width(ap)/2.0);
                max = Math.max(max, center(ap) + width(ap)/2.0);
                if (ap.center2 > 0) { min = Math.min(min, ap.center2 - 40.0); max = Math.max(max, ap.center2 + 40.0); }
            }
        }
        // Ascending rssi means the strongest APs are drawn last, on top; channelLabels walks the
        // list from the end to label the strongest first.
        Collections.sort(clean, (a, b) -> Integer.compare(a.rssi, b.rssi));
        aps = clean; limits(min, max, bandChanged);
        setContentDescription(bandName() + "信道图，" + clean.size() + " 个接入点");
        invalidate();
    }

    private String bandName() { return band == 2 ? "2.4 GHz" : band + " GHz"; }
    private static int center(Radio.Ap ap) { return ap.center > 0 ? ap.center : ap.freq; }
    /**
     * Missing width counts as 20 MHz, and widths are capped at 320.
     */
    private static int width(Radio.Ap ap) { return ap.width > 0 ? Math.min(ap.width, 320) : 20; }

    /**
     * Each array in history is one series whose last element is the newest sample; map gives
     * colors per series by index.
     */
    public void lines(List<float[]> history, int[] map, boolean traffic, boolean miniMode) {
        int next = traffic ? TRAFFIC : SIGNAL;
        boolean metricChanged = next != kind || mini != miniMode;
        kind = next; mini = miniMode; colors = map == null ? new int[0] : map;
        samples = history == null ? Collections.emptyList() : history;
        count = 0; for (float[] values : samples) if (values != null) count = Math.max(count, values.length);
        // Samples are two seconds apart, so x runs from -(count-1)*2 to 0: 31 samples give -60..0,
        // and a count of 0 or 1 still gives -2..0.
        limits(-Math.max(1, count - 1) * 2.0, 0, metricChanged);
        setContentDescription(traffic ? "上下行流量趋势" : "无线信号强度趋势");
        invalidate();
    }

    private float dp(float value) { return value * density; }
    private float toX(double value) { return box.left + (float) ((value - left) / (right - left)) * box.width(); }
    /**
     * Inverted because canvas y grows downward.
     */
    private float toY(double value) { return box.bottom - (float) ((value - low) / (high - low)) * box.height(); }

    private void paint(int color, float stroke) {
        // The shader is cleared each time because trace sets a gradient; stroke 0 means fill, and
        // strokes are in dp.
        paint.setShader(null);
        paint.setStyle(stroke > 0 ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(dp(stroke)); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
    }
    private void font(float size, int color, Paint.Align align) {
        paint(color, 0);
        paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(dp(size)); paint.setTextAlign(align);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (kind < 0) return;
        // Full mode leaves margins for axis labels; mini mode keeps thin margins and draws no
        // axes.
        box.set(mini ? dp(2) : dp(38), mini ? dp(4) : dp(24), getWidth() - dp(mini ? 2 : 10),
                getHeight() - dp(mini ? 4 : 27));
        if (box.width() < dp(8) || box.height() < dp(7)) return;

        low = kind == TRAFFIC ? 0 : fullScale ? -120 : -100;
        high = kind == TRAFFIC ? 1 : fullScale ? 0 : -20;
        // prepareLineRange must run before axes, since it can change low and high.
        boolean hasData = kind == SPECTRUM ? !aps.isEmpty() : prepareLineRange();
        if (!mini) axes(canvas);
        if (!hasData) {
            font(mini ? 10 : 12, mute, Paint.Align.CENTER);
            canvas.drawText(kind == SPECTRUM ? "该频段暂无扫描结果" : kind == TRAFFIC ? "等待流量采样" : "等待信号采样",
                    box.centerX(), box.centerY() + dp(4), paint);
            return;
        }

        // Clipping keeps shapes outside the zoomed window off the axis labels.
        canvas.save(); canvas.clipRect(box);
        if (kind == SPECTRUM) {
            for (Radio.Ap ap : aps) { drawChannel(canvas, ap, center(ap)); if (ap.center2 > 0) drawChannel(canvas, ap, ap.center2); }
            if (!bars) channelLabels(canvas);
        } else trace(canvas);
        canvas.restore();
        if (kind == SPECTRUM && bars) { canvas.save(); canvas.clipRect(box); channelLabels(canvas); canvas.restore(); }
    }

    private boolean prepareLineRange() {
        // high starts at 0, so traffic scale never drops below 1; low and peak are only used for
        // mini signal mode.
        double high = 0; double low = Double.POSITIVE_INFINITY; double peak = Double.NEGATIVE_INFINITY;
        boolean any = false;
        for (float[] values : samples) if (values != null) for (float value : values) if (Float.isFinite(value)) {
            any = true; high = Math.max(high, value); low = Math.min(low, value); peak = Math.max(peak, value);
        }
        // Traffic gets 8% headroom, then a quarter is rounded by nice and multiplied by 4 so each
        // of four grid rows has a round label: a peak of 300 gives 324, 81, 100, so high is 400.
        if (kind == TRAFFIC) this.high = nice(Math.max(1, high * 1.08) / 4) * 4;
        else if (mini && any) {
            // Mini signal mode shows at least 12 dB around the midpoint, with 2 dB padding: values
            // -60..-58 give low -65 and high -53.
            double center = (low + peak) / 2;
            this.low = Math.min(low - 2, center - 6); this.high = Math.max(peak + 2, center + 6);
        }
        return any;
    }

    private static double nice(double value) {
        // Rounds up to 1, 2 or 5 times a power of ten: 81 has power 10 and fraction 8.1, giving
        // 100. The input must be positive.
        double power = Math.pow(10, Math.floor(Math.log10(value)));
        double fraction = value / power;
        return (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * power;
    }

    private void axes(Canvas canvas) {
        String unit = kind == TRAFFIC ? "KB/s" : "dBm";
        font(10, mute, Paint.Align.LEFT); canvas.drawText(unit, dp(4), dp(13), paint);
        font(10, mute, Paint.Align.RIGHT); canvas.drawText(kind == SPECTRUM ? bandName() + " · 信道" : "时间 / 秒", box.right, dp(13), paint);

        // Short plots get two grid rows instead of four.
        int rows = box.height() < dp(90) ? 2 : 4;
        for (int index = 0; index <= rows; index++) {
            double value = low + (high - low) * index / rows;
            float y = toY(value); paint(grid, 0.8f); canvas.drawLine(box.left, y, box.right, y, paint);
            font(10, mute, Paint.Align.RIGHT); canvas.drawText(number(value), box.left - dp(5), y + dp(3), paint);
        }

        if (kind != SPECTRUM) {
            // The time step aims at one label per about 49 dp, rounded by nice and at least 2
            // seconds; ticks start at the first multiple of the step at or after left.
            double step = Math.max(2, nice((right - left) / Math.max(2, box.width() / dp(49))));
            for (double value = Math.ceil(left / step) * step; value <= right + 0.001; value += step) {
                tick(canvas, value, Long.toString(Math.round(value)));
            }
            return;
        }

        // Channel center frequencies in ascending order: 2.4 GHz channels 1 to 13 plus 2484, 6 GHz
        // 5935 then every fourth channel from 1, and 5 GHz the 4.9 GHz entries then channels 32 to
        // 144 and 149 to 177 by four.
        ArrayList<Integer> frequencies = new ArrayList<>();
        if (band == 2) { for (int i = 1; i <= 13; i++) frequencies.add(2407 + 5 * i); frequencies.add(2484); }
        else if (band == 6) { frequencies.add(5935); for (int i = 1; i <= 233; i += 4) frequencies.add(5950 + 5 * i); }
        else {
            for (int i = 0; i < 20; i++) { int f = 4920 + 5 * i; if (f < 5000) frequencies.add(f); }
            for (int i = 32; i <= 144; i += 4) frequencies.add(5000 + 5 * i);
            for (int i = 149; i <= 177; i += 4) frequencies.add(5000 + 5 * i);
        }
        float lastX = -999;
        for (int frequency : frequencies) {
            if (frequency < left || frequency > right) continue;
            // Channel numbers come back from the frequency using each range's base; 5935 and 2484
            // are special-cased.
            int channel = frequency == 5935 ? 2 : frequency == 2484 ? 14 :
                frequency < 2500 ? (frequency - 2407) / 5 : frequency < 5000 ? (frequency - 4000) / 5 :
                frequency < 5925 ? (frequency - 5000) / 5 : (frequency - 5950) / 5;
            float x = toX(frequency);
            float width = dp(band == 2 ? 14 : channel >= 100 ? 29 : 22);
            // Since frequencies ascend, lastX tracks the last drawn label, and a channel closer
            // than its label width is skipped; three-digit channels need more room.
            if (x - lastX >= width) { tick(canvas, frequency, Integer.toString(channel)); lastX = x; }
        }
    }

    private static String number(double value) {
        // Large values are shortened: 2500 becomes 2.5k and 12000 becomes 12k; whole numbers show
        // no decimals.
        if (value >= 1000) return String.format(Locale.ROOT, value >= 10000 ? "%.0fk" : "%.1fk", value / 1000);
        return Math.abs(value - Math.rint(value)) < 0.001 ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    private void tick(Canvas canvas, double value, String text) {
        float x = toX(value);
        paint(grid, 0.65f); canvas.drawLine(x, box.top, x, box.bottom + dp(3), paint);
        font(10, mute, Paint.Align.CENTER);
        float measured = paint.measureText(text) / 2;
        // The label center is clamped so the text stays inside the view.
        canvas.drawText(text, Math.max(measured, Math.min(getWidth() - measured, x)), box.bottom + dp(16), paint);
    }

    private void drawChannel(Canvas canvas, Radio.Ap ap, int centre) {
        int argb = color(ap.bssid, light);
        // rssi is clamped into the y range, and low + 1 keeps every shape at least slightly
        // visible.
        float topY = toY(Math.max(low + 1, Math.min(high, ap.rssi)));
        if (bars) {
            float x = toX(centre);
            paint(alpha(argb, 0xAA), 3);
            canvas.drawLine(x, box.bottom, x, topY, paint);
            paint(argb, 0); canvas.drawCircle(x, topY, dp(2.7f), paint);
            return;
        }
        // Trapezoid whose base spans the channel width and whose flat top covers 70% of it.
        double half = width(ap) * 0.5, flat = half * 0.7;
        path.reset(); path.moveTo(toX(centre - half), box.bottom);
        path.lineTo(toX(centre - flat), topY); path.lineTo(toX(centre + flat), topY);
        path.lineTo(toX(centre + half), box.bottom); path.close();
        paint(alpha(argb, light ? 0x2F : 0x39), 0); canvas.drawPath(path, paint);
        paint(alpha(argb, 0xDC), 1.4f); canvas.drawPath(path, paint);
    }

    /**
     * Labels strongest APs first, trying up to three lanes stacked above each rssi point and
     * skipping the AP when all overlap; stops once 18 tags are placed.
     */
    private void channelLabels(Canvas canvas) {
        ArrayList<RectF> occupied = new ArrayList<>();
        for (int index = aps.size() - 1; index >= 0; index--) {
            Radio.Ap ap = aps.get(index);
            int x = center(ap);
            // If the primary center is outside the window, the second segment is tried.
            if (x < left || x > right) { if (ap.center2 > 0) x = ap.center2; }
            if (x < left || x > right) continue;
            String name = ap.ssid == null || ap.ssid.trim().isEmpty() ? "隐藏网络" : ap.ssid;
            int color = color(ap.bssid, light);
            font(10, ink, Paint.Align.LEFT);
            String meta = "  " + ap.rssi;
            // The name gets at most 118 dp or 64% of the box, minus the rssi text; under 16 dp
            // left, the label is skipped.
            float allowed = Math.min(dp(118), box.width() * 0.64f) - paint.measureText(meta);
            if (allowed < dp(16)) continue;
            if (paint.measureText(name) > allowed) {
                int count = paint.breakText(name, true, Math.max(1, allowed - paint.measureText("…")), null);
                // Stepping back keeps a surrogate pair from being split by the cut.
                if (count > 0 && Character.isHighSurrogate(name.charAt(count - 1))) count--;
                name = name.substring(0, count) + "…";
            }
            String text = name + meta;
            float labelWidth = paint.measureText(text) + dp(10), labelHeight = dp(15);
            // Centered over the channel and clamped inside the box.
            float tagLeft = Math.max(box.left, Math.min(box.right - labelWidth, toX(x) - labelWidth / 2));
            float rssiY = toY(Math.max(low + 1, Math.min(high, ap.rssi)));
            boolean placed = false;
            for (int lane = 0; lane < 3 && !placed; lane++) {
                // Lane 0 sits just above the rssi point; each further lane moves up one label
                // height plus 2 dp, clamped to the box.
                float top = Math.max(box.top, Math.min(box.bottom - labelHeight, rssiY - labelHeight - dp(2) - lane * (labelHeight + dp(2))));
                RectF tag = new RectF(tagLeft, top, tagLeft + labelWidth, top + labelHeight);
                boolean clear = true;
                for (RectF other : occupied) if (RectF.intersects(other, tag)) { clear = false; break; }
                if (!clear) continue;
                occupied.add(tag); placed = true;
                // A leader line is drawn only when the tag sits clearly above its point.
                if (tag.bottom < rssiY - dp(5)) {
                    paint(alpha(color, 0x8C), 0.8f); canvas.drawLine(toX(x), tag.bottom, toX(x), rssiY, paint);
                }
                paint(light ? 0xeef9fbfa : 0xeb1b2023, 0);
                canvas.drawRoundRect(tag, dp(3), dp(3), paint);
                paint(alpha(color, 0x87), 0.7f); canvas.drawRoundRect(tag, dp(3), dp(3), paint);
                font(10, color, Paint.Align.LEFT); canvas.drawText(text, tagLeft + dp(5), top + dp(11), paint);
            }
            if (occupied.size() >= 18) return;
        }
    }

    private void trace(Canvas canvas) {
        for (int series = 0; series < samples.size(); series++) {
            float[] values = samples.get(series); if (values == null) continue;
            int color = series < colors.length ? colors[series] : PALETTE[light ? 1 : 0][series % 10];
            // Each run of finite values becomes its own path, so non-finite samples leave gaps.
            for (int start = 0; start < values.length; ) {
                while (start < values.length && !Float.isFinite(values[start])) start++;
                if (start >= values.length) break;
                path.reset();
                int finish = start;
                while (finish < values.length && Float.isFinite(values[finish])) {
                    // Sample i sits at (i - length + 1) * 2, so the newest is at 0, matching the
                    // limits set in lines.
                    float x = toX((finish - values.length + 1) * 2.0), y = toY(values[finish]);
                    if (finish == start) path.moveTo(x, y); else path.lineTo(x, y);
                    finish++;
                }
                float endX = toX((finish - values.length) * 2.0), endY = toY(values[finish - 1]);
                // In mini mode, runs of two or more points get a fading gradient area down to the
                // box bottom.
                if (mini && finish - start > 1) {
                    Path fill = new Path(path); fill.lineTo(endX, box.bottom); fill.lineTo(toX((start - values.length + 1) * 2.0), box.bottom); fill.close();
                    paint(0xFFFFFFFF, 0);
                    paint.setShader(new LinearGradient(0, box.top, 0, box.bottom, alpha(color, 0x4B), alpha(color, 2), Shader.TileMode.CLAMP));
                    canvas.drawPath(fill, paint);
                }
                paint(color, mini ? 1.8f : 2); canvas.drawPath(path, paint);
                // Dots mark isolated points and the newest sample.
                if (finish - start == 1 || finish == values.length) {
                    paint(color, 0); canvas.drawCircle(endX, endY, dp(mini ? 2 : 2.5f), paint);
                }
                start = finish;
            }
        }
    }

    /**
     * Replaces the color's alpha byte with the given value.
     */
    private static int alpha(int color, int alpha) { return (alpha << 24) | (color & 0x00FFFFFF); }
    private static boolean matches(int band, int frequency) {
        // The 5 GHz range starts at 4900 so 4.9 GHz channels count too.
        return band == 2 ? frequency >= 2400 && frequency < 2500 :
            band == 5 ? frequency >= 4900 && frequency < 5925 : frequency >= 5925 && frequency <= 7125;
    }
}

/*
 * Drives a Wi-Fi signal mapping screen: the user places or walks readings of the connected
 * network's strength onto either an imported plan, a rectangular room, or an unbounded field map,
 * and the view colours them. `build` creates the whole UI. `sync` and `status` refresh it from the
 * current `FloorSheet` and the `mode` state machine. `probe`, run by the repeating `tick` task,
 * samples `Radio`; any reading problem becomes `fault` and stops an active walk. Positions come
 * from taps, a `WalkTracker` step listener, a camera preview, or an `ArTracker` pose listener.
 * Every accepted point goes through `add`, which saves the sheet to shared preferences via
 * `commit`. Image decoding, import, export and deletion run on a single background executor and
 * report back through the main-thread handler.
 */
package cn.obroza.wifimeter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class HeatMapActivity extends Activity {
    /**
     * Request codes that tie each permission prompt or document picker result back to its handler
     * in onRequestPermissionsResult and onActivityResult.
     */
    private static final int PICK = 31, EXPORT = 32, LOC = 33, STEPS = 34,
            CAMERA = 35;
    /**
     * Interaction states held in mode. Their order matters: tap() moves SCALE1 to SCALE2 and START
     * to FACE with mode++, and probe() treats every value from START upward as an active session
     * to stop.
     */
    private static final int TAP = 0, SCALE1 = 1, SCALE2 = 2, START = 3,
            FACE = 4, WALK = 5, AR = 6, INERTIAL = 7;
    private static final int WRAP = -2, ALL = -1;
    /**
     * Main-thread handler that carries the polling tick, deferred resumes and results posted back
     * from the files executor.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One background thread, so bitmap decoding, import caching, PNG writing and image deletion
     * run one at a time in submission order.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    private SharedPreferences pref;
    private Radio radio;
    /**
     * stride is the step length in metres, kept in preferences. east and south hold the live
     * marker position and bearing its heading, all fed to the canvas by paintField.
     */
    private float stride, east, south, bearing;
    /**
     * Flags that carry a pending camera, permission or install step across dialogs and onResume.
     * busy blocks every click through click() while a background task runs.
     */
    private boolean canWalk, canLens, awaitLens, askLens, usingLens,
            stepForField, outlineNext, waitInstall, permissionStart,
            poseValid, busy, foreground;
    /**
     * methodChoice is the stored measuring preference: 0 automatic, 1 motion sensors, 2 AR, 3
     * manual, 4 camera-assisted. arState is the last ArTracker.support result, or -1 when the
     * check throws.
     */
    private int mode = TAP, arState, methodChoice, arChecks;
    private int bg, panel, ink, dim, gold, sub;
    private Perimeter trace;
    private WalkTracker tracker;
    private ArTracker ar;
    private LensPreview lens;
    private FloorSheet sheet;
    private Bitmap base;
    private LinearLayout root;
    private TextView title, meta, undo, action, network,
            signal, tip, load, count;
    private TextView compass;
    private HeatMapView canvas;
    private FrameLayout surface;
    private View preview;
    private View undoGap;
    /**
     * Timestamps from SystemClock.elapsedRealtime that throttle AR point recording and compass
     * label updates.
     */
    private long lastCameraPoint, lastCompass;
    /**
     * First tapped point, saved in SCALE1 or START and used when the second tap arrives.
     */
    private float x1, y1;
    /**
     * fault is the blocking connection or permission message, empty when readings are usable.
     * motionHint overrides the tip while a field session waits for a stable pose.
     */
    private String fault = "", motionHint = "";

    /**
     * Converts density-independent pixels to whole device pixels; at density 2.75, 16 dp becomes
     * 44 px.
     */
    private int toPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private LinearLayout.LayoutParams linearParams(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Zero width with weight 1, so several of these share a row's free space equally.
     */
    private LinearLayout.LayoutParams flex() {
        return new LinearLayout.LayoutParams(0, WRAP, 1);
    }

    /**
     * Horizontal boxes also centre their children vertically, so the mixed-height rows in build
     * line up.
     */
    private LinearLayout box(boolean vertical) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(vertical ? LinearLayout.VERTICAL :
                LinearLayout.HORIZONTAL);
        if (!vertical) {
            layout.setGravity(Gravity.CENTER_VERTICAL);
        }
        return layout;
    }

    private GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(toPx(radiusDp));
        return background;
    }

    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    private void one(TextView view) {
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Every clickable control is created here, so the busy check stops all of them at once while a
     * background task runs. The white rounded layer is the ripple mask, which keeps the ripple
     * inside the rounded corners.
     */
    private void click(TextView view, int fill, Runnable action) {
        view.setFocusable(true);
        ColorStateList ripple = ColorStateList.valueOf(0x35ffc465);
        view.setBackground(new RippleDrawable(ripple,
                roundedBackground(fill, 12), roundedBackground(0xffffffff,
                12)));
        view.setOnClickListener(clicked -> {
            if (!busy) {
                action.run();
            }
        });
    }

    /**
     * Primary buttons use dark text on gold and the others gold text on the sub colour. Text
     * shrinks from 14 to 10 sp before it is ellipsized, so longer labels still fit the narrow
     * columns.
     */
    private TextView btn(String value, boolean primary, Runnable action) {
        TextView view = text(value, 14,
                primary ? 0xff231d13 : gold, true);
        one(view);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(toPx(46));
        view.setPadding(toPx(5), toPx(4), toPx(5), toPx(4));
        view.setAutoSizeTextTypeUniformWithConfiguration(10, 14, 1,
                TypedValue.COMPLEX_UNIT_SP);
        click(view, primary ? 0xffffcc66 : sub, action);
        return view;
    }

    /**
     * Fill 0 gives a transparent background, so only the ripple shows. The minimum size keeps
     * small symbols such as the back arrow easy to tap.
     */
    private TextView link(String value, Runnable action) {
        TextView view = text(value, 14, gold, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(toPx(44));
        view.setMinWidth(toPx(46));
        click(view, 0, action);
        return view;
    }

    /**
     * Adds an empty spacer view. A zero in either dimension makes a horizontal or a vertical gap.
     */
    private void gap(LinearLayout row, int width, int height) {
        row.addView(new View(this), toPx(width), toPx(height));
    }

    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }

    private void info(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("知道了", null).show();
    }

    /**
     * Prints two decimals and then strips trailing zeros and a bare point. 0.70 becomes 0.7, 6.00
     * becomes 6 and 12.50 becomes 12.5.
     */
    private static String formatNumber(float value) {
        // Avoid requesting the comma decimal separator in locales like de-DE.
        return String.format(Locale.ROOT, "%.2f", value)
                .replaceAll("\\.?0+$", "");
    }

    /**
     * Formats the current time for generated sheet names and export file names.
     */
    private static String date(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }

    @Override
    public void onCreate(Bundle saved) {
        // The appearance setting is read from a separate preference file. 1 selects the light
        // theme, 2 a pure black dark theme and any other value the default dark theme. The theme
        // must be set before super.onCreate so the window picks it up.
        SharedPreferences appPreferences = getSharedPreferences("wifi", MODE_PRIVATE);
        int appearance = appPreferences.getInt("theme", 0);
        boolean dayTheme = appearance == 1;
        setTheme(dayTheme ? R.style.Day : R.style.GM);
        super.onCreate(saved);
        bg = dayTheme ? 0xfff2f3f3 :
                (appearance == 2 ? 0xff000000 : 0xff121619);
        panel = dayTheme ? 0xffffffff :
                (appearance == 2 ? 0xff101113 : 0xff1b2023);
        ink = dayTheme ? 0xff162328 : 0xfff1f3f4;
        dim = dayTheme ? 0xff536068 : 0xffaab1b8;
        gold = dayTheme ? 0xff865300 : 0xffffcc66;
        sub = dayTheme ? 0xfff7ecd6 : 0xff302b20;
        pref = getSharedPreferences("floor_sheets", MODE_PRIVATE);
        stride = pref.getFloat("stride", .7f);
        tracker = new WalkTracker(this);
        canWalk = tracker.available();
        canLens = canWalk && LensPreview.available(this);
        radio = new Radio(this, () -> {
            if (foreground) {
                probe();
            }
        });
        // Draws behind the system bars. API 30 and later use the decor-fits call, and older
        // releases use the legacy layout flags. The root's insets listener below then pads content
        // clear of bars and cutouts.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(0);
        // Light theme only: dark status and navigation icons so they stay visible on the pale
        // bars.
        if (dayTheme) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        root = box(true);
        root.setBackgroundColor(bg);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets safe = Build.VERSION.SDK_INT >= 30 ?
                    insets.getInsets(WindowInsets.Type.systemBars() |
                            WindowInsets.Type.displayCutout()) :
                    insets.getSystemWindowInsets();
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });
        setContentView(root);
        methodChoice = pref.getInt("method14", 0);
        // Only a stored field sheet is reopened at start. A missing or non-field last sheet is
        // replaced by a fresh free map, and plan sheets stay reachable through the record list.
        FloorSheet last = FloorSheet.read(pref, pref.getString("last", ""));
        sheet = last == null || !last.field ? FloorSheet.freeMap() : last;
        lastMarker();
        build();
        // AR detection is posted so it runs after the first layout instead of delaying onCreate.
        ui.post(this::detectAR);
    }

    @Override
    public void onConfigurationChanged(Configuration value) {
        super.onConfigurationChanged(value);
        // build() below replaces every view, including the surface that holds any preview, so a
        // running placement or walk is ended first with a message to relocate.
        if (mode != TAP) {
            end("方向已改变，请重新定位");
        }
        build();
        probe();
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        radio.start();
        // Removing the callback before running tick once keeps a single polling chain, even if
        // onResume runs twice without a pause.
        ui.removeCallbacks(tick);
        tick.run();
        // These three flags record work interrupted by an install screen, a permission dialog or
        // the camera prompt. Each is posted so it runs after resume finishes and rechecks its
        // flag, since another path may already have cleared it.
        if (waitInstall) {
            ui.post(() -> {
                if (waitInstall) {
                    checkAR(false);
                }
            });
        }
        if (permissionStart) {
            ui.post(this::resumePermission);
        }
        if (awaitLens) {
            ui.post(this::resumeLens);
        }
    }

    /**
     * Continues after activity-recognition permission was granted. stepForField chooses the free
     * field walk (startMotion) over the plan walk (prepareWalk). The flag is cleared first so a
     * later resume cannot start it twice.
     */
    private void resumePermission() {
        if (!foreground || gone() || !permissionStart || mode != TAP) {
            return;
        }
        permissionStart = false;
        if (stepForField) {
            startMotion();
        } else {
            prepareWalk();
        }
    }

    /**
     * Sensors and camera are not kept running in the background. Walks and field sessions end
     * here, and their points are already saved point by point.
     */
    @Override
    protected void onPause() {
        foreground = false;
        ui.removeCallbacks(tick);
        radio.stop();
        if (mode == WALK || activeField()) {
            end("已停止走测，测点保存在本机");
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops trackers and previews. files.shutdown lets queued tasks finish but accepts no new
        // ones, and pending handler messages are dropped so no callback reaches a destroyed
        // activity.
        releaseMotion();
        files.shutdown();
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Rebuilds the whole view tree, on start and after every configuration change, so every view
     * field is replaced here. The layout is wide when the screen is at least 670 dp across or in
     * landscape; the canvas then sits beside a scrolling side panel. The layout is short below 660
     * dp tall, which tightens paddings and text.
     */
    private void build() {
        root.removeAllViews();
        Configuration value = getResources()
                .getConfiguration();
        boolean wide = value.screenWidthDp >= 670 ||
                value.screenWidthDp > value.screenHeightDp;
        boolean shortScreen = value.screenHeightDp < 660;
        LinearLayout top = box(false);
        top.setPadding(toPx(2), 0, toPx(9), 0);
        TextView back = link("‹", this::finish);
        back.setTextSize(30);
        back.setContentDescription("返回概览");
        top.addView(back);
        TextView heading = text("Wi-Fi 热力图", 19, ink, true);
        one(heading);
        top.addView(heading, flex());
        top.addView(link("记录", this::library));
        gap(top, 5, 0);
        top.addView(link("更多", this::menu));
        root.addView(top, linearParams(ALL, toPx(shortScreen ? 46 : 55)));
        LinearLayout work = box(!wide);
        work.setPadding(toPx(14), 0, toPx(14), toPx(10));
        root.addView(work, new LinearLayout.LayoutParams(ALL, 0, 1));
        LinearLayout card = box(true);
        card.setPadding(toPx(15), toPx(shortScreen ? 9 : 13),
                toPx(15), toPx(shortScreen ? 9 : 13));
        GradientDrawable strip = new GradientDrawable();
        strip.setColor(panel);
        strip.setCornerRadius(toPx(16));
        card.setBackground(strip);
        LinearLayout status = box(false);
        LinearLayout connection = box(true);
        network = text("", 14, ink, true);
        one(network);
        connection.addView(network);
        gap(connection, 0, 5);
        count = text("", 12, dim, false);
        one(count);
        connection.addView(count);
        status.addView(connection, flex());
        gap(status, 8, 0);
        signal = text("—", shortScreen ? 21 : 25, gold, true);
        status.addView(signal);
        card.addView(status);
        // Tapping the status card or the tip runs remedy(), which opens whatever setting or dialog
        // fixes the current fault.
        card.setOnClickListener(view -> remedy());
        LinearLayout location = box(false);
        title = text("", 15, ink, true);
        one(title);
        location.addView(title, flex());
        meta = link("", () -> {
            if (sheet.field) {
                methods();
            } else {
                adjust();
            }
        });
        one(meta);
        meta.setTextSize(12);
        meta.setMaxWidth(toPx(168));
        location.addView(meta);
        // The reset link must read the canvas field when tapped, not when built, because build
        // replaces canvas after the link exists.
        location.addView(link("复位", () -> canvas.resetZoom()));
        canvas = new HeatMapView(this);
        canvas.setListener(this::tap);
        surface = new FrameLayout(this);
        surface.addView(canvas, new FrameLayout.LayoutParams(ALL, ALL));
        surface.setBackground(roundedBackground(0xff101417, 15));
        surface.setClipToOutline(true);
        LinearLayout legend = box(true);
        legend.setPadding(toPx(3), toPx(12), toPx(3), toPx(6));
        View color = new View(this);
        // The legend bar uses the map's own colour function at -85, -67 and -50 dBm, so it matches
        // the plotted points.
        GradientDrawable legendColors =
                new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{HeatMapView.colorFor(-85),
                                HeatMapView.colorFor(-67),
                                HeatMapView.colorFor(-50)});
        legendColors.setCornerRadius(toPx(4));
        color.setBackground(legendColors);
        legend.addView(color, linearParams(ALL, toPx(5)));
        gap(legend, 0, 4);
        LinearLayout labels = box(false);
        labels.addView(text("弱  −85", 12, dim, false), flex());
        TextView middle = text("−67 dBm", 12, dim, false);
        middle.setGravity(Gravity.CENTER);
        labels.addView(middle, flex());
        TextView strong = text("−50  强", 12, dim, false);
        strong.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        labels.addView(strong, flex());
        legend.addView(labels);
        LinearLayout guide = box(true);
        tip = text("", 13, dim, false);
        tip.setLineSpacing(toPx(2), 1);
        tip.setLines(2);
        tip.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1,
                TypedValue.COMPLEX_UNIT_SP);
        tip.setPadding(0, toPx(5), 0, toPx(9));
        tip.setOnClickListener(view -> remedy());
        guide.addView(tip);
        LinearLayout actions = box(false);
        undo = btn("撤销", false, this::revert);
        actions.addView(undo, linearParams(toPx(60), WRAP));
        undoGap = new View(this);
        actions.addView(undoGap, toPx(8), 0);
        load = btn("测量方式", false, this::fieldSecondary);
        actions.addView(load, flex());
        gap(actions, 8, 0);
        action = btn("步行采点", true, this::primary);
        actions
                .addView(action, new LinearLayout.LayoutParams(0, WRAP, 1.24f));
        guide.addView(actions);
        if (wide) {
            work.addView(surface, new LinearLayout.LayoutParams(0, ALL,
                    1));
            gap(work, 12, 0);
            ScrollView panels = new ScrollView(this);
            LinearLayout side = box(true);
            panels.addView(side);
            side.addView(card);
            side.addView(location);
            side.addView(legend);
            side.addView(guide);
            // Side panel width is 42 percent of the screen, kept between 245 and 355 dp. An 800 dp
            // screen gives 336 dp and a 1000 dp screen is capped at 355.
            int width = Math.min(355, Math.max(245,
                    value.screenWidthDp * 42 / 100));
            work.addView(panels, linearParams(toPx(width), ALL));
        } else {
            work.addView(card);
            work.addView(location);
            work.addView(surface, new LinearLayout.LayoutParams(ALL, 0,
                    1));
            work.addView(legend);
            work.addView(guide);
        }
        sync();
        status();
    }

    /**
     * Pushes the current sheet into the canvas and header. Field sheets draw their points through
     * paintField. Plan sheets get the base bitmap, outline and points, with the plan size in
     * metres.
     */
    private void sync() {
        canvas.setFree(sheet.field);
        if (sheet.field) {
            // Counts only the unbroken run of estimated points at the start of the list. That
            // run's length sets how much of the path is drawn.
            int measured = 0;
            while (measured < sheet.estimated.size() &&
                   sheet.estimated.get(measured)) {
                measured++;
            }
            canvas.pathLength(measured);
            canvas.showPath(sheet.method != 0);
            paintField();
        } else {
            canvas.setPlan(base, sheet.w, sheet.h);
            canvas.setOutline(sheet.contour, sheet.close);
            canvas.setPoints(sheet.pts);
        }
        title.setText(sheet.name);
        // Header link text: an uncalibrated sheet asks for calibration, a traced outline is marked
        // as estimated, and otherwise the size is shown, for example 6 × 4 m.
        meta.setText(!sheet.scaled ? "校准比例  ›" :
                sheet.trace ? "估算轨迹" :
                        formatNumber(sheet.w) + " × " +
                                formatNumber(sheet.h) + " m  ›");
        // Starts at 0 so a sheet without negative readings shows the generic label. Readings of
        // -60 and -72 give a weakest value of -72 dBm.
        int weakest = 0;
        for (HeatMapView.Point point : sheet.pts) {
            weakest = Math.min(weakest, point.dbm);
        }
        count.setText(sheet.pts.size() + " 个测点" +
                (weakest < 0 ? "  ·  最弱 " + weakest + " dBm" :
                        "  ·  Wi-Fi 信号强度"));
        status();
    }

    /**
     * Saves the current sheet under its key and remembers it as the last sheet. A field sheet with
     * no points is removed instead, so an unused free map never takes one of the 20 record slots.
     */
    private void commit() {
        SharedPreferences.Editor write = pref.edit();
        if (!sheet.field || !sheet.pts.isEmpty()) {
            write.putString(sheet.key(), sheet.encode());
        } else {
            write.remove(sheet.key());
        }
        write.putString("last", sheet.id).apply();
    }

    /**
     * Repeats probe every 1.2 seconds while the activity is in the foreground. onPause removes it
     * and onResume restarts it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (foreground) {
                probe();
                ui.postDelayed(this, 1200);
            }
        }
    };

    /**
     * Reads the connection and picks the first blocking problem in order: no Wi-Fi, no location
     * permission, location off, then a missing or out-of-range reading, or a network other than
     * the one stored on the sheet. An empty sheet.net accepts any network; add() fills it on the
     * first point.
     */
    private void probe() {
        radio.sampleConnection();
        fault = !radio.connected ? "请连接 Wi-Fi 后再采点，轻点这里打开网络设置。" :
                !radio.permitted ?
                        "点此允许精确位置，仅用于识别当前 Wi-Fi，避免混入其他网络。" :
                        !radio.location ? "点此打开系统定位，以识别当前 Wi-Fi。" :
                                !radio.ssid.isEmpty() && radio.rssi < 0 &&
                                radio.rssi > -127 ?
                                        (sheet.net.isEmpty() ||
                                                sheet.net.equals(
                                                        sheet.fingerprint(
                                                                radio.ssid))) ?
                                                "" :
                                                "Wi-Fi 已改变。请连接原网络，或点此新建一轮走测。" :
                                        "正在等待读数，请确认系统已提供 Wi-Fi 名称及信号。";
        // Channel frequency in MHz is grouped into bands. 2437 shows 2.4 GHz, 5180 shows 5 GHz,
        // 5955 shows 6 GHz, and 58320 or above shows 60 GHz.
        network.setText(!radio.connected ? "未连接 Wi-Fi" :
                radio.ssid.isEmpty() ? "已连接 Wi-Fi" :
                        radio.ssid + (radio.freq > 0 ? "  ·  " + (
                                radio.freq >= 58320 ? "60 GHz" :
                                        radio.freq >= 5925 ? "6 GHz" :
                                                radio.freq >= 4900 ?
                                                        "5 GHz" :
                                                        "2.4 GHz") :
                                ""));
        // A reading counts as live only strictly between -127 and 0 dBm. Other values show a dash
        // in the dim colour.
        boolean live = radio.connected && radio.rssi < 0 &&
                radio.rssi > -127;
        signal.setText(live ? radio.rssi + " dBm" : "— dBm");
        signal.setTextColor(live ? HeatMapView.colorFor(radio.rssi) : dim);
        // Any fault while a walk or camera session runs stops it, so no point is recorded against
        // the wrong network or a stale reading.
        if (!fault.isEmpty() && mode >= START) {
            end("采点已停，网络或权限发生变化");
        }
        status();
    }

    /**
     * Updates buttons and the tip for plan sheets. Field sheets are handled separately by
     * fieldStatus.
     */
    private void status() {
        if (sheet.field) {
            fieldStatus();
            return;
        }
        undo.setVisibility(View.VISIBLE);
        undoGap.setVisibility(View.VISIBLE);
        load.setText("导出图片");
        boolean arming = mode != TAP;
        // The main button label follows the same order of priorities as primary(), so the label
        // always names what a press will do.
        action.setText(busy ? "请稍候" :
                mode == WALK ? "结束采点" :
                        arming ? "取消" :
                                !fault.isEmpty() ? "检查连接" :
                                        canWalk ? "步行采点" :
                                                !sheet.pts.isEmpty() ?
                                                        "导出热力图" :
                                                        sheet.image ?
                                                                sheet.scaled
                                                                        ? "采点说明"
                                                                        : "校准比例"
                                                                :
                                                                sheet.trace
                                                                        ? "采点说明"
                                                                        : "房间尺寸");
        // Undo and export are greyed out during placement and on an empty sheet.
        undo.setEnabled(!arming && !sheet.pts.isEmpty());
        undo.setAlpha(undo.isEnabled() ? 1 : .45f);
        load.setEnabled(!arming && !sheet.pts.isEmpty());
        load.setAlpha(load.isEnabled() ? 1 : .45f);
        tip.setText(busy ? "正在处理图纸，请稍候…" :
                mode == SCALE1 ?
                        "比例校准  1 / 2　点选图上已知尺寸的起点。" :
                        mode == SCALE2 ?
                                "比例校准  2 / 2　点选同一尺寸的另一端。" :
                                mode == START ?
                                        "步行定位  1 / 2　请点选你在图中的当前位置。" :
                                        mode == FACE ?
                                                "步行定位  2 / 2　平持手机，点选图中正前方的另一点。" :
                                                mode == WALK ?
                                                        trace !=
                                                                null
                                                                ? "沿墙缓行，线条为步行轨迹估算。请注意脚下，回到起点后结束。"
                                                                : "平持手机，上沿朝前。位置由步幅推算，偏移时结束并重新定位。"
                                                        :
                                                        !fault.isEmpty()
                                                                ? fault
                                                                :
                                                                sheet.trace
                                                                        ? "轮廓按行走路径估算。轻点图面补测，点位周边的渐变为估算。"
                                                                        :
                                                                        sheet.pts.isEmpty() ?
                                                                                "走到测量位置，轻点图中对应位置采点。\n" +
                                                                                (canWalk ?
                                                                                        "双指缩放，拖动平移。也可使用步行采点。" :
                                                                                        "本机支持手动采点。双指缩放，拖动平移。") :
                                                                                "圆点为 Wi-Fi 实测读数，渐变为邻近估算。\n无色处缺少数据，所有测点自动保存在本机。");
    }

    /**
     * Fixes the first failing check: opens Wi-Fi settings, asks for location permission, opens
     * location settings, or offers a fresh sheet when the network changed. With no fault it shows
     * help. A device without the settings screens throws, which is caught and shown as a toast.
     */
    private void remedy() {
        if (busy || mode != TAP) {
            return;
        }
        try {
            if (!radio.connected) {
                startActivity(new Intent(
                        Settings.ACTION_WIFI_SETTINGS));
            } else if (!radio.permitted) {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                }, LOC);
            } else if (!radio.location) {
                startActivity(new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } else if (!sheet.net.isEmpty() &&
                       !radio.ssid.isEmpty() &&
                       !sheet.net.equals(
                               sheet.fingerprint(radio.ssid))) {
                fresh();
            } else if (!fault.isEmpty()) {
                toast(fault);
            } else {
                help();
            }
        } catch (RuntimeException unsupported) {
            toast("请在系统设置中检查 Wi-Fi 和定位权限");
        }
    }

    /**
     * Handler of the main button. It stops a field session, starts one on a field sheet, finishes
     * a plan walk, cancels placement, or falls through to remedy, the walk dialog, export, help or
     * room sizing in that order.
     */
    private void primary() {
        if (activeField()) {
            boolean changed = !sheet.pts.isEmpty();
            end(changed ? "走测已保存" : "已结束走测");
            return;
        }
        if (sheet.field) {
            startField();
            return;
        }
        if (mode == WALK) {
            // Keep the accepted points; offer to close the loop when the
            // trace came back near its start.
            boolean closed = trace != null && trace.canClose();
            end("本轮采点已保存");
            if (closed) {
                new AlertDialog.Builder(this).setTitle("连接首尾？")
                        .setMessage("轨迹已回到起点附近。可连接首尾形成估算轮廓，未识别墙体和门窗。")
                        .setPositiveButton("连接", (dlg, which) -> {
                            sheet.close = true;
                            sync();
                            commit();
                        })
                        .setNegativeButton("保留轨迹", null).show();
            }
            return;
        }
        if (mode != TAP) {
            end("");
            return;
        }
        if (!fault.isEmpty()) {
            remedy();
        } else if (canWalk) {
            walkDialog(false);
        } else if (!sheet.pts.isEmpty()) {
            export();
        } else if (sheet.image && sheet.scaled) {
            help();
        } else {
            adjust();
        }
    }

    /**
     * Canvas tap handler. The first tap of a two-tap step stores the anchor and advances mode.
     * During a walk or field session taps are ignored.
     */
    private void tap(float u, float v) {
        if (busy || mode == WALK || activeField()) {
            return;
        }
        if (mode == SCALE1 || mode == START) {
            x1 = u;
            y1 = v;
            mode++;
            canvas.setAnchor(u, v);
            status();
            return;
        }
        if (mode == SCALE2 || mode == FACE) {
            // The two points must be at least 0.025 apart, since a shorter span makes the scale or
            // heading too inaccurate.
            if (Math.hypot(u - x1, v - y1) < .025) {
                toast("请再选一个距离远一些的点");
                return;
            }
            if (mode == SCALE2) {
                // drawn is the tapped span in plan widths, with the vertical part rescaled by
                // height over width. For a 1000×500 image tapped at (0.1, 0.2) and (0.6, 0.2),
                // drawn is 0.5. Entering 10 m then gives width 20 m and height 10 m.
                float ratio = (float) base.getHeight() / base.getWidth();
                double drawn = Math.hypot(u - x1, (v - y1) * ratio);
                end("");
                number("标注的实际距离", "两点之间的直线距离（米）", "",
                        .05f, 2000, real -> {
                            float width = (float) (real / drawn);
                            sheet.w = width;
                            sheet.h = width * ratio;
                            sheet.scaled = true;
                            commit();
                            sync();
                            toast("比例已校准");
                        });
            } else {
                begin(x1, y1, u, v, false);
            }
            return;
        }
        probe();
        if (!fault.isEmpty()) {
            remedy();
            return;
        }
        add(u, v, false);
    }

    /**
     * Records one reading at (u, v), capped at 800 points per sheet. live marks points from the
     * trackers rather than hand taps.
     */
    private void add(float u, float v, boolean live) {
        if (sheet.pts.size() >= FloorSheet.LIMIT) {
            end("测点已达上限，请新建图纸");
            return;
        }
        if (sheet.field) {
            // The first point of a field sheet not yet stored needs a free record slot, since
            // commit() will create a new entry.
            if (sheet.pts.isEmpty() && !pref.contains(sheet.key()) &&
                !roomForNew()) {
                end("");
                return;
            }
            // A still-default field name is replaced on the first point with a mode word and time,
            // so the records list can tell rounds apart.
            if (sheet.pts.isEmpty() && sheet.name.equals("自由走测")) {
                sheet.name = (live ? "自由走测 " : "手动采点 ") + date("HH:mm");
            }
            east = u;
            south = v;
        }
        // The first point locks the sheet to the current network's fingerprint, which probe then
        // compares against.
        if (sheet.net.isEmpty()) {
            sheet.net = sheet.fingerprint(radio.ssid);
        }
        if (trace != null) {
            // Outline tracing maps the unit square onto the 200 m area passed to the tracker in
            // begin(), centred on 0. u = 0.75 becomes 50.
            trace.add(sheet, (u - .5f) * 200, (v - .5f) * 200,
                    radio.rssi);
        } else {
            sheet.add(u, v, radio.rssi, live);
        }
        sync();
        commit();
    }

    /**
     * Removes the last point. A field sheet emptied this way also forgets its method and walls,
     * and the marker moves to the new last point.
     */
    private void revert() {
        if (mode != TAP || sheet.pts.isEmpty()) {
            return;
        }
        sheet.undo();
        if (sheet.field) {
            if (sheet.pts.isEmpty()) {
                sheet.method = 0;
                sheet.walls = new float[0];
            }
            lastMarker();
        }
        commit();
        sync();
        probe();
    }

    /**
     * Stops every motion source and removes its preview. The AR stop may throw LinkageError when
     * its library cannot load, so that is caught too. All flags for a pending camera step are
     * cleared so nothing restarts later.
     */
    private void releaseMotion() {
        tracker.stop();
        poseValid = false;
        if (ar != null) {
            try {
                ar.stop();
            } catch (RuntimeException | LinkageError ignored) {
                // The AR session is dropped either way.
            }
            ar = null;
        }
        if (lens != null) {
            try {
                lens.stop();
            } catch (RuntimeException ignored) {
                // The preview is dropped either way.
            }
            lens = null;
        }
        if (preview != null) {
            surface.removeView(preview);
            preview = null;
        }
        compass = null;
        usingLens = false;
        askLens = false;
        awaitLens = false;
    }

    /**
     * Returns to tap mode from any state. activeField must be read before mode is reset. Field
     * sheets then recenter the marker, redraw and save, because their last points may not be
     * committed yet.
     */
    private void end(String notice) {
        boolean field = activeField();
        mode = TAP;
        trace = null;
        releaseMotion();
        canvas.setAnchor(-1, -1);
        canvas.setKeepScreenOn(false);
        if (field) {
            lastMarker();
            sync();
            canvas.resetZoom();
            if (!sheet.pts.isEmpty()) {
                commit();
            }
        } else {
            status();
        }
        if (!notice.isEmpty()) {
            toast(notice);
        }
    }

    /**
     * Guard for commands that must not start during another placement, walk or background task.
     */
    private boolean free() {
        if (mode != TAP || busy) {
            toast("请先完成或取消当前操作");
            return false;
        }
        return true;
    }

    /**
     * Starts a walk on a plan (draw false) or an outline trace (draw true). A plan walk needs a
     * calibrated scale and a live reading first, and a trace needs a free record slot. After a
     * stride of 0.25 to 1.5 m is entered, activity-recognition permission is requested only for
     * hardware step counting.
     */
    private void walkDialog(boolean draw) {
        if (!free()) {
            return;
        }
        if (!canWalk) {
            info("本机请用手动采点",
                    "步行推算需要计步和方向传感器。本机未提供完整数据，仍可导入平面图，走到测量位置后轻点图面，记录当前 Wi-Fi 信号。");
            return;
        }
        if (!draw && !sheet.scaled) {
            scale();
            return;
        }
        if (!radio.connected || !radio.permitted || !radio.location ||
            radio.ssid.isEmpty() || radio.rssi >= 0 ||
            radio.rssi <= -127) {
            remedy();
            return;
        }
        if (draw && !roomForNew()) {
            return;
        }
        number(draw ? "沿墙描图 · 实验" : "步行采点 · 辅助定位",
                (draw ?
                        "从墙角出发，平持手机，上沿指向前方。校准后沿墙缓行，在转角随身体转动手机。轨迹会累积偏差，仅估算可走范围，不能识别真实墙面。"
                        :
                        "请确认图纸比例正确，依次轻点当前位置和面向的方向。平持手机，上沿朝前。位置会随步伐漂移，可结束后重新定位。") +
                "\n\n仅在本页使用身体活动权限。填写每一步的长度（米）。",
                formatNumber(stride), .25f, 1.5f, size -> {
                    // stepForField false sends the permission result to prepareWalk. outlineNext
                    // carries the trace choice into it.
                    stepForField = false;
                    outlineNext = draw;
                    stride = size;
                    pref.edit()
                            .putFloat("stride", size)
                            .apply();
                    if (tracker.hardwareStep() &&
                        checkSelfPermission(Manifest.permission
                                .ACTIVITY_RECOGNITION) !=
                        PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission
                                .ACTIVITY_RECOGNITION}, STEPS);
                    } else {
                        prepareWalk();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names,
                                           int[] grants) {
        super.onRequestPermissionsResult(request, names, grants);
        // askLens marks a camera request from the camera-assisted path; without it the request
        // came from the AR path. Each denial falls back to sensors when available, otherwise to
        // manual.
        if (request == CAMERA && askLens) {
            askLens = false;
            if (grants.length > 0 &&
                grants[0] == PackageManager.PERMISSION_GRANTED) {
                awaitLens = true;
                ui.post(this::resumeLens);
            } else {
                methodChoice = canWalk ? 1 : 3;
                toast("未启用摄像头，可用" +
                      modeName(methodChoice));
                status();
            }
        } else if (request == CAMERA) {
            // After a grant the install and ARCore checks run again with explicit false, so a
            // second refusal falls back instead of prompting again.
            if (grants.length > 0 &&
                grants[0] == PackageManager.PERMISSION_GRANTED) {
                waitInstall = true;
                ui.post(() -> {
                    if (waitInstall && foreground) {
                        checkAR(false);
                    }
                });
            } else {
                methodChoice = canWalk ? 1 : 3;
                toast("相机未启用，仍可使用" + modeName(methodChoice));
                status();
            }
        } else if (request == STEPS) {
            if (grants.length > 0 &&
                grants[0] == PackageManager.PERMISSION_GRANTED) {
                permissionStart = true;
                ui.post(this::resumePermission);
            } else {
                usingLens = false;
                methodChoice = 3;
                toast("已切换至手动采点");
                status();
            }
        } else if (request == LOC && checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle("需要精确位置权限")
                    .setMessage("识别 Wi-Fi 名称后才能区分测图网络，可在应用设置中开启。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("应用设置", (dialog, which) -> {
                        try {
                            startActivity(new Intent(Settings
                                    .ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception unsupported) {
                            toast("请在系统设置里打开权限");
                        }
                    }).show();
        }
    }

    /**
     * A trace starts at the centre of its empty area facing the point 0.05 above it in v. A plan
     * walk asks the user to tap position and heading first.
     */
    private void prepareWalk() {
        if (outlineNext) {
            begin(.5f, .5f, .5f, .45f, true);
        } else {
            mode = START;
            status();
        }
    }

    /**
     * Starts step tracking on a plan, or on a 200 × 200 m area for tracing. Callbacks come through
     * WalkTracker.Listener. Each one checks mode and foreground again, because the walk can end
     * between the start and the callback.
     */
    private void begin(float originU, float originV, float headingU,
                       float headingV, boolean draw) {
        mode = WALK;
        status();
        canvas.setKeepScreenOn(true);
        toast("平持手机，上沿朝前，等待方向稳定");
        tracker.start(originU, originV, headingU, headingV,
                draw ? 200 : sheet.w, draw ? 200 : sheet.h, stride,
                new WalkTracker.Listener() {
                    @Override
                    public void onReady() {
                        if (!foreground || mode != WALK) {
                            end("");
                            return;
                        }
                        // The trace sheet is made only once the heading is stable. A failed
                        // connection check here ends the walk before any sheet is replaced.
                        if (draw) {
                            radio.sampleConnection();
                            if (!radio.connected ||
                                radio.ssid.isEmpty() ||
                                radio.rssi >= 0 ||
                                radio.rssi <= -127) {
                                end("请检查 Wi-Fi 连接");
                                return;
                            }
                            sheet = new FloorSheet();
                            sheet.name = "沿墙估算 " +
                                    date("HHmm");
                            sheet.trace = true;
                            trace = new Perimeter();
                            base = null;
                        }
                        // probe may end the walk on a fault, so mode is checked again before the
                        // origin point is added.
                        probe();
                        if (mode != WALK) {
                            return;
                        }
                        canvas.setAnchor(-1, -1);
                        add(originU, originV, true);
                        if (mode == WALK) {
                            toast("已定位，可以开始走动");
                        }
                    }

                    @Override
                    public void onStep(float u, float v) {
                        if (!foreground || mode != WALK) {
                            return;
                        }
                        probe();
                        if (mode == WALK) {
                            add(u, v, true);
                        }
                    }

                    @Override
                    public void onStop(String reason) {
                        end(reason);
                    }
                });
    }

    private void menu() {
        if (!free()) {
            return;
        }
        // Item order must match the switch indexes below; the last index falls to help.
        new AlertDialog.Builder(this).setTitle("Wi-Fi 热力图")
                .setItems(new String[]{
                        "新建自由走测",
                        "设备能力与步长",
                        "导出热力图 PNG",
                        "导入图片或 PDF",
                        "矩形房间与沿墙描图",
                        "重命名",
                        "清空测点",
                        "删除当前记录",
                        "使用说明",
                }, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            fresh();
                            break;
                        case 1:
                            capabilities();
                            break;
                        case 2:
                            export();
                            break;
                        case 3:
                            pick();
                            break;
                        case 4:
                            create();
                            break;
                        case 5:
                            rename();
                            break;
                        case 6:
                            destroySheet(false);
                            break;
                        case 7:
                            destroySheet(true);
                            break;
                        default:
                            help();
                    }
                }).show();
    }

    private void help() {
        info("自由走测",
                "连上 Wi-Fi，点「开始走测」。从现在的位置出发，走到常用的地方稍作停留，读数稳定后再往前走。金色指示标出当前位置。没有固定边界，双指缩放，拖动平移，点「复位」查看全图。\n\n" +
                        "自动选择\n本机已安装并支持 AR 时优先使用相机定位。请镜头朝前移动，识别出的竖直面只作参考。应用不保存相机画面。相机辅助模式用镜头取景，按机身方向和步长估算，不识别墙面。传感器模式请平持手机，上沿朝前。按步长和方向推算位置，可能漏步或漂移。\n\n" +
                        "手动采点\n直接点按相对位置，允许边走边补点。圆点显示连接的 Wi-Fi 信号，单位 dBm，越接近 0 越强。渐变为邻近估算，空白区域缺少数据。系统更新会有延迟，换到不同网络将停止采点。\n\n" +
                        "数据与导出\n「记录」保存最近创建的测图，最多 20 份，每份 800 个点。结束后可导出 PNG。原有图纸保留在「记录」，导入图片和 PDF 在「更多」中。请留意脚下，估计位置不能用于建筑放样。");
    }

    /**
     * Starts calibration of an imported plan. It is refused while step-estimated points exist,
     * because their metre positions were computed from the old scale.
     */
    private void scale() {
        if (!free() || base == null) {
            return;
        }
        if (sheet.estimated.contains(true)) {
            info("已有步行定位",
                    "此图包含按原比例推算的点。请先清空测点，或重新导入底图再校准。");
            return;
        }
        new AlertDialog.Builder(this).setTitle("校准比例")
                .setMessage("在底图上选一条已知长度的尺寸线，依次点选两端，再填写实际米数。也可以跳过，先手动采点。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("点选两端", (dialog, which) -> {
                    mode = SCALE1;
                    status();
                }).show();
    }

    /**
     * Opens the resizing flow that fits the sheet type. A rectangle can only be resized while
     * empty, so existing points keep their places.
     */
    private void adjust() {
        if (!free()) {
            return;
        }
        if (sheet.field) {
            methods();
        } else if (sheet.image) {
            scale();
        } else if (sheet.trace) {
            help();
        } else if (!sheet.pts.isEmpty()) {
            info("此图已有测点",
                    "为保留测点位置，请在「更多」中新建房间，或先清空本图测点再调整尺寸。");
        } else {
            rectangle(false);
        }
    }

    private LinearLayout form() {
        LinearLayout layout = box(true);
        layout.setPadding(toPx(24), toPx(10), toPx(24), toPx(2));
        return layout;
    }

    /**
     * Adds a label and an input. Decimal inputs use the numeric keyboard and allow 8 characters,
     * and text inputs allow 32.
     */
    private EditText field(LinearLayout layout, String label, String value,
                           boolean decimal) {
        layout.addView(text(label, 13, dim, false));
        EditText edit = new EditText(this);
        edit.setSingleLine();
        edit.setTextSize(17);
        edit.setMinHeight(toPx(45));
        if (decimal) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER |
                              InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        edit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(decimal ? 8 : 32)});
        edit.setText(value);
        edit.setSelectAllOnFocus(true);
        layout.addView(edit, linearParams(ALL, WRAP));
        return edit;
    }

    /**
     * Returns the parsed value when it lies within [min, max], accepting a comma as the decimal
     * point. Otherwise it marks the field with the allowed range and returns -1. Every caller's
     * minimum is positive, so -1 can never be a valid value.
     */
    private float num(EditText edit, float min, float max) {
        try {
            float value = Float.parseFloat(edit.getText()
                    .toString()
                    .trim()
                    .replace(',', '.'));
            if (value >= min && value <= max) {
                return value;
            }
        } catch (RuntimeException ignored) {
        }
        edit.setError("请输入 " + formatNumber(min) + " 至 " +
                formatNumber(max) + " 米");
        return -1;
    }

    /**
     * The positive listener is replaced after show(), since the button exists only then. It
     * replaces the default dismiss, so confirm decides whether the dialog closes and invalid input
     * keeps it open.
     */
    private void prompt(String title, LinearLayout layout,
                        Consumer<AlertDialog> confirm) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
                .setView(scroll).setNegativeButton("取消", null)
                .setPositiveButton("确定", null).create();
        dialog.show();
        // The button handler decides whether validation may dismiss the box.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> confirm.accept(dialog));
    }

    /**
     * Asks for one number in [min, max] and calls success only with a valid value, closing the
     * dialog first.
     */
    private void number(String title, String message, String value,
                        float min, float max, Consumer<Float> success) {
        LinearLayout layout = form();
        EditText edit = field(layout, message, value, true);
        prompt(title, layout, dialog -> {
            float entered = num(edit, min, max);
            if (entered > 0) {
                dialog.dismiss();
                success.accept(entered);
            }
        });
    }

    private void rename() {
        LinearLayout layout = form();
        EditText edit = field(layout, "图纸名称", sheet.name, false);
        prompt("重命名", layout, dialog -> {
            String name = edit.getText().toString().trim();
            if (name.isEmpty()) {
                edit.setError("请填写名称");
                return;
            }
            sheet.name = name;
            commit();
            sync();
            dialog.dismiss();
        });
    }

    /**
     * Creates a new rectangular room (create true) or resizes the current sheet. Each side must be
     * 0.5 to 500 m and the long side at most 16 times the short one. For example, 40 × 2 m is
     * refused because 40 exceeds 32.
     */
    private void rectangle(boolean create) {
        if (create && !roomForNew()) {
            return;
        }
        LinearLayout layout = form();
        EditText name = field(layout, "房间名称",
                create ? "房间 " + date("HHmm") : sheet.name, false);
        EditText width = field(layout, "横向宽度（米）",
                create ? "6" : formatNumber(sheet.w), true);
        EditText height = field(layout, "纵向进深（米）",
                create ? "4" : formatNumber(sheet.h), true);
        prompt("矩形房间", layout, dialog -> {
            float widthValue = num(width, .5f, 500);
            float heightValue = num(height, .5f, 500);
            if (widthValue < 0 || heightValue < 0) {
                return;
            }
            if (Math.max(widthValue, heightValue) >
                Math.min(widthValue, heightValue) * 16f) {
                height.setError("长宽比请控制在 16 倍以内");
                return;
            }
            String value = name.getText().toString().trim();
            if (value.isEmpty()) {
                name.setError("请填写名称");
                return;
            }
            if (create) {
                sheet = new FloorSheet();
            }
            sheet.name = value;
            sheet.w = widthValue;
            sheet.h = heightValue;
            show(sheet, null);
            dialog.dismiss();
        });
    }

    /**
     * Sheet ids are the suffixes of preference keys that start with floor. Other keys in the same
     * file are skipped.
     */
    private ArrayList<String> ids() {
        ArrayList<String> result = new ArrayList<>();
        for (String key : pref.getAll().keySet()) {
            if (key.startsWith("floor.")) {
                result.add(key.substring(6));
            }
        }
        return result;
    }

    /**
     * Up to 20 stored sheets are allowed. The toast explains a refusal, so callers just return.
     */
    private boolean roomForNew() {
        if (ids().size() < 20) {
            return true;
        }
        toast("已有 20 份记录，请先删除不需要的记录");
        return false;
    }

    /**
     * Lists stored sheets newest first, by their born time, with the current one ticked. Row 0
     * creates a new map, so row n opens sheets[n - 1]. Entries that fail to read are left out.
     */
    private void library() {
        if (!free()) {
            return;
        }
        ArrayList<FloorSheet> sheets = new ArrayList<>();
        for (String id : ids()) {
            FloorSheet value = FloorSheet.read(pref, id);
            if (value != null) {
                sheets.add(value);
            }
        }
        sheets.sort((first, second) -> Long.compare(second.born, first.born));
        ArrayList<String> names = new ArrayList<>();
        names.add("＋  新建自由走测");
        for (FloorSheet item : sheets) {
            names.add((item.id.equals(sheet.id) ? "✓  " : "") + item.name +
                    "   ·   " + item.pts.size() + " 点");
        }
        new AlertDialog.Builder(this).setTitle("走测记录")
                .setItems(names.toArray(new String[0]),
                        (dialog, which) -> {
                            if (which == 0) {
                                fresh();
                            } else {
                                open(sheets.get(which - 1));
                            }
                        })
                .show();
    }

    private void create() {
        if (!free() || !roomForNew()) {
            return;
        }
        new AlertDialog.Builder(this).setTitle("辅助绘图")
                .setItems(new String[]{
                        "矩形房间  ·  输入尺寸",
                        "新建自由走测",
                        "沿墙描图  ·  实验"
                }, (dialog, which) -> {
                    if (which == 0) {
                        rectangle(true);
                    } else if (which == 1) {
                        fresh();
                    } else {
                        walkDialog(true);
                    }
                }).show();
    }

    /**
     * file false empties the sheet by undoing every point, which keeps plan and outline. file true
     * removes the stored entry and last marker, deletes the cached plan image in the background,
     * and switches to a new free map.
     */
    private void destroySheet(boolean file) {
        new AlertDialog.Builder(this)
                .setTitle(file ? "删除「" + sheet.name + "」？" :
                        "清空此图的所有测点？")
                .setMessage(file ? "将删除本机保存的底图副本和测点，原始文件不受影响。" :
                        sheet.field ? "将清除本轮走测记录及位置，清空后无法恢复。" :
                                "保留底图和轮廓。清空后无法恢复。")
                .setNegativeButton("取消", null)
                .setPositiveButton(file ? "删除" : "清空",
                        (dialog, which) -> {
                            if (!file) {
                                while (!sheet.pts.isEmpty()) {
                                    sheet.undo();
                                }
                                if (sheet.field) {
                                    sheet.method = 0;
                                    sheet.walls = new float[0];
                                    lastMarker();
                                }
                                commit();
                                sync();
                                probe();
                                return;
                            }
                            File copy = sheet.file(this);
                            pref.edit()
                                    .remove(sheet.key())
                                    .remove("last")
                                    .apply();
                            if (sheet.image) {
                                files.execute(() -> new AtomicFile(copy)
                                        .delete());
                            }
                            show(FloorSheet.freeMap(), null);
                        }).show();
    }

    /**
     * Makes next the current sheet with its plan bitmap, clears busy and resets the view. It also
     * saves at once, so next also becomes the last sheet.
     */
    private void show(FloorSheet next, Bitmap image) {
        sheet = next;
        base = image;
        busy = false;
        lastMarker();
        canvas.setAnchor(-1, -1);
        sync();
        canvas.resetZoom();
        commit();
        probe();
    }

    private boolean gone() {
        return isFinishing() || isDestroyed();
    }

    /**
     * Sheets without an image open at once. Others decode their cached image off the main thread
     * while busy blocks input. The result is dropped if the activity has finished by then.
     */
    private void open(FloorSheet value) {
        if (!value.image) {
            show(value, null);
            return;
        }
        busy = true;
        status();
        files.execute(() -> {
            try {
                Bitmap image = BitmapFactory.decodeFile(value.file(this)
                        .getAbsolutePath());
                if (image == null) {
                    throw new IOException();
                }
                ui.post(() -> {
                    if (!gone()) {
                        show(value, image);
                    }
                });
            } catch (RuntimeException | IOException
                    | OutOfMemoryError recoverable) {
                fail("底图读取失败，请重新导入原图。");
            }
        });
    }

    /**
     * Posted to the main thread because callers run on the files executor.
     */
    private void fail(String value) {
        ui.post(() -> {
            if (!gone()) {
                busy = false;
                status();
                toast(value);
            }
        });
    }

    private void pick() {
        if (!free() || !roomForNew()) {
            return;
        }
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        pick.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"image/*", "application/pdf"});
        try {
            startActivityForResult(pick, PICK);
        } catch (Exception unsupported) {
            toast("未找到文件选择器，可新建矩形房间");
        }
    }

    /**
     * Asks the system where to write the PNG. Drawing happens in onActivityResult once a
     * destination is chosen.
     */
    private void export() {
        if (sheet.pts.isEmpty()) {
            toast("请先采点");
            return;
        }
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType("image/png")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE,
                        "晨星WiFi热力图_" +
                        date("HHmmss_yyyy-MM-dd") + ".png");
        try {
            startActivityForResult(save, EXPORT);
        } catch (Exception unsupported) {
            toast("未找到文件保存器");
        }
    }

    @Override
    public void onActivityResult(int requested, int result, Intent data) {
        super.onActivityResult(requested, result, data);
        // Only content URIs are accepted; other schemes get a toast asking for a local file from
        // the file manager.
        if (result != Activity.RESULT_OK || data == null ||
            data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            toast("请选择文件管理器中的本地文件");
            return;
        }
        if (requested == PICK) {
            busy = true;
            status();
            // A new import starts 1 unit wide with height set to the image's aspect ratio and no
            // scale. scale() then offers calibration. If the activity finished during loading, the
            // cached copy is deleted so no orphan file stays behind.
            FloorSheet imported = new FloorSheet();
            files.execute(() -> {
                try {
                    Bitmap image = FloorSheet.load(this, uri);
                    imported.cache(this, image);
                    imported.image = true;
                    imported.scaled = false;
                    imported.w = 1;
                    imported.h = (float) image.getHeight() /
                            image.getWidth();
                    imported.name = "导入图纸 " + date("HH:mm");
                    ui.post(() -> {
                        if (gone()) {
                            imported.file(this).delete();
                            return;
                        }
                        show(imported, image);
                        scale();
                    });
                } catch (IOException | RuntimeException
                        | OutOfMemoryError recoverable) {
                    fail("无法导入，请使用普通图片或未加密 PDF 的第一页。");
                }
            });
        } else if (requested == EXPORT) {
            busy = true;
            status();
            // The reset is applied first, and drawing is posted to the canvas queue, so the export
            // shows the whole map instead of the current zoom.
            canvas.resetZoom();
            canvas.post(() -> saveImage(uri));
        }
    }

    /**
     * Renders the map into a bitmap with header and footer: title at 25 dp, subtitle at 45 dp, map
     * from 52 dp, legend bar 56 to 61 dp below it, labels at 77 dp and a note at 98 dp, for 112 dp
     * plus the view height in total. The bitmap is drawn on the main thread, and only PNG writing
     * runs on the executor.
     */
    private void saveImage(Uri uri) {
        if (gone()) {
            return;
        }
        try {
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            if (width < 1 || height < 1) {
                throw new IllegalStateException();
            }
            // The longer side is scaled to about 2800 px, at most 3 times. A 1080 × 1600 px view
            // at density 2.75 adds 308 px, so 2800 / 1908 gives 1.47 and a 1585 × 2800 bitmap.
            float scale = Math.min(3f, 2800f / Math.max(width,
                    toPx(112) + height));
            Bitmap image = Bitmap.createBitmap(Math.round(width * scale),
                    Math.round((toPx(112) + height) * scale),
                    Bitmap.Config.ARGB_8888);
            Canvas draw = new Canvas(image);
            draw.scale(scale, scale);
            draw.drawColor(0xff101417);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffffcc66);
            paint.setTextSize(toPx(16));
            draw.drawText(TextUtils.ellipsize(sheet.name + "  ·  " +
                            sheet.pts.size() + " 点",
                    new TextPaint(paint), width - toPx(24),
                    TextUtils.TruncateAt.END).toString(),
                    toPx(12), toPx(25), paint);
            paint.setColor(0xffebeff0);
            paint.setTextSize(toPx(11));
            draw.drawText("晨星WiFi检测仪   /   " + date("yyyy-MM-dd HH:mm"),
                    toPx(12), toPx(45), paint);
            draw.save();
            draw.translate(0, toPx(52));
            draw.clipRect(0, 0, width, height);
            canvas.draw(draw);
            draw.restore();
            paint.setShader(new LinearGradient(toPx(12), 0,
                    width - toPx(12), 0, new int[]{HeatMapView.colorFor(-85),
                    HeatMapView.colorFor(-67), HeatMapView.colorFor(-50)},
                    null, Shader.TileMode.CLAMP));
            draw.drawRect(toPx(12), toPx(56) + height,
                    width - toPx(12), toPx(61) + height, paint);
            paint.setShader(null);
            draw.drawText("弱 −85", toPx(12), toPx(77) + height, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            draw.drawText("−67 dBm", width / 2f, toPx(77) + height, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            draw.drawText("−50 强", width - toPx(12), toPx(77) + height,
                    paint);
            paint.setTextAlign(Paint.Align.LEFT);
            // The note states how positions were obtained: method 2 estimates positions and walls,
            // traced or step-estimated points estimate positions, and otherwise points were placed
            // by hand.
            draw.drawText(
                    (sheet.method == 2 ? "位置与墙面为估算" :
                            sheet.trace ||
                            sheet.estimated.contains(true) ? "步行位置为估算" :
                                    "圆点为手动定位") + "，渐变仅供参考",
                    toPx(12), height + toPx(98), paint);
            files.execute(() -> {
                try (OutputStream output = getContentResolver()
                        .openOutputStream(uri, "wt")) {
                    // A null stream or a failed compress is turned into IOException so both report
                    // the same failure.
                    if (output == null || !image.compress(
                            Bitmap.CompressFormat.PNG, 100, output)) {
                        throw new IOException();
                    }
                    output.flush();
                } catch (RuntimeException | IOException recoverable) {
                    fail("图片保存失败，请更换位置后重试");
                    return;
                }
                ui.post(() -> {
                    if (!gone()) {
                        busy = false;
                        status();
                        toast("热力图已保存");
                    }
                });
            });
        } catch (RuntimeException | OutOfMemoryError recoverable) {
            fail("导出失败，请稍后重试");
        }
    }

    /**
     * True only during a field session driven by the camera AR tracker or the motion sensors.
     */
    private boolean activeField() {
        return mode == AR || mode == INERTIAL;
    }

    /**
     * Asks ArTracker for support. A throw or link failure counts as -1. While the answer stays 0
     * it checks again every 1.3 s, up to four more times, then refreshes a field sheet's status so
     * the method label can change.
     */
    private void detectAR() {
        if (gone()) {
            return;
        }
        try {
            arState = ArTracker.support(this);
        } catch (RuntimeException | LinkageError unavailable) {
            arState = -1;
        }
        // Retry a few times while AR support is still undetermined.
        if (arState == 0 && arChecks++ < 4) {
            ui.postDelayed(this::detectAR, 1300);
        }
        if (sheet.field && mode == TAP) {
            status();
        }
    }

    /**
     * Resolves the stored preference against what this device supports. An unavailable choice
     * falls back to AR when arState is 1, then sensors, then AR when arState is 2, then manual.
     * For example, choice 4 without lens support on a device with sensors and arState -1 gives 1.
     */
    private int method() {
        if (methodChoice == 3) {
            return 3;
        }
        if (methodChoice == 4 && canLens) {
            return 4;
        }
        if (methodChoice == 2 && arState >= 0) {
            return 2;
        }
        if (methodChoice == 1 && canWalk) {
            return 1;
        }
        return arState == 1 ? 2 :
                (canWalk ? 1 : (arState == 2 ? 2 : 3));
    }

    private String modeName(int value) {
        return value == 2 ? "AR 定位" :
                value == 4 ? "相机辅助" :
                        value == 1 ? "传感器定位" : "手动采点";
    }

    /**
     * Offers only the methods this device can use, always including automatic and manual. The
     * stored choice is preselected, or automatic when it is not in the list.
     */
    private void methods() {
        if (!free()) {
            return;
        }
        detectAR();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> values = new ArrayList<>();
        names.add("自动选择（推荐）");
        values.add(0);
        if (arState > 0) {
            names.add(arState == 1 ? "相机定位 · AR" :
                    "相机定位 · 安装或更新 AR 服务");
            values.add(2);
        }
        if (canLens) {
            names.add("相机辅助 · 竖持走测");
            values.add(4);
        }
        if (canWalk) {
            names.add(tracker.hardwareStep() ? "运动传感器 · 计步" :
                    "运动传感器 · 加速度估步");
            values.add(1);
        }
        names.add("手动采点");
        values.add(3);
        new AlertDialog.Builder(this).setTitle("走测方式")
                .setSingleChoiceItems(names.toArray(new String[0]),
                        Math.max(0, values.indexOf(methodChoice)),
                        (dialog, which) -> {
                            methodChoice = values.get(which);
                            pref.edit()
                                    .putInt("method14", methodChoice)
                                    .apply();
                            dialog.dismiss();
                            status();
                        })
                .setNeutralButton("设备能力", (dialog, which) -> capabilities())
                .setNegativeButton("关闭", null).show();
    }

    /**
     * Explains each method's availability with the current stride. ArTracker's text is used when
     * it can be read; otherwise a fixed message says the AR service cannot load.
     */
    private void capabilities() {
        detectAR();
        String ar = "当前设备无法加载 AR 服务";
        try {
            ar = ArTracker.availability(this);
        } catch (RuntimeException | LinkageError ignored) {
        }
        String inertial = canWalk ? (tracker.hardwareStep() ?
                "支持计步与朝向推算" : "可用加速度变化估步，位置误差可能较大") : "缺少必要的运动传感器，可手动采点";
        new AlertDialog.Builder(this).setTitle("走测能力")
                .setMessage((canLens ?
                        "相机辅助\n可用后置镜头取景，根据机身方向和步长推算轨迹。\n\n" : "") +
                "AR 定位\n" + ar +
                "。支持时可用视觉定位，并尝试标出较大的竖直平面。深度能力取决于本机。" +
                "\n\n运动传感器\n" + inertial +
                "。单步长度设为 " + formatNumber(stride) +
                " 米。\n\n手动采点\n在画布上点选自己所在的位置即可保存信号。")
                .setNegativeButton("返回", null)
                .setPositiveButton("走测方式", (dialog, which) -> methods())
                .setNeutralButton("调整步长", (dialog, which) -> length())
                .show();
    }

    private void length() {
        number("调整步长",
                "默认 0.7 米。可用直行 10 步的总距离除以 10，填入单步长度（米）。",
                formatNumber(stride), .25f, 1.5f, value -> {
                    stride = value;
                    pref.edit()
                            .putFloat("stride", value)
                            .apply();
                    status();
                });
    }

    /**
     * Starts a new empty free map when nothing else is running and a record slot is free.
     */
    private void fresh() {
        if (free() && roomForNew()) {
            show(FloorSheet.freeMap(), null);
        }
    }

    /**
     * Starts a round on a field sheet. A sheet that already has points is kept, and the user is
     * asked to start a fresh one, which then runs this method again. An empty sheet branches by
     * method: AR notice, camera notice, step permission, or a first manual point at the origin.
     */
    private void startField() {
        if (!free()) {
            return;
        }
        probe();
        if (!fault.isEmpty()) {
            remedy();
            return;
        }
        if (!sheet.pts.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("开始新一轮走测？")
                    .setMessage("上一轮已存入「记录」。新一轮将以当前位置为起点。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("开始新一轮", (dialog, which) -> {
                        if (roomForNew()) {
                            fresh();
                            startField();
                        }
                    }).show();
            return;
        }
        if (!pref.contains(sheet.key()) && !roomForNew()) {
            return;
        }
        if (method() == 2) {
            noticeAR();
        } else if (method() == 4) {
            noticeLens();
        } else if (method() == 1) {
            requestStep();
        } else {
            add(0, 0, false);
        }
    }

    /**
     * stepForField true makes a later permission grant continue to startMotion, not the plan walk.
     * Without sensors it only explains that taps still work.
     */
    private void requestStep() {
        stepForField = true;
        if (!canWalk) {
            usingLens = false;
            toast("可直接点按画布采点");
        } else if (tracker.hardwareStep() &&
                   checkSelfPermission(Manifest.permission
                           .ACTIVITY_RECOGNITION) !=
                   PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission
                    .ACTIVITY_RECOGNITION}, STEPS);
        } else {
            startMotion();
        }
    }

    /**
     * Starts a free field session driven by step events, optionally with the camera preview.
     * Points are recorded only after onReady, with the origin at (0, 0). Every callback rechecks
     * mode and foreground, since the session may have ended.
     */
    private void startMotion() {
        if (!foreground || gone() || !sheet.field ||
            mode != TAP) {
            return;
        }
        probe();
        if (!fault.isEmpty()) {
            usingLens = false;
            remedy();
            return;
        }
        mode = INERTIAL;
        poseValid = false;
        bearing = 0;
        south = 0;
        east = 0;
        motionHint = usingLens ? "请竖持手机，镜头朝前，稍等方向稳定。" :
                "请平持手机，上沿朝前，稍等方向稳定。";
        canvas.setKeepScreenOn(true);
        canvas.resetZoom();
        sync();
        try {
            if (usingLens) {
                openLens();
            }
            tracker.startFree(stride, usingLens, new WalkTracker.Listener() {
                @Override
                public void onReady() {
                    if (!foreground || mode != INERTIAL) {
                        return;
                    }
                    motionHint = "";
                    poseValid = true;
                    sheet.method = usingLens ? 4 : 1;
                    pointAt(0, 0);
                }

                @Override
                public void onStep(float u, float v) {
                    if (!foreground || mode != INERTIAL ||
                        !poseValid) {
                        return;
                    }
                    pointAt(u, v);
                }

                @Override
                public void onBearing(float value) {
                    if (!foreground || mode != INERTIAL ||
                        !poseValid) {
                        return;
                    }
                    // Avoid a full plot refresh per bearing callback.
                    if (Math.abs(bearing - value) > .006f) {
                        bearing = value;
                        paintField();
                    }
                    // The compass label changes at most every 240 ms. The heading is wrapped into
                    // -π..π, so 7.0 rad shows as +41°.
                    if (compass != null &&
                        SystemClock.elapsedRealtime() -
                        lastCompass > 240) {
                        lastCompass = SystemClock.elapsedRealtime();
                        int degrees = (int) Math.round(Math.toDegrees(
                                Math.IEEEremainder(value,
                                        Math.PI * 2)));
                        String label = "相对方向  " +
                                (degrees > 0 ? "+" : "") +
                                degrees + "°";
                        if (!TextUtils.equals(compass.getText(),
                                label)) {
                            compass.setText(label);
                        }
                    }
                }

                @Override
                public void onStop(String reason) {
                    // The walk may already have ended before this callback.
                    if (mode != INERTIAL) {
                        return;
                    }
                    end("");
                    motionFallback(reason);
                }
            });
        } catch (RuntimeException unavailable) {
            end("");
            motionFallback("未能启动传感器");
        }
    }

    /**
     * Shown after a session stops with a reason, offering the method list. It is skipped when the
     * activity is no longer visible.
     */
    private void motionFallback(String reason) {
        if (!foreground || gone()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("步行定位已停止")
                .setMessage(reason + "。也可走到对应位置，直接轻点画布采样。")
                .setPositiveButton("知道了", null)
                .setNeutralButton("走测方式", (dialog, which) -> methods())
                .show();
    }

    /**
     * Explains camera-assisted walking. With camera permission it continues at once; otherwise
     * askLens routes the permission result back to this path.
     */
    private void noticeLens() {
        new AlertDialog.Builder(this)
                .setTitle("相机辅助走测")
                .setMessage("竖持手机，后置镜头朝向前进方向。画面供你观察路面，应用结合镜头朝向和步长估算轨迹，不识别墙体，也不保存或上传画面。请注意周围安全。")
                .setNegativeButton("取消", null)
                .setPositiveButton("打开相机", (dialog, which) -> {
                    if (checkSelfPermission(Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED) {
                        awaitLens = true;
                        resumeLens();
                    } else {
                        askLens = true;
                        requestPermissions(new String[]{
                                Manifest.permission.CAMERA}, CAMERA);
                    }
                }).show();
    }

    /**
     * Continues camera-assisted walking only from tap mode in the foreground, and clears awaitLens
     * first so the step runs once.
     */
    private void resumeLens() {
        if (!awaitLens || !foreground || gone() || mode != TAP) {
            return;
        }
        awaitLens = false;
        usingLens = true;
        requestStep();
    }

    /**
     * Builds the camera inset: live preview, crosshair and a bottom compass strip that onBearing
     * updates. It is sized to a third of the map, clamped to 86 to 126 dp wide and 72 to 152 dp
     * tall. A preview error during inertial lens mode ends the session with that reason. Tapping
     * the inset moves it between top corners.
     */
    private void openLens() {
        lens = new LensPreview(this);
        FrameLayout inset = new FrameLayout(this);
        inset.setBackgroundColor(0xff0c1114);
        preview = inset;
        inset.addView(lens.start(reason -> {
                    if (mode == INERTIAL && usingLens) {
                        end("");
                        motionFallback(reason);
                    }
                }),
                new FrameLayout.LayoutParams(ALL, ALL));
        TextView crosshair = text("＋", 22, 0xffffffff, false);
        crosshair.setGravity(Gravity.CENTER);
        crosshair.setShadowLayer(3, 0, 0, 0xff000000);
        inset.addView(crosshair, new FrameLayout.LayoutParams(ALL, ALL));
        compass = text("镜头朝前", 11, 0xffffffff, true);
        compass.setGravity(Gravity.CENTER);
        compass.setBackgroundColor(0x960e1517);
        inset.addView(compass,
                new FrameLayout.LayoutParams(ALL, toPx(23),
                        Gravity.BOTTOM));
        int previewWidth = Math.max(toPx(86),
                Math.min(toPx(126), surface.getWidth() / 3));
        int previewHeight = Math.max(toPx(72),
                Math.min(toPx(152), surface.getHeight() / 3));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(previewWidth, previewHeight,
                Gravity.TOP | Gravity.END);
        params.setMargins(toPx(9), toPx(9), toPx(9), 0);
        surface.addView(inset, params);
        inset.setContentDescription("后置相机预览，轻点切换左右位置");
        inset.setOnClickListener(view -> {
            params.gravity = params.gravity == (Gravity.TOP | Gravity.END)
                    ? (Gravity.TOP | Gravity.START) :
                    (Gravity.TOP | Gravity.END);
            inset.setLayoutParams(params);
        });
    }

    /**
     * Explains AR walking. When arState is 2 the button offers install. The neutral listener is
     * set after show so it does not close the notice, and it shows the address in a toast when no
     * browser opens.
     */
    private void noticeAR() {
        AlertDialog notice = new AlertDialog.Builder(this)
                .setTitle("使用摄像头走测")
                .setMessage("请将镜头朝向前方，缓慢移动。相机辅助判断位置和方向，浅色线段表示可能的墙面。应用不保存照片和视频。\n\n此模式使用 Google 提供的 Google Play AR 服务（ARCore）。该服务会独立处理传感器和设备数据，适用 Google 隐私政策。")
                .setPositiveButton(arState == 2 ?
                                "检查并安装" : "继续",
                        (dialog, which) -> checkAR(true))
                .setNegativeButton("取消", null)
                .setNeutralButton("隐私政策", null).create();
        notice.show();
        notice.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://policies.google.com/privacy?hl=zh-CN")));
            } catch (RuntimeException ignored) {
                toast("policies.google.com/privacy");
            }
        });
    }

    /**
     * Runs the AR install check and then camera permission. When the check is not finished and the
     * user started it, waitInstall is set so onResume checks again without prompting. A second
     * failure, or any thrown error, falls back.
     */
    private void checkAR(boolean explicit) {
        if (gone() || !foreground || mode != TAP || !sheet.field) {
            return;
        }
        waitInstall = false;
        try {
            if (!ArTracker.requestInstall(this, explicit)) {
                if (explicit) {
                    waitInstall = true;
                } else {
                    arFallback("未完成 AR 服务安装。");
                }
                return;
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        CAMERA);
            } else {
                startCamera();
            }
        } catch (Exception | LinkageError unavailable) {
            arFallback("未能启用 Google Play AR 服务。");
        }
    }

    /**
     * Ends the session and, when visible, offers manual placement or, on devices with sensors,
     * switching to the sensor method.
     */
    private void arFallback(String reason) {
        end("");
        if (gone() || !foreground) {
            return;
        }
        AlertDialog.Builder dialog =
                new AlertDialog.Builder(this)
                        .setTitle("相机定位暂停")
                        .setMessage(reason + "\n已有测点保留在本机，也可以不使用摄像头。")
                        .setNegativeButton("返回", null)
                        .setNeutralButton("手动采点", (ignored, which) -> {
                            methodChoice = 3;
                            status();
                        });
        if (canWalk) {
            dialog.setPositiveButton("用传感器", (ignored, which) -> {
                methodChoice = 1;
                status();
                if (sheet.pts.isEmpty()) {
                    requestStep();
                } else {
                    startField();
                }
            });
        }
        dialog.show();
    }

    /**
     * Starts an AR field session. Poses move the marker and may add points, detected wall segments
     * replace sheet.walls, and hints mark the pose invalid until tracking returns.
     */
    private void startCamera() {
        if (!foreground || gone() || mode != TAP ||
            !sheet.field) {
            return;
        }
        probe();
        if (!fault.isEmpty()) {
            remedy();
            return;
        }
        mode = AR;
        poseValid = false;
        bearing = 0;
        south = 0;
        east = 0;
        lastCameraPoint = 0;
        motionHint = "镜头朝前，缓慢扫过地面与墙角，等待定位。";
        canvas.setKeepScreenOn(true);
        canvas.resetZoom();
        sync();
        try {
            ar = new ArTracker(this);
            View view = ar.start(new ArTracker.Listener() {
                @Override
                public void onPose(float x, float y, float yaw, float[] walls) {
                    // Poses with non-finite values are dropped before they can reach the stored
                    // sheet.
                    if (!foreground || mode != AR || !Float.isFinite(x) ||
                        !Float.isFinite(y) || !Float.isFinite(yaw)) {
                        return;
                    }
                    if (!poseValid) {
                        motionHint = "";
                        poseValid = true;
                        status();
                    }
                    east = x;
                    south = y;
                    bearing = yaw;
                    // Walls are taken only when the array holds whole groups of four finite values
                    // within ±1000. They are copied up to 1024 floats, which is also a multiple of
                    // four, so no segment is cut.
                    int valid = walls != null && walls.length > 0 &&
                            walls.length % 4 == 0 ? walls.length : 0;
                    for (int i = 0; i < valid; i++) {
                        if (!Float.isFinite(walls[i]) ||
                            Math.abs(walls[i]) > 1000) {
                            valid = 0;
                            break;
                        }
                    }
                    if (valid > 0) {
                        sheet.walls = Arrays.copyOf(walls,
                                Math.min(1024, valid));
                    }
                    long now = SystemClock.elapsedRealtime();
                    int last = sheet.pts.size() - 1;
                    // Walking records a real point; turning only previews.
                    boolean moving = last < 0 || (now - lastCameraPoint >= 600 &&
                            Math.hypot(sheet.pts.get(last).x - x,
                                    sheet.pts.get(last).y - y) >= .55);
                    if (!moving) {
                        paintField();
                        return;
                    }
                    lastCameraPoint = now;
                    sheet.method = 2;
                    pointAt(x, y);
                }

                @Override
                public void onHint(String value) {
                    if (mode != AR) {
                        return;
                    }
                    poseValid = false;
                    motionHint = value;
                    status();
                }

                @Override
                public void onFailure(String reason) {
                    if (mode == AR) {
                        arFallback(reason);
                    }
                }
            });
            preview = view;
            // The AR preview takes a third of the map, clamped to 70 to 114 dp wide and 62 to 132
            // dp tall, in the top end corner. A tap swaps corners.
            int width = Math.max(toPx(70),
                    Math.min(toPx(114), surface.getWidth() / 3));
            int height = Math.max(toPx(62),
                    Math.min(toPx(132), surface.getHeight() / 3));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height,
                    Gravity.TOP | Gravity.END);
            params.setMargins(0, toPx(9), toPx(9), 0);
            surface.addView(view, params);
            view.setContentDescription("摄像头实时预览，轻点切换左右位置");
            view.setOnClickListener(clicked -> {
                params.gravity = params.gravity ==
                        (Gravity.TOP | Gravity.END) ?
                        (Gravity.TOP | Gravity.START) :
                        (Gravity.TOP | Gravity.END);
                params.setMargins(toPx(9), toPx(9), toPx(9), 0);
                clicked.setLayoutParams(params);
            });
        } catch (RuntimeException | LinkageError unavailable) {
            arFallback("本机未能打开摄像头。");
        }
    }

    /**
     * Records a tracked point. mode is checked again after probe because a fault ends the session.
     */
    private void pointAt(float u, float v) {
        if (!activeField()) {
            return;
        }
        probe();
        if (!activeField() || !fault.isEmpty()) {
            return;
        }
        east = u;
        south = v;
        add(u, v, true);
    }

    private void paintField() {
        canvas.setField(sheet.pts, sheet.walls, east, south, bearing,
                activeField());
    }

    /**
     * Places the marker on the last saved point, or on the origin for an empty sheet, and resets
     * the heading.
     */
    private void lastMarker() {
        HeatMapView.Point point = sheet.pts.isEmpty() ? null :
                sheet.pts.get(sheet.pts.size() - 1);
        east = point == null ? 0 : point.x;
        south = point == null ? 0 : point.y;
        bearing = 0;
    }

    /**
     * Secondary button: export on plan sheets. During a field session it remeasures here once a
     * pose is valid. Outside a session it opens methods on an empty sheet, otherwise export.
     */
    private void fieldSecondary() {
        if (!sheet.field) {
            if (mode == TAP) {
                export();
            }
            return;
        }
        if (activeField()) {
            if (!poseValid) {
                toast("定位稳定后才能补测");
                return;
            }
            // Update the latest point when it is close enough; otherwise add one.
            probe();
            if (!activeField() || !fault.isEmpty()) {
                return;
            }
            int last = sheet.pts.size() - 1;
            // Within 0.28 units of the last point, that point and its timestamp are overwritten
            // instead of adding a near duplicate.
            if (last >= 0 && Math.hypot(sheet.pts.get(last).x - east,
                    sheet.pts.get(last).y - south) < .28) {
                sheet.pts.set(last, new HeatMapView.Point(east, south,
                        radio.rssi));
                sheet.times.set(last, System.currentTimeMillis());
                sync();
                commit();
            } else {
                pointAt(east, south);
            }
            toast("已更新当前位置的读数");
        } else if (sheet.pts.isEmpty()) {
            methods();
        } else {
            export();
        }
    }

    /**
     * Field-sheet counterpart of status(). During a session the label names the live method.
     * Otherwise it names the resolved method and opens the list. Undo is hidden during sessions
     * and on empty sheets.
     */
    private void fieldStatus() {
        boolean active = activeField();
        boolean empty = sheet.pts.isEmpty();
        meta.setText(active ? mode == AR ? "AR 定位" :
                usingLens ? "相机辅助" : "传感器定位" :
                modeName(method()) + "  ▾");
        undo.setVisibility(!active && !empty ? View.VISIBLE : View.GONE);
        undoGap.setVisibility(undo.getVisibility());
        undo.setEnabled(!busy);
        undo.setAlpha(1);
        action.setText(busy ? "请稍候" : active ? "结束走测" :
                !fault.isEmpty() ? "检查连接" : empty ?
                        (method() == 3 ? "记录起点" : "开始走测") :
                        (method() == 3 ? "新建采点图" : "新一轮走测"));
        load.setText(active ? "补测此处" : (empty ? "测量方式" : "导出图片"));
        load.setEnabled(!busy && (!active || poseValid));
        load.setAlpha(load.isEnabled() ? 1 : .45f);
        String message = busy ? "正在处理，请稍候…" :
                !fault.isEmpty() ? fault :
                        active ? (!motionHint.isEmpty() ?
                                        motionHint :
                                        mode == AR ? "镜头朝前，缓慢行走。浅色线条为估计墙面。" :
                                                usingLens ? "镜头朝向前方，转弯时随身体转动。\n画面仅供取景，位置按步长估算。" :
                                                        "手机上沿朝向前进方向，转弯时随身体转动。\n位置按步长推算，请注意脚下。") :
                                !empty ?
                                        (sheet.method == 2 ? "相机定位，浅色线段为估计墙面。\n" :
                                                sheet.method != 1 &&
                                                        sheet.method != 4 ? "轻点画布可继续补点。\n" :
                                                        "位置按步长估算，存在漂移。\n") +
                                        "圆点为信号读数，渐变为附近估算。" :
                                        method() == 4 ?
                                                "竖持手机，镜头朝前。走测时会显示实时取景和相对方向。" :
                                                method() == 2 ? "镜头朝前，慢慢走一圈。沿途信号会自动标在图上。" :
                                                        method() == 1 ? "平持手机，点「开始走测」后缓慢行走。\n从脚下出发，沿途自动采集信号。" :
                                                                "点击「记录起点」，走到下一处时轻点相对位置。\n双指缩放，拖动平移。";
        // The tip is set only when it differs, since this runs on every poll and many pose
        // callbacks.
        if (!TextUtils.equals(tip.getText(), message)) {
            tip.setText(message);
        }
    }
}

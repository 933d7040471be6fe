/*
 * Runs and displays a network speed test: it binds a SpeedEngine to the current default network,
 * starts either a bandwidth-plus-websites run or a websites-only run, and redraws the screen as
 * the engine reports progress. Engine callbacks reach the visible activity through a static weak
 * reference and call changed(). changed() samples live Mbps into the download or upload trail and
 * schedules a throttled refreshLive(), which patches text in place and falls back to a full
 * render() when the layout key changes. The latest engine, network name, timestamps and trails are
 * static, so results outlive a recreated activity and feed reportLines() and lastMobile(). A
 * default-network callback stops a running test when the route changes, and finished runs are
 * saved as JSON in shared preferences, newest 20 kept.
 */
package cn.obroza.wifimeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Two start paths exist in onCreate: reopen the static last engine (restored state or the viewLast
 * extra), or validate the intent's route and start a fresh run. onStart registers the network
 * watcher; onStop unregisters it and aborts any running test, so a run does not continue while the
 * screen is stopped.
 */
public class SpeedActivity extends Activity {
    /**
     * Time base for both trails: sample() stores x as seconds elapsed since this instant, captured
     * once when the class loads.
     */
    private static final long plotZero = SystemClock.elapsedRealtime();

    /**
     * Label of the network the current engine was attached to; set by attach() and shown in the
     * connection row and reports.
     */
    private static String networkName;
    /**
     * Network passed to the latest attach(); the watcher and sameRoute() compare against it to
     * detect a route switch.
     */
    private static Network original;
    /**
     * Risk level recorded by attach(); sameRoute() passes it to CellRoute.matches together with
     * original and engine.cellular.
     */
    private static int approvedRisk;

    /**
     * Full timestamp of the latest start or finish; written by startRun(), retry() and changed().
     */
    private static String dated = "";
    /**
     * Finish time as HH:mm, cleared at each start and set only when changed() sees the run end.
     */
    private static String time;
    /**
     * Outcome label, reset to "已完成" (completed) at each start and overwritten by stopTest() with
     * the stop reason.
     */
    private static String finishState;

    /**
     * Speed samples as (seconds since plotZero, Mbps); cleared by startRun() and capped by
     * sample() at 257 points each.
     */
    private static final ArrayList<PointF> download = new ArrayList<>();
    private static final ArrayList<PointF> upload = new ArrayList<>();
    /**
     * Most recent engine; attach() closes the previous one before replacing it, and a recreated
     * activity reuses it or finishes with a toast when it is null.
     */
    private static SpeedEngine last;

    /**
     * Tab labels; each group covers 8 consecutive site indices, so index / 8 gives the group (for
     * example site 13 is in group 1).
     */
    private static final String[] groups = {"国内网站", "国际网站", "AI 应用"};
    /**
     * Engine callbacks resolve the activity through this reference so a destroyed instance is
     * neither updated nor held by the static engine.
     */
    private static WeakReference<SpeedActivity> visible = new WeakReference<>(null);

    /**
     * Builds a plain-text report from the static engine: a status header, the network, then either
     * a sites-only note or node, rates, latency, jitter and an optional note, then for each group
     * the reachable count and one line per site. Returns an empty list when no test has been made,
     * and assumes at least 24 sites.
     */
    public static List<String> reportLines() {
        ArrayList<String> lines = new ArrayList<>();
        SpeedEngine e = last;
        if (e == null) return lines;
        // The status reads "检测中" (testing) while the engine runs, otherwise the stored
        // finishState.
        lines.add("最近一次测速  " + dated + "  " + (e.running ? "检测中" : finishState));
        lines.add("测速时网络  " + networkName);
        if (e.sitesOnly) lines.add("仅检测网站，本轮未测宽带");
        else {
            lines.add("测速节点  " + e.node);
            lines.add("下载 " + number(e.down, true) + " Mbps   上传 " + number(e.up, true) + " Mbps");
            lines.add("节点延迟 " + number(e.ping, false) + " ms   抖动 " + number(e.jitter, false) + " ms");
            if (!TextUtils.isEmpty(e.note)) lines.add(e.note);
        }
        for (int g = 0; g < groups.length; g++) {
            int available = 0;
            int start = g * 8;
            // Only the exact state "可访问" counts as reachable; for group 2 this scans indices 16 to
            // 23.
            for (int i = start; i < start + 8; i++) if ("可访问".equals(e.sites[i].state)) available++;
            lines.add(groups[g] + "   " + available + " / 8 可访问");
            for (int i = start; i < start + 8; i++) {
                SpeedEngine.Site s = e.sites[i];
                // A negative ms means no usable time and prints as a dash.
                lines.add(s.name + "   " + (s.testing ? "检测中" : s.state) + "   " + (s.ms < 0 ? "—" : s.ms + " ms"));
            }
        }
        return lines;
    }

    public static boolean hasLast() { return last != null; }

    /**
     * Returns the last cellular result as {header, down, up, ping}, or null when there is no
     * engine, it was not cellular, it is still running, it skipped bandwidth, or both rates are
     * negative (unmeasured).
     */
    static String[] lastMobile() {
        SpeedEngine e = last;
        if (e == null || !e.cellular || e.running || e.sitesOnly) return null;
        if (e.down < 0 && e.up < 0) return null;
        return new String[] {"上次测速   " + networkName + "   " + time,
                number(e.down, true), number(e.up, true), number(e.ping, false)};
    }

    /**
     * Theme colours filled by palette() before any view is built; every builder below reads them.
     */
    private int bg, card, ink, mute, gold, line, good, cyan, red, tint;
    /**
     * Per-site bitmaps loaded lazily by icon(); a null slot means not loaded yet or failed, and is
     * tried again on the next call.
     */
    private final Bitmap[] icons = new Bitmap[24];

    private SpeedEngine engine;
    private ConnectivityManager connectivity;
    private LinearLayout root, connection, body, footer;
    private ScrollView scroll;
    private TextView stampLabel, networkLabel, bodyCount, availableLabel, attemptLabel;
    private ProgressBar webBar;
    /**
     * Exist only in the bandwidth layout; refreshLive() touches them only in the running non-web
     * phase, after its layout-key check has forced a matching render().
     */
    private PlotView liveDial, liveCurve;
    /**
     * Indexed by site number; siteRow() fills only the 8 rows of the current group, and render()
     * nulls both arrays before rebuilding.
     */
    private final TextView[] states = new TextView[24], millis = new TextView[24];
    /**
     * Value cells of the bandwidth summary card, in order latency, download, upload, websites.
     */
    private final TextView[] rates = new TextView[4];

    /**
     * foreground spans onStart to onStop (also set in onCreate); wasRunning marks a run whose end
     * has not been recorded yet; badOnly is the anomaly filter; watching tracks whether the
     * watcher is registered.
     */
    private boolean foreground, wasRunning, badOnly, light, watching;
    /**
     * Set by networkChanged(); keeps sameRoute() false until the next attach() resets it.
     */
    private boolean switched;
    /**
     * Time of the last refreshLive() or render(); changed() uses it to space redraws at least 160
     * ms apart.
     */
    private long lastPaint;
    /**
     * Selected tab, 0 to 2.
     */
    private int group;
    /**
     * layout holds the layoutKey() the body was built for; footerKey is the signature of the
     * footer currently built, used to skip identical rebuilds.
     */
    private String layout = "", footerKey = "";
    /**
     * Open site detail dialog, kept so closeSheet() can dismiss it before a new sheet, a run or a
     * network switch.
     */
    private Dialog sheet;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by changed(); skipped once the screen is stopped or finishing.
     */
    private final Runnable draw = () -> {
        if (!foreground || isFinishing()) return;
        refreshLive();
    };

    /**
     * Registered as the default-network callback on uiHandler, so every callback runs on the main
     * thread; each ends with verifyNetwork() to recheck the route and footer.
     */
    private final ConnectivityManager.NetworkCallback watcher =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // A new default network different from the attached one stops a running test.
                    if (engine != null && engine.running && !network.equals(original)) networkChanged();
                    verifyNetwork();
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    verifyNetwork();
                }

                @Override
                public void onBlockedStatusChanged(Network network, boolean blocked) {
                    // Only blocking of the attached network counts as a switch.
                    if (blocked && network.equals(original)) networkChanged();
                    verifyNetwork();
                }

                @Override
                public void onLost(Network network) {
                    // Losing the attached network stops the run; networkChanged() itself ignores
                    // the call when nothing is running.
                    if (network.equals(original)) networkChanged();
                    verifyNetwork();
                }
            };

    /**
     * Saves the finished run only when at least one site was tested (done > 0). Each record is a
     * two-element array [summary line, full report]; the new record goes first, followed by up to
     * 19 earlier ones, so at most 20 remain. A corrupt stored value is replaced by an empty list.
     */
    private void remember() {
        if (engine.done <= 0) return;
        SharedPreferences prefs = getSharedPreferences("speedlog", MODE_PRIVATE);
        JSONArray old;
        try { old = new JSONArray(prefs.getString("runs", "[]")); }
        catch (Exception ignored) { old = new JSONArray(); }
        JSONArray rows = new JSONArray();
        ArrayList<String> lines = new ArrayList<>(reportLines());
        // For non-cellular runs the second report line, the network name, is left out of the
        // stored detail; the summary keeps only the route kind.
        if (lines.size() > 1 && !engine.cellular) lines.remove(1);
        // count(-1, false) counts reachable sites across all 24.
        String heading = dated + "   ·   " + count(-1, false) + "/24 可访问";
        String currentRate = engine.sitesOnly ? "只测网站"
                : "↓ " + number(engine.down, true) + "    ↑ " + number(engine.up, true) + "  Mbps";
        JSONArray row = new JSONArray();
        // Cellular runs keep the full network name; otherwise the label is picked by substring,
        // "VPN" first, then "有线网络" (wired), else Wi-Fi.
        String routeLabel = engine.cellular ? networkName + "   " :
                networkName.contains("VPN") ? "VPN   " :
                        networkName.contains("有线网络") ? "有线网络   " : "Wi-Fi   ";
        row.put(heading + "\n" + routeLabel + currentRate + "   ·   " + finishState);
        row.put(TextUtils.join("\n", lines));
        rows.put(row);
        // Entries that are not arrays are skipped rather than copied.
        for (int i = 0; i < Math.min(19, old.length()); i++) if (old.optJSONArray(i) != null) rows.put(old.optJSONArray(i));
        prefs.edit().putString("runs", rows.toString()).apply();
    }

    private void history() { historyFor(this, ink, mute); }

    /**
     * Static and parameterised by owner and colours, so it needs no activity instance state. px is
     * the display density rounded up and serves as the size unit, e.g. density 2.75 gives 3.
     */
    static void historyFor(Activity owner, int ink, int mute) {
        int px = (int) Math.ceil(owner.getResources().getDisplayMetrics().density);
        SharedPreferences prefs = owner.getSharedPreferences("speedlog", MODE_PRIVATE);
        JSONArray rows;
        try { rows = new JSONArray(prefs.getString("runs", "[]")); }
        catch (Exception ignored) { rows = new JSONArray(); }
        AlertDialog.Builder dialog = new AlertDialog.Builder(owner)
                .setTitle("测速记录").setNegativeButton("关闭", null);
        // With no stored runs the dialog shows only a message saying the last 20 completed tests
        // are kept on the device.
        if (rows.length() == 0) dialog.setMessage("暂无记录。已完成的测速会在本机保留最近 20 条。");
        else {
            LinearLayout list = new LinearLayout(owner); list.setOrientation(LinearLayout.VERTICAL);
            list.setPadding(px * 20, px * 5, px * 20, px * 5);
            TextView note = new TextView(owner);
            note.setText("仅本机保留最近 20 条，点按可查看各站结果。");
            note.setTextSize(13); note.setTextColor(mute); list.addView(note);
            ScrollView view = new ScrollView(owner); view.addView(list); dialog.setView(view);
            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = rows.optJSONArray(i);
                if (row == null) continue;
                TextView item = new TextView(owner);
                item.setText(row.optString(0));
                item.setTextSize(15); item.setTextColor(ink);
                item.setPadding(0, px * 12, 0, px * 12);
                list.addView(item, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                item.setFocusable(true);
                // Tapping a summary opens a second dialog with element 1, the full report saved by
                // remember().
                item.setOnClickListener(v -> new AlertDialog.Builder(owner)
                        .setTitle("本次检测结果").setMessage(row.optString(1))
                        .setPositiveButton("返回", null).show());
            }
            // Clearing asks for confirmation first and then removes the whole "runs" key.
            dialog.setNeutralButton("清空记录", (ignored, which) -> new AlertDialog.Builder(owner)
                    .setTitle("清空全部测速记录？").setMessage("已生成的检测报告和当前页面不受影响。")
                    .setPositiveButton("清空", (confirm, action) -> prefs.edit().remove("runs").apply())
                    .setNegativeButton("取消", null).show());
        }
        dialog.show();
    }

    /**
     * Builds a header icon button: a 23dp Instrument glyph centred in a frame that carries the
     * accessibility description and the click action.
     */
    private View utility(int icon, String description, Runnable action) {
        FrameLayout control = new FrameLayout(this);
        control.setContentDescription(description);
        control.addView(new Instrument(this, icon, ink), new FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER));
        click(control, action); return control;
    }

    /**
     * Starts immediately on a plain unmetered, non-mobile, non-VPN route. Otherwise it shows a
     * confirmation whose title checks VPN first, then metered cable, then mobile, else metered
     * Wi-Fi, and runs start only from the positive button. The message notes the data cost (up to
     * 8 MiB down and 4 MiB up for a full run) and that sites see the exit IP.
     */
    static void confirmRoute(Activity owner, CellRoute route, boolean sitesOnly, Runnable start) {
        if (!route.mobile && !route.vpn() && !route.metered()) { start.run(); return; }
        String action = sitesOnly ? "本次仅对所选网站发起 HTTPS 请求。"
                : "宽带测试最多下载 8 MiB、上传 4 MiB，另有 24 个网站及连接开销。";
        String title = route.vpn() ? "使用当前 VPN 测速？"
                : route.cable() ? "使用计费有线网络测速？"
                : route.mobile ? "使用手机网络测速？" : "使用计费 Wi-Fi 测速？";
        String detail = route.vpn()
                ? "结果包含 VPN 路径。系统可能隐藏底层线路变化，请留意手机流量费用。"
                : route.mobile ? "使用当前上网卡，可能产生流量或漫游费用。"
                : "当前网络可能按流量计费。";
        new AlertDialog.Builder(owner)
                .setTitle(title)
                .setMessage(detail + action + "测试站点可见出口 IP。")
                .setNegativeButton("取消", null)
                .setPositiveButton("开始检测", (dialog, which) -> start.run())
                .show();
    }

    /**
     * Replaces the static engine: the previous one is closed, the route fields are reset and
     * switched is cleared so sameRoute() can pass again. The engine gets the application context
     * because it lives in a static field beyond this activity.
     */
    private void attach(Network network, String name, int risk, boolean mobile) {
        SpeedEngine previous = last;
        if (previous != null) previous.close();
        original = network; networkName = name; approvedRisk = risk; switched = false;
        Context app = getApplicationContext();
        // The change callback drives the UI only when the visible activity still shows this same
        // engine, so a closed engine cannot repaint a newer run.
        SpeedEngine created = new SpeedEngine(app, network, risk, mobile, () -> {
            SpeedActivity view = visible.get();
            if (view != null && view.engine == last) view.changed();
        });
        last = created; engine = created;
        // On link loss the visible activity handles it as a switch; with no visible activity the
        // static engine is stopped directly.
        created.onLinkLost(() -> {
            SpeedActivity view = visible.get();
            if (view != null) view.networkChanged();
            else if (last != null) last.stop();
        });
    }

    /**
     * Static explanatory dialog covering mobile testing, the one-tap sequence, how site
     * first-response time is measured (3 tries, at least 2 successes, median of successes) and
     * local history.
     */
    private void help() {
        new AlertDialog.Builder(this).setTitle("测速说明").setMessage(
                        "手机网络测速\n"
                        + "仅在手机网络为系统默认网络时使用当前上网卡。系统切换网络后本轮检测会停止。"
                        + "4G、5G 依系统提供的制式标注，无法确认时显示“手机网络”。\n\n"
                        + "一键测速\n"
                        + "先测手机到 Cloudflare 节点的 HTTPS 响应时间、抖动和传输速度，再测网站。"
                        + "按网速分段，下载最多 8 MiB，上传最多 4 MiB，另有网站和协议开销。"
                        + "短时测速受节点距离、网络和设备影响。\n\n"
                        + "网站首响\n"
                        + "每站 3 次。计时从发出请求至收到响应头，含必要的解析、建连和允许的跳转。"
                        + "至少两次成功才计为可访问，取成功样本中位数。受限或异常响应也可能有耗时。\n\n"
                        + "隐私与记录\n"
                        + "各网站和节点能看到出口 IP。最近 20 条摘要仅留在本机，可从右上角的时钟清空。"
                        + "复测会更新选中项，其他项保留原读数。")
                .setPositiveButton("知道了", null).show();
    }

    /**
     * Reads the "theme" preference from the "wifi" file: 1 selects the light set, 2 the dark set
     * with a black background and cards, anything else the default dark set.
     */
    private void palette() {
        int mode = getSharedPreferences("wifi", MODE_PRIVATE).getInt("theme", 0);
        light = mode == 1;
        bg = light ? 0xFFF2F3F3 : mode == 2 ? 0xFF000000 : 0xFF121619;
        card = light ? 0xFFFFFFFF : mode == 2 ? 0xFF101113 : 0xFF1B2023;
        ink = light ? 0xFF162328 : 0xFFF1F3F4;
        mute = light ? 0xFF536068 : 0xFFAAB1B8;
        gold = light ? 0xFF875800 : 0xFFFFCC66;
        line = light ? 0xFFD5DDDF : 0xFF323A40;
        good = light ? 0xFF117444 : 0xFF64DF9B;
        cyan = light ? 0xFF087968 : 0xFF56DCC1;
        red = light ? 0xFFA5312B : 0xFFFF8A83;
        tint = light ? 0xFFFCEAC2 : 0xFF352F22;
    }

    @Override public void onCreate(Bundle state) {
        // palette() must run first because setTheme depends on light, and setTheme must come
        // before super.onCreate for the theme to take effect.
        palette(); setTheme(light ? R.style.Day : R.style.GM); super.onCreate(state);
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        root = column(); root.setBackgroundColor(bg);
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(0); getWindow().setNavigationBarColor(0);
        if (light) {
            View decor = getWindow().getDecorView();
            // dark icons on the light status and navigation bars
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        // With drawing behind the system bars, the root pads itself by the bar and cutout insets
        // (legacy system window insets below API 30) so content stays visible.
        root.setOnApplyWindowInsetsListener((view, data) -> {
            Insets bars = Build.VERSION.SDK_INT >= 30 ? data.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout())
                    : data.getSystemWindowInsets();
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom); return data;
        });
        // visible is set before attach() so engine callbacks can reach this instance from the
        // start.
        setContentView(root); visible = new WeakReference<>(this); foreground = true;
        // Restore path: no new run is started; tab and filter come back from the bundle only when
        // recreated, and a released engine ends the screen.
        if (state != null || getIntent().getBooleanExtra("viewLast", false)) {
            SpeedEngine stored = last;
            if (stored == null) {
                Toast.makeText(this, "上次测速结果已释放，请重新测速", Toast.LENGTH_SHORT).show();
                finish(); return;
            }
            engine = stored;
            if (state != null) { group = state.getInt("group"); badOnly = state.getBoolean("filter"); }
            render(); return;
        }
        // New-run path: the overview's choice is honoured only if a default network exists, its
        // mobile flag and handle match the intent, and it still permits the approved risk; a
        // missing handle extra compares as -1.
        boolean sites = getIntent().getBooleanExtra("sitesOnly", false);
        CellRoute active = CellRoute.current(connectivity);
        boolean mobile = getIntent().getBooleanExtra("mobile", false);
        int approved = getIntent().getIntExtra("networkRisk", 0);
        if (active.network == null || active.mobile != mobile
                || active.network.getNetworkHandle() != getIntent().getLongExtra("networkHandle", -1)
                || !active.permitted(approved)) {
            Toast.makeText(this, "网络或计费状态已变更，请在概览重新确认", Toast.LENGTH_LONG).show();
            finish(); return;
        }
        String name = getIntent().getStringExtra("wifiName");
        // The engine records the route's current risk, which sameRoute() later matches against.
        attach(active.network, name, active.risk, mobile); startRun(sites);
    }

    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only tab and filter are saved; results live in the static fields.
        state.putInt("group", group); state.putBoolean("filter", badOnly);
    }

    @Override public void onConfigurationChanged(Configuration next) {
        // Rebuilds the views after a configuration change instead of letting the activity be
        // recreated.
        super.onConfigurationChanged(next); render();
    }

    @Override public void onStart() {
        super.onStart(); foreground = true;
        // Guarded by watching so the callback is registered once even if onStart repeats after a
        // stop that failed to unregister.
        if (!isFinishing() && !watching) {
            connectivity.registerDefaultNetworkCallback(watcher, uiHandler); watching = true;
        }
        // Rechecks the route after returning, since changes while stopped were not observed.
        verifyNetwork();
        if (engine != null) refreshLive();
    }

    @Override public void onStop() {
        foreground = false;
        if (watching) { connectivity.unregisterNetworkCallback(watcher); watching = false; }
        // A stopped screen aborts the run with "已中止" (aborted), which becomes the finish state.
        if (engine != null && engine.running) stopTest("已中止");
        uiHandler.removeCallbacks(draw); super.onStop();
    }

    @Override public void onDestroy() {
        // Cleared only when it still points here, because a newer instance may already have
        // replaced it.
        if (visible.get() == this) visible.clear();
        closeSheet(); uiHandler.removeCallbacksAndMessages(null); super.onDestroy();
    }

    /**
     * True only when no switch was seen and the current default route matches the attached
     * network, the engine's cellular flag and the approved risk.
     */
    private boolean sameRoute() { return !switched && engine != null && original != null
            && CellRoute.current(connectivity).matches(original, engine.cellular, approvedRisk); }

    /**
     * While running, a mismatch stops the test; while idle, the footer is refreshed for the
     * current route, and footerKey keeps that cheap when nothing changed.
     */
    private void verifyNetwork() {
        if (!foreground || engine == null) return;
        if (engine.running && !sameRoute()) networkChanged();
        if (!engine.running && footer != null) updateFooter(CellRoute.current(connectivity));
    }

    private void networkChanged() {
        if (!foreground || isFinishing() || engine == null || !engine.running) return;
        // switched is set before stopping so sameRoute() fails from here on; the partial results
        // are rendered and any detail sheet is closed before the prompt appears.
        switched = true; stopTest("网络已切换"); render(); closeSheet(); networkPrompt();
    }

    private void networkPrompt() {
        new AlertDialog.Builder(this).setTitle("网络已切换").setMessage(
                        "已保留原网络的检测结果。当前网络或计费状态有变，请重新开始检测。")
                .setNegativeButton("查看结果", null)
                .setPositiveButton("返回概览", (dlg, w) -> finish()).show();
    }

    /**
     * The route is checked both before and inside the confirmation callback, because the network
     * can change while the dialog is open. The stored name is reused only when restarting on the
     * same non-cellular network; otherwise the route describes itself with "Wi-Fi" as fallback.
     */
    private void begin(boolean sitesOnly, CellRoute route) {
        if (!foreground || engine.running) return;
        if (!CellRoute.current(connectivity).matches(route.network, route.mobile, route.risk)) {
            networkPrompt(); return;
        }
        confirmRoute(this, route, sitesOnly, () -> {
            if (!foreground || isFinishing() || engine.running) return;
            if (!CellRoute.current(connectivity).matches(route.network, route.mobile, route.risk)) {
                networkPrompt(); return;
            }
            String shown = route.description(connectivity,
                    route.network.equals(original) && !engine.cellular ? networkName : "Wi-Fi");
            attach(route.network, shown, route.risk, route.mobile); startRun(sitesOnly);
        });
    }

    private void startRun(boolean sitesOnly) {
        // On a route mismatch, a screen whose shell was never built (the first run from onCreate)
        // simply closes; otherwise the switch prompt is shown.
        if (!sameRoute()) {
            if (scroll == null) { finish(); return; } networkPrompt(); return;
        }
        closeSheet();
        // Resets the trails and labels, and sets wasRunning so changed() records this run exactly
        // once when it ends.
        download.clear(); upload.clear(); time = ""; dated = stamp();
        finishState = "已完成"; group = 0; badOnly = false; wasRunning = true;
        engine.start(sitesOnly);
        render();
    }

    /**
     * finishState is set before stopping so the end of run recorded by changed() carries this
     * reason.
     */
    private void stopTest(String reason) { finishState = reason; engine.stop(); }

    /**
     * Retests one site, or every anomalous site when index is -1, after a websites-only
     * confirmation; the route must still be the attached one and still match when the dialog is
     * accepted.
     */
    private void retry(int index) {
        if (engine.running) return;
        CellRoute route = CellRoute.current(connectivity);
        if (!sameRoute()) { networkPrompt(); return; }
        confirmRoute(this, route, true, () -> {
            if (!foreground || isFinishing() || engine.running) return;
            if (!sameRoute() || !CellRoute.current(connectivity).matches(
                    route.network, route.mobile, route.risk)) {
                networkPrompt(); return;
            }
            closeSheet(); dated = stamp();
            // Only the group assignment depends on index >= 0 (a single site moves the tab to its
            // group, e.g. site 20 selects group 2); the filter and state resets always run.
            if (index >= 0) group = index / 8; badOnly = false; finishState = "已完成"; wasRunning = true;
            if (index < 0) engine.retryBad(-1); else engine.retry(index);
            // When the engine did not start anything, wasRunning is cleared so no run gets
            // recorded.
            if (!engine.running) wasRunning = false; render();
        });
    }

    private void retryBad() { retry(-1); }

    private static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /**
     * On the running-to-idle transition it stamps the finish time and calls remember(), with
     * wasRunning cleared so this happens once. While running it samples live Mbps into the trail
     * chosen by the phase text ("下载" download, "上传" upload). Redraws are coalesced: any pending
     * draw is removed and one is posted after max(0, 160 − ms since last paint), e.g. a paint 100
     * ms ago gives a 60 ms delay.
     */
    private void changed() {
        if (engine == null) return;
        if (wasRunning && !engine.running) {
            dated = stamp(); time = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date());
            wasRunning = false; remember();
        }
        if (engine.running) {
            String phase = str(engine.phase);
            if (phase.contains("下载")) sample(download, engine.liveMbps);
            if (phase.contains("上传")) sample(upload, engine.liveMbps);
        }
        uiHandler.removeCallbacks(draw);
        if (foreground) uiHandler.postDelayed(draw, Math.max(0, 160 - (SystemClock.elapsedRealtime() - lastPaint)));
    }

    /**
     * Ignores negative or non-finite speeds. A point within 0.15 s after the previous one is
     * dropped, and beyond 256 points the oldest is removed before adding, so a trail never exceeds
     * 257 points.
     */
    private void sample(ArrayList<PointF> points, double value) {
        if (value < 0 || !Double.isFinite(value)) return;
        float x = (SystemClock.elapsedRealtime() - plotZero) / 1000f;
        if (!points.isEmpty() && x - points.get(points.size() - 1).x < .15f && x >= points.get(points.size() - 1).x) return;
        if (points.size() > 256) points.remove(0); points.add(new PointF(x, (float) value));
    }

    private int dp(float dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
    /**
     * Negative sizes pass through unscaled so -1 and -2 keep their MATCH_PARENT and WRAP_CONTENT
     * meanings, e.g. add(root, head, -1, 54) gives full width and 54dp height.
     */
    private int scale(int value) { return value >= 0 ? dp(value) : value; }
    private LinearLayout column() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    private LinearLayout row() { LinearLayout view = new LinearLayout(this); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
    private void pad(View view, int horizontal, int vertical) { view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical)); }
    private void add(LinearLayout parent, View child, int width, int height) { parent.addView(child, new LinearLayout.LayoutParams(scale(width), scale(height))); }
    private void weight(LinearLayout parent, View child, float w, int height) { parent.addView(child, new LinearLayout.LayoutParams(0, scale(height), w)); }
    /**
     * Square spacer; inside a row its width is the gap, inside a column its height.
     */
    private void gap(LinearLayout parent, int dp) { add(parent, new View(this), dp, dp); }

    private void rule(LinearLayout parent) {
        View divider = new View(this); divider.setBackgroundColor(line);
        // Full-width divider exactly one pixel tall.
        parent.addView(divider, -1, 1);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color);
        shape.setCornerRadius(dp(radius)); return shape;
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(text); view.setTextColor(color); view.setTextSize(size);
        view.setIncludeFontPadding(false); view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return view;
    }

    private TextView one(String text, int size, int color, boolean bold) {
        TextView view = label(text, size, color, bold); view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END); return view;
    }

    private void end(TextView view) { view.setGravity(Gravity.CENTER_VERTICAL | Gravity.END); }
    private void center(TextView view) { view.setGravity(Gravity.CENTER); }

    /**
     * The strong variant uses fixed colours regardless of theme; the other uses ink on card.
     */
    private TextView action(String text, boolean strong, Runnable task) {
        TextView button = one(text, 15, strong ? 0xFF251C0B : ink, true); center(button);
        button.setBackground(shape(strong ? 0xFFFFCC66 : card, 12)); click(button, task); return button;
    }

    private void click(View view, Runnable task) { view.setFocusable(true); view.setOnClickListener(v -> task.run()); }
    private String str(String value) { return value == null ? "" : value; }
    /**
     * Negative or non-finite values print as a dash; otherwise one decimal for rates (93.46 gives
     * "93.5") or none for times (12.6 gives "13"). Locale.ROOT keeps a dot as decimal separator.
     */
    private static String number(double value, boolean decimal) {
        return value < 0 || !Double.isFinite(value) ? "—"
                : String.format(Locale.ROOT, decimal ? "%.1f" : "%.0f", value);
    }
    private String ms(int value) { return value < 0 ? "—" : value + " ms"; }
    private String state(int index) { return str(engine.sites[index].state); }
    /**
     * Anomalous means a finished site whose state is neither empty, "未测" (untested) nor "可访问".
     */
    private boolean bad(int index) {
        String value = state(index);
        return !value.isEmpty() && !value.equals("未测") && !value.equals("可访问") && !engine.sites[index].testing;
    }

    /**
     * A negative filter scans all 24 sites, otherwise only one group (filter 1 covers 8 to 15);
     * errors selects anomalies instead of reachable sites.
     */
    private int count(int filter, boolean errors) {
        int total = 0;
        for (int i = 0; i < 24; i++) if ((filter < 0 || i / 8 == filter)
                && (errors ? bad(i) : state(i).equals("可访问"))) total++;
        return total;
    }

    /**
     * The websites view takes over once the phase mentions "网站" (websites) or any site has
     * finished, and for sites-only runs from the start.
     */
    private boolean webPhase() {
        return engine.sitesOnly || str(engine.phase).contains("网站") || engine.done > 0;
    }

    private String layoutKey() {
        // While measuring bandwidth the key is the phase text itself, so each phase change forces
        // a full rebuild; idle keys distinguish the filtered and normal result views.
        return engine.running ? webPhase() ? "web" : engine.phase : badOnly ? "bad" : "results";
    }

    /**
     * Skips setText when the text is unchanged, avoiding needless relayouts on each refresh.
     */
    private static void put(TextView view, String value) {
        if (view != null && !TextUtils.equals(view.getText(), value)) view.setText(value);
    }

    /**
     * Rebuilds when the layout key changed or no shell exists; otherwise updates labels in place.
     */
    private void refreshLive() {
        if (engine == null) return;
        if (!layout.equals(layoutKey()) || scroll == null) { render(); return; }
        lastPaint = SystemClock.elapsedRealtime();
        put(stampLabel, engine.running ? engine.sitesOnly ? "仅检测网站" : str(engine.node)
                : str(finishState) + "   " + str(time));
        if (!engine.running) return;
        if (webPhase()) {
            put(bodyCount, String.valueOf(engine.done));
            String attempt = "正在连接";
            for (SpeedEngine.Site site : engine.sites) if (site.testing) {
                // Attempt number is completed samples plus one, capped at 3; two finished samples
                // show "第 3 / 3 次".
                int number = 1; for (SpeedEngine.Sample sample : site.samples) if (sample != null) number++;
                attempt = site.name + "  ·  第 " + Math.min(3, number) + " / 3 次"; break;
            }
            // When every site is done the label switches to "正在汇总" (summarising).
            if (engine.done == engine.total) attempt = "正在汇总";
            put(attemptLabel, attempt); if (webBar.getProgress() != engine.done) webBar.setProgress(engine.done);
            put(availableLabel, count(-1, false) + " / 24 可访问");
            for (int i = group * 8; i < group * 8 + 8; i++) {
                SpeedEngine.Site site = engine.sites[i];
                // Untested sites show as "待检测" (pending) during a run.
                String value = site.testing ? "检测中" : site.state.equals("未测") ? "待检测" : site.state;
                put(states[i], "●  " + value);
                int color = stateColor(value); if (states[i].getCurrentTextColor() != color) states[i].setTextColor(color);
                put(millis[i], site.ms < 0 ? "—" : String.valueOf(site.ms));
            }
        } else {
            // The dial takes the new live value; the curve shares the trail list, so invalidating
            // is enough.
            liveDial.amount = engine.liveMbps; liveDial.invalidate(); liveCurve.invalidate();
            String[] value = currentRates();
            for (int i = 0; i < 4; i++) put(rates[i], value[i]);
        }
    }

    /**
     * Builds the fixed frame once: header, divider, connection row, weighted scroll body and
     * footer. Below 365dp width the header buttons get narrower slots.
     */
    private void shell() {
        int width = getResources().getConfiguration().screenWidthDp;
        boolean compact = width < 365;
        LinearLayout head = row(); pad(head, 5, 0); add(root, head, -1, 54);
        TextView back = one("←", 27, ink, false); center(back); back.setContentDescription("返回概览");
        click(back, this::finish); add(head, back, compact ? 39 : 45, -1);
        TextView title = one("网络测速", 21, ink, true);
        title.setAutoSizeTextTypeUniformWithConfiguration(13, 21, 1, 2);
        weight(head, title, 1, -1);
        add(head, utility(12, "测速记录", this::history), compact ? 40 : 46, -1);
        add(head, utility(6, "测速说明", this::help), compact ? 36 : 43, -1);
        rule(root);
        pad(connection = row(), 18, 0); add(root, connection, -1, 44);
        scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false);
        // Height 0 with weight 1 lets the scroll area take whatever the header and footer leave.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = column(); pad(body, 16, 0); scroll.addView(body);
        pad(footer = row(), 16, 8); add(root, footer, -1, 60);
    }

    /**
     * Rebuilds the body, footer and connection row for the current state. Scroll position resets
     * only when the layout kind changes, and the row arrays are nulled so refreshLive() never
     * updates views of a discarded layout.
     */
    private void render() {
        if (engine == null) return;
        String wanted = layoutKey();
        if (scroll == null) shell();
        if (!layout.equals(wanted)) scroll.scrollTo(0, 0); layout = wanted; lastPaint = SystemClock.elapsedRealtime();
        body.removeAllViews(); footer.removeAllViews(); connection.removeAllViews();
        Arrays.fill(states, null); Arrays.fill(millis, null);
        add(connection, new Instrument(this, engine.cellular ? 13 : 0, good), 18, 20);
        gap(connection, 8); weight(connection, networkLabel = one(networkName, 14, ink, false), 1, -1);
        add(connection, stampLabel = one("", 12, mute, false), -2, -1);
        // Idle shows the summary and site list, the running web phase shows progress and the site
        // list, and the running bandwidth phase shows the gauges.
        if (!engine.running || webPhase()) { if (engine.running) webProgress(); else summary(); sites(); }
        else bandwidth();
        // Clearing footerKey forces updateFooter() to rebuild; refreshLive() then fills the live
        // labels.
        footerKey = ""; updateFooter(CellRoute.current(connectivity));
        refreshLive();
    }

    /**
     * The key covers everything the footer depends on, so route callbacks only rebuild it on a
     * real change. Running shows a stop button; no network shows the route's reason; idle shows a
     * secondary button plus a wider (1.55 weight) full-test button.
     */
    private void updateFooter(CellRoute route) {
        String next = engine.running
                ? "run/" + webPhase()
                : route.network + "|" + route.risk + "|" + route.mobile + "|" + route.reason + "|" + badOnly;
        if (footerKey.equals(next)) return; footerKey = next; footer.removeAllViews();
        if (engine.running) {
            weight(footer, action(webPhase() ? "停止检测" : "停止测速", false,
                    () -> stopTest("已中止")), 1, -1);
        } else if (route.network == null) weight(footer, label(route.reason, 14, mute, false), 1, -1);
        else {
            // "复测异常" (retest anomalies) replaces "只测网站" (sites only) only when the filter is on,
            // anomalies exist and the attached route is still current.
            if (badOnly && count(-1, true) > 0 && sameRoute())
                weight(footer, action("复测异常", false, this::retryBad), 1, -1);
            else weight(footer, action("只测网站", false, () -> begin(true, route)), 1, -1);
            gap(footer, 10);
            weight(footer, action(route.button(), true, () -> begin(false, route)), 1.55f, -1);
        }
    }

    private LinearLayout card(LinearLayout parent) {
        // Rounded panel added to parent with full width and wrapped height.
        LinearLayout view = column(); pad(view, 14, 12); view.setBackground(shape(card, 16));
        add(parent, view, -1, -2); return view;
    }

    /**
     * A sites-only run gets a short notice panel; otherwise download and upload figures with
     * trails, then latency, jitter, node and any engine note.
     */
    private void summary() {
        LinearLayout panel = card(body);
        if (engine.sitesOnly) {
            add(panel, one("网站专项检测", 18, ink, true), -1, 32);
            add(panel, one("本次仅检测网站，已跳过宽带测速", 13, mute, false), -1, 25); return;
        }
        LinearLayout line = row(); add(panel, line, -1, -2);
        metric(line, "↓  下载", engine.down, cyan, download); gap(line, 18);
        metric(line, "↑  上传", engine.up, gold, upload); gap(panel, 7); rule(panel);
        LinearLayout footerLine = row(); add(panel, footerLine, -1, 34);
        weight(footerLine, one("延迟  " + number(engine.ping, false) + " ms", 13, ink, false), 1, -1);
        weight(footerLine, one("抖动  " + number(engine.jitter, false) + " ms", 13, ink, false), 1, -1);
        TextView node = one(str(engine.node), 11, mute, false); end(node);
        weight(footerLine, node, 1.2f, -1);
        if (!TextUtils.isEmpty(engine.note)) add(panel, label(engine.note, 12, gold, false), -1, -2);
    }

    private void metric(LinearLayout parent, String name, double value, int color, ArrayList<PointF> trail) {
        LinearLayout col = column(); weight(parent, col, 1, -2);
        add(col, one(name, 14, color, true), -1, 24);
        LinearLayout valueLine = row(); add(col, valueLine, -1, 45);
        TextView number = one(number(value, true), 31, ink, true);
        number.setAutoSizeTextTypeUniformWithConfiguration(16, 31, 1, 2);
        weight(valueLine, number, 1, -1); add(valueLine, one("Mbps", 11, mute, false), -2, -1);
        // An unmeasured rate (negative value) gets an empty trail; amount 0 makes the chart span
        // the whole run.
        add(col, new PlotView(false, value >= 0 ? trail : new ArrayList<>(), color, 0), -1, 22);
    }

    private void webProgress() {
        LinearLayout panel = card(body);
        add(panel, one("正在检测网站", 19, ink, true), -1, 30);
        LinearLayout progress = row(); add(panel, progress, -1, 62);
        bodyCount = one("", 38, ink, true); bodyCount.setFontFeatureSettings("tnum");
        bodyCount.setAutoSizeTextTypeUniformWithConfiguration(22, 38, 1, 2); center(bodyCount);
        add(progress, bodyCount, 49, -1); add(progress, one(" / " + engine.total, 16, mute, false), -2, -1);
        gap(progress, 6); end(attemptLabel = one("", 13, mute, false)); weight(progress, attemptLabel, 1, -1);
        webBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Max is at least 1 so a zero total still gives a valid bar.
        webBar.setMax(Math.max(1, engine.total)); webBar.setProgress(engine.done);
        webBar.setProgressTintList(ColorStateList.valueOf(cyan)); add(panel, webBar, -1, 8);
    }

    /**
     * Returns latency, download, upload and site count texts; from the active phase onward entries
     * are replaced, the active one by "测速中" (measuring) and later ones by "等待中" (waiting). During
     * download, for example, latency keeps its value, download shows measuring and upload waiting.
     */
    private String[] currentRates() {
        String[] values = new String[4];
        values[0] = number(engine.ping, false) + " ms"; values[1] = number(engine.down, true) + " Mbps";
        values[2] = number(engine.up, true) + " Mbps"; values[3] = engine.done + " / 24";
        int active = engine.phase.contains("上传") ? 2 : engine.phase.contains("下载") ? 1 : 0;
        for (int i = active; i < 3; i++) values[i] = i == active ? "测速中" : "等待中";
        return values;
    }

    /**
     * Title, dial colour and trail follow the phase: upload uses gold and the upload trail,
     * anything else cyan and the download trail.
     */
    private void bandwidth() {
        LinearLayout panel = card(body); boolean up = str(engine.phase).contains("上传");
        ArrayList<PointF> trail = up ? upload : download; double current = engine.liveMbps;
        TextView title = one(up ? "正在测试上传速度" : str(engine.phase).contains("下载")
                ? "正在测试下载速度" : "正在测量节点延迟", 18, ink, true);
        center(title); add(panel, title, -1, 30);
        add(panel, liveDial = new PlotView(true, trail, up ? gold : cyan, current), -1, 245);
        LinearLayout curve = row(); add(panel, curve, -1, 25);
        weight(curve, one(up ? "实时上传速度" : "实时下载速度", 13, ink, true), 1, -1);
        add(curve, one("最近 8 秒", 12, mute, false), -2, -1);
        // Amount 8 tells the chart to show only the last 8 seconds.
        add(panel, liveCurve = new PlotView(false, trail, up ? gold : cyan, 8), -1, 58);
        gap(body, 12);
        String[] values = currentRates();
        String[] names = {"网络延迟", "下载速度", "上传速度", "网站响应"};
        LinearLayout summary = card(body);
        for (int i = 0; i < 4; i++) {
            LinearLayout statLine = row(); add(summary, statLine, -1, 37);
            weight(statLine, one(names[i], 14, ink, false), 1, -1);
            rates[i] = one(values[i], 14, mute, false); add(statLine, rates[i], -2, -1);
            if (i < 3) rule(summary);
        }
        TextView tip = one("完成宽带测速后，自动检测网站响应", 12, mute, false); center(tip);
        add(body, tip, -1, 34);
    }

    /**
     * Header with the reachable or anomaly count; the filter switch appears only when idle, and
     * with the filter on the anomaly list replaces the tabs and rows.
     */
    private void sites() {
        gap(body, 4); LinearLayout head = row(); add(body, head, -1, 44);
        add(head, one("网站响应", 19, ink, true), -2, -1); gap(head, 9);
        weight(head, availableLabel = one(badOnly ? count(-1, true) + " 项异常"
                : count(-1, false) + " / 24 可访问", 13, mute, false), 1, -1);
        if (!engine.running) {
            Switch toggle = new Switch(this); toggle.setShowText(false); toggle.setText("仅异常 ");
            toggle.setTextSize(12); toggle.setTextColor(mute); toggle.setChecked(badOnly);
            toggle.setOnCheckedChangeListener((ignored, value) -> { badOnly = value; render(); });
            add(head, toggle, -2, -1);
        }
        if (badOnly) { errorList(); return; }
        LinearLayout segment = row(); pad(segment, 3, 3); segment.setBackground(shape(card, 12));
        add(body, segment, -1, 41);
        for (int i = 0; i < 3; i++) {
            // Per-group reachable counts appear on the tabs only when idle.
            TextView tab = one(groups[i] + (engine.running ? "" : " " + count(i, false) + "/8"),
                    13, i == group ? gold : mute, i == group); center(tab);
            if (i == group) tab.setBackground(shape(tint, 9));
            tab.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, 2);
            int next = i; click(tab, () -> { group = next; render(); });
            weight(segment, tab, 1, -1);
        }
        gap(body, 4); LinearLayout labels = row(); pad(labels, 4, 0); add(body, labels, -1, 27);
        weight(labels, one("网站 / 服务", 12, mute, false), 1.2f, -1);
        weight(labels, one("访问状态", 12, mute, false), .8f, -1);
        TextView response = one("首响 (ms)", 12, mute, false);
        end(response); weight(labels, response, .6f, -1); gap(labels, 17); rule(body);
        // Only the selected group's 8 rows are built.
        for (int i = group * 8; i < group * 8 + 8; i++) siteRow(i);
    }

    /**
     * Builds one site row and records its status and time views for refreshLive(); during a run,
     * tapping an untested or in-progress site shows a toast instead of the detail sheet.
     */
    private void siteRow(int index) {
        SpeedEngine.Site site = engine.sites[index]; LinearLayout line = row(); pad(line, 4, 0);
        add(body, line, -1, 47);
        LinearLayout name = row(); weight(line, name, 1.2f, -1);
        add(name, icon(index), 26, 26); gap(name, 7);
        weight(name, one(site.name, 14, ink, true), 1, -1);
        String value = site.testing ? "检测中" : state(index);
        if (engine.running && value.equals("未测")) value = "待检测";
        states[index] = one("●  " + value, 12, stateColor(value), false);
        weight(line, states[index], .8f, -1);
        millis[index] = one(site.ms < 0 ? "—" : String.valueOf(site.ms), 15, ink, true);
        end(millis[index]); weight(line, millis[index], .6f, -1);
        TextView chevron = one("›", 19, mute, false); end(chevron); add(line, chevron, 17, -1);
        click(line, () -> {
            if (engine.running && (site.testing || "未测".equals(site.state)))
                Toast.makeText(this, "该站点尚未测完", Toast.LENGTH_SHORT).show();
            else detail(index);
        });
        rule(body);
    }

    /**
     * Reachable is green, testing cyan, restricted or unstable gold, untested or pending muted,
     * and any other state red.
     */
    private int stateColor(String value) {
        return value.equals("可访问") ? good : value.equals("检测中") ? cyan
                : value.equals("访问受限") || value.equals("不稳定") ? gold
                : value.equals("未测") || value.equals("待检测") ? mute : red;
    }

    /**
     * Loads assets/sites/<index>.png once; when it cannot be read, a tile with the site's first
     * character is returned instead. In the light theme the image sits on a dark backing.
     */
    private View icon(int index) {
        if (icons[index] == null) {
            try (InputStream in = getAssets().open("sites/" + index + ".png")) {
                icons[index] = BitmapFactory.decodeStream(in);
            } catch (IOException ignored) { }
        }
        if (icons[index] == null) { TextView letter = one(engine.sites[index].name.substring(0, 1), 14, ink, true);
            center(letter); letter.setBackground(shape(line, 6)); return letter; }
        ImageView image = new ImageView(this);
        if (light) { image.setBackground(shape(0xFF252B30, 6)); pad(image, 2, 2); }
        image.setImageBitmap(icons[index]); image.setScaleType(ImageView.ScaleType.FIT_CENTER); return image;
    }

    /**
     * One card per anomalous site; the explanation is the detail of the first non-reachable sample
     * that has one, else a line based on ms.
     */
    private void errorList() {
        if (count(-1, true) == 0) { TextView empty = label("已检测的网站中暂无异常", 15, mute, false);
            center(empty); add(body, empty, -1, 96); return; }
        for (int i = 0; i < 24; i++) if (bad(i)) {
            SpeedEngine.Site site = engine.sites[i]; LinearLayout panel = card(body);
            LinearLayout head = row(); add(panel, head, -1, 32);
            add(head, icon(i), 27, 27); gap(head, 10); weight(head, one(site.name, 16, ink, true), 1, -1);
            add(head, one(state(i), 13, stateColor(state(i)), true), -2, -1);
            String reason = site.ms < 0 ? "未取得有效的网页首响时间。" : "网页首响 " + site.ms + " ms";
            for (SpeedEngine.Sample sample : site.samples) if (sample != null && !sample.state.equals("可访问")
                    && !TextUtils.isEmpty(sample.detail)) { reason = sample.detail; break; }
            add(panel, label(reason, 13, mute, false), -1, -2); gap(panel, 8);
            LinearLayout actionLine = row(); add(panel, actionLine, -1, 36);
            weight(actionLine, one(groups[i / 8], 12, mute, false), 1, -1);
            TextView retry = one("单独复测", 14, gold, true); int current = i;
            click(retry, () -> retry(current)); add(actionLine, retry, -2, -1);
            click(panel, () -> detail(current)); gap(body, 10);
        }
    }

    private void closeSheet() {
        if (sheet != null) { sheet.dismiss(); sheet = null; }
    }

    /**
     * Shows a bottom sheet for one site, closing any previous sheet first so only one is open. It
     * lists the median or single time, the success count out of 3, each attempt with its detail,
     * and a retest button when idle.
     */
    private void detail(int index) {
        closeSheet(); SpeedEngine.Site site = engine.sites[index];
        Dialog box = new Dialog(this); sheet = box; box.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroller = new ScrollView(this); LinearLayout column = column();
        pad(column, 20, 16); column.setBackground(shape(card, 20)); scroller.addView(column);
        LinearLayout head = row(); add(column, head, -1, 55);
        add(head, icon(index), 37, 37); gap(head, 13); LinearLayout copy = column();
        weight(head, copy, 1, -2); add(copy, one(site.name, 21, ink, true), -1, 29);
        add(copy, one(site.host, 13, mute, false), -1, 21);
        TextView close = one("×", 24, mute, false); center(close); close.setContentDescription("关闭");
        click(close, this::closeSheet); add(head, close, 42, 44); gap(column, 10); rule(column);
        add(column, one(site.testing ? "检测中" : state(index), 15, stateColor(state(index)), true), -1, 42);
        LinearLayout measured = row(); add(column, measured, -1, 48);
        weight(measured, one(ms(site.ms), 30, ink, true), 1, -1);
        // Shadows the colour field good with the count of reachable samples.
        int good = 0; for (SpeedEngine.Sample sample : site.samples) if (sample != null && "可访问".equals(sample.state)) good++;
        TextView caption = label((good > 0 ? "成功样本首响中位数" : "网页首响")
                + "\n成功 " + good + " / 3 次", 12, mute, false);
        end(caption); add(measured, caption, -2, -1); gap(column, 12); rule(column);
        add(column, one("三次检测", 16, ink, true), -1, 41);
        for (int attempt = 0; attempt < 3; attempt++) {
            SpeedEngine.Sample sample = site.samples[attempt];
            LinearLayout line = row(); add(column, line, -1, 34);
            weight(line, one("第 " + (attempt + 1) + " 次", 14, ink, false), 1, -1);
            add(line, one(sample == null ? "未测" : sample.state + "   " + ms(sample.ms), 14,
                    sample == null ? mute : stateColor(sample.state), false), -2, -1);
            if (sample != null && !TextUtils.isEmpty(sample.detail)) {
                add(column, label(sample.detail, 12, mute, false), -1, -2);
                gap(column, 6);
            }
            rule(column);
        }
        add(column, one("网页首响怎么读？", 15, ink, true), -1, 38);
        // Group 2 and a fixed set of site indices get their own caveat; every other site gets the
        // general one.
        add(column, label("从发起 HTTPS 请求到收到响应头的时间。\n"
                + (index / 8 == 2 ? "只检测首页响应，实际对话及登录需另行验证。"
                : index == 3 || index == 4 || index == 7 || index == 9 || index == 14
                ? "只检测首页响应，视频播放需另行验证。" : "只检测首页响应，登录及站内功能需另行验证。")
                , 13, mute, false), -1, -2);
        gap(column, 14);
        if (!engine.running) add(column, action("单独复测 " + site.name, true,
                () -> retry(index)), -1, 45);
        box.setContentView(scroller); Window window = box.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM); window.setLayout(-1, -2); box.show();
        // After showing, the height is capped at 88% of the root, e.g. root 2000 px allows 1760
        // px; if the root is not laid out yet the sheet keeps wrapped height.
        int maxHeight = Math.round(root.getHeight() * .88f);
        scroller.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED);
        if (maxHeight > 0) window.setLayout(-1, Math.min(maxHeight, scroller.getMeasuredHeight()));
    }

    /**
     * Draws either the semicircular gauge (dial) or a line chart of a trail. It reads the shared
     * trail list at draw time, so new samples appear on the next invalidate; amount is the dial
     * value, or for charts 8 for an 8-second window.
     */
    private class PlotView extends View {
        final boolean dial;
        final ArrayList<PointF> points;
        final int color;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        double amount;

        PlotView(boolean dial, ArrayList<PointF> points, int color, double amount) {
            super(SpeedActivity.this); this.dial = dial; this.points = points; this.color = color; this.amount = amount;
        }

        void stroke(int color, float width) {
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold) {
            paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextSize(size);
            paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(value, x, y, paint);
        }

        @Override protected void onDraw(Canvas canvas) {
            if (dial) { drawDial(canvas); return; }
            float w = getWidth(); float h = getHeight(); float axis = h - 2;
            stroke(line, dp(1)); canvas.drawLine(1, axis, w - 1, axis, paint);
            if (points.isEmpty()) return;
            float latest = points.get(points.size() - 1).x;
            // With amount 8 the window starts 8 s before the newest point, otherwise at the first
            // point.
            float min = amount == 8 ? latest - 8 : points.get(0).x;
            // The peak is at least 1 so the y scale never divides by zero; with peak 50, a 25 Mbps
            // point sits halfway up.
            float max = 1; for (PointF point : points) if (point.x >= min) max = Math.max(max, point.y);
            Path path = new Path(); boolean first = true;
            for (PointF point : points) {
                if (point.x < min) continue;
                // The span is floored at 0.01 s so a single point does not divide by zero.
                float x = 2 + (point.x - min) / Math.max(.01f, latest - min) * (w - 4);
                float y = axis - point.y / max * (h - 5);
                if (first) { path.moveTo(x, y); first = false; } else path.lineTo(x, y);
            }
            stroke(color, dp(2)); canvas.drawPath(path, paint);
        }

        /**
         * Drawn in a 330 by 245 design space, scaled uniformly to fit and centred horizontally.
         * The scale is piecewise over 0, 10, 50, 100, 300, 500, 1000 Mbps: position is the segment
         * index plus the fraction within it. For 75 Mbps the loop gives 1, then 2, then 2 + 25/50
         * = 2.5, so the arc sweeps 2.5 × 254 / 6 ≈ 106 degrees and ticks 0 to 25 light up.
         */
        void drawDial(Canvas canvas) {
            float scaleValue = Math.min(getWidth() / 330f, getHeight() / 245f);
            canvas.save(); canvas.translate((getWidth() - 330f * scaleValue) / 2f, 0);
            canvas.scale(scaleValue, scaleValue);
            RectF arc = new RectF(41, 24, 289, 272); int[] values = {0, 10, 50, 100, 300, 500, 1000};
            // Clamped to 0–1000 for positioning; a negative amount leaves the coloured arc undrawn
            // and the centre text shows a dash.
            double value = Math.max(0, Math.min(amount, 1000));
            double position = 0;
            for (int i = 1; i < values.length; i++) if (value >= values[i - 1])
                position = i - 1 + Math.min(1, (value - values[i - 1]) / (values[i] - values[i - 1]));
            stroke(line, 5); canvas.drawArc(arc, 143, 254, false, paint);
            if (amount >= 0) { stroke(color, 5); canvas.drawArc(arc, 143, (float) (position * 254 / 6), false, paint); }
            // 61 ticks over 254 degrees; every tenth is major and labelled with the matching scale
            // value.
            for (int i = 0; i <= 60; i++) {
                double angle = Math.toRadians(143 + i * 254 / 60f);
                float ux = (float) Math.cos(angle), uy = (float) Math.sin(angle);
                boolean active = i <= position * 10;
                boolean major = i % 10 == 0;
                stroke(active ? color : mute, major ? 2 : 1);
                canvas.drawLine(165 + ux * 118, 148 + uy * 118, 165 + ux * (124 - (major ? 15 : 10)), 148 + uy * (124 - (major ? 15 : 10)), paint);
                if (major) text(canvas, String.valueOf(values[i / 10]), 165 + ux * 96, 148 + uy * 96 + 4, 10, mute, false);
            }
            text(canvas, number(amount, true), 165, 156, 46, ink, true); text(canvas, "Mbps", 165, 183, 14, mute, false);
            canvas.restore();
        }
    }
}

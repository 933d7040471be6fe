/*
 * Builds the launcher screen and keeps it current. onCreate reads the saved theme, creates the
 * Radio, Survey, Peers and LeaseList helpers, and lays out one scrolling column of text lines,
 * plots and buttons. show() is the single redraw: it samples Readings from the Radio and pulls
 * status from SpeedActivity and Peers. It runs from the two-second tick, from Radio broadcasts
 * while resumed, from the helpers' callbacks and after a permission answer. onResume starts the
 * radio and the tick, and onPause stops them together with discovery and the survey. The speed
 * buttons read the current route and pass it to SpeedActivity through intent extras.
 */
package cn.obroza.wifimeter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher overview: the connected network with its signal gauge, signal trend lines of it and
 * of the other access points, traffic lines and stats, and band spectrum, refreshed every two
 * seconds while shown, and the buttons that open each part. On a fresh start it asks for the
 * location and nearby-devices permissions that the scan results, survey and discovery need.
 */
public class Overview extends Activity {
    /**
     * Request code for the startup permission request, matched in onRequestPermissionsResult.
     */
    private static final int ASK = 41;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Readings readings = new Readings();
    private Radio radio;
    private Survey survey;
    private Peers peers;
    private LeaseList leases;
    private Instrument gauge;
    private Plot trend, traffic, spectrum;
    private TextView network, others, statsLine, found, mobileLine;
    private Button last;
    private int ink, mute;
    private boolean light, foreground;
    /**
     * Refreshes before showing, so each redraw sees the latest scan. It re-posts itself every 2000
     * ms until onPause removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() { radio.refresh(); show(); ui.postDelayed(this, 2000); }
    };

    @Override
    protected void onCreate(Bundle state) {
        // 0 is dark, 1 light and 2 pure black, matching the dialog items below. setTheme must run
        // before super.onCreate for the style to take effect.
        int theme = getSharedPreferences("wifi", 0).getInt("theme", 0);
        setTheme(theme == 1 ? R.style.Day : R.style.GM);
        super.onCreate(state);
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(0);
        light = theme == 1;
        ink = theme == 1 ? Color.rgb(28, 32, 38) : Color.rgb(232, 236, 242);
        mute = theme == 1 ? Color.rgb(96, 104, 116) : Color.rgb(150, 158, 170);
        // Theme 2 shares the dark style and differs only in this black window background.
        getWindow().getDecorView().setBackgroundColor(theme == 1 ? Color.WHITE
                : theme == 2 ? Color.BLACK : Color.rgb(18, 22, 28));
        // Broadcast-driven redraws are skipped unless the activity is resumed.
        radio = new Radio(this, () -> { if (foreground) show(); });
        survey = new Survey(this, radio, this::show);
        peers = new Peers(this, this::show);
        leases = new LeaseList(this, null, this::show);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels. At density 2 this is 32 px, so the gauge becomes 256 × 192 px and each
        // plot 256 px tall at full width (-1).
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad * 2, pad, pad);
        network = text(column, 20, ink);
        gauge = new Instrument(this, 10, ink);
        gauge.track = mute;
        gauge.label = ink;
        column.addView(gauge, new LinearLayout.LayoutParams(pad * 8, pad * 6));
        trend = new Plot(this, light);
        column.addView(trend, new LinearLayout.LayoutParams(-1, pad * 8));
        others = text(column, 12, mute);
        traffic = new Plot(this, light);
        column.addView(traffic, new LinearLayout.LayoutParams(-1, pad * 8));
        statsLine = text(column, 13, mute);
        spectrum = new Plot(this, light);
        column.addView(spectrum, new LinearLayout.LayoutParams(-1, pad * 8));
        button(column, "热力图", () -> startActivity(new Intent(this, HeatMapActivity.class)));
        button(column, "测速", () -> speed(false));
        button(column, "只测网站", () -> speed(true));
        // Kept so show() can hide it when no earlier speed result exists.
        last = button(column, "上次结果", () -> startActivity(
                new Intent(this, SpeedActivity.class).putExtra("viewLast", true)));
        mobileLine = text(column, 13, mute);
        button(column, "测速历史", () -> SpeedActivity.historyFor(this, ink, mute));
        button(column, "记录测点", survey::add);
        button(column, "测点记录", survey::show);
        button(column, "发现设备", () -> peers.start(false, 30));
        button(column, "Wi-Fi 直连设备", () -> peers.start(true, 30));
        found = text(column, 13, mute);
        button(column, "租约列表", leases::show);
        button(column, "生成报告", this::report);
        button(column, "切换主题", () -> new AlertDialog.Builder(this).setTitle("主题")
                .setItems(new String[] {"深色", "浅色", "纯黑"}, (dialog, which) -> {
                    getSharedPreferences("wifi", 0).edit().putInt("theme", which).apply();
                    // recreate() reruns onCreate, which reads the new theme value.
                    recreate();
                }).show());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
        String[] needed = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES};
        // NEARBY_WIFI_DEVICES exists only from API 33; below that, only the two location
        // permissions are asked for.
        if (Build.VERSION.SDK_INT < 33) needed = Arrays.copyOf(needed, 2);
        // Asks only on a fresh start, not after recreate() or rotation. It asks for the whole set
        // once if any one permission is missing.
        if (state == null) for (String name : needed) if (checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(needed, ASK);
            break;
        }
    }

    private TextView text(LinearLayout parent, int size, int color) {
        TextView view = new TextView(this);
        view.setTextSize(size); view.setTextColor(color);
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> action.run());
        parent.addView(button);
        return button;
    }

    /** The route is read once; SpeedActivity checks again that it is still the same. */
    private void speed(boolean sitesOnly) {
        CellRoute route = CellRoute.current(getSystemService(ConnectivityManager.class));
        // With no usable route, the reason (not connected, no internet or unreadable) is shown in
        // the device line and nothing starts.
        if (route.network == null) { found.setText(route.reason); return; }
        // The tests show the runnable running at once on plain unmetered Wi-Fi and only after a
        // confirm on metered Wi-Fi. The extras carry the route's transport, risk and network
        // handle, plus a label that falls back to the SSID or "Wi-Fi".
        SpeedActivity.confirmRoute(this, route, sitesOnly, () -> startActivity(
                new Intent(this, SpeedActivity.class).putExtra("sitesOnly", sitesOnly)
                        .putExtra("mobile", route.mobile).putExtra("networkRisk", route.risk)
                        .putExtra("networkHandle", route.network.getNetworkHandle())
                        .putExtra("wifiName", route.description(
                                getSystemService(ConnectivityManager.class),
                                radio.ssid.isEmpty() ? "Wi-Fi" : radio.ssid))));
    }

    private void report() {
        // Insertion order is the order in which the report sections are offered.
        LinkedHashMap<String, List<String>> groups = new LinkedHashMap<>();
        groups.put("网络测速", SpeedActivity.reportLines());
        groups.put("测点记录", survey.lines());
        groups.put("租约列表", leases.lines());
        Reports.show(this, groups);
    }

    private void show() {
        // Sampled before drawing, so the lines include this refresh.
        readings.sample(radio);
        network.setText(radio.connected ? (radio.ssid.isEmpty() ? "Wi-Fi" : radio.ssid) + " · "
                + radio.rssi + " dBm · " + Instrument.grade(radio.rssi) : "未连接 Wi-Fi");
        // -127 is the same empty value that Radio uses when disconnected.
        gauge.rssi = radio.connected ? radio.rssi : -127;
        gauge.invalidate();
        // samples[0] is the connected signal and samples 1 and 2 are traffic down and up. The
        // first is copied into a new list so that adding the other access points does not change
        // Readings.
        ArrayList<float[]> lines = new ArrayList<>(readings.samples.subList(0, 1));
        lines.addAll(readings.other.values());
        int[] colors = new int[lines.size()];
        colors[0] = Color.rgb(31, 111, 235);
        int next = 1;
        // keySet and values of the same map iterate in the same order, so colour i belongs to line
        // i.
        for (String bssid : readings.other.keySet()) colors[next++] = Plot.color(bssid, light);
        trend.lines(lines, colors, false, false);
        others.setText(String.join("   ", readings.names.values()));
        traffic.lines(readings.samples.subList(1, 3), null, true, false);
        statsLine.setText(readings.stats() + "   ↓ " + readings.rate(1) + "   ↑ " + readings.rate(2));
        // 5180 MHz gives 5, 5925 and above gives 6, and 0 (disconnected) falls to 2.
        int band = radio.freq >= 5925 ? 6 : radio.freq >= 4900 ? 5 : 2;
        spectrum.spectrum(band, radio.aps, false);
        last.setVisibility(SpeedActivity.hasLast() ? View.VISIBLE : View.GONE);
        String[] mobile = SpeedActivity.lastMobile();
        mobileLine.setText(mobile == null ? "" : String.join(" · ", mobile));
        // peers.direct picks Wi-Fi Direct devices over network services; each row is the key
        // followed by its value map's values.
        StringBuilder rows = new StringBuilder(peers.status);
        for (Map.Entry<String, LinkedHashMap<String, String>> device
                : (peers.direct ? peers.devices : peers.services).entrySet())
            rows.append('\n').append(device.getKey()).append(' ').append(device.getValue().values());
        found.setText(rows);
    }

    @Override protected void onResume() { super.onResume(); foreground = true; radio.start(); ui.post(tick); }

    /**
     * foreground is cleared first so a late Radio callback does not redraw; every watcher started
     * while shown is stopped here.
     */
    @Override protected void onPause() { foreground = false; ui.removeCallbacks(tick); radio.stop(); peers.stop(); survey.stop(); super.onPause(); }

    /**
     * Peers is closed only here; onPause merely stops discovery.
     */
    @Override protected void onDestroy() { peers.close(); super.onDestroy(); }

    @Override public void onRequestPermissionsResult(int request, String[] names, int[] grants) {
        super.onRequestPermissionsResult(request, names, grants);
        // Grants are not inspected; the refresh and redraw pick up whatever is now allowed.
        if (request == ASK) { radio.refresh(); show(); }
    }

    @Override protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        // Every activity result is handed to Reports.result with its request code.
        Reports.result(this, request, code, data);
    }
}

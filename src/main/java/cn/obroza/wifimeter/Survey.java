/*
 * Runs an on-site Wi-Fi survey: the user names a spot, and the signal of the connected network is
 * read six times, two seconds apart, through Radio and stored as a JSON point in private
 * preferences. add opens the naming dialog, and startSampling shows a progress dialog and
 * schedules sample on the main looper. sample reschedules itself until six readings are taken or
 * the network changes; then stop ends the session and the point is saved. show, point and lines
 * read the stored array back, keep points with six samples and rank them by mean signal, while
 * every write goes through commit.
 */
package cn.obroza.wifimeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Survey {
    /**
     * Sets both the size of the reading buffer and the filter in sorted: stored points whose
     * samples array has any other length are not listed.
     */
    private static final int SAMPLES = 6;
    /**
     * Checked before the naming dialog opens and again just before a finished session is saved.
     */
    private static final int LIMIT = 100;
    /**
     * Milliseconds between readings, so the first reading comes 2 s after the progress dialog
     * shows and the sixth at 12 s.
     */
    private static final int INTERVAL = 2000;

    private final Activity activity;
    private final Radio radio;
    private final Runnable changed;
    private final SharedPreferences prefs;
    /**
     * Posting to the main looper makes sample run on the UI thread, where it may update the dialog
     * views.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One fixed Runnable instance, so removeCallbacks in stop cancels whichever reading is
     * pending.
     */
    private final Runnable tick = this::sample;
    /**
     * Reused by every session; count indexes into it and is reset to 0 before each one starts.
     */
    private final int[] samples = new int[SAMPLES];

    /**
     * Non-null only while a sampling session is active; add and sample use it as that flag.
     */
    private AlertDialog progress;
    private TextView state;
    private ProgressBar bar;
    /**
     * name, ssid, bssid and freq are captured when sampling starts, and every later reading must
     * match the network fields.
     */
    private String name;
    private String ssid;
    private String bssid;
    private int freq;
    private int count;

    Survey(Activity activity, Radio radio, Runnable changed) {
        this.activity = activity;
        this.radio = radio;
        this.changed = changed;
        prefs = activity.getSharedPreferences("site-survey", Activity.MODE_PRIVATE);
    }

    /**
     * The whole list lives as one JSON string under "points"; a missing key gives an empty array,
     * and a parse failure is rethrown as IllegalStateException so callers catch one unchecked
     * type.
     */
    private JSONArray load() {
        try {
            return new JSONArray(prefs.getString("points", "[]"));
        } catch (JSONException error) {
            throw new IllegalStateException("测点数据损坏", error);
        }
    }

    /**
     * Reports 0 instead of failing when the stored list cannot be parsed.
     */
    int size() {
        try {
            return load().length();
        } catch (IllegalStateException error) {
            return 0;
        }
    }

    /**
     * Saving, deleting one point and clearing all go through here; apply writes asynchronously,
     * then the owner is told through changed.
     */
    private void commit(JSONArray points) {
        prefs.edit().putString("points", points.toString()).apply();
        changed.run();
    }

    /**
     * Toasts are skipped once the activity is finishing or destroyed.
     */
    private void tip(String text) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    private LinearLayout column() {
        float density = activity.getResources().getDisplayMetrics().density;
        // Converts 20 dp to pixels, rounding by adding 0.5 before truncation: density 2.75 gives
        // 55.5, stored as 55, and vertical padding is half of that.
        int padding = (int) (20 * density + 0.5f);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, padding / 2);
        return layout;
    }

    void add() {
        // Ignored while a session runs, so a second start cannot overwrite the captured network or
        // reset count mid-session.
        if (progress != null) {
            return;
        }
        try {
            // When the list is full, it is opened instead so the user can delete points.
            if (load().length() >= LIMIT) {
                tip("已保存 100 个测点，请先删除不再需要的记录");
                show();
                return;
            }
        } catch (IllegalStateException error) {
            tip("无法读取已有测点，请先检查本机存储");
            return;
        }

        LinearLayout body = column();
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("例如：会议室 · 后排靠窗");
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        body.addView(input);
        TextView note = new TextView(activity);
        note.setText("请在测点保持手机位置和朝向，约 12 秒内读取 6 次当前连接的信号。系统可能连续返回相同读数。");
        body.addView(note);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("添加现场测点")
                .setView(body)
                .setNegativeButton("取消", null)
                .setPositiveButton("开始采样", null)
                .create();
        // The click listener is replaced after the dialog shows because the builder's positive
        // button always dismisses; this way an empty name or a failed check returns early and
        // leaves the dialog open.
        dialog.setOnShowListener(created -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    String value = input.getText().toString().trim();
                    if (value.isEmpty()) {
                        input.setError("请输入房间或测点名称");
                        return;
                    }
                    // Refreshing first makes issue judge current readings, and the captured values
                    // below come from this same refresh.
                    radio.refresh();
                    String problem = issue();
                    if (problem != null) {
                        tip(problem);
                        return;
                    }
                    dialog.dismiss();
                    name = value;
                    ssid = radio.ssid;
                    bssid = radio.bssid;
                    freq = radio.freq;
                    count = 0;
                    startSampling();
                }));
        dialog.show();
    }

    /**
     * Returns the first problem as a message, or null when a reading can be taken; used both
     * before starting and on every reading.
     */
    private String issue() {
        if (!radio.connected) {
            return "当前未连接 Wi-Fi，本次无法采样";
        }
        if (radio.ssid == null || radio.ssid.isEmpty()
                || radio.bssid == null || radio.bssid.isEmpty()) {
            return "系统未提供网络名称或接入点标识，请检查精确位置权限和定位开关后重试";
        }
        // RSSI must lie strictly between -127 and 0: -60 passes, while -127 or 0 is rejected;
        // frequency must be positive.
        if (radio.freq <= 0 || radio.rssi <= -127 || radio.rssi >= 0) {
            return "系统暂未提供有效的频率或信号读数，请稍后重试";
        }
        return null;
    }

    private void startSampling() {
        LinearLayout body = column();
        TextView target = new TextView(activity);
        target.setText(name + "\n" + ssid + " · " + freq + " MHz");
        body.addView(target);
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // With the maximum equal to SAMPLES, setProgress(count) fills the bar exactly at the last
        // reading.
        bar.setMax(SAMPLES);
        body.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        state = new TextView(activity);
        state.setText("准备读取第 1 次信号，请保持位置。");
        body.addView(state);

        progress = new AlertDialog.Builder(activity)
                .setTitle("现场采样")
                .setView(body)
                .setNegativeButton("取消采样", (dialog, which) -> stop())
                .create();
        // The session can end through the cancel button, or through back-key cancellation, which
        // the cancel listener turns into stop; touching outside is disabled.
        progress.setCanceledOnTouchOutside(false);
        progress.setOnCancelListener(dialog -> stop());
        progress.show();
        // The first reading is taken after one interval, not immediately.
        main.postDelayed(tick, INTERVAL);
    }

    private void sample() {
        // A tick arriving after stop returns here, because state and bar have already been
        // cleared.
        if (progress == null) {
            return;
        }
        radio.refresh();
        String problem = issue();
        // SSID must match exactly, while BSSID is compared ignoring case; any mismatch drops the
        // whole session rather than saving partial samples.
        if (problem != null || !ssid.equals(radio.ssid)
                || !bssid.equalsIgnoreCase(radio.bssid) || freq != radio.freq) {
            stop();
            tip(problem != null
                    ? problem + "。本次记录已取消"
                    : "网络、接入点或频率已变化，本次记录已取消");
            return;
        }

        int reading = radio.rssi;
        // Post-increment stores into slots 0 to 5; count never exceeds SAMPLES because
        // rescheduling ends once it reaches it.
        samples[count++] = reading;
        state.setText("已采集 " + count + " / " + SAMPLES + " 次　当前 " + reading + " dBm");
        bar.setProgress(count);
        if (count < SAMPLES) {
            main.postDelayed(tick, INTERVAL);
            return;
        }
        // stop clears only the dialog fields and the pending tick, so name, ssid, bssid, freq and
        // samples are still valid for the save below.
        stop();
        try {
            JSONArray points = load();
            if (points.length() >= LIMIT) {
                tip("测点已满，本次未保存");
                return;
            }
            // The random id is what deletion matches on; time is epoch milliseconds, later
            // formatted by stamp.
            JSONObject point = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("name", name)
                    .put("time", System.currentTimeMillis())
                    .put("ssid", ssid)
                    .put("bssid", bssid)
                    .put("freq", freq);
            JSONArray values = new JSONArray();
            // The readings are copied into a new JSONArray, so the next session reusing samples
            // does not change the saved point.
            for (int value : samples) {
                values.put(value);
            }
            point.put("samples", values);
            points.put(point);
            commit(points);
            new AlertDialog.Builder(activity)
                    .setTitle(name + " · 采样完成")
                    .setMessage(details(point))
                    .setPositiveButton("完成", null)
                    .setNeutralButton("全部测点", (dialog, which) -> show())
                    .show();
        } catch (JSONException | IllegalStateException error) {
            tip("测点保存失败，请检查本机存储");
        }
    }

    void stop() {
        main.removeCallbacks(tick);
        AlertDialog current = progress;
        progress = null;
        state = null;
        bar = null;
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
    }

    private static String stamp(JSONObject point) {
        // A new formatter is made on each call; the date is shown in the device's default time
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return format.format(new Date(point.optLong("time")));
    }

    /**
     * Reads samples without a null check, so it must receive a point that has them: the one just
     * built or one passed through sorted.
     */
    private static String details(JSONObject point) {
        Stats stats = new Stats(point);
        return stamp(point) + "\n"
                + point.optString("ssid") + " · " + point.optInt("freq") + " MHz\n"
                + "接入点 " + point.optString("bssid")
                + "\n\n平均 " + stats.number() + " dBm · " + stats.level()
                + "\n最强 " + stats.max + " dBm　最弱 " + stats.min + " dBm"
                + "\n6 次读数（dBm）\n" + point.optJSONArray("samples").toString()
                + "\n\n" + stats.advice();
    }

    /**
     * Drops entries that are not objects or lack exactly six samples, then sorts by mean,
     * strongest first, with ties newest first; means of -60.0 and -70.0 put the -60.0 point first.
     */
    private List<JSONObject> sorted() {
        JSONArray points = load();
        List<JSONObject> result = new ArrayList<>(points.length());
        for (int index = 0; index < points.length(); index++) {
            JSONObject point = points.optJSONObject(index);
            JSONArray values = point == null ? null : point.optJSONArray("samples");
            if (values != null && values.length() == SAMPLES) {
                result.add(point);
            }
        }
        result.sort((left, right) -> {
            int byMean = Double.compare(new Stats(right).mean, new Stats(left).mean);
            return byMean == 0 ? Long.compare(right.optLong("time"), left.optLong("time")) : byMean;
        });
        return result;
    }

    /**
     * Gives one text block per point in the same ranked order; unreadable storage yields a single
     * message line instead of an exception.
     */
    List<String> lines() {
        List<String> lines = new ArrayList<>();
        try {
            for (JSONObject point : sorted()) {
                Stats stats = new Stats(point);
                lines.add(point.optString("name") + " · " + stats.level()
                        + " · 平均 " + stats.number() + " dBm（最强 " + stats.max
                        + " / 最弱 " + stats.min + " dBm）\n"
                        + stamp(point) + " · " + point.optString("ssid")
                        + " · " + point.optInt("freq") + " MHz · " + point.optString("bssid")
                        + "\n6 次采样 · " + stats.advice());
            }
        } catch (IllegalStateException error) {
            lines.add("测点记录暂时无法读取");
        }
        return lines;
    }

    void show() {
        List<JSONObject> points;
        try {
            points = sorted();
        } catch (IllegalStateException error) {
            tip("测点记录暂时无法读取");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(points.isEmpty() ? "现场测点" : "现场测点 · 按平均信号从强到弱")
                .setPositiveButton("关闭", null)
                .setNeutralButton("添加测点", (dialog, which) -> add());
        if (points.isEmpty()) {
            builder.setMessage("还没有现场记录。请到要检查的位置，添加测点并保持手机静止。");
        } else {
            String[] labels = new String[points.size()];
            for (int index = 0; index < points.size(); index++) {
                JSONObject point = points.get(index);
                Stats stats = new Stats(point);
                labels[index] = (index + 1) + ". " + point.optString("name")
                        + "　" + stats.number() + " dBm · " + stats.level()
                        + "\n" + point.optString("ssid") + " · " + point.optInt("freq") + " MHz";
            }
            // The lambdas capture this same list, so the tapped index maps to the point whose
            // label was shown.
            builder.setItems(labels, (dialog, which) -> point(points.get(which)))
                    .setNegativeButton("清空记录", (dialog, which) -> new AlertDialog.Builder(activity)
                            .setTitle("清空全部测点？")
                            .setMessage("将删除本机保存的 " + points.size() + " 条测点记录。")
                            .setNegativeButton("取消", (ignored, item) -> show())
                            .setPositiveButton("清空", (ignored, item) -> {
                                // Clearing writes an empty array, then reopens the now empty list.
                                commit(new JSONArray());
                                show();
                            })
                            .show());
        }
        builder.show();
    }

    private void point(JSONObject point) {
        new AlertDialog.Builder(activity)
                .setTitle(point.optString("name"))
                .setMessage(details(point))
                .setPositiveButton("返回", (dialog, which) -> show())
                .setNegativeButton("删除测点", (dialog, which) -> new AlertDialog.Builder(activity)
                        .setTitle("删除这个测点？")
                        .setMessage(point.optString("name") + "\n" + stamp(point))
                        .setNegativeButton("取消", (ignored, item) -> point(point))
                        .setPositiveButton("删除", (ignored, item) -> {
                            try {
                                // Deletion reloads from storage and removes the first entry with
                                // the same id; when none matches, the array is written back
                                // unchanged.
                                JSONArray points = load();
                                for (int index = 0; index < points.length(); index++) {
                                    JSONObject each = points.optJSONObject(index);
                                    if (each != null && point.optString("id").equals(
                                            each.optString("id"))) {
                                        points.remove(index);
                                        break;
                                    }
                                }
                                commit(points);
                                show();
                            } catch (IllegalStateException error) {
                                tip("删除失败，请重试");
                            }
                        })
                        .show())
                .show();
    }

    /**
     * Mean, weakest and strongest reading of one point's samples.
     */
    private static final class Stats {
        final double mean;
        final int min;
        final int max;

        Stats(JSONObject point) {
            JSONArray values = point.optJSONArray("samples");
            int total = 0;
            // Starting at 0 and -127, the bounds that issue rejects, lets any accepted reading
            // replace them: readings -60, -62, -58 give min -62 and max -58.
            int low = 0;
            int high = -127;
            for (int index = 0; index < values.length(); index++) {
                int value = values.optInt(index);
                total += value;
                low = Math.min(low, value);
                high = Math.max(high, value);
            }
            // Divides by the array length, which sorted holds at six; a total of -372 gives -62.0.
            mean = (double) total / values.length();
            min = low;
            max = high;
        }

        String number() {
            return String.format(Locale.CHINA, "%.1f", mean);
        }

        String level() {
            // Tiers are at -55, -67 and -75 dBm: a mean of -62.0 lands in the second tier, and
            // exactly -55.0 in the first.
            if (mean >= -55) {
                return "极佳";
            }
            if (mean >= -67) {
                return "良好";
            }
            if (mean >= -75) {
                return "一般";
            }
            return "较弱";
        }

        String advice() {
            // A spread of 12 dB or more overrides the mean: max -50 and min -63 give 13, so the
            // fluctuation advice shows even for a strong point; any mean below -67 gets the last
            // advice.
            if (max - min >= 12) {
                return "同点读数波动较大，保持手机朝向再测一轮，并对比附近测点。";
            }
            if (mean >= -55) {
                return "此处接收信号较强，可选作当前网络的对照点。";
            }
            if (mean >= -67) {
                return "此处接收信号良好，可继续测量相邻房间或常用座位。";
            }
            return "建议在靠门处或更接近接入点的位置复测，比较墙体遮挡对信号的影响。";
        }
    }
}

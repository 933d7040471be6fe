/*
 * Runs one discovery session at a time on the main thread, either Wi-Fi Direct peer discovery or
 * DNS-SD browsing over a fixed list of service types, and publishes results as ordered maps of
 * label-to-value rows plus a status line. start tears down any earlier session through release,
 * which bumps a generation counter, and captures the new value as a token. Each acting callback
 * runs on or is posted to the main handler and checks active(token) first, so results from an
 * ended session are dropped. A session ends through finish (timeout, stop or error), which frees
 * system resources and writes a count into status. close ends everything permanently, and every
 * change is signalled through the changed callback.
 */
package cn.obroza.wifimeter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Main-thread-only peer discovery over either Wi-Fi Direct or DNS-SD services. */
public final class Peers {
    /**
     * Each pair is a DNS-SD service type followed by the category label copied into its rows;
     * startServices opens one browser per pair.
     */
    private static final String[][] TYPES = {
        {"_ipp._tcp", "网络打印"}, {"_ipps._tcp", "加密打印"}, {"_googlecast._tcp", "Google Cast"},
        {"_airplay._tcp", "AirPlay 投屏"}, {"_raop._tcp", "无线音频"}, {"_hap._tcp", "智能家居"},
        {"_spotify-connect._tcp", "Spotify Connect"}, {"_smb._tcp", "文件共享"}};
    private final Activity activity;
    private final Runnable changed;
    /**
     * Keyed by display name plus service type; rows are mutated in place by resolution and loss,
     * so holders of a row see later changes.
     */
    public final LinkedHashMap<String, LinkedHashMap<String, String>> services = new LinkedHashMap<>();
    /**
     * Keyed by device name plus address; a later peer list overwrites rows with the same key, and
     * rows are only cleared when a new Wi-Fi Direct session starts.
     */
    public final LinkedHashMap<String, LinkedHashMap<String, String>> devices = new LinkedHashMap<>();
    public String status = "点按开始发现";
    public boolean busy;
    /**
     * Records which map the current or last session filled, so finish counts the right one.
     */
    public boolean direct;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<Browser> browsers = new ArrayList<>();
    private final ArrayDeque<Job> queue = new ArrayDeque<>();
    private NsdManager nsd;
    private WifiP2pManager wifi;
    private WifiP2pManager.Channel channel;
    private BroadcastReceiver receiver;
    /**
     * Incremented by every release; a callback whose captured token no longer matches belongs to
     * an ended session.
     */
    private int generation;
    /**
     * Once set by close, start refuses to run and update stops notifying.
     */
    private boolean closed;
    /**
     * True while one resolveService call is outstanding; resolveNext uses it to keep resolutions
     * strictly one at a time.
     */
    private boolean resolving;
    private final Runnable timeout = () -> finish("发现结束");

    public Peers(Activity activity, Runnable changed) { this.activity = activity; this.changed = changed; }
    /**
     * A callback may act only while a session is running, the object is not closed, and no release
     * has happened since its token was captured.
     */
    private boolean active(int token) { return busy && !closed && token == generation; }
    private void update() { if (!closed && changed != null) changed.run(); }

    public void start(boolean directMode, int durationSeconds) {
        // Calls from other threads are re-posted so every field is only touched on the main
        // thread; the same guard opens stop and close.
        if (Looper.myLooper() != main.getLooper()) { main.post(() -> start(directMode, durationSeconds)); return; }
        if (closed) return;
        // Ends any previous session first; its generation bump invalidates callbacks still in
        // flight from it.
        release();
        direct = directMode;
        (directMode ? devices : services).clear();
        busy = true;
        status = directMode ? "正在发现 Wi-Fi Direct 设备" : "正在查找局域网公告服务";
        // The timeout is armed before discovery starts so even a session that never reports ends;
        // a duration of 0 is raised to 1, giving 1000 ms.
        main.postDelayed(timeout, Math.max(1, durationSeconds) * 1000L);
        // Read after release so the token matches only this session.
        int token = generation;
        try {
            if (directMode) startDirect(token); else startServices(token);
        } catch (SecurityException denied) {
            // A SecurityException, including one rethrown by startServices, is reported as a
            // permission problem.
            finish("请检查附近设备、定位或本地网络权限");
        } catch (RuntimeException failed) {
            finish("系统暂时无法启动发现，请稍后重试");
        }
        // Skipped when startup already called finish, because finish released the session and has
        // notified already.
        if (active(token)) update();
    }

    public void stop() {
        if (Looper.myLooper() != main.getLooper()) { main.post(this::stop); return; }
        if (busy) finish("已停止发现");
    }

    public void close() {
        if (Looper.myLooper() != main.getLooper()) { main.post(this::close); return; }
        // Set before release so the release cannot be followed by another notification or restart.
        closed = true;
        release();
    }

    private void finish(String message) {
        // Makes finish idempotent: the timeout, stop and error paths may race, and only the first
        // one writes the status.
        if (!busy) return;
        release();
        // Example: a services session that found 3 rows reports the message, a separator and 3
        // with the service unit.
        int count = (direct ? devices : services).size();
        status = message + " · " + count + (direct ? " 台设备" : " 项服务");
        update();
    }

    private void release() {
        // Also clears busy, so any callback still queued from this session fails active().
        generation++;
        busy = false;
        main.removeCallbacks(timeout);
        for (Browser browser : browsers) browser.stop();
        browsers.clear();
        queue.clear();
        resolving = false;
        if (receiver != null) {
            // Each teardown step swallows runtime failures so one failed step cannot leave the
            // rest of the session's resources held.
            try { activity.unregisterReceiver(receiver); } catch (RuntimeException ignored) {}
            receiver = null;
        }
        if (channel != null) {
            // Peer discovery is stopped before the channel is closed, since stopping needs a live
            // channel.
            try { wifi.stopPeerDiscovery(channel, null); } catch (RuntimeException ignored) {}
            try { channel.close(); } catch (RuntimeException ignored) {}
            channel = null;
        }
    }

    private void startDirect(int token) {
        wifi = activity.getSystemService(WifiP2pManager.class);
        if (wifi == null) { finish("此设备未提供 Wi-Fi Direct"); return; }
        // The channel listener fires when the system drops the channel; only a still-current
        // session is ended by it.
        channel = wifi.initialize(activity, main.getLooper(), () -> {
            if (active(token)) finish("Wi-Fi Direct 系统通道已关闭");
        });
        if (channel == null) { finish("Wi-Fi Direct 通道不可用"); return; }
        // Peer changes trigger a fresh read of the peer list; a broadcast that Wi-Fi Direct is
        // disabled ends the session.
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (!active(token)) return;
                if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(intent.getAction())) readDevices(token);
                else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(intent.getAction())
                        && intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                            == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                    finish("请打开 WLAN 并确认设备支持 Wi-Fi Direct");
                }
            }
        };
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // On API 33 and above the receiver is registered as not exported, so only system
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(receiver, filter);
        // Success only means discovery began, so the current list is read at once; later changes
        // arrive through the receiver.
        wifi.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override public void onSuccess() { if (active(token)) readDevices(token); }
            @Override public void onFailure(int reason) {
                if (active(token)) finish(reason == WifiP2pManager.P2P_UNSUPPORTED ? "此设备不支持 Wi-Fi Direct"
                    : reason == WifiP2pManager.BUSY ? "Wi-Fi Direct 正忙，请稍后重试"
                    : "请确认 WLAN、定位和附近设备权限已开启");
            }
        });
    }

    /**
     * Requests the current peer list and merges each peer into devices as a row of cleaned fields.
     */
    private void readDevices(int token) {
        try {
            wifi.requestPeers(channel, peers -> {
            // The listener runs on the main looper the channel was initialized with, so it can
            // touch devices directly.
            if (!active(token) || peers == null) return;
            for (WifiP2pDevice peer : peers.getDeviceList()) {
                String name = clean(peer.deviceName);
                if (name.isEmpty()) name = "未命名对等设备";
                String address = clean(peer.deviceAddress);
                // Peers without an address fall back to the name alone, so two unnamed peers
                // without addresses share one row.
                String key = address.isEmpty() ? name : name + " · " + address;
                LinkedHashMap<String, String> row = new LinkedHashMap<>();
                row.put("设备名称", name);
                put(row, "对等设备地址", address);
                put(row, "主要设备类型", peer.primaryDeviceType);
                put(row, "次要设备类型", peer.secondaryDeviceType);
                // Any status outside the four listed maps to unavailable.
                row.put("发现状态", peer.status == WifiP2pDevice.AVAILABLE ? "可用"
                    : peer.status == WifiP2pDevice.CONNECTED ? "已连接"
                    : peer.status == WifiP2pDevice.INVITED ? "已邀请"
                    : peer.status == WifiP2pDevice.FAILED ? "失败" : "不可用");
                devices.put(key, row);
            }
            // Notifies even when the list is empty, so the view refreshes after each read.
            update();
        });
        } catch (SecurityException denied) {
            finish("请授权附近设备或定位权限");
        } catch (RuntimeException failed) {
            finish("系统暂时无法读取对等设备");
        }
    }

    /**
     * Starts a browser for every type; a type whose start throws a non-security error is skipped,
     * while a SecurityException propagates to start.
     */
    private void startServices(int token) {
        nsd = activity.getSystemService(NsdManager.class);
        if (nsd == null) { finish("此设备未提供局域网服务发现"); return; }
        for (String[] type : TYPES) {
            Browser browser = new Browser(token, type[0], type[1]);
            try {
                nsd.discoverServices(type[0], NsdManager.PROTOCOL_DNS_SD, browser);
                browsers.add(browser);
            } catch (SecurityException denied) { throw denied; } catch (RuntimeException ignored) {}
        }
        // Only types whose start call did not throw are kept, so an empty list means no browser
        // was ever started.
        if (browsers.isEmpty()) finish("局域网服务发现不可用，请检查 WLAN 和本地网络权限");
    }

    /**
     * Takes the next queued service and resolves it unless a resolution is already running;
     * resolved calls back here to drain the queue.
     */
    private void resolveNext(int token) {
        if (!active(token) || resolving) return;
        Job job = queue.poll();
        if (job == null) return;
        // Set before the call so a re-entrant resolveNext from another found service waits its
        // turn.
        resolving = true;
        try {
            // Both outcomes are posted to the main handler so the shared rows and queue are only
            // changed on the main thread.
            nsd.resolveService(job.info, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo info, int error) {
                    main.post(() -> resolved(token, job, null));
                }
                @Override public void onServiceResolved(NsdServiceInfo info) {
                    main.post(() -> resolved(token, job, info));
                }
            });
        } catch (RuntimeException failed) {
            // A call that throws is treated like a failed resolution so the resolving flag is
            // cleared and the queue keeps moving.
            main.post(() -> resolved(token, job, null));
        }
    }

    /**
     * Writes resolved address, port and selected TXT attributes into the job's row, then starts
     * the next queued resolution.
     */
    private void resolved(int token, Job job, NsdServiceInfo info) {
        // A stale result leaves the flag alone because release already reset it for the new
        // session.
        if (!active(token)) return;
        resolving = false;
        // A service reported lost while it waited keeps its departed status and receives no
        // details.
        if (!"已离开".equals(job.row.get("状态"))) {
        if (info == null) job.row.put("状态", "已发现，地址暂不可用");
        else try {
            StringBuilder addresses = new StringBuilder();
            // API 34 and above can report several host addresses, which are joined with an
            // enumeration comma; older levels give one host.
            if (Build.VERSION.SDK_INT >= 34) {
                for (InetAddress address : info.getHostAddresses()) {
                    if (addresses.length() > 0) addresses.append("、");
                    addresses.append(address.getHostAddress());
                }
            } else if (info.getHost() != null) addresses.append(info.getHost().getHostAddress());
            put(job.row, "本地地址", addresses.toString());
            if (info.getPort() > 0) job.row.put("公告端口", String.valueOf(info.getPort()));
            // Null keys or values are skipped; several keys map to the same model label, so the
            // last one met wins.
            for (Map.Entry<String, byte[]> entry : info.getAttributes().entrySet()) {
                String key = entry.getKey();
                byte[] value = entry.getValue();
                if (key == null || value == null) continue;
                String text = new String(value, StandardCharsets.UTF_8);
                if ("md".equalsIgnoreCase(key) || "model".equalsIgnoreCase(key)
                        || "ty".equalsIgnoreCase(key) || "am".equalsIgnoreCase(key)
                        || "usb_mdl".equalsIgnoreCase(key)) put(job.row, "公告型号", text);
                else if ("fn".equalsIgnoreCase(key)) put(job.row, "显示名称", text);
                else if ("note".equalsIgnoreCase(key)) put(job.row, "位置备注", text);
                else if ("usb_mfg".equalsIgnoreCase(key)) put(job.row, "制造商", text);
            }
            // Only reached when no step above threw; any runtime failure marks the row as partly
            // detailed instead.
            job.row.put("状态", "已解析");
        } catch (RuntimeException failed) { job.row.put("状态", "已发现，部分详情不可用"); }
        }
        update();
        // Drains the queue one service at a time.
        resolveNext(token);
    }

    /**
     * Returns an empty string for null, otherwise the value with control and format characters
     * turned into spaces, trimmed and cut to its first 180 characters.
     */
    private static String clean(String value) {
        if (value == null) return "";
        value = value.replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim();
        return value.length() > 180 ? value.substring(0, 180) : value;
    }
    private static String display(String value) {
        value = clean(value);
        return value.isEmpty() ? "未命名服务" : value;
    }
    /**
     * Adds the cleaned value only when something remains, so blank fields never appear as rows.
     */
    private static void put(Map<String, String> row, String key, String value) {
        value = clean(value);
        if (!value.isEmpty()) row.put(key, value);
    }
    /**
     * Pairs a found service with the row that its resolution will fill.
     */
    private static class Job {
        final NsdServiceInfo info;
        final LinkedHashMap<String, String> row;
        Job(NsdServiceInfo info, LinkedHashMap<String, String> row) { this.info = info; this.row = row; }
    }
    /**
     * One DNS-SD discovery listener per service type, tied to the session token it was started
     * under.
     */
    private final class Browser implements NsdManager.DiscoveryListener {
        final int token; final String type; final String category;
        Browser(int token, String type, String category) { this.token = token; this.type = type; this.category = category; }
        /**
         * Used by release and on failure; a stop for a listener the system no longer tracks is
         * ignored.
         */
        void stop() { try { nsd.stopServiceDiscovery(this); } catch (RuntimeException ignored) {} }
        /**
         * Drops the failed type; when it was the last browser the session ends, otherwise the
         * status notes that some types are unavailable.
         */
        @Override public void onStartDiscoveryFailed(String serviceType, int error) {
            main.post(() -> {
                if (!active(token)) return;
                browsers.remove(this);
                stop();
                if (browsers.isEmpty()) finish("局域网服务发现不可用，请检查本地网络权限");
                else { status = "正在查找服务 · 部分类型暂不可用"; update(); }
            });
        }
        @Override public void onStopDiscoveryFailed(String serviceType, int error) {}
        /**
         * If the session ended before the start was confirmed, discovery is stopped again so it
         * does not keep running unowned.
         */
        @Override public void onDiscoveryStarted(String serviceType) {
            main.post(() -> { if (!active(token)) stop(); });
        }
        @Override public void onDiscoveryStopped(String serviceType) {}
        /**
         * The type suffix keeps services with the same name but different types in separate rows.
         */
        String key(NsdServiceInfo info) { return display(info.getServiceName()) + " · " + type; }
        /**
         * Adds a row for a new service and queues its resolution.
         */
        @Override public void onServiceFound(NsdServiceInfo info) {
            main.post(() -> {
                if (!active(token) || info == null) return;
                String key = key(info);
                LinkedHashMap<String, String> existing = services.get(key);
                // A duplicate report of a present service is ignored, but a service previously
                // marked departed gets a fresh row and is resolved again.
                if (existing != null && !"已离开".equals(existing.get("状态"))) return;
                LinkedHashMap<String, String> row = new LinkedHashMap<>();
                row.put("服务名称", display(info.getServiceName()));
                row.put("服务类别", category);
                row.put("服务类型", type);
                row.put("状态", "已发现");
                services.put(key, row);
                queue.add(new Job(info, row));
                resolveNext(token);
                update();
            });
        }
        /**
         * Lost services keep their row and are only marked departed, so the list still shows them.
         */
        @Override public void onServiceLost(NsdServiceInfo info) {
            main.post(() -> {
                if (!active(token) || info == null) return;
                LinkedHashMap<String, String> row = services.get(key(info));
                if (row != null) { row.put("状态", "已离开"); update(); }
            });
        }
    }
}

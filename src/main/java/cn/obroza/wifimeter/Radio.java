/*
 * Holds the device's current Wi-Fi state in plain fields that callers read after each refresh().
 * refresh() is the single path that fills them: sampleConnection() sets the connection and
 * permission fields, then the scan results are copied into new Ap objects. aps is replaced by a
 * fresh list each time, never changed in place, so a caller holding the old list keeps a stable
 * snapshot. start() and stop() are guarded by watching. Each start asks for one scan whose results
 * arrive through the registered receiver.
 */
package cn.obroza.wifimeter;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Wi-Fi state read from the system: the connection, the permission and location switches,
 * and the scanned access points. start() watches the Wi-Fi broadcasts and runs changed on the
 * main thread after each refresh.
 */
final class Radio {
    /** One scanned access point; seen is on the SystemClock.elapsedRealtime clock in ms. */
    static final class Ap {
        String ssid = "", bssid = "";
        /**
         * center2 is nonzero only for 80+80 MHz channels; width is in MHz.
         */
        int rssi = -127, freq, center, center2, width = 20;
        long seen;
    }

    /**
     * permitted means fine location is granted; location means the system location switch is on.
     */
    boolean connected, permitted, location;
    String ssid = "", bssid = "", iface = "";
    int rssi = -127, freq;
    /**
     * Starts immutable and empty; refresh() swaps in a new list.
     */
    List<Ap> aps = Collections.emptyList();

    private final Activity activity;
    private final Runnable changed;
    private final WifiManager wifi;
    private boolean watching;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            refresh(); changed.run();
        }
    };

    Radio(Activity activity, Runnable changed) {
        this.activity = activity; this.changed = changed;
        wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
    }

    void start() {
        // Prevents a second registration; stop() is guarded the same way, because unregistering
        // twice throws.
        if (watching) return;
        IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(receiver, filter);
        watching = true;
        // Fills the fields at once instead of waiting for the first broadcast.
        refresh(); changed.run();
        // Scan requests may be refused or throttled; results, if any, come back as
        // SCAN_RESULTS_AVAILABLE and trigger refresh().
        try { if (wifi != null) wifi.startScan(); } catch (RuntimeException ignored) { }
    }

    void stop() {
        if (!watching) return;
        watching = false;
        activity.unregisterReceiver(receiver);
    }

    void sampleConnection() {
        permitted = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        LocationManager lm = activity.getSystemService(LocationManager.class);
        location = lm != null && lm.isLocationEnabled();
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // Either an assigned network id or a completed supplicant handshake counts as connected.
        connected = info != null && (info.getNetworkId() != -1
                || info.getSupplicantState() == SupplicantState.COMPLETED);
        if (!connected) {
            // Resets to the same blanks the fields start with, so a disconnect leaves no stale
            // values.
            ssid = ""; bssid = ""; rssi = -127; freq = 0; iface = ""; return;
        }
        String name = info.getSSID();
        if (name == null || WifiManager.UNKNOWN_SSID.equals(name)) name = "";
        // The platform wraps UTF-8 SSIDs in quotes: "\"Office\"" becomes Office. A lone quote is
        // kept because the length must be at least 2.
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) name = name.substring(1, name.length() - 1);
        ssid = name;
        String mac = info.getBSSID();
        // Android reports this fixed address in place of the real BSSID when it is withheld, so it
        // is stored as empty.
        bssid = mac == null || "02:00:00:00:00:00".equals(mac) ? "" : mac;
        rssi = info.getRssi(); freq = info.getFrequency();
        iface = "";
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        try {
            // Takes the first Wi-Fi network that has an interface name. A null manager or a
            // platform error lands in the catch and leaves iface empty.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                LinkProperties link = cm.getLinkProperties(n);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && link != null && link.getInterfaceName() != null) {
                    iface = link.getInterfaceName(); break;
                }
            }
        } catch (RuntimeException ignored) { }
    }

    void refresh() {
        sampleConnection();
        List<Ap> found = new ArrayList<>();
        try {
            List<ScanResult> results = wifi == null ? null : wifi.getScanResults();
            if (results != null) for (ScanResult r : results) {
                Ap ap = new Ap();
                ap.ssid = r.SSID == null ? "" : r.SSID;
                ap.bssid = r.BSSID == null ? "" : r.BSSID;
                ap.rssi = r.level; ap.freq = r.frequency; ap.center = r.centerFreq0;
                // centerFreq1 is used only for 80+80 MHz; other widths have a single centre.
                ap.center2 = r.channelWidth == ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ ? r.centerFreq1 : 0;
                ap.width = width(r.channelWidth);
                // ScanResult.timestamp is microseconds since boot, so 5,000,000 becomes 5000 ms on
                // the elapsedRealtime clock.
                ap.seen = r.timestamp / 1000;
                found.add(ap);
            }
        } catch (SecurityException ignored) { }
        aps = found;
    }

    /**
     * Maps platform width codes to MHz; 20 MHz and unknown codes give 20.
     */
    private static int width(int code) {
        switch (code) {
            case ScanResult.CHANNEL_WIDTH_40MHZ: return 40;
            case ScanResult.CHANNEL_WIDTH_80MHZ: case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ: return 80;
            case ScanResult.CHANNEL_WIDTH_160MHZ: return 160;
            case ScanResult.CHANNEL_WIDTH_320MHZ: return 320;
            default: return 20;
        }
    }
}

package cn.obroza.wifimeter;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * A snapshot of the default network route. risk is a cost level: 0 plain unmetered Wi-Fi or
 * cable, plus 1 when metered, 2 over a VPN and 4 on cellular; a route is permitted while its
 * risk stays within the level the user approved.
 */
final class CellRoute {
    final Network network;
    final boolean mobile;
    final int risk;
    final String reason;
    private final NetworkCapabilities caps;

    private CellRoute(Network network, NetworkCapabilities caps, String reason) {
        this.network = network; this.caps = caps; this.reason = reason;
        mobile = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        risk = network == null ? 0 : (metered() ? 1 : 0) + (vpn() ? 2 : 0) + (mobile ? 4 : 0);
    }

    /** Reads the active network; any failure gives a route without a network. */
    static CellRoute current(ConnectivityManager cm) {
        try {
            Network active = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
            if (active == null || caps == null) return new CellRoute(null, null, "未连接网络");
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                return new CellRoute(null, caps, "当前网络无法访问互联网");
            return new CellRoute(active, caps, "");
        } catch (RuntimeException e) {
            return new CellRoute(null, null, "无法读取网络状态");
        }
    }

    boolean vpn() {
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN));
    }

    boolean metered() {
        return caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    boolean cable() {
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    boolean permitted(int approvedRisk) { return network != null && risk <= approvedRisk; }

    boolean matches(Network other, boolean mobile, int approvedRisk) {
        return network != null && network.equals(other) && this.mobile == mobile
                && permitted(approvedRisk);
    }

    String button() { return mobile ? "用手机网络测速" : "开始测速"; }

    String description(ConnectivityManager cm, String fallback) {
        if (vpn()) return "VPN";
        if (cable()) return "有线网络";
        if (mobile) return "手机网络";
        return fallback;
    }
}

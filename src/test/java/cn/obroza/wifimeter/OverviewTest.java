/*
 * Robolectric tests that drive Overview through its buttons and dialogs. They also supply static
 * helpers shared with HeatMapTest: wifi() fakes a connection, find() and allText() search and read
 * the view tree, and has() checks bitmap pixels. The connection and scan state is set on the
 * shadows before the activity is built, so onCreate and onResume read it. Tests move time by
 * idling the main looper, which runs the two-second tick and delayed work. PeerRadio replaces the
 * Wi-Fi Direct manager's shadow so that peer discovery returns one device.
 */
package cn.obroza.wifimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
    /**
     * Sets up the fake connection before building, so the first refresh already sees it.
     */
    private static Overview connected(String ssid, int rssi) {
        wifi(ssid, rssi);
        return Robolectric.buildActivity(Overview.class).setup().get();
    }

    /** Connects Robolectric's WifiManager to ssid on 5180 MHz, with location and nearby devices granted. */
    static void wifi(String ssid, int rssi) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:01");
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setFrequency(5180);
        // A network id other than -1 together with a COMPLETED supplicant state makes Radio treat
        // the device as connected.
        shadowOf(info).setNetworkId(3);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /**
     * Depth-first; a TextView, and so a Button, matches on its exact text, and any other view on
     * its content description, which is how plots are found.
     */
    static View find(View root, String text) {
        CharSequence shown = root instanceof TextView ? ((TextView) root).getText() : root.getContentDescription();
        if (shown != null && text.equals(shown.toString())) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Each TextView adds its text and a newline in depth-first order, so tests can match adjacent
     * lines such as "\nNext door ...\n".
     */
    static String allText(View root) {
        StringBuilder out = new StringBuilder();
        if (root instanceof TextView) out.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            out.append(allText(((ViewGroup) root).getChildAt(i)));
        return out.toString();
    }

    @Test public void showsTheConnectedNetworkFromWifiManager() {
        Overview overview = connected("Office", -58);
        String shown = allText(overview.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Office · -58 dBm · " + Instrument.grade(-58)));
    }

    @Test public void meteredRouteAsksBeforeTheSpeedTest() {
        Overview overview = connected("Cafe", -70);
        // Leaving out NOT_METERED makes the route metered, risk 1, which needs a confirm.
        wifiRoute(overview, false);
        find(overview.getWindow().getDecorView(), "测速").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("使用计费 Wi-Fi 测速？", shadowOf(dialog).getTitle().toString());
        // Nothing may start before the user accepts.
        assertNull(shadowOf(overview).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets any work posted by the accept run before the started intent is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(SpeedActivity.class.getName(),
                shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void plainWifiStartsTheSpeedTestWithoutAsking() {
        Overview overview = connected("Home", -50);
        wifiRoute(overview, true);
        // Clears dialogs from setup, so a null below means this tap opened none.
        ShadowAlertDialog.reset();
        find(overview.getWindow().getDecorView(), "只测网站").performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(overview).getNextStartedActivity().getBooleanExtra("sitesOnly", false));
    }

    /**
     * INTERNET keeps the network in CellRoute, NOT_VPN keeps vpn() false and the Wi-Fi transport
     * keeps mobile false. Only unmetered decides between risk 0 and risk 1.
     */
    private static void wifiRoute(Overview overview, boolean unmetered) {
        ConnectivityManager cm = overview.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Advances the main looper's clock and runs every post due within it.
     */
    private static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /**
     * Returns the latest dialog's view, which may be one left over from an earlier tap, or null if
     * none was ever shown.
     */
    private static View tap(Overview overview, String label) {
        find(overview.getWindow().getDecorView(), label).performClick();
        idle(10);
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    private static EditText edit(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The timestamp is in microseconds like the platform's, so Radio's division by 1000 gives the
     * current elapsedRealtime in ms.
     */
    private static ScanResult ap(String ssid, String bssid, int level, int freq) {
        ScanResult result = new ScanResult();
        result.SSID = ssid; result.BSSID = bssid; result.level = level; result.frequency = freq;
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        return result;
    }

    /** Pastes text into the lease list's import dialog; returns the list dialog's view. */
    private static View lease(Overview overview, String text) {
        View list = tap(overview, "租约列表");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        AlertDialog paste = ShadowAlertDialog.getLatestAlertDialog();
        edit(paste.getWindow().getDecorView()).setText(text);
        paste.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        return list;
    }

    @Test public void heatMapButtonOpensTheMap() {
        Overview overview = connected("Home", -50);
        tap(overview, "热力图");
        assertEquals(HeatMapActivity.class.getName(),
                shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
    }

    /** Whether any pixel inside left, top, right, bottom is color, or any colour but transparent when color is 0. */
    static boolean has(Bitmap image, int color, int left, int top, int right, int bottom) {
        for (int x = left; x < Math.min(right, image.getWidth()); x++) for (int y = top; y < Math.min(bottom, image.getHeight()); y++)
            if (color == 0 ? image.getPixel(x, y) != 0 : image.getPixel(x, y) == color) return true;
        return false;
    }

    /**
     * Draws the view at its laid-out size; the tests that read pixels from it run in NATIVE
     * graphics mode.
     */
    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overviewShowsGaugeGradeTracksTrafficAndStatsFromTheScanResults() {
        wifi("Lab", -61);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                ap("Lab", "aa:bb:cc:dd:ee:01", -61, 5180), ap("Next door", "aa:bb:cc:dd:ee:02", -75, 5200),
                ap("Old", "aa:bb:cc:dd:ee:03", -80, 2437)));
        // Traffic is zero at the start. After the raise, one 2000 ms tick sees 204800 B, about 100
        // KB/s down, and 40960 B, about 20 KB/s up. The regex allows a small spread around those
        // figures.
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        Overview overview = Robolectric.buildActivity(Overview.class).setup().get();
        idle(2500);
        ShadowTrafficStats.setTotalRxBytes(204800);
        ShadowTrafficStats.setTotalTxBytes(40960);
        idle(2000);
        View root = overview.getWindow().getDecorView();
        String shown = allText(root);
        assertTrue(shown, shown.contains("\nNext door · ee:02   Old · ee:03\n")
                && shown.matches("(?s).*\n均值 -61   最低 -61   最高 -61 dBm   ↓ (9\\d|100)\\.\\d KB/s   ↑ (19|20)\\.\\d KB/s\n.*"));
        // Only the 5180 and 5200 MHz entries fall in the 5 GHz band; 2437 MHz does not.
        assertTrue(find(root, "5 GHz信道图，2 个接入点") != null && find(root, "上下行流量趋势") != null);
        View trend = find(root, "无线信号强度趋势");
        Bitmap lines = drawn(trend);
        // Both neighbouring access points must appear in their own Plot.color.
        assertTrue(has(lines, Plot.color("aa:bb:cc:dd:ee:02", false), 0, 0, lines.getWidth(), lines.getHeight())
                && has(lines, Plot.color("aa:bb:cc:dd:ee:03", false), 0, 0, lines.getWidth(), lines.getHeight()));
        // The gauge is the sibling just before the trend plot, as laid out in onCreate.
        View gauge = (View) trend.getParent();
        gauge = ((ViewGroup) gauge).getChildAt(((ViewGroup) gauge).indexOfChild(trend) - 1);
        // The grade text sits on the 110-unit grid around x 35..75, y 66..82, clear of the ticks and arcs.
        float unit = Math.min(gauge.getWidth(), gauge.getHeight()) / 110f, left = (gauge.getWidth() - 110 * unit) / 2;
        assertTrue(has(drawn(gauge), 0, (int) (left + 35 * unit), (int) (66 * unit), (int) (left + 75 * unit), (int) (82 * unit)));
    }

    @Test public void overviewAsksForLocationAndNearbyDevicesThenSurveysSixReadings() {
        wifi("Lab", -61);
        String[] needed = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES};
        // Denying all three makes onCreate ask. The three-item match below holds only at SDK 33 or
        // above, where the nearby-devices permission is kept.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(needed);
        Overview overview = Robolectric.buildActivity(Overview.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(overview).getLastRequestedPermission();
        assertEquals(Arrays.asList(needed), Arrays.asList(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(needed);
        // A zero-filled array means PERMISSION_GRANTED for every entry.
        overview.onRequestPermissionsResult(asked.requestCode, needed, new int[3]);
        edit(tap(overview, "记录测点")).setText("会议室");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 13 s of looper time is given for the sampling started by the survey dialog.
        idle(13000);
        assertEquals("会议室 · 采样完成", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tap(overview, "测点记录");
        String item = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString();
        // The row starts with its index, name and -61 dBm, and ends with the SSID and frequency.
        assertTrue(item, item.startsWith("1. 会议室　-61") && item.endsWith("Lab · 5180 MHz"));
    }

    @Test public void discoveryShowsTheResolvedServices() throws Exception {
        Overview overview = connected("Home", -50);
        tap(overview, "发现设备");
        ShadowNsdManager nsd = Shadow.extract(overview.getSystemService(NsdManager.class));
        NsdServiceInfo printer = new NsdServiceInfo();
        printer.setServiceName("Printer");
        printer.setServiceType("_ipp._tcp");
        // Reports the printer as found, then resolves it after setting the host and port, as NSD
        // would.
        nsd.getDiscoveryListeners("_ipp._tcp").get(0).onServiceFound(printer);
        idle(10);
        printer.setHost(InetAddress.getByName("192.168.1.30"));
        printer.setPort(631);
        nsd.getResolveListeners(printer).get(0).onServiceResolved(printer);
        // Lets the discovery period lapse, matching the 30 that Overview passes to peers.start, so
        // the status reads as finished.
        idle(30000);
        String shown = allText(overview.getWindow().getDecorView());
        assertTrue(shown, shown.contains("发现结束 · 1 项服务\nPrinter · _ipp._tcp [Printer, 网络打印, _ipp._tcp, 已解析, 192.168.1.30, 631]"));
    }

    /** Robolectric's WifiP2pManager has no peer discovery; this one, set for all tests in robolectric.properties, finds a single printer. */
    @Implements(WifiP2pManager.class)
    public static class PeerRadio extends ShadowWifiP2pManager {
        /**
         * Reports success at once so discovery goes on to ask for the peer list.
         */
        @Implementation protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            listener.onSuccess();
        }
        /**
         * Returns one AVAILABLE device, which Overview lists as 可用.
         */
        @Implementation protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
            WifiP2pDevice printer = new WifiP2pDevice();
            printer.deviceName = "DIRECT-Printer";
            printer.deviceAddress = "02:11:22:33:44:55";
            printer.status = WifiP2pDevice.AVAILABLE;
            listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(printer))));
        }
    }

    @Test public void wifiDirectDiscoveryListsThePeers() {
        Overview overview = connected("Home", -50);
        tap(overview, "Wi-Fi 直连设备");
        idle(30000);
        String shown = allText(overview.getWindow().getDecorView());
        assertTrue(shown, shown.contains("发现结束 · 1 台设备\nDIRECT-Printer · 02:11:22:33:44:55 [DIRECT-Printer, 02:11:22:33:44:55, 可用]"));
    }

    @Test public void leaseListImportsPastedLeases() {
        Overview overview = connected("Home", -50);
        // The second line, "noise", does not form a lease, so one lease is counted.
        View list = lease(overview, "客厅电视,192.168.1.20,02:12:34:56:78:9A\nnoise");
        assertTrue(allText(list), allText(list).contains("共 1 条租约"));
    }

    @Test public void reportWritesTheChosenSectionsToAFile() throws Exception {
        Overview overview = connected("Home", -50);
        lease(overview, "客厅电视,192.168.1.20,02:12:34:56:78:9A");
        String choices = allText(tap(overview, "生成报告"));
        // The sections are listed in the insertion order of Overview's LinkedHashMap.
        assertTrue(choices, choices.contains("网络测速\n测点记录\n租约列表"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Chooses the second entry of the dialog that follows, then polls up to 500 × 10 ms for a
        // finished .html file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File folder = new File(overview.getFilesDir(), "wifi-reports");
        // The draft shares the folder until it is moved to its final .html name.
        File[] reports = null;
        for (int i = 0; i < 500 && (reports == null || reports.length == 0); i++) {
            Thread.sleep(10);
            reports = folder.listFiles((dir, name) -> name.endsWith(".html"));
        }
        String html = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        // The lease name appears in the report while its MAC is replaced by the hidden marker.
        assertTrue(html, html.contains("客厅电视") && html.contains("〔MAC 已隐藏〕"));
    }

    @Test public void themeChoiceIsSavedAndApplied() {
        Overview overview = connected("Home", -50);
        tap(overview, "切换主题");
        // Item 1 is 浅色, which is saved as theme 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, overview.getSharedPreferences("wifi", 0).getInt("theme", 0));
        // A freshly built activity reads the saved value and applies the Day style, which must
        // report itself as light.
        android.content.res.TypedArray light = Robolectric.buildActivity(Overview.class).setup().get()
                .getTheme().obtainStyledAttributes(new int[] {android.R.attr.isLightTheme});
        assertTrue(light.getBoolean(0, false));
    }
}

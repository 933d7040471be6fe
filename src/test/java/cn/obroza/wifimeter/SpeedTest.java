/*
 * Drives SpeedActivity end to end against a SpeedServer on local port 443 and inspects the
 * SpeedEngine it holds. plainWifi marks the active network as unmetered Wi-Fi and builds the
 * launch extras. start optionally brings the server up, launches the activity and pulls its
 * private engine by reflection. finish pumps the main looper until the engine stops running. The
 * server lives in a field so the @After hook stops it after each test. Tests vary whether the
 * server runs, whether only sites are probed and whether the network changes mid-run, then check
 * the engine's figures, note, site states and dialogs.
 */
package cn.obroza.wifimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import server.SpeedServer;

/** Runs SpeedActivity against the speed server stand-in, reached through the hosts file. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTest {
    /** Robolectric's Network can't resolve names; this resolves them with the JVM, so the hosts file (set for all tests in robolectric.properties). */
    @Implements(Network.class)
    public static class HostsNetwork extends ShadowNetwork {
        @Implementation protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }

    /**
     * Stays null when a test runs without a server; otherwise it holds port 443 until stopServer
     * runs.
     */
    private SpeedServer server;

    /**
     * Runs after each test, pass or fail, so the next test can bind port 443 again.
     */
    @After public void stopServer() { if (server != null) server.stop(); }

    /**
     * Both variants carry Wi-Fi transport, internet and not-VPN; a metered network differs only by
     * lacking NOT_METERED.
     */
    private static NetworkCapabilities wifi(boolean metered) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        if (!metered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        return caps;
    }

    /** Makes the active network plain Wi-Fi and gives the extras that the overview gives SpeedActivity for it. */
    static Intent plainWifi(boolean sitesOnly) {
        // CellRoute.current is called only after the active network's capabilities are set, so it
        // reads the unmetered Wi-Fi; its mobile flag, risk and network handle go straight into the
        // extras.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi(false));
        CellRoute route = CellRoute.current(cm);
        return new Intent(RuntimeEnvironment.getApplication(), SpeedActivity.class)
                .putExtra("sitesOnly", sitesOnly).putExtra("mobile", route.mobile)
                .putExtra("networkRisk", route.risk).putExtra("networkHandle", route.network.getNetworkHandle())
                .putExtra("wifiName", "Home");
    }

    private SpeedEngine start(boolean serving, boolean sitesOnly) throws Exception {
        // With serving false no server is bound, so every request the engine makes fails to
        // connect.
        if (serving) server = new SpeedServer(System.getProperty("javax.net.ssl.trustStore"), "changeit", 443);
        SpeedActivity activity = Robolectric.buildActivity(SpeedActivity.class, plainWifi(sitesOnly)).setup().get();
        // engine is a private field of SpeedActivity read by reflection; renaming it makes
        // getDeclaredField throw NoSuchFieldException in every test here.
        java.lang.reflect.Field field = SpeedActivity.class.getDeclaredField("engine");
        field.setAccessible(true);
        return (SpeedEngine) field.get(activity);
    }

    private static void finish(SpeedEngine engine) throws InterruptedException {
        // Waits at most 6000 rounds of 10 ms, about 60 seconds, leaving as soon as running goes
        // false; each round runs posted main-looper work and sleeps so network threads progress in
        // real time.
        for (int i = 0; i < 6000 && engine.running; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10);
        }
        assertFalse("still running", engine.running);
    }

    @Test public void fullTestMeasuresTheStandInAndReachesEverySite() throws Exception {
        SpeedEngine engine = start(true, false);
        finish(engine);
        // Unmeasured figures stay negative, so a full run needs a non-negative ping and positive
        // download and upload figures.
        assertTrue(engine.ping >= 0 && engine.down > 0 && engine.up > 0);
        // The LCL part matches the cf-meta-colo and cf-ray headers that SpeedServer adds to every
        // response.
        assertEquals("Cloudflare · LCL", engine.node);
        // Each probed site must end in the reachable state; the host is the assertion message so a
        // failing site is named.
        for (SpeedEngine.Site site : engine.sites) assertEquals(site.host, "可访问", site.state);
    }

    @Test public void sitesOnlyLeavesTheBandwidthUnmeasured() throws Exception {
        SpeedEngine engine = start(true, true);
        finish(engine);
        // In sites-only mode all three bandwidth figures keep their negative unmeasured value
        // while the first site is still probed.
        assertTrue(engine.ping < 0 && engine.down < 0 && engine.up < 0);
        assertEquals("可访问", engine.sites[0].state);
    }

    @Test public void stoppedServerFailsEachRequestWithoutACrash() throws Exception {
        // No server is started, so connections to port 443 are refused; the run must still end,
        // with the failure text in the note and on the first site.
        SpeedEngine engine = start(false, false);
        finish(engine);
        assertTrue(engine.ping < 0 && engine.down < 0);
        assertTrue(engine.note, engine.note.contains("连接失败"));
        assertEquals("连接失败", engine.sites[0].state);
    }

    @Test public void switchedDefaultNetworkStopsTheRun() throws Exception {
        SpeedEngine engine = start(true, false);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Marking the active network metered after launch changes its capabilities mid-run; finish
        // then expects the engine to stop, and the latest dialog must carry the network-switched
        // title.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi(true));
        finish(engine);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络已切换", shadowOf(prompt).getTitle().toString());
    }

    @Test public void overviewOpensTheLastResultAndTheHistory() throws Exception {
        // A finished sites-only run leaves a result behind for the freshly built Overview to
        // offer.
        finish(start(true, true));
        OverviewTest.wifi("Home", -50);
        Overview overview = Robolectric.buildActivity(Overview.class).setup().get();
        View last = OverviewTest.find(overview.getWindow().getDecorView(), "上次结果");
        assertEquals(View.VISIBLE, last.getVisibility());
        last.performClick();
        // The click must start an activity with viewLast set to true; the history dialog is then
        // expected to list the finished run's row.
        assertTrue(shadowOf(overview).getNextStartedActivity().getBooleanExtra("viewLast", false));
        OverviewTest.find(overview.getWindow().getDecorView(), "测速历史").performClick();
        String rows = OverviewTest.allText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(rows, rows.contains("24/24 可访问"));
    }
}

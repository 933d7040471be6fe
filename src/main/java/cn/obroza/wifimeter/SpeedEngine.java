/*
 * Measures a network link in two stages: an optional bandwidth stage that takes latency, jitter,
 * download and upload rates from the speed endpoint, then a site stage that probes each listed
 * host three times over HTTPS and classifies how reachable it is. Display fields are changed on
 * the main looper, where workers hand results through post, which drops events whose Run is no
 * longer current and then fires onChanged. Each start, retry or retryBad creates a fresh Run, and
 * cancel retires the old one by disconnecting its tracked connections, so late results from old
 * workers are ignored. Request ties each connection to a deadline timer and a route check, and
 * close shuts both executors down, after which start does nothing.
 */
package cn.obroza.wifimeter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

final class SpeedEngine {
    /**
     * Base URL for every latency and transfer probe; edgeRequest appends the path and a
     * cache-busting query.
     */
    private static final String EDGE = "https://speed.cloudflare.com/";
    /**
     * summarize and retryBad compare states with equals, so webSample must return exactly these
     * two labels for reachable and gated outcomes.
     */
    private static final String OK = "可访问", LIMITED = "访问受限";

    /**
     * One probe outcome: ms is -1 when no response time was taken and code is -1 when no HTTP
     * status arrived.
     */
    static final class Sample {
        final String state, detail; final int ms, code;
        Sample(String state, String detail, int ms, int code) {
            this.state = state; this.detail = detail; this.ms = ms; this.code = code;
        }
    }

    /**
     * Per-host result shown to the UI; samples fills in as each of the three probes finishes, and
     * clear resets everything before a rerun.
     */
    static final class Site {
        final String name, host;
        String state = "未测";
        int ms = -1;
        boolean testing;
        final Sample[] samples = new Sample[3];
        Site(String n, String h) { name = n; host = h; }
        void clear() { testing = false; state = "未测"; ms = -1; Arrays.fill(samples, null); }
    }

    /**
     * Read by the UI after each onChanged call; -1 in any speed or time field means no value yet.
     */
    String phase = "准备就绪", node = "Cloudflare", note = "";
    double down = -1, up = -1, ping = -1, jitter = -1, liveMbps = -1;
    /**
     * done counts sites summarized in the current run and total is how many were scheduled; the
     * run completes when they meet.
     */
    int done, total;
    boolean sitesOnly, running, cellular;
    /**
     * retryBad depends on this order and size: 24 entries in three groups of 8, so index i belongs
     * to group i / 8.
     */
    final Site[] sites = {
        new Site("百度", "www.baidu.com"), new Site("微信", "weixin.qq.com"),
        new Site("淘宝", "www.taobao.com"), new Site("哔哩哔哩", "www.bilibili.com"),
        new Site("抖音", "www.douyin.com"), new Site("知乎", "www.zhihu.com"),
        new Site("微博", "weibo.com"), new Site("腾讯视频", "v.qq.com"),
        new Site("Google", "www.google.com"), new Site("YouTube", "www.youtube.com"),
        new Site("X", "x.com"), new Site("GitHub", "github.com"),
        new Site("维基百科", "www.wikipedia.org"), new Site("Instagram", "www.instagram.com"),
        new Site("Netflix", "www.netflix.com"), new Site("Telegram", "telegram.org"),
        new Site("ChatGPT", "chatgpt.com"), new Site("Gemini", "gemini.google.com"),
        new Site("Claude", "claude.ai"), new Site("Grok", "grok.com"),
        new Site("DeepSeek", "chat.deepseek.com"), new Site("豆包", "www.doubao.com"),
        new Site("通义千问", "www.qianwen.com"), new Site("Kimi", "www.kimi.com")
    };

    private final ConnectivityManager cm;
    private final Network link;
    private final Runnable onChanged;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Three threads, so at most three site probes, or the bandwidth task plus two probes, run at
     * once; further tasks wait in the queue.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * Runs the per-request deadline disconnects and the disconnects issued by cancel, keeping both
     * off the caller's thread.
     */
    private final ScheduledThreadPoolExecutor timers = new ScheduledThreadPoolExecutor(2);
    private final int approvedRisk;
    /**
     * Identity of the live run; workers compare against it to learn they were cancelled or
     * replaced.
     */
    private volatile Run current;
    /**
     * Never reset once set, so after the route is lost every later connected() and checkRoute call
     * fails for this engine.
     */
    private volatile boolean linkLost;
    private boolean closed;
    private Runnable onLinkLost;

    SpeedEngine(Context ctx, Network link, int approvedRisk, boolean cellular, Runnable onChanged) {
        cm = ctx.getSystemService(ConnectivityManager.class); this.link = link;
        this.approvedRisk = approvedRisk; this.cellular = cellular; this.onChanged = onChanged;
        // Cancelled deadline timers leave the queue at once, and pending timers are dropped when
        // close shuts the pool down.
        timers.setRemoveOnCancelPolicy(true);
        timers.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }
    void onLinkLost(Runnable r) { onLinkLost = r; }
    /**
     * The route test is delegated to CellRoute with the bound network, the cellular flag and
     * approvedRisk.
     */
    private boolean connected() {
        return !linkLost && CellRoute.current(cm)
                .matches(link, cellular, approvedRisk);
    }
    /**
     * A stale run returns false with no side effects. On a lost route the flag is set and the main
     * thread runs the onLinkLost handler, or stop when none is set, unless the run was replaced
     * before that post ran.
     */
    private boolean checkRoute(Run run) {
        if (current != run) return false;
        if (connected()) return true;
        linkLost = true;
        ui.post(() -> {
            if (current != run) return;
            Runnable r = onLinkLost;
            if (r != null) r.run(); else stop();
        });
        return false;
    }
    /**
     * Hops to the main thread, cancels any active run, clears old bandwidth results and schedules
     * every site, with the bandwidth stage only when sitesOnly is false.
     */
    public void start(boolean sitesOnly) {
        if (Looper.myLooper() != ui.getLooper()) { ui.post(() -> start(sitesOnly)); return; }
        if (closed) return; cancel(); this.sitesOnly = sitesOnly;
        int[] all = new int[sites.length]; for (int i = 0; i < all.length; i++) all[i] = i;
        ping = -1; jitter = -1; down = up = -1; node = "Cloudflare"; note = "";
        begin(all, !sitesOnly);
    }
    public void retry(int i) {
        if (Looper.myLooper() != ui.getLooper()) { ui.post(() -> retry(i)); return; }
        // Ignored while a run is active, so a single retry never overlaps a full test.
        if (closed || running || i < 0 || i >= sites.length) return;
        begin(new int[]{i}, false);
    }
    /**
     * Reruns only sites with a finished non-OK state; for example group 1 selects indices 8 to 15,
     * and untested sites are skipped.
     */
    public void retryBad(int group) {
        if (Looper.myLooper() != ui.getLooper()) { ui.post(() -> retryBad(group)); return; }
        if (closed || running || group < -1 || group > 2) return; // -1 重测全部分组，否则每 8 个网站为一组
        int[] buf = new int[24]; int count = 0;
        for (int i = 0; i < sites.length; i++) {
            String s = sites[i].state;
            if ((group == -1 || i / 8 == group) && !OK.equals(s)
                    && !"未测".equals(s)) buf[count++] = i;
        }
        if (count > 0) begin(Arrays.copyOf(buf, count), false);
    }
    /**
     * The new Run is installed before any task is queued, so work still running for the previous
     * run sees the mismatch and stops.
     */
    private void begin(int[] which, boolean withBandwidth) {
        Run run = new Run(); current = run;
        for (int i : which) sites[i].clear(); running = true; liveMbps = -1; done = 0; total = which.length;
        phase = withBandwidth ? "节点延迟" : "网站响应"; onChanged.run();
        if (withBandwidth) workers.execute(() -> {
            // The finally block queues the site stage even when bandwidth throws; post drops it if
            // the run was cancelled meanwhile.
            try { bandwidth(run); } finally { post(run, () -> startSites(run, which)); }
        }); else startSites(run, which);
    }
    /**
     * The route is checked once before queueing; each site then checks again after every sample.
     */
    private void startSites(Run run, int[] which) {
        if (!checkRoute(run)) return;
        phase = "网站响应"; liveMbps = -1; onChanged.run();
        for (int i : which) workers.execute(() -> measureSite(run, i));
    }
    private void cancel() {
        // current is cleared before disconnecting, so workers woken by the disconnect see
        // cancellation in alive rather than report a failure.
        Run old = current; current = null;
        // Run.cancel also blocks later track calls, so a connection opened during cancellation is
        // refused and not left open.
        if (old != null) for (HttpsURLConnection c : old.cancel()) timers.execute(c::disconnect);
        for (Site s : sites) if (s.testing) s.testing = false;
        running = false; liveMbps = -1;
    }
    public void stop() {
        if (Looper.myLooper() != ui.getLooper()) { ui.post(this::stop); return; }
        // Does nothing unless a run is active, so the stopped phase never overwrites a finished
        // result.
        if (!running) return; cancel();
        phase = "已停止"; onChanged.run();
    }
    public void close() {
        if (Looper.myLooper() != ui.getLooper()) { ui.post(this::close); return; }
        // Idempotent; shutdownNow interrupts workers, which alive turns into
        // InterruptedIOException, and timers.shutdown makes later schedule calls throw
        // RejectedExecutionException inside Request.
        if (closed) return; closed = true; cancel(); workers.shutdownNow(); timers.shutdown();
    }

    private void post(Run run, Runnable event) {
        // The current check happens at delivery time on the main thread, so an event queued just
        // before cancel is still discarded.
        ui.post(() -> { if (current == run) { event.run(); onChanged.run(); } });
    }
    private void alive(Run run) throws InterruptedIOException {
        // Callers catch this as an ordinary IOException, so cancelled probes end through the same
        // catch paths as network errors.
        if (current != run || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    }
    private static long now() { return SystemClock.elapsedRealtime(); }

    /**
     * Methods are synchronized because workers track and forget connections while the main thread
     * calls cancel; after cancel, track always refuses.
     */
    private static final class Run {
        boolean cancelled; final Set<HttpsURLConnection> open = new HashSet<>();
        synchronized boolean track(HttpsURLConnection c) { return !cancelled && open.add(c); }
        synchronized void forget(HttpsURLConnection c) { open.remove(c); }
        synchronized HttpsURLConnection[] cancel() {
            cancelled = true; return open.toArray(new HttpsURLConnection[0]);
        }
    }

    private void measureSite(Run run, int i) {
        // A stale run returns without counting toward done, so a cancelled run never reaches the
        // completion branch.
        if (current != run) return; Site s = sites[i]; post(run, () -> s.testing = true);
        Sample[] results = new Sample[3];
        // Three samples run one after another on this worker, each published as soon as it lands;
        // summarize only ever sees a full array.
        for (int j = 0; j < results.length; j++) {
            if (current != run) return; Sample one = webSample(run, s.host); if (!checkRoute(run)) return;
            results[j] = one; int slot = j; post(run, () -> s.samples[slot] = one);
        }
        post(run, () -> {
            summarize(s, results); s.testing = false;
            // done is incremented only on the main thread, so parallel site workers cannot race on
            // it; the 380 ms delay holds the last site on screen before completion.
            if (++done == total) ui.postDelayed(() -> {
                if (!checkRoute(run)) return;
                running = false; phase = "检测完成"; current = null; onChanged.run();
            }, 380);
        });
    }
    /**
     * One deadline of 5.5 s covers every redirect hop, while each connect and read has its own 4 s
     * timeout; ms is measured from the first request, so redirect hops add to it.
     */
    private Sample webSample(Run run, String host) {
        long started = now(), deadline = started + 5500; int code = -1, ms = -1;
        try {
            URL u = new URL("https://" + host + "/"); String detail;
            // Allows the first request plus two followed redirects, three requests in all.
            for (int redirects = 0; redirects <= 2; redirects++) {
                try (Request request = new Request(run, u, 4000, deadline)) {
                    // Reset per hop, so a failure on a later hop does not report the previous
                    // hop's status or time.
                    code = -1; ms = -1;
                    request.check(); code = request.connection.getResponseCode();
                    ms = (int) (now() - started); request.check();
                    if (code >= 300 && code < 400) {
                        String next = request.connection.getHeaderField("Location");
                        if (next == null) return new Sample("服务异常", "HTTP " + code + " 缺少跳转地址", ms, code);
                        // Relative Location values resolve against the current URL, so a path-only
                        // redirect stays on the same host.
                        u = new URL(u, next);
                        String path = u.getPath().toLowerCase(Locale.ROOT);
                        if (path.startsWith("/supported_browsers"))
                            return new Sample(LIMITED, "HTTP " + code + " 网站要求使用受支持的浏览器", ms, code);
                        // OK 判定只接受同站 HTTPS 跳转；外跳仍是 final response，不能据此宣布可达。
                        boolean appSite = host.equals("www.taobao.com") && "main.m.taobao.com".equalsIgnoreCase(u.getHost())
                                || host.equals("www.bilibili.com") && "m.bilibili.com".equalsIgnoreCase(u.getHost())
                                || host.equals("weibo.com") && "m.weibo.cn".equalsIgnoreCase(u.getHost())
                                || host.equals("www.youtube.com") && "m.youtube.com".equalsIgnoreCase(u.getHost());
                        // Redirects to login, captcha or consent pages mean the site answered but
                        // blocks plain access.
                        if (isGatePath(path) || u.getHost().equalsIgnoreCase("accounts.google.com")
                                || u.getHost().equalsIgnoreCase("consent.google.com")
                                || u.getHost().equalsIgnoreCase("consent.youtube.com"))
                            return new Sample(LIMITED, "HTTP " + code + " 跳转登录或验证页", ms, code);
                        if (!"https".equals(u.getProtocol()))
                            return new Sample("跳转待核", "HTTP " + code + " 未跟随非 HTTPS 跳转", ms, code);
                        if ("https".equals(u.getProtocol()) && u.getUserInfo() == null
                                && (u.getPort() == -1 || u.getPort() == 443) && (appSite
                                || host.equalsIgnoreCase(u.getHost())
                                || ("www." + host).equalsIgnoreCase(u.getHost())
                                || ("www." + u.getHost()).equalsIgnoreCase(host)))
                            continue;
                        return new Sample("跳转待核", "HTTP " + code + " 跳转至其他地址", ms, code);
                    }
                    // Auth, rate limit and legal-block statuses, or a challenge mitigation header,
                    // count as limited rather than failed.
                    if (code == 401 || code == 403 || code == 407 || code == 429 || code == 451
                            || "challenge".equalsIgnoreCase(request.connection.getHeaderField("cf-mitigated")))
                        return new Sample(LIMITED, "HTTP " + code + " 拒绝、限流或验证", ms, code);
                    // 204 and 205 carry no page, so they are treated like non-2xx statuses.
                    if (code < 200 || code >= 300 || code == 204 || code == 205)
                        return new Sample("服务异常", "HTTP " + code, ms, code);
                    // 只读取有界前缀。
                    byte[] buffer = new byte[4096]; int total = 0;
                    InputStream body = request.connection.getInputStream();
                    // Reads at most 4096 bytes, stopping early at end of stream, and checks the
                    // deadline before every read.
                    while (total < buffer.length) {
                        request.check();
                        int n = body.read(buffer, total, buffer.length - total);
                        if (n < 0) break; total += n;
                    }
                    request.check();
                    // Lowercasing lets the title markers match in any case; a multibyte character
                    // cut at the 4096-byte boundary cannot affect these markers.
                    String sample = new String(buffer, 0, total, "UTF-8").toLowerCase(Locale.ROOT);
                    if (sample.contains("<title>just a moment") || sample.contains("<title>access denied")
                            || sample.contains("<title>security verification") || sample.contains("<title>安全验证")
                            || sample.contains("<title>验证码") || sample.contains("<title>百度安全验证")
                            || sample.contains("<title>verify you are human") || sample.contains("<title>attention required"))
                        return new Sample(LIMITED, "HTTP " + code + " 验证或拒绝页面", ms, code);
                    // A 2xx with an empty body is reported as a service fault, never as reachable.
                    detail = total == 0 ? "空页面" : "收到页面";
                    return new Sample(total == 0 ? "服务异常" : OK, "HTTP " + code + " " + detail, ms, code);
                }
            }
            // Reached only when the third response is still an allowed redirect.
            return new Sample("跳转待核", "超过两次跳转", ms, code);
        } catch (IOException | RuntimeException e) {
            // Once the deadline has passed, any exception is labelled a timeout, because the
            // timer's disconnect surfaces as a generic IOException.
            String label = now() >= deadline ? "超时" : failure(e);
            return new Sample(label, (code > 0 ? "HTTP " + code + "；" : "") + label, ms, code);
        }
    }
    /**
     * Matches when a segment equals one of the words and is last or followed by more path;
     * "/account/login" and "/captcha/x" match, "/loginpage" does not.
     */
    private static boolean isGatePath(String path) {
        return path.matches(".*/(login|signin|sign-in|captcha|challenge|verify)(/.*)?");
    }
    private static String failure(Exception e) {
        if (e instanceof SocketTimeoutException) return "超时";
        if (e instanceof UnknownHostException) return "解析失败";
        // A handshake failure counts as a certificate fault only when a certificate exception sits
        // in its cause chain.
        if (e instanceof SSLPeerUnverifiedException || (e instanceof SSLHandshakeException && hasCertificateCause(e)))
            return "证书异常";
        return "连接失败";
    }
    private static boolean hasCertificateCause(Throwable e) {
        while (e != null) {
            if (e instanceof CertificateException || e instanceof CertPathValidatorException) return true;
            e = e.getCause();
        }
        return false;
    }
    /**
     * Example: OK at 120 and 140 ms plus a timeout gives OK at 130 ms; exactly one OK gives
     * unstable with that single time; two limited samples give limited with their median.
     */
    private static void summarize(Site s, Sample[] all) {
        ArrayList<Integer> ok = new ArrayList<>(), gate = new ArrayList<>();
        Map<String, Integer> votes = new LinkedHashMap<>();
        for (Sample x : all) {
            if (OK.equals(x.state)) ok.add(x.ms);
            if (LIMITED.equals(x.state)) gate.add(x.ms);
            Integer n = votes.get(x.state); votes.put(x.state, n == null ? 1 : n + 1);
        }
        if (ok.size() >= 2) { s.state = OK; s.ms = median(ok); }
        else if (ok.size() == 1) { s.state = "不稳定"; s.ms = ok.get(0); }
        else if (gate.size() >= 2) { s.state = LIMITED; s.ms = median(gate); }
        else {
            // With three samples at most one state can reach two votes; without one the state
            // stays unstable, which webSample never returns, so ms becomes -1.
            s.state = "不稳定";
            for (Map.Entry<String, Integer> e : votes.entrySet()) if (e.getValue() >= 2) s.state = e.getKey();
            ArrayList<Integer> done = new ArrayList<>();
            for (Sample x : all) if (s.state.equals(x.state) && x.ms >= 0) done.add(x.ms);
            s.ms = done.isEmpty() ? -1 : median(done);
        }
    }
    /**
     * Sorts the caller's list in place and averages the two middle entries: [100, 130] gives 115,
     * while [90, 100, 300] uses index 1 twice and gives 100. Callers never pass an empty list.
     */
    private static int median(List<Integer> values) {
        Collections.sort(values);
        return (int) Math.round((values.get((values.size() - 1) / 2) + values.get(values.size() / 2)) / 2.0);
    }

    /**
     * Three zero-byte probes give latency, and a note is kept only when all three fail. Jitter is
     * the mean absolute change between consecutive pings: 20, 26, 22 gives (6 + 4) / 2 = 5 ms,
     * with a median ping of 22.
     */
    private void bandwidth(Run run) {
        ArrayList<Integer> pings = new ArrayList<>(); ArrayList<String> notes = new ArrayList<>();
        for (int i = 0; i < 3 && current == run; i++) {
            try (Request request = edgeRequest(run, "__down?bytes=0", 4500)) {
                // getResponseCode opens the connection, so this latency includes connect and TLS
                // setup as well as the reply.
                long started = System.nanoTime(); int code = request.connection.getResponseCode();
                double latency = (System.nanoTime() - started) / 1e6;
                verifyEdge(request, code);
                // The probe asked for zero bytes, so any body byte means the response did not come
                // from the speed endpoint.
                if (request.connection.getInputStream().read() != -1)
                    throw new IOException("零字节探测收到其他内容");
                request.check(); pings.add((int) Math.round(latency)); publishNode(run, request.connection);
            } catch (IOException | RuntimeException e) { if (i == 2 && pings.isEmpty()) notes.add("延迟：" + reason(e)); }
        }
        if (current != run) return;
        if (!pings.isEmpty()) {
            int delta = 0;
            for (int i = 1; i < pings.size(); i++) delta += Math.abs(pings.get(i) - pings.get(i - 1));
            double jitterMs = pings.size() >= 2 ? delta / (double) (pings.size() - 1) : -1;
            int pingMs = median(pings);
            post(run, () -> { ping = pingMs; jitter = jitterMs; });
        }
        // Download runs before upload; a failure in one adds a note and still lets the other run.
        for (boolean upload : new boolean[]{false, true}) {
            if (current != run) return;
            post(run, () -> { phase = upload ? "上传测速" : "下载测速"; liveMbps = -1; });
            try {
                double result = transfer(run, upload, notes);
                post(run, () -> { if (upload) up = result; else down = result; liveMbps = -1; });
            } catch (IOException | RuntimeException e) {
                notes.add((upload ? "上传：" : "下载：") + reason(e));
                post(run, () -> liveMbps = -1);
            }
        }
        // Notes are joined into one line and published even when empty, clearing any earlier note.
        String finished = TextUtils.join("；", notes); post(run, () -> note = finished);
    }

    /**
     * Opening one checks the run and the route, registers the connection with the Run and
     * schedules a disconnect at the deadline; close undoes all three, so it must be used with
     * try-with-resources.
     */
    private final class Request implements AutoCloseable {
        final Run run; final HttpsURLConnection connection; final ScheduledFuture<?> timer;
        final long deadline; volatile boolean expired;
        Request(Run run, URL url, int readTimeout, long deadline) throws IOException {
            alive(run); this.run = run; this.deadline = deadline;
            if (!checkRoute(run)) throw new InterruptedIOException();
            connection = (HttpsURLConnection) link.openConnection(url);
            connection.setUseCaches(false); connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(readTimeout); connection.setReadTimeout(readTimeout);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("User-Agent", "ObrozaWiFiMeter/1.4 (Android; website response test)");
            // Covers a cancel landing between alive and here: the connection is never tracked, so
            // it is refused.
            if (!run.track(connection)) throw new InterruptedIOException();
            try {
                // The delay is kept at least 1 ms when the deadline has already passed, so the
                // disconnect still fires.
                timer = timers.schedule(() -> { expired = true; connection.disconnect(); },
                        Math.max(1, deadline - now()), TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) { run.forget(connection); throw new InterruptedIOException(); }
        }
        /**
         * A fired timer or passed deadline raises SocketTimeoutException, which failure reports as
         * a timeout.
         */
        void check() throws IOException {
            alive(run); if (expired || now() >= deadline) throw new SocketTimeoutException();
        }
        @Override public void close() { timer.cancel(false); run.forget(connection); connection.disconnect(); }
    }

    private Request edgeRequest(Run run, String path, int budgetMs) throws IOException {
        // The nanoTime query makes each URL unique, so no cache can answer a probe.
        String url = EDGE + path + (path.contains("?") ? "&" : "?") + "n=" + System.nanoTime();
        // The read timeout is capped at 7 s while the deadline keeps the full budget: a 16000 ms
        // budget gives a 7000 ms read timeout and a 16 s deadline.
        return new Request(run, new URL(url), Math.min(budgetMs, 7000), now() + budgetMs);
    }

    /**
     * Passes through only messages thrown by this class, plain IOException with a known prefix;
     * anything else is grouped by failure.
     */
    private static String reason(Exception e) {
        if (e.getClass() == IOException.class && e.getMessage() != null && e.getMessage()
                .matches("^(节点|未收到|零字节|响应采用|下载字节|无法取得).*")) return e.getMessage();
        return failure(e);
    }

    /**
     * Requires status 200 and proof that the speed endpoint answered, either a cf-meta-colo header
     * or a Server-Timing value containing cfSpeed, then rejects challenge responses.
     */
    private static void verifyEdge(Request request, int code) throws IOException {
        request.check();
        if (code != 200) throw new IOException("节点返回 HTTP " + code);
        boolean colo = request.connection.getHeaderField("cf-meta-colo") != null;
        for (Map.Entry<String, List<String>> e : request.connection.getHeaderFields().entrySet())
            if ("Server-Timing".equalsIgnoreCase(e.getKey()) && e.getValue() != null)
                for (String value : e.getValue()) if (value != null && value.contains("cfSpeed")) colo = true;
        if (!colo) throw new IOException("未收到测速节点标识");
        if ("challenge".equalsIgnoreCase(request.connection.getHeaderField("cf-mitigated")))
            throw new IOException("节点要求验证");
    }

    /**
     * Takes a three-letter location code from cf-meta-colo, else from the suffix after the last
     * hyphen of cf-ray, and publishes it uppercased; a malformed value leaves node unchanged.
     */
    private void publishNode(Run run, HttpsURLConnection c) {
        String colo = c.getHeaderField("cf-meta-colo");
        if (colo == null || !colo.matches("[A-Za-z]{3}")) {
            String ray = c.getHeaderField("cf-ray");
            if (ray != null && ray.matches(".+-[A-Za-z]{3}"))
                colo = ray.substring(ray.length() - 3);
        }
        if (colo != null && colo.matches("[A-Za-z]{3}")) {
            String location = "Cloudflare · " + colo.toUpperCase(Locale.ROOT);
            post(run, () -> node = location);
        }
    }

    /**
     * A small first part estimates the rate, and the second is sized from it, rounded up to 16 KiB
     * blocks, at least as large as the first and capped so both fit the total. At 100 Mbps the
     * target is 1526 blocks, 25,001,984 bytes, capped for download at 8,126,464 bytes.
     */
    private double transfer(Run run, boolean upload, List<String> notes) throws IOException {
        int total = upload ? 4 * 1024 * 1024 : 8 * 1024 * 1024;
        int first = upload ? 32 * 1024 : 256 * 1024;
        double firstMbps = part(run, upload, first);
        post(run, () -> liveMbps = firstMbps);
        int block = 16 * 1024;
        double firstTime = first / firstMbps;
        // 首段用于估计剩余体量；第二段至少与首段等长。
        double remainderTarget = Math.max(Math.ceil(0.25 * firstMbps * 1e6 / block) * block, first);
        int second = (int) Math.min(total - first, remainderTarget);
        try {
            double continued = part(run, upload, second);
            // The combined rate is total bytes over the summed time of both parts, since firstTime
            // and second / continued are each a byte count divided by its rate.
            return (first + second) / (firstTime + second / continued);
        } catch (IOException | RuntimeException e) {
            // alive rethrows if the run was cancelled, so only a real failure of the second part
            // falls back to the first part's rate.
            alive(run); notes.add((upload ? "上传" : "下载") + "仅首段完成");
            return firstMbps;
        }
    }

    /**
     * Returns Mbps as bytes × 8000 / elapsed nanoseconds. Every size transfer passes is a multiple
     * of 16 KiB, so whole-block uploads end exactly at bytes, matching the fixed-length streaming
     * mode.
     */
    private double part(Run run, boolean upload, int bytes) throws IOException {
        byte[] block = new byte[16 * 1024];
        if (upload) new SecureRandom().nextBytes(block);
        try (Request request = edgeRequest(run, upload ? "__up" : "__down?bytes=" + bytes, 16000)) {
            if (upload) {
                request.connection.setRequestMethod("POST");
                request.connection.setDoOutput(true);
                request.connection.setFixedLengthStreamingMode(bytes);
                request.connection.setRequestProperty("Content-Type", "application/octet-stream");
            }
            // For downloads the timer starts before the response arrives, so connection setup
            // counts toward the rate.
            long started = System.nanoTime(), last = started; int sent = 0;
            if (!upload) {
                int code = request.connection.getResponseCode(); verifyEdge(request, code);
                String encoding = request.connection.getContentEncoding();
                if (encoding != null && !"identity".equalsIgnoreCase(encoding))
                    throw new IOException("响应采用压缩编码");
                // A declared length must match the request; with no declared length the stream
                // must end right after bytes, checked by one extra read below.
                long declared = request.connection.getContentLengthLong();
                if (declared >= 0 && declared != bytes)
                    throw new IOException("节点返回的长度与请求不符");
                InputStream input = request.connection.getInputStream();
                while (sent < bytes) { request.check();
                    int n = input.read(block, 0, Math.min(block.length, bytes - sent));
                    if (n < 0) break; sent += n; last = publishRate(run, sent, started, last);
                }
                if (sent != bytes || (declared < 0 && input.read() != -1))
                    throw new IOException("下载字节数与请求不符");
            } else {
                try (OutputStream output = request.connection.getOutputStream()) {
                    while (sent < bytes) {
                        request.check(); output.write(block); sent += block.length;
                        last = publishRate(run, sent, started, last);
                    }
                }
                int code = request.connection.getResponseCode(); verifyEdge(request, code);
                String accepted = Integer.toString(bytes);
                // An upload counts only when the endpoint echoes exactly the number of bytes sent.
                if (!accepted.equals(request.connection.getHeaderField("cf-meta-upload-bytes")))
                    throw new IOException("节点未确认完整上传字节数");
            }
            request.check();
            long elapsed = System.nanoTime() - started;
            if (elapsed <= 0) throw new IOException("无法取得有效传输时长");
            publishNode(run, request.connection);
            return sent * 8000.0 / elapsed;
        }
    }
    /**
     * Publishes a live rate at most once every 200 ms and returns the time of the last post, which
     * the caller passes back on the next call.
     */
    private long publishRate(Run run, int sent, long started, long last) {
        long now = System.nanoTime(); if (now - last < 200_000_000L) return last;
        double rate = sent * 8000.0 / (now - started); post(run, () -> liveMbps = rate); return now;
    }
}

// Stand-in of the HTTPS speed server and of the sites that SpeedEngine probes, for runs on this
// machine only: written from what SpeedEngine sends and checks. GET /__down?bytes=N sends N bytes,
// POST /__up counts the body it reads, both with the node headers; "/" answers a small page.
// The key and certificate come from a keystore that the build makes with keytool for each run.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SpeedServer {
    private final HttpsServer server;

    public SpeedServer(String keystore, String password, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { keys.load(in, password.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
    }

    public void stop() { server.stop(0); }

    private void answer(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), query = x.getRequestURI().getQuery();
        x.getResponseHeaders().add("cf-meta-colo", "LCL");
        x.getResponseHeaders().add("cf-ray", Long.toHexString(System.nanoTime()) + "-LCL");
        x.getResponseHeaders().add("Server-Timing", "cfSpeed;dur=0");
        try (InputStream in = x.getRequestBody(); OutputStream out = x.getResponseBody()) {
            if (path.equals("/__down")) {
                long bytes = 0;
                for (String pair : query == null ? new String[0] : query.split("&"))
                    if (pair.startsWith("bytes=")) bytes = Long.parseLong(pair.substring(6));
                x.sendResponseHeaders(200, bytes == 0 ? -1 : bytes);
                byte[] block = new byte[16 * 1024];
                for (long left = bytes; left > 0; left -= block.length)
                    out.write(block, 0, (int) Math.min(block.length, left));
            } else if (path.equals("/__up")) {
                long count = 0; byte[] block = new byte[16 * 1024];
                for (int n; (n = in.read(block)) > 0; ) count += n;
                x.getResponseHeaders().add("cf-meta-upload-bytes", Long.toString(count));
                x.sendResponseHeaders(200, -1);
            } else if (path.equals("/")) {
                byte[] page = "<html><head><title>local</title></head><body>ok</body></html>"
                        .getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                x.sendResponseHeaders(200, page.length);
                out.write(page);
            } else x.sendResponseHeaders(404, -1);
        }
    }

    /** Serves on port 443 until stopped: java -cp target/classes server.SpeedServer KEYSTORE PASSWORD */
    public static void main(String[] args) throws Exception { new SpeedServer(args[0], args[1], 443); }
}

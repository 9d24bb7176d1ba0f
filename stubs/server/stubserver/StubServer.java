// Stand-in server of the app for local runs and tests (not part of the app): one HTTPS server on
// the JDK's com.sun.net.httpserver that serves the ACTIONMOBILE CGI (/cgi/mobile), the OData
// service (/odata/), the identity server (/identity/), the server list and the static files
// (/xml/, /news/) from the files in stubs/data.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final int DEFAULT_PORT = 8943;

    // The app sends OData queries with raw spaces, and the JDK server cuts the request target at
    // the first space. It logs the whole request line first, on the thread that then runs the
    // handler, so the line is taken from that log record.
    private static final ThreadLocal<String> REQUEST_LINE = new ThreadLocal<>();
    private static final Logger HTTP_LOG = Logger.getLogger("com.sun.net.httpserver");

    private static final Handler REQUEST_LINE_HOOK = new Handler() {
        @Override
        public void publish(LogRecord r) {
            Object[] p = r.getParameters();
            if (r.getMessage() != null && r.getMessage().startsWith("Exchange request line") && p != null && p.length > 0) {
                REQUEST_LINE.set(String.valueOf(p[0]));
            }
        }

        @Override
        public void flush() { }

        @Override
        public void close() { }
    };

    private final HttpsServer server;
    private final ExecutorService executor;
    final Data data;
    final Identity identity;
    final Mobile mobile;
    final OData odata;

    private StubServer(int port, File dataDir) throws Exception {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        synchronized (HTTP_LOG) {
            HTTP_LOG.setLevel(Level.FINE);
            if (!Arrays.asList(HTTP_LOG.getHandlers()).contains(REQUEST_LINE_HOOK)) {
                HTTP_LOG.addHandler(REQUEST_LINE_HOOK);
            }
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(dataDir.getAbsoluteFile().getParentFile(), "tls/server.p12"))));
        server.setExecutor(executor);
        data = new Data(dataDir, () -> server.getAddress().getPort());
        identity = new Identity(data);
        mobile = new Mobile(data, identity);
        odata = new OData(data, identity);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with fresh in-memory state on the port (0: any free port), serving dataDir; the key is read from dataDir/../tls/server.p12. */
    public static StubServer start(int port, File dataDir) throws Exception {
        return new StubServer(port, dataDir);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** https://localhost:port */
    public String baseUrl() {
        return data.base();
    }

    /** Makes the server forget a session, so its next command answers with timeout.htm. */
    public void forgetSession(String sessionId) {
        mobile.sessions.remove(sessionId);
    }

    public void forgetAllSessions() {
        mobile.sessions.clear();
    }

    /** Lets every access token issued so far expire now (refresh tokens stay valid). */
    public void expireAccessTokens() {
        identity.expireAccessTokens();
    }

    /** Sets the lifetime (expires_in) of the access tokens issued from now on. */
    public void setTokenLifetime(long seconds) {
        identity.lifetime = seconds;
    }

    /** Issues a new version of the user's document of the template: modified now, in the colour (RRGGBB). */
    public void reissueDocument(String username, String template, String colour) {
        for (org.w3c.dom.Element d : Data.children(data.user(username), "document")) {
            if (d.getAttribute("template").equals(template)) {
                d.setAttribute("modified", java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
                d.setAttribute("color", colour);
            }
        }
    }

    /** Stands for the user changing the password at the portal: the server no longer demands a change. */
    public void passwordChanged(String username) {
        data.user(username).setAttribute("passwordChange", "false");
    }

    /** The query parameters of each end-session request received, oldest first. */
    public List<Map<String, String>> endSessionRequests() {
        synchronized (identity) {
            return new ArrayList<>(identity.endSessions);
        }
    }

    /** The messages in a user's mailbox now (GETMESSAGES fields), in the order they are served. */
    public List<Map<String, String>> mailbox(String username) {
        return mobile.copyOfMailbox(username);
    }

    /** The bytes GETEVENTDOWNLOAD sends for a material, or null if it has no file. */
    public byte[] materialBytes(String materialId) throws IOException {
        return mobile.materialBytes(materialId);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        StubServer s = start(port, dir);
        System.out.println("Stand-in server on " + s.baseUrl() + " serving " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    private static SSLContext sslContext(File p12) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        String requestLine = REQUEST_LINE.get();
        REQUEST_LINE.remove();
        try {
            route(new Call(ex, requestLine));
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                byte[] body = ("stand-in server error: " + e).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, body.length);
                ex.getResponseBody().write(body);
            } finally {
                ex.close();
            }
        }
    }

    private void route(Call call) throws Exception {
        String path = call.path;
        if (path.equals("/cgi/mobile")) {
            mobile.handle(call);
        } else if (path.startsWith("/odata/")) {
            odata.handle(call, path.substring("/odata/".length()));
        } else if (path.startsWith("/identity/")) {
            identity.handle(call, path.substring("/identity".length()));
        } else if (path.equals("/serverlist.json")) {
            call.send(200, "application/json", "{\"list\":[{\"name\":" + json(data.server.getAttribute("name"))
                    + ",\"url\":" + json(data.base() + "/cgi/mobile") + ",\"apikey\":" + json(data.server.getAttribute("apikey")) + "}]}");
        } else if (path.matches("/xml/[A-Za-z0-9_-]+-[0-9a-f]{6}\\.png")) {
            // a photo: a plain picture of the colour its name ends with
            call.send(200, "image/png", Crypto.png(path.substring(path.length() - 10, path.length() - 4)));
        } else if (path.matches("/(xml|news)/[A-Za-z0-9_.-]+") && new File(data.dir, path.substring(1)).isFile()) {
            String type = path.endsWith(".atom") ? "application/atom+xml" : path.endsWith(".rss") ? "application/rss+xml" : "application/xml";
            call.send(200, type, data.resolve(Files.readString(new File(data.dir, path.substring(1)).toPath())));
        } else {
            call.send(404, "text/plain", "not found");
        }
    }

    static String json(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** One request: path, decoded parameters of query and form body, and the answer. */
    static class Call {
        final HttpExchange ex;
        final String method;
        final String path;
        final String query;
        final Map<String, String> params = new LinkedHashMap<>();

        Call(HttpExchange ex, String requestLine) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String target = ex.getRequestURI().toString();
            if (requestLine != null && requestLine.startsWith(method + " ") && requestLine.lastIndexOf(' ') > method.length()) {
                String full = requestLine.substring(method.length() + 1, requestLine.lastIndexOf(' '));
                if (full.startsWith(target)) {
                    target = full;
                }
            }
            int q = target.indexOf('?');
            path = decode(q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
            query = q < 0 ? "" : target.substring(q + 1);
            parse(query);
            if (method.equals("POST")) {
                parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        private void parse(String form) {
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                params.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        String p(String name) {
            return params.get(name);
        }

        void header(String name, String value) {
            ex.getResponseHeaders().add(name, value);
        }

        void send(int status, String type, String body) throws IOException {
            send(status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String type, byte[] body) throws IOException {
            if (type != null) {
                ex.getResponseHeaders().set("Content-Type", type);
            }
            boolean none = method.equals("HEAD") || body.length == 0;
            ex.sendResponseHeaders(status, none ? -1 : body.length);
            if (!none) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        }

        void redirect(String location) throws IOException {
            header("Location", location);
            send(302, null, new byte[0]);
        }
    }
}

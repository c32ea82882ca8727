// Stand-in for the app's backend: HTTP API, login server and city list on 127.0.0.1:18080, chat on ws://127.0.0.1:18081/.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 18080;
    public static final int WS_PORT = 18081;
    public static final String BASE_URL = "http://" + HOST + ":" + HTTP_PORT + "/";
    public static final String WS_URL = "ws://" + HOST + ":" + WS_PORT + "/";

    private static final Pattern MAC_ID = Pattern.compile("id=\"([^\"]*)\"");
    private static final Pattern MAC_TS = Pattern.compile("ts=\"(\\d+)\"");
    private static final Pattern MAC_VALUE = Pattern.compile("mac=\"([A-Za-z0-9+/=]+)");
    private static StubServer current;

    private final Backend backend;
    private HttpServer http;
    private ExecutorService executor;
    private ChatServer chat;
    private final java.util.Deque<String> recent = new java.util.ArrayDeque<String>();

    private StubServer(Backend backend) {
        this.backend = backend;
    }

    /** Binds both ports with fresh state loaded from the seed file; a server still running in this JVM is stopped first. */
    public static synchronized StubServer start() {
        if (current != null) current.stop();
        StubServer s = null;
        try {
            s = new StubServer(new Backend(BASE_URL, loadSeed()));
            s.http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 50);
            s.executor = Executors.newCachedThreadPool();
            s.http.setExecutor(s.executor);
            s.http.createContext("/", s.new Handler());
            s.http.start();
            s.chat = new ChatServer(new InetSocketAddress(HOST, WS_PORT), s.backend);
            s.chat.startAndWait();
        } catch (Exception e) {
            if (s != null) s.stop();
            throw new IllegalStateException("cannot start the server: " + e, e);
        }
        current = s;
        log("listening on " + BASE_URL + " and " + WS_URL);
        return s;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        if (chat != null) chat.shutdown();
        http = null;
        executor = null;
        chat = null;
        synchronized (StubServer.class) {
            if (current == this) current = null;
        }
    }

    /** The last SMS code sent to this phone (area code without "+", e.g. "86"), or null. */
    public String lastSmsCode(String areaCode, String mobile) {
        return backend.lastSmsCode(areaCode, mobile);
    }

    /** The last requests answered, oldest first, as "METHOD path status". */
    public String recentLog() {
        synchronized (recent) {
            return recent.toString();
        }
    }

    public static void main(String[] args) throws Exception {
        final StubServer s = start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                s.stop();
            }
        });
        Thread.currentThread().join();
    }

    static void log(String text) {
        System.out.println("[stubserver] " + text);
    }

    /** stubs/server/data/seed.json, found from the working directory or one of its parents (or -Dstubserver.seed). */
    private static JSONObject loadSeed() {
        String prop = System.getProperty("stubserver.seed");
        File dir = new File("").getAbsoluteFile();
        File f = prop != null ? new File(prop) : null;
        while (f == null || !f.isFile()) {
            if (dir == null) throw new IllegalStateException("seed file stubs/server/data/seed.json not found");
            f = new File(dir, "stubs/server/data/seed.json");
            dir = dir.getParentFile();
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("bad seed file " + f + ": " + e, e);
        }
    }

    static String hmacSha1(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        return java.util.Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes("UTF-8")));
    }

    /** Request line, parameters (query merged with a JSON or form body), raw body and the signed-in user. */
    static class Req {
        String method, path, ifNoneMatch, contentType;
        JSONObject in = new JSONObject();
        byte[] raw;
        Backend.User me;
    }

    /** Status, content type and body of an answer. */
    static class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private class Handler implements HttpHandler {
        public void handle(HttpExchange ex) {
            Res res;
            try {
                res = serve(ex);
            } catch (Exception e) {
                e.printStackTrace();
                res = Backend.text(500, "server error: " + e);
            }
            try {
                if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
                boolean empty = res.body == null || res.body.length == 0;
                ex.sendResponseHeaders(res.status, empty ? -1 : res.body.length);
                if (!empty) {
                    OutputStream out = ex.getResponseBody();
                    out.write(res.body);
                    out.close();
                }
            } catch (Exception e) {
                log("cannot answer: " + e);
            } finally {
                ex.close();
            }
            synchronized (recent) {
                recent.addLast(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + res.status);
                if (recent.size() > 20) recent.removeFirst();
            }
        }
    }

    private Res serve(HttpExchange ex) throws Exception {
        Req r = new Req();
        URI uri = ex.getRequestURI();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = uri.getPath() == null ? "/" : uri.getPath();
        r.ifNoneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        addForm(r.in, uri.getRawQuery());
        r.raw = readAll(ex.getRequestBody());
        String body = new String(r.raw, "UTF-8").trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                r.in.put(k, json.get(k));
            }
        } else if (r.contentType == null || !(r.contentType.startsWith("image/")
                || r.contentType.startsWith("application/octet-stream"))) {
            addForm(r.in, body);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            Matcher id = MAC_ID.matcher(auth), ts = MAC_TS.matcher(auth), mac = MAC_VALUE.matcher(auth);
            if (!id.find() || !ts.find() || !mac.find()) return Backend.text(401, "malformed Authorization header");
            Backend.User u = backend.userByToken(id.group(1));
            if (u == null) return Backend.text(401, "unknown access token");
            String query = uri.getQuery();
            String toSign = ts.group(1) + "\n" + r.method + "\n" + r.path
                    + (query != null && query.length() > 0 ? "?" + query : "");
            if (!hmacSha1(u.macKey, toSign).equals(mac.group(1).trim())) {
                log("refused " + r.method + " " + r.path + ": wrong MAC");
                return Backend.text(401, "wrong MAC");
            }
            r.me = u;
        }
        return backend.handle(r);
    }

    private static void addForm(JSONObject to, String form) throws Exception {
        if (form == null || form.length() == 0) return;
        for (String pair : form.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            to.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}

/*
 * Stand-in for the app's server, which did not come with the app. A small HTTP server on this
 * machine (the JDK's com.sun.net.httpserver) that keeps its state in memory, seeded from the plain
 * data files in stubs/server/data, and computes every reply from that state and the request, in
 * the form the app's callers parse. Each area of the API registers its routes from its own class.
 *
 * Start: see README ("stand-in server"); tests start it in-process with start(0).
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StubServer {

    /** One request: its query and body (JSON object or form) merged into params. */
    public static final class Request {
        public String method;
        public String path;
        public String body;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> params = new HashMap<>();
        public String authorization;

        public String param(String name) {
            String v = params.get(name);
            return v == null ? query.get(name) : v;
        }
    }

    /** One reply: status, content type and body bytes. */
    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply xml(String xml) {
            return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply status(int status) {
            return new Reply(status, "text/plain", new byte[0]);
        }
    }

    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    public final Store store = new Store();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final HttpServer http;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        AuthRoutes.register(this);
        ShopRoutes.register(this);
        AgencyRoutes.register(this);
        FirmRoutes.register(this);
        VisitRoutes.register(this);
    }

    /** Starts a server on 127.0.0.1 at the port (0: a free one) with the seed data loaded. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers a route; path is matched exactly, or as a prefix when it ends with '/'. */
    public void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    private Route find(String method, String path) {
        Route r = routes.get(method + " " + path);
        if (r != null) return r;
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            String key = e.getKey();
            if (key.endsWith("/") && (method + " " + path).startsWith(key)) return e.getValue();
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request req = new Request();
            req.method = exchange.getRequestMethod();
            req.path = exchange.getRequestURI().getPath();
            req.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            parseForm(exchange.getRequestURI().getRawQuery(), req.query);
            req.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (req.body.startsWith("{")) {
                Map<String, Object> json = new Gson().fromJson(req.body, new TypeToken<Map<String, Object>>() { }.getType());
                for (Map.Entry<String, Object> e : json.entrySet()) {
                    req.params.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
                }
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(req.body, req.params);
            }
            Route route;
            synchronized (store) {
                route = find(req.method, req.path);
            }
            if (route == null) {
                reply = Reply.status(404);
            } else {
                synchronized (store) {
                    reply = route.handle(req);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Escapes text for an XML element. */
    public static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port);
        System.out.println("stand-in server at " + server.url());
    }
}

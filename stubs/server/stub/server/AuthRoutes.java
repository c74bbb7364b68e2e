/*
 * Part of the stand-in server (see StubServer): device check, version check, token login,
 * registration and the released notices.
 */
package stub.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AuthRoutes {
    private AuthRoutes() {
    }

    static void register(StubServer server) {
        Store store = server.store;

        server.route("POST", "/api/users/client/checkUser", req -> {
            Map<String, String> dealer = store.find("dealers", "device_id", req.param("device_id"));
            if (dealer == null) return StubServer.Reply.status(331);
            String usedToken = req.param("usedToken");
            if (usedToken != null && !usedToken.isEmpty()) {
                // Keys the app has used since its last report.
                int used = Integer.parseInt(usedToken);
                int left = Integer.parseInt(dealer.get("token_cnt")) - used;
                if (used < 0 || left < 0) return StubServer.Reply.status(409);
                dealer.put("token_cnt", String.valueOf(left));
            }
            switch (dealer.get("status")) {
                case "waiting": return StubServer.Reply.status(334);
                case "error": return StubServer.Reply.status(335);
                case "deleted": return StubServer.Reply.status(338);
                default: break;
            }
            return StubServer.Reply.json(200, "{\"nick_name\":\"" + dealer.get("id") + "\",\"name\":\"" + dealer.get("name")
                    + "\",\"_id\":\"" + dealer.get("uid") + "\",\"phone\":\"" + dealer.get("phone")
                    + "\",\"permission\":" + dealer.get("token_cnt") + "}");
        });

        server.route("GET", "/api/mdFives/client/androidVersionCheckNew", req -> {
            String version = req.param("version");
            if (version == null || !version.matches("\\d+(\\.\\d+)*")) return StubServer.Reply.status(321);
            String min = store.rows("app_version").get(0).get("min_version");
            return StubServer.Reply.status(compareVersions(version, min) < 0 ? 333 : 200);
        });

        server.route("POST", "/auth/local/", req -> {
            String email = req.param("email");
            String id = email == null ? null : email.replace("@users.example", "");
            Map<String, String> dealer = store.find("dealers", "id", id);
            if (dealer == null || "deleted".equals(dealer.get("status"))) return StubServer.Reply.status(401);
            return StubServer.Reply.json(200, "{\"uid\":\"" + dealer.get("uid") + "\",\"token\":\"" + tokenOf(dealer) + "\"}");
        });

        server.route("POST", "/api/users/join/", req -> {
            String id = req.param("nick_name");
            if (id == null || id.isEmpty()) return StubServer.Reply.status(400);
            if (store.find("dealers", "id", id) != null) return StubServer.Reply.status(409);
            Map<String, String> dealer = new LinkedHashMap<>();
            int idx = store.nextId("dealers", "idx");
            dealer.put("idx", String.valueOf(idx));
            dealer.put("id", id);
            dealer.put("uid", "u" + String.format("%04d", idx));
            dealer.put("name", req.param("name"));
            dealer.put("phone", req.param("phone"));
            dealer.put("email", req.param("email"));
            dealer.put("addr", "");
            dealer.put("reg_date", "");
            dealer.put("device_id", req.param("device_id"));
            dealer.put("status", "waiting");
            dealer.put("token_cnt", "0");
            dealer.put("auth_no", "1");
            dealer.put("password", req.param("password"));
            store.insert("dealers", dealer);
            return StubServer.Reply.json(200, "{\"uid\":\"" + dealer.get("uid") + "\",\"token\":\"" + tokenOf(dealer) + "\"}");
        });

        server.route("GET", "/api/notices/releasedNotice/", req -> {
            if (dealerOf(store, req) == null) return StubServer.Reply.status(401);
            StringBuilder json = new StringBuilder("[");
            List<Map<String, String>> notices = store.rows("notices");
            for (Map<String, String> n : notices) {
                if (json.length() > 1) json.append(',');
                json.append("{\"_id\":\"").append(n.get("_id")).append("\",\"title\":\"").append(n.get("title"))
                        .append("\",\"content\":\"").append(n.get("content")).append("\",\"created_at\":\"")
                        .append(n.get("created_at")).append("\"}");
            }
            return StubServer.Reply.json(200, json.append(']').toString());
        });
    }

    /** The bearer token the server hands a dealer. */
    static String tokenOf(Map<String, String> dealer) {
        return "tok-" + dealer.get("uid");
    }

    /** The dealer whose token the request's Authorization header carries, or null. */
    static Map<String, String> dealerOf(Store store, StubServer.Request req) {
        String auth = req.authorization;
        if (auth == null || !auth.startsWith("Bearer tok-")) return null;
        return store.find("dealers", "uid", auth.substring("Bearer tok-".length()));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }
}

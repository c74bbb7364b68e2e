/*
 * Part of the stand-in server (see StubServer): the visit authorization's calls. The connection
 * test, the certification records (one per room applied) and the refund of keys (authFailLog);
 * AuthRoutes' checkUser takes the keys used.
 */
package stub.server;

import java.util.LinkedHashMap;
import java.util.Map;

final class VisitRoutes {
    private VisitRoutes() {
    }

    static void register(StubServer server) {
        Store store = server.store;

        server.route("GET", "/api/cerLogs/client/serverConnectionTest", req -> StubServer.Reply.json(200, "{\"result\":\"ok\"}"));

        // Records from the visit screen and from the remote-shop log upload alike.
        server.route("POST", "/api/certifications", req -> {
            if (store.find("dealers", "id", req.param("idx")) == null) return StubServer.Reply.status(400);
            store.insert("certifications", new LinkedHashMap<>(req.params));
            return StubServer.Reply.json(201, "{}");
        });

        server.route("POST", "/api/authFailLogs/client/authFailLog", req -> {
            Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
            if (dealer == null) return StubServer.Reply.status(401);
            int refund = Integer.parseInt(req.param("usedToken"));
            dealer.put("token_cnt", String.valueOf(Integer.parseInt(dealer.get("token_cnt")) + refund));
            Map<String, String> row = new LinkedHashMap<>();
            row.put("uid", dealer.get("uid"));
            row.put("device_id", req.param("device_id"));
            row.put("used_token", req.param("usedToken"));
            store.insert("auth_fail_logs", row);
            return StubServer.Reply.json(200, "{\"result\":\"ok\"}");
        });
    }
}

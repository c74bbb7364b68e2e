/*
 * Part of the stand-in server (see StubServer): the visit authorization's calls. The connection
 * test, one certification record per room applied, the keys a dealer uses (checkUser with
 * usedToken, before the device check AuthRoutes answers) and their refund (authFailLog).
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

        // A remote shop's room is ShopRoutes' business; a module's rooms are in no table.
        StubServer.Route[] shopRoom = new StubServer.Route[1];
        shopRoom[0] = server.route("POST", "/api/certifications", req -> {
            if (store.find("rooms", "serial", req.param("serial")) != null) return shopRoom[0].handle(req);
            if (store.find("dealers", "id", req.param("idx")) == null) return StubServer.Reply.status(400);
            store.insert("certifications", new LinkedHashMap<>(req.params));
            return StubServer.Reply.json(201, "{}");
        });

        StubServer.Route[] deviceCheck = new StubServer.Route[1];
        deviceCheck[0] = server.route("POST", "/api/users/client/checkUser", req -> {
            if (req.param("usedToken") != null && !req.param("usedToken").isEmpty()) {
                Map<String, String> dealer = store.find("dealers", "device_id", req.param("device_id"));
                int used = Integer.parseInt(req.param("usedToken"));
                if (dealer == null) return StubServer.Reply.status(331);
                int left = Integer.parseInt(dealer.get("token_cnt")) - used;
                if (used < 0 || left < 0) return StubServer.Reply.status(409);
                dealer.put("token_cnt", String.valueOf(left));
            }
            return deviceCheck[0].handle(req);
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

/*
 * Part of the stand-in server (see StubServer): the dealer's karaoke shops and their rooms (lists,
 * shown/hidden flags, auth levels), the level raise that spends the dealer's keys (token_cnt in
 * dealers) and the legacy shop update GET. Tables: shops.tsv, rooms.tsv.
 */
package stub.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ShopRoutes {
    private ShopRoutes() {
    }

    static void register(StubServer server) {
        Store store = server.store;

        server.route("POST", "/api/cmdShops/client/getKaraokeListOnlyShow", req -> shopList(store, req, false));
        server.route("POST", "/api/cmdShops/client/getKaraokeListAll", req -> shopList(store, req, true));

        server.route("POST", "/api/cmdShops/client/postKaraokeListAll", req -> {
            Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
            if (dealer == null) return StubServer.Reply.status(401);
            Map<String, String> shop = store.find("shops", "idx", req.param("cmdshop_idx"));
            if (shop == null || !shop.get("dealer_idx").equals(dealer.get("idx"))) return result("300", "no such shop");
            shop.put("hide", "0".equals(req.param("user_gubn")) ? "0" : "1");
            return result("100", "saved");
        });

        server.route("POST", "/api/cmdRemotes/client/karaokeInfoOnlyShow", req -> roomList(store, req, false));
        server.route("POST", "/api/cmdRemotes/client/getKaraokeInfoAll", req -> roomList(store, req, true));

        server.route("POST", "/api/cmdRemotes/client/postKaraokeInfoAll", req -> {
            Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
            if (dealer == null) return StubServer.Reply.status(401);
            Map<String, String> room = store.find("rooms", "serial", req.param("user_shop_serial"));
            if (room == null || !ownsShop(store, dealer, room.get("shop_idx"))) return result("300", "no such room");
            room.put("hide", "0".equals(req.param("user_gubn")) ? "0" : "1");
            return result("100", "saved");
        });

        // Raises one room to the requested level and takes the levels added from the dealer's keys.
        server.route("POST", "/api/cmdRemotes/client/karaokeInfoUpdateNew", req -> {
            Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
            if (dealer == null) return StubServer.Reply.status(401);
            Map<String, String> room = store.find("rooms", "idx", req.param("shop_room_idx"));
            if (room == null || !ownsShop(store, dealer, room.get("shop_idx"))
                    || !dealer.get("idx").equals(req.param("dealer_idx"))) {
                return raiseReply("300", "no such room", dealer, "0", null);
            }
            int current = Integer.parseInt(room.get("cur_auth"));
            int wanted;
            try {
                wanted = Integer.parseInt(req.param("shop_room_request_auth"));
            } catch (NumberFormatException e) {
                wanted = -1;
            }
            if (!"0".equals(room.get("auth_status")) || wanted <= current
                    || wanted > Integer.parseInt(dealer.get("auth_no"))) {
                return raiseReply("310", "level not allowed", dealer, "0", null);
            }
            int cost = wanted - current;
            int balance = Integer.parseInt(dealer.get("token_cnt"));
            if (cost > balance) return raiseReply("320", "not enough keys", dealer, "0", null);
            dealer.put("token_cnt", String.valueOf(balance - cost));
            room.put("cur_auth", String.valueOf(wanted));
            room.put("request_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            room.put("request_value", "raised");
            return raiseReply("100", "raised to " + wanted, dealer, String.valueOf(cost), room.get("room"));
        });

        // Legacy shop update: address and phone of a shop of the dealer named by user_id.
        server.route("GET", "/mobileon/kyapp/index.php", req -> {
            Map<String, String> dealer = store.find("dealers", "id", req.param("user_id"));
            Map<String, String> shop = store.find("shops", "idx", req.param("shop_id"));
            String code = "1001";
            if ("ky_1002".equals(req.param("op_code")) && dealer != null && shop != null
                    && shop.get("dealer_idx").equals(dealer.get("idx"))) {
                if (req.param("addr") != null) shop.put("addr", req.param("addr"));
                if (req.param("tel") != null) shop.put("tel", req.param("tel"));
                code = "0000";
            }
            return StubServer.Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><result_code>" + code
                    + "</result_code></data>");
        });
    }

    /*
     * The shop lists. The app escapes '&' itself before parsing these two replies, so text goes
     * out as it is stored.
     */
    private static StubServer.Reply shopList(Store store, StubServer.Request req, boolean all) {
        Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
        if (dealer == null) return StubServer.Reply.status(401);
        if (!dealer.get("id").equals(req.param("user_dealer_id"))) return result("300", "no such dealer");
        StringBuilder xml = new StringBuilder(head("100", "OK"));
        for (Map<String, String> shop : store.findAll("shops", "dealer_idx", dealer.get("idx"))) {
            if (!all && "0".equals(shop.get("hide"))) continue;
            xml.append("<info><karaoke_idx>").append(shop.get("idx")).append("</karaoke_idx><karaoke_tel>")
                    .append(shop.get("tel")).append("</karaoke_tel><karaoke_name>").append(shop.get("name"))
                    .append("</karaoke_name><karaoke_addr>").append(shop.get("addr")).append("</karaoke_addr>");
            if (all) xml.append("<karaoke_hide>").append(shop.get("hide")).append("</karaoke_hide>");
            xml.append("</info>");
        }
        return StubServer.Reply.xml(xml.append("</data>").toString());
    }

    private static StubServer.Reply roomList(Store store, StubServer.Request req, boolean all) {
        Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
        if (dealer == null) return StubServer.Reply.status(401);
        String shopIdx = req.param("user_shop_idx");
        if (!ownsShop(store, dealer, shopIdx)) return result("300", "no such shop");
        StringBuilder xml = new StringBuilder(head("100", "OK"));
        List<Map<String, String>> rooms = store.findAll("rooms", "shop_idx", shopIdx);
        for (Map<String, String> r : rooms) {
            if (!all && "0".equals(r.get("hide"))) continue;
            xml.append("<info>")
                    .append(tag("karaoke_shop_idx", r.get("idx")))
                    .append(tag("karaoke_shop_room", r.get("room")))
                    .append(tag("karaoke_shop_serial", r.get("serial")))
                    .append(tag("karaoke_shop_uuid", r.get("uuid")))
                    .append(tag("karaoke_cur_auth", r.get("cur_auth")))
                    .append(tag("karaoke_request_date", r.get("request_date")))
                    .append(tag("karaoke_last_date", r.get("last_date")))
                    .append(tag("karaoke_request_auth", r.get("cur_auth")))
                    .append(tag("karaoke_auth_status", r.get("auth_status")))
                    .append(tag("karaoke_auth_status_value", r.get("status_value")))
                    .append(tag("karaoke_auth_status_request_value", r.get("request_value")));
            if (all) xml.append(tag("karaoke_hide", r.get("hide")));
            xml.append("</info>");
        }
        return StubServer.Reply.xml(xml.append("</data>").toString());
    }

    private static boolean ownsShop(Store store, Map<String, String> dealer, String shopIdx) {
        Map<String, String> shop = store.find("shops", "idx", shopIdx);
        return shop != null && shop.get("dealer_idx").equals(dealer.get("idx"));
    }

    private static StubServer.Reply raiseReply(String code, String msg, Map<String, String> dealer, String used, String room) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><lists>")
                .append(tag("result", code)).append(tag("msg", msg))
                .append(tag("karaoke_auth_dealer_count", dealer.get("token_cnt")))
                .append(tag("karaoke_auth_use", used));
        // A refused raise names no room, so the app logs no certification for it.
        if (room != null) xml.append(tag("karaoke_auth_room", room));
        return StubServer.Reply.xml(xml.append("</lists></data>").toString());
    }

    private static String head(String code, String msg) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>" + tag("result", code) + tag("msg", msg);
    }

    private static StubServer.Reply result(String code, String msg) {
        return StubServer.Reply.xml(head(code, msg) + "</data>");
    }

    private static String tag(String name, String text) {
        return "<" + name + ">" + StubServer.esc(text) + "</" + name + ">";
    }
}

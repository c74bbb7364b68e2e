/*
 * Part of the stand-in server (see StubServer): agencies (search, the dealer's own agencies,
 * register, delete), key requests to an agency and their log, the user lookup by phone, and key
 * trades between two dealers (request, waiting list, history, approve or cancel). The dealer is
 * the one the bearer token names; userIndex is not needed. Replies are XML; an action answers
 * <result>1000</result> when it is done and another code with a <message> when it is refused.
 */
package stub.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AgencyRoutes {
    static final String WAITING = "대기", APPROVED = "승인", CANCELLED = "취소";

    private AgencyRoutes() {
    }

    static void register(StubServer server) {
        Store store = server.store;

        // All agencies whose name or address holds the search text.
        server.route("POST", "/api/closeMemberLists/client/searchMyAgencyNew", req -> {
            if (AuthRoutes.dealerOf(store, req) == null) return StubServer.Reply.status(401);
            StringBuilder xml = new StringBuilder("<list>");
            for (Map<String, String> a : store.rows("agencies")) {
                if (matches(a, req)) xml.append(agency(a, false));
            }
            return StubServer.Reply.xml(xml.append("</list>").toString());
        });

        // The dealer's own agencies that hold the search text.
        server.route("POST", "/api/closeMemberLists/client/searchMyAgencyWithDealerNew", req -> {
            Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
            if (dealer == null) return StubServer.Reply.status(401);
            StringBuilder xml = new StringBuilder("<list>");
            for (Map<String, String> link : store.findAll("dealer_agencies", "uid", dealer.get("uid"))) {
                Map<String, String> a = store.find("agencies", "agency_idx", link.get("agency_idx"));
                if (a != null && matches(a, req)) xml.append(agency(a, true));
            }
            return StubServer.Reply.xml(xml.append("</list>").toString());
        });

        server.route("POST", "/api/agencyAssistInfos/client/registAgencyNew", req -> {
            Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
            if (dealer == null) return StubServer.Reply.status(401);
            Map<String, String> a = store.find("agencies", "agency_idx", req.param("aidx"));
            if (a == null) return result("1002", "없는 대리점입니다.");
            if (link(store, dealer, a) != null) return result("1001", a.get("name") + ": 이미 등록된 대리점입니다.");
            Map<String, String> row = new LinkedHashMap<>();
            row.put("uid", dealer.get("uid"));
            row.put("agency_idx", a.get("agency_idx"));
            store.insert("dealer_agencies", row);
            return result("1000", "대리점을 등록하였습니다.");
        });

        server.route("POST", "/api/agencyAssistInfos/client/deleteAgencyNew", req -> {
            Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
            if (dealer == null) return StubServer.Reply.status(401);
            Map<String, String> a = store.find("agencies", "agency_idx", req.param("aidx"));
            Map<String, String> row = a == null ? null : link(store, dealer, a);
            if (row == null) return result("1001", "등록되지 않은 대리점입니다.");
            store.rows("dealer_agencies").remove(row);
            return result("1000", "대리점을 삭제하였습니다.");
        });

        // A request for keys to one of the dealer's agencies; it goes into the request log.
        server.route("POST", "/api/dealerRequestLogs/client/requestToAgentNew", req -> {
            Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
            if (dealer == null) return StubServer.Reply.status(401);
            Map<String, String> a = store.find("agencies", "agency_idx", req.param("aidx"));
            if (a == null || link(store, dealer, a) == null) return result("1002", "등록되지 않은 대리점입니다.");
            if (count(req.param("cnt")) <= 0) return result("1001", "인증키 갯수가 올바르지 않습니다.");
            Map<String, String> row = new LinkedHashMap<>();
            row.put("idx", String.valueOf(store.nextId("agent_requests", "idx")));
            row.put("uid", dealer.get("uid"));
            row.put("agency_idx", a.get("agency_idx"));
            row.put("cnt", String.valueOf(count(req.param("cnt"))));
            row.put("req_date", now());
            store.insert("agent_requests", row);
            return result("1000", "대리점에 요청하였습니다.");
        });

        // The dealer's request log; an empty log is an empty reply.
        server.route("POST", "/api/dealerRequestLogs/client/getRequestLogWithAgentNew", req -> {
            Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
            if (dealer == null) return StubServer.Reply.status(401);
            List<Map<String, String>> log = store.findAll("agent_requests", "uid", dealer.get("uid"));
            if (log.isEmpty()) return StubServer.Reply.xml("");
            StringBuilder xml = new StringBuilder("<list><i>" + log.size() + "</i>");
            for (Map<String, String> r : log) {
                Map<String, String> a = store.find("agencies", "agency_idx", r.get("agency_idx"));
                xml.append("<info><req_date>").append(StubServer.esc(r.get("req_date"))).append("</req_date><desc>")
                        .append(StubServer.esc((a == null ? "?" : a.get("name")) + " " + r.get("cnt") + "개 요청"))
                        .append("</desc></info>");
            }
            return StubServer.Reply.xml(xml.append("</list>").toString());
        });

        // Users by phone number (no token needed).
        server.route("GET", "/api/msSqlTests/dealerSearchNew", req -> {
            String hp = req.param("hp") == null ? "" : req.param("hp").replace("-", "");
            StringBuilder xml = new StringBuilder("<list>");
            for (Map<String, String> d : store.rows("dealers")) {
                if (!hp.isEmpty() && hp.equals(d.get("phone").replace("-", "")) && "approved".equals(d.get("status"))) {
                    xml.append("<dealer><dealer_idx>").append(d.get("idx")).append("</dealer_idx><dealer_id>")
                            .append(StubServer.esc(d.get("id"))).append("</dealer_id><dealer_name>")
                            .append(StubServer.esc(d.get("name"))).append("</dealer_name><dealer_phone>")
                            .append(d.get("phone")).append("</dealer_phone></dealer>");
                }
            }
            return StubServer.Reply.xml(xml.append("</list>").toString());
        });

        // Asks another dealer for cnt keys: at most as many as that dealer holds.
        server.route("POST", "/api/dealerTradeLogs/client/tradeRequestNew", req -> {
            Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
            if (dealer == null) return StubServer.Reply.status(401);
            Map<String, String> target = store.find("dealers", "idx", req.param("tidx"));
            if (target == null || target == dealer || !"approved".equals(target.get("status")))
                return result("1002", "조회된 정보가 없습니다.");
            int cnt = count(req.param("cnt"));
            if (cnt <= 0 || cnt > Integer.parseInt(target.get("token_cnt"))) return result("1001", "요청할 수 없는 갯수입니다.");
            Map<String, String> row = new LinkedHashMap<>();
            row.put("idx", String.valueOf(store.nextId("trades", "idx")));
            row.put("from_uid", dealer.get("uid"));
            row.put("to_uid", target.get("uid"));
            row.put("cnt", String.valueOf(cnt));
            row.put("req_date", now());
            row.put("status", WAITING);
            store.insert("trades", row);
            return result("1000", "성공적으로 요청하였습니다.");
        });

        // The waiting requests the dealer sent.
        server.route("POST", "/api/dealerTradeLogs/client/getTradeWaitListNew", req -> {
            Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
            if (dealer == null) return StubServer.Reply.status(401);
            StringBuilder xml = new StringBuilder("<list>");
            for (Map<String, String> t : store.findAll("trades", "from_uid", dealer.get("uid"))) {
                if (WAITING.equals(t.get("status"))) xml.append(trade(store, t, "to_uid"));
            }
            return StubServer.Reply.xml(xml.append("</list>").toString());
        });

        // The requests sent to the dealer: mode 0 all of them, mode 1 those already answered.
        server.route("POST", "/api/dealerTradeLogs/client/getTradeHistoryNew", req -> {
            Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
            if (dealer == null) return StubServer.Reply.status(401);
            boolean answered = "1".equals(req.param("mode"));
            StringBuilder xml = new StringBuilder("<list>");
            for (Map<String, String> t : store.findAll("trades", "to_uid", dealer.get("uid"))) {
                if (!answered || !WAITING.equals(t.get("status"))) xml.append(trade(store, t, "from_uid"));
            }
            return StubServer.Reply.xml(xml.append("</list>").toString());
        });

        // st 1: the asked dealer approves and its keys move to the requester; st 2: either side
        // cancels. Only a waiting trade can change.
        server.route("POST", "/api/dealerTradeLogs/client/approveTradeNew", req -> {
            Map<String, String> dealer = AuthRoutes.dealerOf(store, req);
            if (dealer == null) return StubServer.Reply.status(401);
            Map<String, String> t = store.find("trades", "idx", req.param("didx"));
            if (t == null || !WAITING.equals(t.get("status"))) return result("1001", "대기상태의 요청건만 가능합니다.");
            String uid = dealer.get("uid");
            if ("2".equals(req.param("st")) && (uid.equals(t.get("from_uid")) || uid.equals(t.get("to_uid")))) {
                t.put("status", CANCELLED);
                return result("1000", "취소하였습니다.");
            }
            if (!"1".equals(req.param("st")) || !uid.equals(t.get("to_uid"))) return result("1002", "권한이 없습니다.");
            Map<String, String> from = store.find("dealers", "uid", t.get("from_uid"));
            int cnt = Integer.parseInt(t.get("cnt")), held = Integer.parseInt(dealer.get("token_cnt"));
            if (from == null || cnt > held) return result("1003", "인증키가 부족합니다.");
            dealer.put("token_cnt", String.valueOf(held - cnt));
            from.put("token_cnt", String.valueOf(Integer.parseInt(from.get("token_cnt")) + cnt));
            t.put("status", APPROVED);
            return result("1000", "승인하였습니다.");
        });
    }

    private static StubServer.Reply result(String code, String message) {
        return StubServer.Reply.xml("<response><result>" + code + "</result><message>" + StubServer.esc(message)
                + "</message></response>");
    }

    /** Whether the agency's name or address holds the request's search text s (URL-encoded by the app). */
    private static boolean matches(Map<String, String> agency, StubServer.Request req) {
        String s = req.param("s") == null ? "" : URLDecoder.decode(req.param("s"), StandardCharsets.UTF_8).trim().toLowerCase();
        return agency.get("name").toLowerCase().contains(s) || agency.get("addr").toLowerCase().contains(s);
    }

    private static String agency(Map<String, String> a, boolean tel) {
        return "<agency><agency_idx>" + a.get("agency_idx") + "</agency_idx><agency_addr>" + StubServer.esc(a.get("addr"))
                + "</agency_addr><agency_name>" + StubServer.esc(a.get("name")) + "</agency_name>"
                + (tel ? "<agency_tel>" + a.get("tel") + "</agency_tel>" : "") + "</agency>";
    }

    private static Map<String, String> link(Store store, Map<String, String> dealer, Map<String, String> agency) {
        for (Map<String, String> row : store.findAll("dealer_agencies", "uid", dealer.get("uid"))) {
            if (row.get("agency_idx").equals(agency.get("agency_idx"))) return row;
        }
        return null;
    }

    /** One trade as the app lists it; other names the column of the dealer on the other side. */
    private static String trade(Store store, Map<String, String> t, String other) {
        Map<String, String> d = store.find("dealers", "uid", t.get(other));
        return "<trade><trade_idx>" + t.get("idx") + "</trade_idx><trade_desc>" + StubServer.esc(t.get("req_date") + " / "
                + t.get("cnt") + "개") + "</trade_desc><trade_name>" + StubServer.esc(d == null ? "?" : d.get("name"))
                + "</trade_name><trade_status>" + t.get("status") + "</trade_status></trade>";
    }

    private static int count(String text) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}

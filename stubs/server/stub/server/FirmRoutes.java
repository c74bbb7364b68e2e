/*
 * Part of the stand-in server (see StubServer): the dealer's user info (XML), the firmware info
 * and the two firmware downloads, and the legacy ID/password login page. Table: firmware.tsv (the
 * last row is the current firmware); the files it names are kept in stubs/server/files.
 */
package stub.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

final class FirmRoutes {
    // The identification strings the native stand-in (stubs/kyauth-jni) gives.
    private static final String DATA_BACK = "kyauth-databack";
    private static final String FIRM_KEY = "kyauth-firmkey";

    private FirmRoutes() {
    }

    static void register(StubServer server) {
        Store store = server.store;

        // A dealer without an index (no dealer record) gets a reply without dealer tags.
        server.route("GET", "/api/msSqlTests/bt/getUserInfoNew", req -> {
            if (AuthRoutes.dealerOf(store, req) == null) return StubServer.Reply.status(401);
            Map<String, String> dealer = store.find("dealers", "id", req.param("userid"));
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><userinfo>");
            if (dealer != null && !dealer.get("idx").isEmpty()) {
                String[][] tags = {{"dealer_idx", "idx"}, {"dealer_id", "id"}, {"dealer_name", "name"},
                        {"dealer_email", "email"}, {"dealer_phone_no", "phone"}, {"dealer_addr", "addr"},
                        {"dealer_reg_date", "reg_date"}, {"dealer_status_flag", "status"},
                        {"dealer_token_cnt", "token_cnt"}, {"dealer_auth_no", "auth_no"}};
                for (String[] t : tags) {
                    xml.append('<').append(t[0]).append('>').append(StubServer.esc(dealer.get(t[1])))
                            .append("</").append(t[0]).append('>');
                }
            }
            return StubServer.Reply.xml(xml.append("</userinfo>").toString());
        });

        server.route("GET", "/api/msSqlTests/bt/kyFirmSmartInfoDataNew", req -> {
            if (!DATA_BACK.equals(req.param("databack")) || !FIRM_KEY.equals(req.param("mck3oi"))
                    || store.find("dealers", "id", req.param("userid")) == null) {
                return StubServer.Reply.status(403);
            }
            List<Map<String, String>> rows = store.rows("firmware");
            Map<String, String> fw = rows.get(rows.size() - 1);
            Path ran = files().resolve(fw.get("ran_ver") + ".ran");
            String chk = "";
            if (Files.exists(ran)) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(ran))) hex.append(String.format("%02x", b));
                chk = hex.toString();
            }
            return StubServer.Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><firm><path>" + fw.get("path")
                    + "</path><file_ver>" + fw.get("file_ver") + "</file_ver><ran_path>" + fw.get("ran_path")
                    + "</ran_path><ran_ver>" + fw.get("ran_ver") + "</ran_ver><ran_chk>" + chk
                    + "</ran_chk><pg_ver>" + fw.get("pg_ver") + "</pg_ver></firm>");
        });

        server.route("GET", "/api/msSqlTests/binFileDownloadNew", req -> {
            if (AuthRoutes.dealerOf(store, req) == null) return StubServer.Reply.status(401);
            String name = req.param("binData");
            for (Map<String, String> fw : store.rows("firmware")) {
                if ((fw.get("file_ver") + ".bin").equals(name)) return file(name);
            }
            return StubServer.Reply.status(404);
        });

        server.route("GET", "/api/msSqlTests/ranFileDownloadNew", req -> {
            if (AuthRoutes.dealerOf(store, req) == null) return StubServer.Reply.status(401);
            String name = req.param("ranData");
            for (Map<String, String> fw : store.rows("firmware")) {
                if (fw.get("ran_path").equals(req.param("songData")) && (fw.get("ran_ver") + ".ran").equals(name)) return file(name);
            }
            return StubServer.Reply.status(404);
        });

        // The legacy login page: <result> 1 (success), -1 (no such ID) or -2 (wrong password).
        server.route("GET", "/login_proc.php", req -> {
            Map<String, String> dealer = store.find("dealers", "id", req.param("userid"));
            String result = dealer == null ? "-1" : dealer.get("password").equals(req.param("passwd")) ? "1" : "-2";
            return StubServer.Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><login><result>" + result + "</result></login>");
        });
    }

    private static Path files() {
        return Paths.get(System.getProperty("kyauth.stub.files", "stubs/server/files"));
    }

    private static StubServer.Reply file(String name) throws Exception {
        Path f = files().resolve(name);
        if (!Files.isRegularFile(f)) return StubServer.Reply.status(404);
        return new StubServer.Reply(200, "application/octet-stream", Files.readAllBytes(f));
    }
}

/*
 * Loads the dealer's shop list and hands it to a Handler, first refreshing a local SQLite cache
 * from the server. run() calls refresh() synchronously, then reads every cached row back as
 * ShopInfo objects and sends them in one Message whose what is 1 on success or 0 if reading the
 * rows failed. Because refresh() blocks on a network call, run() has to execute off the Android
 * main thread; the Handler delivers the result on its own thread.
 */
package app.auth.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import app.auth2.ShopInfo;
import app.karaoke.data.XmlDocument;

import java.util.ArrayList;
import java.util.HashMap;

import kr.welvilin.kyauth.AppStatus;
import okhttp3.ResponseBody;
import retrofit2.Response;

public class ShopListLoader implements Runnable {
    public Context context;
    public Handler  handler;

    public ShopListLoader(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        ArrayList<ShopInfo> list = new ArrayList<ShopInfo>();
        ShopDbHelper                               dbHelper = new ShopDbHelper(context);

        Message                                    msg      = new Message();
        ShopInfo                                   shop     = null;

        // Starts as success; only an exception while reading rows changes it to 0.
        msg.what = 1;
        // Runs before the query, so the list reflects the server's reply when one arrived, or the
        // previously cached rows when it did not.
        refresh(dbHelper);

        String table = "TABLE_SHOP_LST";

        String[] columns = { "USER_INDEX",
                             "SHOP_INDEX",
                             "SHOP_NAME",
                             "SHOP_ZIP",
                             "SHOP_ADDR",
                             "SHOP_TELNO"
        };
        Cursor            cursor       = dbHelper.db.query(table, columns, null, null, null, null, null);

        list.clear();

        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Column 1 is SHOP_INDEX, 2 SHOP_NAME, 4 SHOP_ADDR and 5 SHOP_TELNO;
                    // USER_INDEX and SHOP_ZIP are not passed on.
                    shop = new ShopInfo(cursor.getString(1), cursor.getString(2), cursor.getString(4), cursor.getString(5));

                    list.add(shop);
                }
            }
        } catch (Exception e) {
            // The list still carries the shops read before the failure.
            msg.what	= 0;
        }

        msg.obj = list;

        // Cursor and database are closed before the message goes out, since the receiver gets only
        // the list.
        cursor.close();
        dbHelper.close();

        handler.sendMessage(msg);
    }

    /**
     * The table caches the dealer's shown shops from the server's shop list. It is replaced by the
     * server's list when that arrives; otherwise the cached rows stay.
     */
    public void refresh(ShopDbHelper dbHelper) {
        AppStatus status = (AppStatus) context.getApplicationContext();
        HashMap<String, String> param = new HashMap<>();
        param.put("user_dealer_id", status.session.dealerId);
        param.put("userCode", status.getMyId());
        try {
            // execute() blocks this thread until the reply or an exception arrives; the token gets
            // the "Bearer " prefix the header expects.
            Response<ResponseBody> response = status.manager.getKaraokeListOnlyShow("Bearer " + status.getToken(), param).execute();
            if (!response.isSuccessful() || response.body() == null) return;
            XmlDocument doc = new XmlDocument(response.body().string());
            if (doc.root == null) return;
            // Rows are cleared only after a parsable reply, so a failed request keeps the old
            // cache.
            dbHelper.db.delete("TABLE_SHOP_LST", null, null);
            // The i-th karaoke_* tags are read for the i-th entry, so fields pair up by position;
            // a reply with no info tags leaves the table empty.
            for (int i = 0; i < doc.getTagCount("info"); i++) {
                ContentValues row = new ContentValues();
                // Every row is tagged with the session's dealer index rather than a value from the
                // reply.
                row.put("USER_INDEX", status.session.dealerIdx);
                row.put("SHOP_INDEX", doc.getTagValue("karaoke_idx", i));
                row.put("SHOP_NAME", doc.getTagValue("karaoke_name", i));
                row.put("SHOP_ZIP", "");
                row.put("SHOP_ADDR", doc.getTagValue("karaoke_addr", i));
                row.put("SHOP_TELNO", doc.getTagValue("karaoke_tel", i));
                dbHelper.db.insert("TABLE_SHOP_LST", null, row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

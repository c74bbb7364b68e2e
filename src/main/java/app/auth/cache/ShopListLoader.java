package app.auth.cache;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import app.auth2.ShopInfo;

import java.util.ArrayList;

/**
 * Sends every cached shop row as msg.obj. what is 1, or 0 if reading rows threw; then the list
 * holds only the rows read before the error.
 */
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

        msg.what = 1;

        // This is a table name passed to query, not SQL text.
        String strSQL = "TABLE_SHOP_LST";

        String[] columns = { "USER_INDEX",
                             "SHOP_INDEX",
                             "SHOP_NAME",
                             "SHOP_ZIP",
                             "SHOP_ADDR",
                             "SHOP_TELNO"
        };
        Cursor            cursor       = dbHelper.db.query(strSQL, columns, null, null, null, null, null);

        list.clear();

        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Indices follow the columns array: SHOP_INDEX, SHOP_NAME, SHOP_ADDR,
                    // SHOP_TELNO. USER_INDEX and SHOP_ZIP are fetched but unused.
                    shop = new ShopInfo(cursor.getString(1), cursor.getString(2), cursor.getString(4), cursor.getString(5));

                    list.add(shop);
                }
            }
        } catch (Exception e) {
            msg.what	= 0;
        }

        msg.obj = list;

        cursor.close();
        dbHelper.close();

        handler.sendMessage(msg);
    }
}

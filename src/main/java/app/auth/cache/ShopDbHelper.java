/*
 * Holds one writable connection for its whole lifetime. The getWritableDatabase call in the
 * constructor creates the file and runs onCreate on first use, which can block on disk I/O.
 */
package app.auth.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: the saved token count (TABLE_COMMON_LST), the login id (TABLE_USER)
 * and the dealer's shops (TABLE_SHOP_LST). The database is open from construction on.
 */
public class ShopDbHelper extends SQLiteOpenHelper {

    public SQLiteDatabase db;

    public ShopDbHelper(Context context) {
        super(context, "shop.db", null, 1);
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is text, so counts and times are stored and compared as strings.
        db.execSQL("create table TABLE_COMMON_LST (USERID text, DEVICEID text, COINCOUNT text, REMAINCOIN text, CERTIME text)");
        db.execSQL("create table TABLE_USER (ID text)");
        db.execSQL("create table TABLE_SHOP_LST (USER_INDEX text, SHOP_INDEX text, SHOP_NAME text, SHOP_ZIP text, SHOP_ADDR text, SHOP_TELNO text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

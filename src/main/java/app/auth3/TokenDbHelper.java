/*
 * SQLite helper for a schema-version-3 database whose file lives under external storage. It has
 * one token_cnt table that records a userID, an integer user_Token and the time of each row.
 */
package app.auth3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

import kr.welvilin.kyauth.R;

public class TokenDbHelper extends SQLiteOpenHelper {

    public SQLiteDatabase db;
    public boolean opened = false;

    public TokenDbHelper(Context context) {
        super(context, Environment.getExternalStorageDirectory().getAbsolutePath()
                + context.getString(R.string._mydata_log_db), null, 3);

        // 폴더 없으면 생성 부분 시작
        File dir = Environment.getExternalStorageDirectory();
        // super() only records the path, and SQLiteOpenHelper opens the file lazily. So this
        // folder exists before the first call to getReadableDatabase or getWritableDatabase.
        File file = new File(dir.getAbsolutePath() + context.getString(R.string._mydata_));
        if (!file.exists()) {
            file.mkdirs();
        }
        // 폴더 없으면 생성 부분 끝.
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        // seq_num autoincrements, and update_dt is filled with local time whenever an insert omits
        // it.
        String create_query = "create table token_cnt ( " +
                "seq_num integer primary key autoincrement, " +
                "userID char(64), " +
                "user_Token integer, " +
                "update_dt datetime default (datetime('now','localtime')))";

        db.execSQL(create_query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

/*
 * Makes one blocking request per shop, in list order, and posts each returned room as a
 * SpinnerConfig as soon as it is parsed. The handler therefore builds its list step by step and
 * must wait for the arg1 0 end marker. A refusal, a missing body or an unparsable number for any
 * shop stops the whole load with what 0. Rooms already posted stay posted, and later shops are not
 * read.
 */
package app.dealer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.auth2.ShopInfo;
import app.karaoke.data.ShopAuthRecord;
import app.karaoke.data.XmlDocument;

import java.util.ArrayList;
import java.util.HashMap;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Reads the shown rooms of the given shops from the server (the room list of
 * activity_Karaoke_StoreInfo) and reports each as what 1 / arg1 1 with a SpinnerConfig, then what
 * 1 / arg1 0 at the end, or what 0 when a list cannot be read. A room's options are the levels it
 * can be raised to, the dealer's authNo first.
 */
public class RoomListLoader implements Runnable {
    public final Context context;
    public final Handler handler;
    public final ArrayList<ShopInfo> shops;

    public RoomListLoader(Context context, Handler handler, ArrayList<ShopInfo> shops) {
        this.context = context;
        this.handler = handler;
        this.shops = shops;
    }

    @Override
    public void run() {
        AppStatus status = (AppStatus) context.getApplicationContext();
        // Read once, so every room's options are capped by the same auth number for the whole
        // load.
        int authNo = status.session.authNo;
        try {
            for (ShopInfo shop : shops) {
                HashMap<String, String> param = new HashMap<>();
                param.put("user_shop_idx", shop.shopId);
                param.put("userCode", status.getMyId());
                Response<ResponseBody> response = status.manager.getKaraokeInfoOnlyShow("Bearer " + status.getToken(), param).execute();
                XmlDocument doc = new XmlDocument(response.body().string());
                // Throwing here sends a refusal through the same catch as transport and parse
                // errors.
                if (!context.getString(R.string.server_request_100).equals(doc.getTagValue(context.getString(R.string.serverXmlParser_result), 0))) {
                    throw new IllegalStateException("room list refused");
                }
                for (int i = 0; i < doc.getTagCount(context.getString(R.string.serverXmlParser_info)); i++) {
                    ShopAuthRecord record = new ShopAuthRecord();
                    record.shopIdx = doc.getTagValue(context.getString(R.string.serverXmlParser_karaoke_shop_idx), i);
                    record.room = doc.getTagValue(context.getString(R.string.serverXmlParser_karaoke_shop_room), i);
                    record.uuid = doc.getTagValue(context.getString(R.string.serverXmlParser_karaoke_shop_uuid), i);
                    record.currentAuth = doc.getTagValue(context.getString(R.string.serverXmlParser_karaoke_cur_auth), i);
                    record.authStatus = doc.getTagValue(context.getString(R.string.serverXmlParser_karaoke_auth_status), i);
                    record.authStatusValue = doc.getTagValue(context.getString(R.string.serverXmlParser_karaoke_auth_status_value), i);
                    int current = Integer.parseInt(record.currentAuth.trim());
                    ArrayList<String> levels = new ArrayList<>();
                    // Counts down from authNo to one above the current level, and only for rooms
                    // whose status matches the makeData_0 string. With authNo 5 and current 2 the
                    // options are 5, 4, 3; a room already at authNo or above gets none.
                    for (int level = authNo; level > current && record.authStatus.trim().equals(context.getString(R.string.makeData_0)); level--) {
                        levels.add(Integer.toString(level));
                    }
                    SpinnerConfig room = new SpinnerConfig(context, false, (byte) 0, (short) current, 0,
                            levels.toArray(new String[0]), record.authStatusValue);
                    // The room field must be a plain integer after trimming, or the whole load
                    // ends in the catch.
                    room.roomNumber = Integer.parseInt(record.room.trim());
                    // RemoteAuthThread needs record for shopIdx and uuid, and it never sends a
                    // room without one.
                    room.record = record;
                    handler.sendMessage(Message.obtain(handler, 1, 1, 0, room));
                }
            }
            handler.sendMessage(Message.obtain(handler, 1, 0, 0));
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendMessage(Message.obtain(handler, 0));
        }
    }
}

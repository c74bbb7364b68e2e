/*
 * Works in two passes over shops.rooms. The first sums the levels that every enabled room with a
 * server record would add, and stops before any request if that sum exceeds the dealer's key
 * count. The second sends one update per room that still adds something. A failed room does not
 * stop the others, but it makes the final code 2. The session's key count and each raised room's
 * enabled flag are updated as replies arrive, so a rerun skips rooms already raised.
 */
package app.dealer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.auth.cache.DealerInfo;
import app.karaoke.data.XmlDocument;

import java.util.HashMap;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Raises the enabled rooms of shops to their chosen level through the server's room update (the
 * one activity_Karaoke_StoreInfo sends), spending the dealer's keys. Reports what 1 (arg1 room
 * index, arg2 levels added) per raised room, then what 0 with arg1 0 when done, 1 when the keys
 * cannot pay for the selection (nothing is sent then), 2 when the server refused a room.
 */
public class RemoteAuthThread implements Runnable {
    public Handler handler;
    public AuthState shops;
    public DealerInfo session;

    public RemoteAuthThread(Handler dataHandler, AuthState shops, DealerInfo session) {
        this.handler = dataHandler;
        this.shops = shops;
        this.session = session;
    }

    /** The level chosen for a room, or its current level when it has nothing to raise to. */
    static int target(SpinnerConfig room) {
        // value indexes into optionAdapter. An index past its end, as for a room with no options,
        // means no change, so the room adds nothing and is skipped.
        if (room.value >= room.optionAdapter.getCount()) return room.maxValue;
        // The options are level strings such as 5, 4, 3. With value 1 the target is 4, so a room
        // at maxValue 2 would add 2.
        return Integer.parseInt(room.optionAdapter.getItem(room.value));
    }

    @Override
    public void run() {
        Context context = AppStatus.getContext();
        // Assumes the static context is the application object; otherwise this cast fails.
        AppStatus status = (AppStatus) context;
        int cost = 0;
        for (SpinnerConfig room : shops.rooms) {
            if (room.enabled && room.record != null) cost += target(room) - room.maxValue;
        }
        if (cost > session.tokenCount) {
            handler.sendMessage(Message.obtain(handler, 0, 1, 0));
            return;
        }
        int result = 0;
        for (int i = 0; i < shops.rooms.size(); i++) {
            SpinnerConfig room = shops.rooms.get(i);
            int added = target(room) - room.maxValue;
            if (!room.enabled || room.record == null || added <= 0) continue;
            HashMap<String, String> param = new HashMap<>();
            param.put("shop_room_idx", room.record.shopIdx);
            param.put("shop_room_request_auth", Integer.toString(target(room)));
            param.put("dealer_idx", session.dealerIdx);
            param.put("max_auth", Integer.toString(session.authNo));
            param.put("use_count", Integer.toString(added));
            param.put("uuid", room.record.uuid);
            param.put("userCode", status.getMyId());
            try {
                Response<ResponseBody> response = status.manager.updateKaraokeInfo("Bearer " + status.getToken(), param).execute();
                XmlDocument doc = new XmlDocument(response.body().string());
                if (context.getString(R.string.server_request_100).equals(doc.getTagValue(context.getString(R.string.serverXmlParser_result), 0))) {
                    // The key count is replaced with the server's figure rather than decremented
                    // locally.
                    session.tokenCount = Integer.parseInt(doc.getTagValue(context.getString(R.string.sendAuthData_karaoke_auth_dealer_count), 0).trim());
                    room.enabled = false;
                    handler.sendMessage(Message.obtain(handler, 1, i, added));
                } else {
                    result = 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = 2;
            }
        }
        handler.sendMessage(Message.obtain(handler, 0, result, 0));
    }
}

/*
 * Builds the request for one of two trade lists and leaves the network call and parsing to the
 * shared sendItems, which AgencyInfoTask also uses. The handler receives items one by one and must
 * collect them until the arg1 0 end marker. When the call fails, a single what 0 arrives instead.
 * run blocks on the network and belongs on a background thread.
 */
package app.agency;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

import app.auth.cache.DealerInfo;
import app.karaoke.data.XmlDocument;
import kr.welvilin.kyauth.AppStatus;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Streams the dealer's trades as AgencyItem(trade idx, description, counterpart, status): what 1
 * with arg1 1 per trade, then what 1 with arg1 0; what 0 when there is no reply. Without a mode
 * it reads the waiting requests the dealer sent (getTradeWaitList); with one, the trades sent to
 * the dealer (getTradeHistory, mode 0 all of them, 1 those already answered).
 */
public class DealListTask implements Runnable {
    public AppStatus appStatus;
    public Handler handler;
    public DealerInfo userSession;
    public int mode;

    public DealListTask(DealerInfo userInfo, Handler theHandler, Context context) {
        // A mode of -1 selects the waiting-list endpoint; any value of 0 or more is sent as the
        // mode parameter.
        this(userInfo, theHandler, context, -1);
    }

    public DealListTask(DealerInfo userInfo, Handler theHandler, Context context, int theMode) {
        userSession = userInfo;
        handler = theHandler;
        mode = theMode;
        appStatus = (AppStatus)context.getApplicationContext();
    }

    @Override
    public void run() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userIndex", userSession.dealerIdx);
        params.put("userCode", appStatus.getMyId());
        String auth = "Bearer " + appStatus.getToken();
        Call<ResponseBody> call;
        if (mode < 0) {
            call = appStatus.manager.getTradeWaitList(auth, params);
        } else {
            // Only the history call takes mode; the wait list is requested without it.
            params.put("mode", Integer.toString(mode));
            call = appStatus.manager.getTradeHistory(auth, params);
        }
        sendItems(call, handler, "trade_idx", "trade_desc", "trade_name", "trade_status");
    }

    /**
     * Posts what 1 with arg1 1 and an AgencyItem of the four tags' values per element of the first
     * tag, then what 1 with arg1 0; what 0 when there is no reply.
     */
    static void sendItems(Call<ResponseBody> call, Handler handler, String... tags) {
        XmlDocument xml;
        try {
            Response<ResponseBody> response = call.execute();
            if (!response.isSuccessful() || response.body() == null) {
                handler.sendEmptyMessage(0);
                return;
            }
            xml = new XmlDocument(response.body().string());
        } catch (IOException e) {
            handler.sendEmptyMessage(0);
            return;
        }
        // The first tag's count sets the number of rows, and the other three tags are read at the
        // same index i. A reply with none of the first tag posts only the end marker.
        for (int i = 0; i < xml.getTagCount(tags[0]); i++) {
            // Argument order matters: the tags map to idx, location, displayName and detail, so
            // callers pass at least four tags in that order.
            AgencyItem item = new AgencyItem(xml.getTagValue(tags[0], i), xml.getTagValue(tags[1], i),
                    xml.getTagValue(tags[2], i), xml.getTagValue(tags[3], i));
            handler.obtainMessage(1, 1, 0, item).sendToTarget();
        }
        handler.obtainMessage(1, 0, 0).sendToTarget();
    }
}

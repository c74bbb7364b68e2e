/*
 * Sends one requestTrade call with the dealer's index, its own id, the target index and the count.
 * The reply is reduced to a single success flag, so the handler never sees the server's message.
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
import retrofit2.Response;

/**
 * Asks another user (by user index) for keyCount keys (requestTrade). Posts what 1 when the
 * reply's result is 1000, else what 0.
 */
public class DealRequestTask implements Runnable {
    public AppStatus appStatus;
    public Handler handler;
    public DealerInfo userSession;
    public String target;
    public String keyCount;

    public DealRequestTask(DealerInfo userInfo, String targetIndex, String count, Handler theHandler, Context context) {
        userSession = userInfo;
        target = targetIndex;
        keyCount = count;
        handler = theHandler;
        appStatus = (AppStatus)context.getApplicationContext();
    }

    @Override
    public void run() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userIndex", userSession.dealerIdx);
        params.put("userCode", appStatus.getMyId());
        params.put("tidx", target);
        params.put("cnt", keyCount);
        // Starts as a non-success value, so a transport error or a failed or empty reply falls
        // through to what 0.
        String result = "FAIL";
        try {
            Response<ResponseBody> response = appStatus.manager.requestTrade("Bearer " + appStatus.getToken(), params).execute();
            if (response.isSuccessful() && response.body() != null)
                result = new XmlDocument(response.body().string()).getTagValue("result", 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is an exact string match: any other code, or 1000 with surrounding whitespace,
        // counts as failure.
        handler.sendEmptyMessage(result.equals("1000") ? 1 : 0);
    }
}

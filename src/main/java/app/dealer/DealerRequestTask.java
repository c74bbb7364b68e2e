/*
 * Works like DealRequestTask but addresses an agency by its idx through requestToAgent. It makes
 * one blocking call and reduces the reply to a success flag, so run belongs on a background thread
 * and the server's message is dropped.
 */
package app.dealer;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

import app.agency.AgencyItem;
import app.auth.cache.DealerInfo;
import app.karaoke.data.XmlDocument;
import kr.welvilin.kyauth.AppStatus;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Asks an agency for keyCount keys (requestToAgent). Posts what 1 when the reply's result is
 * 1000, else what 0.
 */
public class DealerRequestTask implements Runnable {
    public AppStatus appStatus;
    public Handler handler;
    public DealerInfo userSession;
    public AgencyItem agency;
    public String keyCount;

    public DealerRequestTask(Context context, DealerInfo userInfo, AgencyItem item, Handler theHandler, String count) {
        appStatus = (AppStatus)context.getApplicationContext();
        userSession = userInfo;
        agency = item;
        handler = theHandler;
        keyCount = count;
    }

    @Override
    public void run() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userIndex", userSession.dealerIdx);
        params.put("userCode", appStatus.getMyId());
        // The agency's idx from the server list identifies it; none of the item's other fields are
        // sent.
        params.put("aidx", agency.idx);
        params.put("cnt", keyCount);
        // Anything other than an exact 1000 in the result tag ends as what 0, including a
        // transport error or an empty or failed reply.
        String result = "FAIL";
        try {
            Response<ResponseBody> response = appStatus.manager.requestToAgent("Bearer " + appStatus.getToken(), params).execute();
            if (response.isSuccessful() && response.body() != null)
                result = new XmlDocument(response.body().string()).getTagValue("result", 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(result.equals("1000") ? 1 : 0);
    }
}

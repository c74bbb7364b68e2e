/*
 * Walks the list in order and sends one blocking request per checked item. It stops at the first
 * refusal or transport error, so later items are left untouched. Each accepted item has checked
 * cleared, so running the task again after a failure resends only what is still checked. send is
 * the one hook a subclass overrides to change the endpoint.
 */
package app.agency;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import app.auth.cache.DealerInfo;
import app.karaoke.data.XmlDocument;
import kr.welvilin.kyauth.AppStatus;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Deletes each checked agency from the dealer's agencies (deleteAgency), in the way AgentDealTask
 * sends its items. Reports what 1 when all went through, else what 0; obj is the server's message
 * of the last reply.
 */
public class AgencySubmitTask implements Runnable {
    public AppStatus appStatus;
    public Handler handler;
    public DealerInfo userSession;
    public ArrayList<AgencyItem> list;

    public AgencySubmitTask(DealerInfo userInfo, ArrayList<AgencyItem> theList, Handler theHandler, Context context) {
        handler = theHandler;
        userSession = userInfo;
        list = theList;
        appStatus = (AppStatus)context.getApplicationContext();
    }

    /**
     * Overridden by AgencySubmitDetailTask. It must return a new, unexecuted call each time,
     * because run executes it synchronously.
     */
    public Call<ResponseBody> send(String auth, HashMap<String, String> params) {
        return appStatus.manager.deleteAgency(auth, params);
    }

    @Override
    public void run() {
        // This default text is kept when no reply carries a message. If nothing is checked, the
        // loop sends nothing and what 1 carries this text.
        String message = "요청에 실패하였습니다.";
        for (AgencyItem item : list) {
            if (!item.checked) continue;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userIndex", userSession.dealerIdx);
            params.put("aidx", item.idx);
            params.put("userCode", appStatus.getMyId());
            try {
                Response<ResponseBody> response = send("Bearer " + appStatus.getToken(), params).execute();
                // A failed HTTP status or an empty body is parsed as an empty document, so it is
                // judged by the same result check as any other reply.
                XmlDocument xml = new XmlDocument(response.isSuccessful() && response.body() != null ? response.body().string() : "");
                if (xml.getTagCount("message") > 0) message = xml.getTagValue("message", 0);
                if (!xml.getTagValue("result", 0).equals("1000")) {
                    handler.obtainMessage(0, 0, 0, message).sendToTarget();
                    return;
                }
                item.checked = false;
            } catch (IOException e) {
                handler.obtainMessage(0, 0, 0, message).sendToTarget();
                return;
            }
        }
        handler.obtainMessage(1, 1, 0, message).sendToTarget();
    }
}

/*
 * Reuses AgencySubmitTask's loop unchanged and swaps only the endpoint. The parameters, the
 * stop-at-first-failure rule and the messages are the same.
 */
package app.agency;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

import app.auth.cache.DealerInfo;
import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * Registers each checked agency as one of the dealer's agencies (registAgency); reports like
 * AgencySubmitTask, with the server's message in obj.
 */
public class AgencySubmitDetailTask extends AgencySubmitTask {
    public AgencySubmitDetailTask(DealerInfo userInfo, ArrayList<AgencyItem> theList, Handler theHandler, Context context) {
        super(userInfo, theList, theHandler, context);
    }

    @Override
    public Call<ResponseBody> send(String auth, HashMap<String, String> params) {
        return appStatus.manager.registAgency(auth, params);
    }
}

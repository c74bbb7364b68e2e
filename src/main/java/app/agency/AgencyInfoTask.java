package app.agency;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

import app.karaoke.data.XmlDocument;
import kr.welvilin.kyauth.AppStatus;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Looks a user up by phone number (searchDealer). Posts what 1 with arg1 1 and an
 * AgencyItem(user idx, phone, name, id) per match, then what 1 with arg1 0; what 0 when there is
 * no reply.
 */
public class AgencyInfoTask implements Runnable {
    public AppStatus appStatus;
    public Handler handler;
    public String phone;

    public AgencyInfoTask(String phoneNumber, Handler theHandler, Context context) {
        phone = phoneNumber;
        handler = theHandler;
        appStatus = (AppStatus)context.getApplicationContext();
    }

    @Override
    public void run() {
        XmlDocument xml;
        try {
            Response<ResponseBody> response = appStatus.manager.searchDealer(phone).execute();
            if (!response.isSuccessful() || response.body() == null) {
                handler.sendEmptyMessage(0);
                return;
            }
            xml = new XmlDocument(response.body().string());
        } catch (IOException e) {
            handler.sendEmptyMessage(0);
            return;
        }
        for (int i = 0; i < xml.getTagCount("dealer_idx"); i++) {
            AgencyItem item = new AgencyItem(xml.getTagValue("dealer_idx", i), xml.getTagValue("dealer_phone", i),
                    xml.getTagValue("dealer_name", i), xml.getTagValue("dealer_id", i));
            handler.obtainMessage(1, 1, 0, item).sendToTarget();
        }
        handler.obtainMessage(1, 0, 0).sendToTarget();
    }
}

/*
 * Blocks on one searchDealer call and hands the reply to DealListTask.sendItems. The handler
 * therefore gets the same item-then-end messages as the trade lists, and run belongs on a
 * background thread.
 */
package app.agency;

import android.content.Context;
import android.os.Handler;

import kr.welvilin.kyauth.AppStatus;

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
        // The tag order maps to AgencyItem's idx, location, displayName and detail.
        DealListTask.sendItems(appStatus.manager.searchDealer(phone), handler, "dealer_idx", "dealer_phone", "dealer_name", "dealer_id");
    }
}

/*
 * Back-key handler for a store-info dialog. With network access, it resets the store info,
 * replaces the results list with an empty one and requests the info again for the user's own shop.
 * Without network access, it shows the network error dialog. Either way the dialog closes and the
 * key is consumed.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.ArrayList;

import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.activity.activity_Karaoke_StoreInfo;

public class StoreInfoKeyListener implements DialogInterface.OnKeyListener {
    public final activity_Karaoke_StoreInfo store;

    public StoreInfoKeyListener(final activity_Karaoke_StoreInfo activity) {
        this.store = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (store.isNetworkAvailable()) {
                activity_Karaoke_StoreInfo.resetStoreInfo(store);
                if (store.results != null) {
                    store.results.clear();
                    store.results = null;
                    store.results = new ArrayList<>();
                }
                store.getString(R.string.host_user_shop_idx);
                store.shopIdx = store.userShopIdx;
                store.requestStoreInfo();
            } else {
                store.showNetworkErrorDialog();
            }
            dialog.dismiss();
            return true;
        }
        // Other keys return false, so the dialog handles them as usual.
        return false;
    }
}

/*
 * Reloads the user's own shop when a dialog button is pressed: with a network it resets the screen
 * and requests store info again, and without one it shows a network error dialog.
 */
package app.listeners;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.karaoke.data.ResultInfo;
import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.activity.activity_Karaoke_StoreInfo;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public class KaraokeStoreInfoResetListener implements DialogInterface.OnClickListener {

    private final activity_Karaoke_StoreInfo info;

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if(info.isNetworkAvailable()){
            activity_Karaoke_StoreInfo.resetStoreInfo(info);
            // results is replaced by a new empty list only if it was non-null; a null list stays
            // null.
            if(info.results != null){
                info.results.clear();
                info.results = null;
                info.results = new ArrayList<ResultInfo>();
            }
            info.getString(R.string.host_user_shop_idx);
            // The shown shop goes back to userShopIdx before the request is sent.
            info.shopIdx=info.userShopIdx;
            info.requestStoreInfo();
        }else{
            info.showNetworkErrorDialog();
        }

    }
}

/*
 * Closes the dialog whose button was pressed; the activity passed to the constructor is not kept.
 */
package app.listeners;

import android.content.DialogInterface;

import kr.welvilin.kyauth.activity.activity_Karaoke_StoreInfo;

public class KaraokeStoreInfoDismissListener implements DialogInterface.OnClickListener {
    public KaraokeStoreInfoDismissListener(activity_Karaoke_StoreInfo activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();

    }
}

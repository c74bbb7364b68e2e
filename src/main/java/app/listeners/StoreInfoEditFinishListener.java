/*
 * Dialog button listener that closes the store-info edit screen by calling finish() on the
 * activity it holds, whichever button was pressed.
 */
package app.listeners;

import android.content.DialogInterface;

import kr.welvilin.kyauth.activity.activity_Karaoke_StoreInfoEdit;

public class StoreInfoEditFinishListener implements DialogInterface.OnClickListener {
    public final activity_Karaoke_StoreInfoEdit edit;

    public StoreInfoEditFinishListener(final activity_Karaoke_StoreInfoEdit activity) {
        this.edit = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        edit.finish();
    }
}

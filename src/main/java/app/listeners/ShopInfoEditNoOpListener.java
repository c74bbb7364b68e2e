/*
 * Dialog button listener that does nothing when clicked; the activity passed to the constructor is
 * not kept.
 */
package app.listeners;

import android.content.DialogInterface;

import kr.welvilin.kyauth.activity.activity_shopInfoEdit;

public class ShopInfoEditNoOpListener implements DialogInterface.OnClickListener {

    public ShopInfoEditNoOpListener(final activity_shopInfoEdit activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

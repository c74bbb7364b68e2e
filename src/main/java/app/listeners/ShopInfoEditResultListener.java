/*
 * On a dialog click, returns the edited shop field to the calling activity with RESULT_OK and
 * closes the edit screen.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import kr.welvilin.kyauth.activity.activity_shopInfoEdit;

public class ShopInfoEditResultListener implements DialogInterface.OnClickListener {
    public final activity_shopInfoEdit edit;


    public ShopInfoEditResultListener(final activity_shopInfoEdit activity) {
        this.edit = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent rsIntent = new Intent();
        rsIntent.putExtra("EditMode", edit.editMode);
        // editMode picks the one extra sent along with EditMode: 0 adds Name, 1 adds Tel and 2
        // adds Addr. For example, mode 1 returns EditMode=1 and Tel, while any other mode sends
        // EditMode only.
        switch (edit.editMode) {
            case 0:
                rsIntent.putExtra("Name", edit.editedInfo.shopName);
                break;
            case 1:
                rsIntent.putExtra("Tel", edit.editedInfo.phone);
                break;
            case 2:
                rsIntent.putExtra("Addr", edit.editedInfo.address);
                break;
        }

        edit.setResult(Activity.RESULT_OK, rsIntent);
        edit.finish();
    }
}

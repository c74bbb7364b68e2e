/*
 * Dismisses the activity's stored alertDialog, then runs its Bluetooth check, init and request
 * steps in that order and finishes it; a dismiss that throws is only logged.
 */
package app.listeners;

import android.content.DialogInterface;

import kr.welvilin.kyauth.activity.activity_VisitAuth;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public class VisitAuthDismissListener implements DialogInterface.OnClickListener {
    private final activity_VisitAuth auth;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            auth.alertDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        auth.checkBluetoothLe();
        auth.initBluetooth();
        auth.requestBluetooth();
        auth.finish();
    }
}

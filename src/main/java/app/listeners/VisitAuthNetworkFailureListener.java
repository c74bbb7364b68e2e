/*
 * Handles the button of the visit screen's network failure alert on the UI thread. It dismisses
 * the alert, calls the activity's Bluetooth check, init and request methods in that order, and
 * then finishes the activity.
 */
package app.listeners;

import android.content.DialogInterface;

import kr.welvilin.kyauth.activity.activity_VisitAuth;

public class VisitAuthNetworkFailureListener implements DialogInterface.OnClickListener {
    public final activity_VisitAuth activity;

    public VisitAuthNetworkFailureListener(activity_VisitAuth activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A failing dismiss is only logged, so the Bluetooth steps and finish below still run.
        try {
            activity.alertDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity.checkBluetoothLe();

        activity.initBluetooth();
        activity.requestBluetooth();
        activity.finish();
    }
}

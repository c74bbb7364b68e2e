package app.listeners;

import android.os.Handler;
import android.os.Message;

import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.activity.activity_VisitAuth;

import app.auth.AuthHelper;

/**
 * On a message whose what is -1, closes the progress dialog and shows an alert, keeping it in
 * activity.alertDialog.
 */
public class VisitAuthHandler extends Handler {
    public final activity_VisitAuth activity;

    public VisitAuthHandler(final activity_VisitAuth activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // anything but the failure message (-1) ends in a NullPointerException
        if (msg.what != -1) {
            activity.currentDevice = null;
            throw null;
        }
        try {
            // A failing dismiss is only logged, so the alert is still created.
            activity.progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity.alertDialog = AuthHelper.createAlertDialog(
                activity,
                activity.getString(R.string.fhrmqhrlfmftlfvogkduttmqslek),
                false
        );
    }
}

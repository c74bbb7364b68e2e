package app.listeners;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.activity.activity_VisitAuth;

import app.auth.AuthHelper;
import kr.welvilin.kyauth.auth.AuthorityCommon;

/**
 * Result of the module's log read: what is the record count, or -1, which closes the progress
 * dialog and shows an alert, keeping it in activity.alertDialog.
 */
public class VisitAuthHandler extends Handler {
    public final activity_VisitAuth activity;

    public VisitAuthHandler(final activity_VisitAuth activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // any other what is the number of records read into visitData.deviceRecords
        if (msg.what != -1) {
            try {
                activity.progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < msg.what; i++) {
                AuthorityCommon.DeviceRecord r = activity.visitData.deviceRecords[i];
                text.append(new String(r.payload).trim()).append("  ").append(new String(r.sessionKey).trim())
                        .append("  ").append(AuthHelper.bytesToInt(r.seqA)).append(" -> ").append(AuthHelper.bytesToInt(r.seqB))
                        .append(" (").append(AuthHelper.bytesToInt(r.seqC)).append(")\n");
            }
            activity.logText.setText(text);
            activity.logText.setVisibility(View.VISIBLE);
            return;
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

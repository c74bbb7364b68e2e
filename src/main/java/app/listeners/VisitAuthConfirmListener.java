/*
 * When the visit-auth dialog is confirmed and at least one room is enabled, it dims and disables
 * the refresh control. It then tests the server connection with a 3-second timeout and passes the
 * outcome to VisitAuthResponseCallback. With no room enabled, it shows an alert instead.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.animation.AlphaAnimation;

import java.util.concurrent.TimeUnit;

import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.activity.activity_VisitAuth;

import app.auth.AuthHelper;

public class VisitAuthConfirmListener implements DialogInterface.OnClickListener {
    public final activity_VisitAuth activity;

    public VisitAuthConfirmListener(final activity_VisitAuth activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Finds the first checked item; firstChecked equals the list size only when no item is
        // checked.
        int firstChecked = 0;
        // With enabled flags [false, true, false], the loop stops at index 1, which is below the
        // size 3, so the request path runs.
        for (; firstChecked < activity.visitList.rooms.size() && !activity.visitList.rooms.get(firstChecked).enabled; firstChecked++) ;

        if (firstChecked < activity.visitList.rooms.size()) {
            activity.refreshing = false;

            activity.reflash.setEnabled(false);
            // Equal start and end alpha, together with fill-after, keeps the control at half
            // opacity once the animation ends.
            final AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0.5f);
            alphaAnimation.setFillAfter(true);
            activity.reflash.startAnimation(alphaAnimation);

            AuthHelper.getAuthApiWithTimeout(3, TimeUnit.SECONDS)
                    .testServerConnection().enqueue(new VisitAuthResponseCallback(activity));

        } else {
            activity.alertDialog = AuthHelper.createAlertDialog(
                    activity,
                    activity.getString(R.string.tjsxorehlsqkswnrlrkdjqttmqslek),
                    false
            );
        }
    }
}

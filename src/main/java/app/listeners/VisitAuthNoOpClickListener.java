/*
 * Dialog button listener for the visit-auth screen that does nothing on click; the activity
 * argument is not stored.
 */
package app.listeners;

import android.content.DialogInterface;

import kr.welvilin.kyauth.activity.activity_VisitAuth;

public class VisitAuthNoOpClickListener implements DialogInterface.OnClickListener {
    public VisitAuthNoOpClickListener(final activity_VisitAuth activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

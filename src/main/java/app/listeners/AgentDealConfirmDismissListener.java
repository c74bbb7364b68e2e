/*
 * Accepts a dialog button press and does nothing; the constructor discards the activity it is
 * given.
 */
package app.listeners;

import android.content.DialogInterface;

import kr.welvilin.kyauth.activity.activity_AgentDealConfirm;

public class AgentDealConfirmDismissListener implements DialogInterface.OnClickListener {
    public AgentDealConfirmDismissListener(activity_AgentDealConfirm activity) {
    }

    public void onClick(DialogInterface dialog, int which) {
    
    }
}

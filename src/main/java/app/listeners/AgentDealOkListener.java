/*
 * Dialog button listener whose onClick is empty; the constructor keeps no activity reference.
 */
package app.listeners;

import android.content.DialogInterface;

import kr.welvilin.kyauth.activity.activity_AgentDeal;

public class AgentDealOkListener implements DialogInterface.OnClickListener {
    public AgentDealOkListener(activity_AgentDeal activity) {
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}

/*
 * Does nothing when the dialog button is pressed; the activity given to the constructor is
 * dropped.
 */
package app.listeners;

import android.content.DialogInterface;

import kr.welvilin.kyauth.activity.activity_AgentDeal;

public class AgentDealNoopListener implements DialogInterface.OnClickListener {
    public AgentDealNoopListener(activity_AgentDeal activity) {
    }

    public void onClick(DialogInterface dialog, int which) {
    
    }
}

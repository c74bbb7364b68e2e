/*
 * Takes a dialog button press and does nothing with it; the activity given to the constructor is
 * discarded.
 */
package app.listeners;

import android.content.DialogInterface;

import kr.welvilin.kyauth.activity.activity_SelectAgent;

public class SelectAgentDismissListener implements DialogInterface.OnClickListener {
    public SelectAgentDismissListener(activity_SelectAgent activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}

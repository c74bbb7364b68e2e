/*
 * Places a phone call to the agent at the stored index when a dialog button is pressed, using
 * ACTION_CALL with a tel: URI built from that agent's phoneNumber.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import kr.welvilin.kyauth.activity.activity_SelectAgent;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AgentCallListener implements DialogInterface.OnClickListener {
    private final activity_SelectAgent agent;
    private final int index;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The try also covers the agentItems lookup, so a bad index fails silently as well.
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + agent.agentItems.get(index).phoneNumber));
            agent.startActivity(intent);
        } catch (Exception e) {
            // a failed call start is ignored
        }
    }
}

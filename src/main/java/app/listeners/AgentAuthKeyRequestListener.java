/*
 * Starts a key request for one agent when a dialog button is pressed. A DealerRequestTask built
 * from the activity's context, session, handlers and key count runs on its own thread, while the
 * activity gets a cancelable progress dialog and a timer set to 7 with a failure message.
 */
package app.listeners;

import android.content.DialogInterface;

import app.auth.AuthHelper;
import app.dealer.DealerRequestTask;
import kr.welvilin.kyauth.activity.activity_SelectAgent;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AgentAuthKeyRequestListener implements DialogInterface.OnClickListener {

    private final activity_SelectAgent agent;
    private final int index;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // index must be valid for agentItems, or get throws before any thread starts.
        DealerRequestTask task = new DealerRequestTask(agent.context, agent.session, agent.agentItems.get(index), agent.requestHandler, agent.keyCount);
        Thread thread = new Thread(task);
        thread.start();
        agent.progressDialog = AuthHelper.createCancelableProgressDialog(agent, "인증키를 요청하고 있습니다.", agent.cancelListener);
        agent.timeoutTimer = AuthHelper.scheduleTimer(7, "인증키 요청에 실패하였습니다.", agent.failureHandler);
    }
}

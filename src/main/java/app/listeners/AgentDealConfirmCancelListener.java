/*
 * Sends a cancel request for the confirm activity's items when a dialog button is pressed. An
 * AgentDealTask built with the argument "2" and the cancel handler runs on a new thread, which is
 * started only after the progress dialog and the 7 timeout timer are stored on the activity.
 */
package app.listeners;

import android.content.DialogInterface;

import app.agency.AgentDealTask;
import app.auth.AuthHelper;
import kr.welvilin.kyauth.activity.activity_AgentDealConfirm;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AgentDealConfirmCancelListener implements DialogInterface.OnClickListener {
    private final activity_AgentDealConfirm confirm;
    
    public void onClick(DialogInterface dialog, int which) {
        AgentDealTask task = new AgentDealTask(confirm.appStatus.session, confirm.items, "2", confirm.cancelHandler, confirm.context);
        Thread thread = new Thread(task);
        confirm.progressDialog = AuthHelper.createProgressDialog(confirm, "취소 요청 중입니다.");
        confirm.timer = AuthHelper.scheduleTimer(7, "인터넷에 연결되어있지 않습니다.", confirm.timeoutHandler);
        thread.start();
    }
}

package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.agency.AgentDealTask;
import app.auth.AuthHelper;
import kr.welvilin.kyauth.activity.activity_AgentDealConfirm;
import lombok.AllArgsConstructor;

/**
 * Sends the items with action code "1"; the cancel listener sends "2".
 */
@AllArgsConstructor
public class AgentDealApproveListener implements DialogInterface.OnClickListener {
    private final activity_AgentDealConfirm confirm;
    
    public void onClick(DialogInterface dialog, int which) {
        AgentDealTask task = new AgentDealTask(confirm.appStatus.session, confirm.items, "1", confirm.approveHandler, confirm.context);
        // Goes to the launch activity once the approval is answered, so that its new start reads
        // the changed key count. Needs a launcher activity, since getLaunchIntentForPackage
        // returns null otherwise.
        Intent mainStart = confirm.getPackageManager().getLaunchIntentForPackage(confirm.getPackageName() );
        mainStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Thread thread = new Thread(() -> { task.run(); confirm.startActivity(mainStart); });
        confirm.progressDialog = AuthHelper.createProgressDialog(confirm, "승인 요청 중입니다.");
        confirm.timer = AuthHelper.scheduleTimer(7, "인터넷에 연결되어있지 않습니다.", confirm.timeoutHandler);
        // Started after the dialog and timer are assigned, so the handlers can use them.
        thread.start();
        confirm.backButton.setVisibility(View.INVISIBLE);
    }
}

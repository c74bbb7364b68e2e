/*
 * Handles a deal dialog's confirming button and reads every input from the activity's public
 * fields. It puts a cancelable progress dialog and an error timer on the activity, then runs
 * DealRequestTask on a new thread, and the task reports back through activity.resultHandler.
 */
package app.listeners;

import android.content.DialogInterface;

import app.agency.DealRequestTask;
import app.auth.AuthHelper;
import kr.welvilin.kyauth.activity.activity_AgentDeal;
import lombok.AllArgsConstructor;

/**
 * Starts a deal request for agentInfo with keyCount.
 */
@AllArgsConstructor
public class AgentDealRequestListener implements DialogInterface.OnClickListener {
    private final activity_AgentDeal activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialog and timer are assigned before the thread starts, so both exist when resultHandler
        // or errorHandler runs.
        activity.progressDialog = AuthHelper.createCancelableProgressDialog(activity, "인증키 거래 신청중입니다.", activity.cancelListener);
        activity.timer = AuthHelper.scheduleTimer(7, "인증키 거래 신청에 실패하였습니다.\n잠시후 이용하시기 바랍니다.", activity.errorHandler);
        DealRequestTask task = new DealRequestTask(activity.appStatus.session, activity.agentInfo.idx, activity.keyCount, activity.resultHandler, activity.context);
        Thread thread = new Thread(task);
        thread.start();
    }
}

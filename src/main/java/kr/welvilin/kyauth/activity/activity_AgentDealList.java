/*
 * Shows the agent's deal requests as a checkable list and lets the user cancel the checked ones.
 * onCreate wires the navigation and sub-tab buttons and starts the first load through
 * loadDealList. A background DealListTask posts each row as a message, and listHandler appends the
 * rows to dealItems, which the adapter shares. The cancel button hands the whole list to an
 * AgentDealTask, and cancelHandler reports the result and reloads after a success. The progress
 * dialog, alert and timer sit in single fields that every handler clears before showing the next
 * dialog.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import app.auth.AuthHelper;

import app.agency.AgencyItem;
import app.agency.AgentDealCheckAdapter;
import app.agency.AgentDealTask;
import app.agency.DealListTask;

import java.util.ArrayList;
import java.util.Timer;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

@SuppressLint("HandlerLeak")
public class activity_AgentDealList extends Activity
implements View.OnClickListener, AdapterView.OnItemClickListener {
    // State
    public boolean refreshing;
    /**
     * Numbers each load started by loadDealList. For example, if load 2 starts while load 1's task
     * still runs, loadCount becomes 2 and load 1's wrapper drops its messages.
     */
    public int loadCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.agent_deal_list);

        // Offline, only the alert is set up, and its button closes the screen. appStatus,
        // dealItems and dealListView stay null on this path.
        if (!AuthHelper.isNetworkAvailable(this)) {
            alertDialog = AuthHelper.createAlertDialogWithListener(this,
                    "인터넷에 연결되어있지 않습니다.", false, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }
        else if (!((AppStatus)getApplicationContext()).authorized) finish();
        else {
            // The tasks take their session from appStatus.
            appStatus = (AppStatus)getApplicationContext();

            dealItems = new ArrayList<AgencyItem>();
            // The adapter holds the same list object as dealItems, so the handlers change
            // dealItems and then call notifyDataSetChanged.
            dealAdapter = new AgentDealCheckAdapter(this, R.layout.agent_deal_item, dealItems);

            navHomeButton = (ImageButton)findViewById(R.id.n0_btn);
            navVisitButton = (ImageButton)findViewById(R.id.n1_btn);
            navDealListButton = (ImageButton)findViewById(R.id.n3_btn);
            navMenuButton = (ImageButton)findViewById(R.id.n4_btn);

            navHomeButton.setOnClickListener(this);
            navVisitButton.setOnClickListener(this);
            navDealListButton.setOnClickListener(this);
            navMenuButton.setOnClickListener(this);

            // This screen's own bottom tab is marked selected, so its click below does nothing.
            navDealListButton.setSelected(true);

            backButton = (ImageButton)findViewById(R.id.back);
            backButton.setOnClickListener(this);

            requestButton = (ImageButton)findViewById(R.id.request);
            requestListButton = (ImageButton)findViewById(R.id.request_list);
            confirmButton = (ImageButton)findViewById(R.id.confirm);
            confirmListButton = (ImageButton)findViewById(R.id.confirm_list);
            requestCancelButton = (ImageButton)findViewById(R.id.request_cancel_btn);

            requestButton.setOnClickListener(this);
            requestListButton.setOnClickListener(this);
            confirmButton.setOnClickListener(this);
            confirmListButton.setOnClickListener(this);
            requestCancelButton.setOnClickListener(this);

            // The request-list sub-tab is this screen, which is why its click is a no-op.
            requestListButton.setSelected(true);

            dealListView = (ListView)findViewById(R.id.list);
            dealListView.setAdapter(dealAdapter);
            dealListView.setDivider(null);
            // The real selection lives in each item's checked flag, which onItemClick toggles, not
            // in the ListView's checked positions.
            dealListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            dealListView.setOnItemClickListener(this);

            // Passing false means an empty first result shows the "no requests" alert.
            loadDealList(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        ((AppStatus)getApplicationContext()).activityState = -1;
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Redraws rows so their checked flags show again after the screen comes back; there are
        // none when the screen opened offline.
        if (dealListView != null) dealListView.invalidateViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each navigation case starts the target screen and then finishes this one, so only one of
     * these screens stays open at a time.
     */
    public void onClick(View v) {
        Intent it;

        switch (v.getId()) {
            case R.id.back:
            case R.id.n0_btn:
                finish();

                break;
            case R.id.request:
                it = new Intent(this, activity_AgentDeal.class);
                startActivity(it);
                finish();

                break;
            case R.id.request_list:
                break;
            case R.id.confirm:
                it = new Intent(this, activity_AgentDealConfirm.class);
                startActivity(it);
                finish();

                break;
            case R.id.confirm_list:
                it = new Intent(this, activity_AgentDealConfirmList.class);
                startActivity(it);
                finish();

                break;
            case R.id.n1_btn:
                it = new Intent(this, activity_VisitAuth.class);
                // CLEAR_TOP reuses an existing visit screen in the task instead of stacking a new
                // copy on top.
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                finish();
                break;
            case R.id.n3_btn:
                break;
            case R.id.n4_btn:
                it = new Intent(this, activity_menu.class);
                startActivity(it);
                finish();

                break;
            case R.id.request_cancel_btn:
                // Asks for confirmation first; only the positive button checks the selection and
                // starts the cancel task.
                AlertDialog.Builder builder = new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                builder.setTitle("알림");
                builder.setCancelable(false);
                builder.setMessage("취소하시겠습니까?");
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean selected = false;
                        // Stops at the first checked item. An empty list or no checked items leads
                        // to the "nothing selected" alert.
                        for (int i = 0; i < dealItems.size(); i++) {
                            if (dealItems.get(i).checked == true) {
                                selected = true;
                                break;
                            }
                        }

                        if (selected) {
                            // The whole list is handed over with its checked flags; the result
                            // comes back on cancelHandler.
                            AgentDealTask agentTask = new AgentDealTask(appStatus.session, dealItems, "2",
                                    cancelHandler, activity_AgentDealList.this);
                            Thread agentThread = new Thread(agentTask);

                            progressDialog = AuthHelper.createProgressDialog(
                                    activity_AgentDealList.this, "취소 요청 중입니다.");
                            // The timer is given errorHandler and the offline text, and
                            // errorHandler shows that text as an alert. cancelHandler and
                            // errorHandler each cancel the timer when they run.
                            timer = AuthHelper.scheduleTimer(7, "인터넷에 연결되어있지 않습니다.", errorHandler);

                            // The thread starts only after the progress dialog and timer exist, so
                            // a fast reply finds both fields set when it dismisses them.
                            agentThread.start();
                        }
                        else {
                            alertDialog = AuthHelper.createAlertDialog(
                                    activity_AgentDealList.this, "선택된 항목이 없습니다.", false);
                        }
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                // Any exception while showing the dialog is swallowed, and alertDialog then keeps
                // its previous value.
                try {
                    alertDialog = builder.show();
                }
                catch (Exception e) {
                }

                break;
            default:
                break;
        }
    }

    /**
     * Flips the flag for the tapped row. For example, row 3 goes from checked to unchecked. The
     * redraw lets the adapter show the new state.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (dealItems.get(position).checked) dealItems.get(position).checked = false;
        else dealItems.get(position).checked = true;

        dealListView.invalidateViews();
    }

    /**
     * force true, as after a successful cancel, keeps the open alert and keeps the "no
     * requests" alert from appearing when the reloaded list is empty.
     */
    public final void loadDealList(boolean force) {
        // listHandler reads this flag when the end-of-list message arrives.
        refreshing = force;

        // Cancelling this dialog runs cancelListener, which closes the screen.
        progressDialog = AuthHelper.createCancelableProgressDialog(this,
                "요청 정보를 읽어오고 있습니다.", cancelListener);
        timer = AuthHelper.scheduleTimer(7, "요청 정보를 읽어오지 못했습니다.", errorHandler);

        // Cleared before the thread starts so the task's rows refill an empty list. Only the
        // latest load reaches listHandler; a task still running from an earlier load is ignored.
        dealItems.clear();
        dealAdapter.notifyDataSetChanged();

        final int load = ++loadCount;
        DealListTask listTask = new DealListTask(appStatus.session, new Handler(msg -> {
            if (load == loadCount) listHandler.handleMessage(msg);
            return true;
        }), activity_AgentDealList.this);
        (new Thread(listTask)).start();
    }

    /**
     * Closes the alert, progress dialog and timer, then shows msg.obj, which must be a String, as
     * a new alert. Each dismiss is guarded, so null fields are tolerated.
     */
    public Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                alertDialog.dismiss();
            }
            catch (Exception e) { }

            try {
                progressDialog.dismiss();
            }
            catch (Exception e) { }

            try {
                timer.cancel();
            }
            catch (Exception e) { }

            alertDialog = AuthHelper.createAlertDialog(
                    activity_AgentDealList.this, (String)msg.obj, false);
        }

    };

    /**
     * Handles the cancel task's reply. A what of 0 means the cancel failed, 1 means it succeeded,
     * and any other value only clears the dialogs and redraws.
     */
    public Handler cancelHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                alertDialog.dismiss();
            }
            catch (Exception e) {
            }

            try {
                progressDialog.dismiss();
            }
            catch (Exception e) {
            }

            try {
                timer.cancel();
            }
            catch (Exception e) {
            }

            // The redraw shows any changes the task made to the shared list.
            dealListView.invalidateViews();

            switch (msg.what) {
                case 0:
                    alertDialog = AuthHelper.createAlertDialog(
                            activity_AgentDealList.this,
                            "취소 요청에 실패하였습니다.\n" +
                            "대기상태의 요청건만 가능합니다.", false);
                    break;
                case 1:
                    alertDialog = AuthHelper.createAlertDialog(
                            activity_AgentDealList.this, "취소 요청을 성공하였습니다.", false);

                    // The reload's end-of-list message leaves alertDialog open, so this success
                    // alert stays after the new list has arrived.
                    loadDealList(true);

                    break;
            }
        }
    };

    /**
     * Protocol from DealListTask: a what of 0 only closes the dialogs and timer. A what of 1 with
     * arg1 of 1 carries one AgencyItem in msg.obj. A what of 1 with arg1 of 0 marks the end of the
     * list.
     */
    public Handler listHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        alertDialog.dismiss();
                    }
                    catch (Exception e) { }

                    try {
                        progressDialog.dismiss();
                    }
                    catch (Exception e) { }

                    try {
                        timer.cancel();
                    }
                    catch (Exception e) { }

                    break;
                case 1:
                    switch (msg.arg1) {

                        case 0:
                            dealListView.invalidateViews();

                            // On the reload after a cancel alertDialog holds the success alert,
                            // which stays open.
                            try {
                                if (!refreshing) alertDialog.dismiss();
                            }
                            catch (Exception e) { }

                            try {
                                progressDialog.dismiss();
                            }
                            catch (Exception e) { }

                            try {
                                timer.cancel();
                            }
                            catch (Exception e) { }

                            // An empty result gets an alert only on a plain load, not on the
                            // reload after a cancel, nor once the screen is closing.
                            if (dealItems.size() == 0) {
                                if (!refreshing && !isFinishing()) alertDialog = AuthHelper.createAlertDialogWithListener(
                                        activity_AgentDealList.this, "요청 리스트가 존재하지 않습니다.", false,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                            }

                            break;
                        case 1:
                            // Rows are appended in the order the messages arrive.
                            AgencyItem item = (AgencyItem)msg.obj;

                            dealItems.add(item);
                            dealAdapter.notifyDataSetChanged();
                            break;
                    }

                    break;
            }

        }
    };

    /**
     * Closes whatever dialogs and timer are open, then leaves the screen, so cancelling a load
     * never leaves a half-filled list on screen.
     */
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            try {
                alertDialog.dismiss();
            }
            catch (Exception e) { }

            try {
                progressDialog.dismiss();
            }
            catch (Exception e) { }

            try {
                timer.cancel();
            }
            catch (Exception e) { }

            finish();
        }
    };

    public AppStatus appStatus;

    public ImageButton navHomeButton;
    public ImageButton navVisitButton;
    public ImageButton navDealListButton;
    public ImageButton navMenuButton;
    public ImageButton backButton;

    public ImageButton requestButton;
    public ImageButton requestListButton;
    public ImageButton confirmButton;
    public ImageButton confirmListButton;
    public ImageButton requestCancelButton;

    public ListView dealListView;
    /**
     * Shared with the adapter, and handed whole to AgentDealTask, which receives the checked flags
     * along with the rows.
     */
    public ArrayList<AgencyItem> dealItems;
    public AgentDealCheckAdapter dealAdapter;

    public ProgressDialog progressDialog;
    /**
     * Each new dialog replaces this reference. A dialog still showing is dismissed only when code
     * dismisses it before replacing it.
     */
    public AlertDialog alertDialog;

    /**
     * The timeout timer from the latest request; each new request overwrites it.
     */
    public Timer timer;
}

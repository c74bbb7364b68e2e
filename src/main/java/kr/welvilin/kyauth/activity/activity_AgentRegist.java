/*
 * Searches dealers and registers the ones the user checks. onCreate starts a search with no query,
 * and the search button starts one with the typed text. Each search runs a DealerSearchTask whose
 * messages reach searchHandler only while that search is the latest. searchHandler appends one
 * AgencyItem per message to agentItems, which the adapter shares. The register button hands the
 * whole list, with its checked flags, to an AgencySubmitDetailTask, and registHandler shows the
 * reply text. One progressDialog field and one timer field are shared by every request and are
 * replaced as each new one starts.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import app.auth.AuthHelper;

import app.auth2.DealerSearchTask;
import app.agency.AgencyItem;
import app.agency.AgencyCheckAdapter;
import app.agency.AgencySubmitDetailTask;

import java.util.ArrayList;
import java.util.Timer;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

@SuppressLint("HandlerLeak")
public class activity_AgentRegist extends Activity
implements View.OnClickListener, AdapterView.OnItemClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.agent_search);

        // The alert here is not kept in a field, and the screen finishes when its button is
        // pressed. appStatus, agentItems and agentListView stay null on this path.
        if(!AuthHelper.isNetworkAvailable(this)){
            AuthHelper.createAlertDialogWithListener(activity_AgentRegist.this,
                    "인터넷에 연결되어있지 않습니다.", false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity_AgentRegist.this.finish();
                        }
                    });
        }
        else if (!((AppStatus)getApplicationContext()).authorized) finish();
        else {
            appStatus = (AppStatus)getApplicationContext();

            agentItems = new ArrayList<AgencyItem>();
            // The adapter shares the agentItems list, so the handlers add to it and then call
            // notifyDataSetChanged.
            agentAdapter = new AgencyCheckAdapter(this, R.layout.agent_item, agentItems);

            navHomeButton = (ImageButton)findViewById(R.id.n0_btn);
            navVisitButton = (ImageButton)findViewById(R.id.n1_btn);
            navRegistButton = (ImageButton)findViewById(R.id.n3_btn);
            navMenuButton = (ImageButton)findViewById(R.id.n4_btn);

            navHomeButton.setOnClickListener(this);
            navVisitButton.setOnClickListener(this);
            navRegistButton.setOnClickListener(this);
            navMenuButton.setOnClickListener(this);

            // This screen marks the menu tab as its own, so the n4 click below does nothing.
            navMenuButton.setSelected(true);

            backButton = (ImageButton)findViewById(R.id.back);
            backButton.setOnClickListener(this);

            registButton = (ImageButton)findViewById(R.id.regist_btn);
            agentSearchButton = (ImageButton)findViewById(R.id.btn_agent_search);
            myAgentButton = (ImageButton)findViewById(R.id.btn_my_agent);
            searchButton = (ImageButton)findViewById(R.id.btn_search);

            registButton.setOnClickListener(this);
            agentSearchButton.setOnClickListener(this);
            myAgentButton.setOnClickListener(this);
            searchButton.setOnClickListener(this);

            // The dealer-search sub-tab is this screen, so its click is a no-op.
            agentSearchButton.setSelected(true);

            agentSearchText = (EditText)findViewById(R.id.agent_text);

            agentListView = (ListView)findViewById(R.id.list);
            agentListView.setAdapter(agentAdapter);
            agentListView.setDivider(null);
            agentListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            agentListView.setOnItemClickListener(this);

            // Cancelling this dialog runs cancelListener, which stops the timer and closes the
            // screen.
            progressDialog = AuthHelper.createCancelableProgressDialog(this,
                    "대리점 정보를 읽어오고 있습니다.", cancelListener);
            timer = AuthHelper.scheduleTimer(7, "대리점 정보를 읽어오지 못했습니다.", errorHandler);

            agentItems.clear();
            // This is the constructor without query text, unlike the search button's call.
            DealerSearchTask searchTask = new DealerSearchTask(appStatus.session,
                    newSearchHandler(), activity_AgentRegist.this);
            (new Thread(searchTask)).start();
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

        // agentListView is null when the screen opened offline.
        if (agentListView != null) agentListView.invalidateViews();
    }

    /** A progress dialog still open when the screen closes, such as n3's, closes with it. */
    @Override
    public void onDestroy() {
        try {
            progressDialog.dismiss();
        }
        catch (Exception e) { }
        super.onDestroy();
    }

    /** A handler for a new search; it passes messages to searchHandler until the next one starts. */
    public final Handler newSearchHandler() {
        // Each call numbers a new search. For example, if search 2 starts, searchCount becomes 2,
        // and messages still arriving for search 1 fail the check and are dropped.
        final int search = ++searchCount;
        return new Handler(msg -> {
            if (search == searchCount) searchHandler.handleMessage(msg);
            return true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onClick(View v) {
        Intent it;

        switch (v.getId()) {
            case R.id.back:
            case R.id.n0_btn:

                finish();

                break;
            case R.id.btn_agent_search:

                break;
            case R.id.btn_my_agent:
                it = new Intent(this, activity_MyAgent.class);
                startActivity(it);
                finish();

                break;
            case R.id.btn_search:
                // Hides the keyboard so the results list is visible.
                InputMethodManager imm
                        = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(agentSearchText.getWindowToken(), 0);

                // The previous search's dialog and timer are closed first, because the fields
                // below are overwritten and would otherwise leave them running.
                try {
                    progressDialog.dismiss();
                }
                catch (Exception e) { }

                try {
                    timer.cancel();
                }
                catch (Exception e) { }


                progressDialog = AuthHelper.createCancelableProgressDialog(this,
                        "대리점 목록을 받아오고 있습니다.", cancelListener);
                // errorHandler shows this text if the timer fires before the search ends.
                timer = AuthHelper.scheduleTimer(7, "인터넷에 연결되어있지 않습니다.", errorHandler);

                // Results are appended by searchHandler one item per message, so the list must
                // start empty, and an earlier search still running is ignored.
                agentItems.clear();
                agentAdapter.notifyDataSetChanged();
                DealerSearchTask searchTask = new DealerSearchTask(appStatus.session,
                        agentSearchText.getText().toString(), newSearchHandler(), activity_AgentRegist.this);
                (new Thread(searchTask)).start();

                break;

            case R.id.n1_btn:
                it = new Intent(this, activity_VisitAuth.class);
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                finish();

                break;
            case R.id.n3_btn:
                // The dialog stays open while the screen closes, and onDestroy dismisses it.
                progressDialog = AuthHelper.createProgressDialog(this, "정보를 갱신하고 있습니다.");

                it = new Intent(this, activity_AuthKey.class);
                startActivity(it);
                finish();

                break;
            case R.id.n4_btn:
                break;
            case R.id.regist_btn:
                boolean selected = false;
                // Stops at the first checked item. An empty list counts as nothing selected.
                for (int i = 0; i < agentItems.size(); i++) {
                    if (agentItems.get(i).checked == true) {
                        selected = true;
                        break;
                    }
                }

                if (selected) {
                    AgencySubmitDetailTask submitTask = new AgencySubmitDetailTask(appStatus.session,
                            agentItems, registHandler, activity_AgentRegist.this);
                    Thread submitThread = new Thread(submitTask);

                    // The dialog and timer are set before the thread starts, so registHandler
                    // finds them in place to close.
                    progressDialog = AuthHelper.createProgressDialog(this, "대리점 등록 중입니다.");
                    timer = AuthHelper.scheduleTimer(7, "인터넷에 연결되어있지 않습니다.", errorHandler);

                    submitThread.start();
                }
                else {
                    // This alert is not stored, so nothing later dismisses it in code.
                    AuthHelper.createAlertDialog(
                            activity_AgentRegist.this, "선택된 대리점이 없습니다.", false);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Flips the flag for the tapped row, for example from checked to unchecked. The redraw shows
     * the new state.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (agentItems.get(position).checked) agentItems.get(position).checked = false;
        else agentItems.get(position).checked = true;

        agentListView.invalidateViews();
    }

    /**
     * Stops the timer, closes the progress dialog, and shows msg.obj, which must be a String, as
     * an alert.
     */
    public Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                timer.cancel();
            }
            catch (Exception e) { }

            try {
                progressDialog.dismiss();
            }
            catch (Exception e) { }

            AuthHelper.createAlertDialog(
                    activity_AgentRegist.this, (String)msg.obj, false);
        }
    };

    /**
     * Handles the reply from the submit task. A what of 0 or 1 both show msg.obj as the alert
     * text, and other values only clear the dialogs.
     */
    public Handler registHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                timer.cancel();
            }
            catch(Exception e){}

            try {
                progressDialog.dismiss();
            }
            catch(Exception e){

            }

            // The redraw reflects any change the task made to the shared list.
            agentListView.invalidateViews();

            switch (msg.what) {
                case 1:
                    AuthHelper.createAlertDialog(
                            activity_AgentRegist.this, (String)msg.obj, false);
                    break;
                case 0:
                    AuthHelper.createAlertDialog(
                            activity_AgentRegist.this, (String)msg.obj, false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Protocol from DealerSearchTask: a what of 0 means nothing was found. A what of 1 with arg1
     * of 1 carries one AgencyItem. A what of 1 with arg1 of 0 ends the list.
     */
    public Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        timer.cancel();
                    }
                    catch (Exception e) { }

                    try {
                        progressDialog.dismiss();
                    }
                    catch (Exception e) { }

                    // The "no dealer found" alert is shown only for a typed search, never for an
                    // empty query, nor once the screen is closing.
                    if (!agentSearchText.getText().toString().equals("") && !isFinishing())
                        AuthHelper.createAlertDialog(
                                activity_AgentRegist.this, "검색된 대리점이 없습니다.", false);
                    break;
                case 1:
                    switch (msg.arg1) {
                        case 0:
                            agentListView.invalidateViews();

                            try {
                                timer.cancel();
                            }
                            catch (Exception e) { }

                            try {
                                progressDialog.dismiss();
                            }
                            catch (Exception e) { }

                            break;
                        case 1:
                            // Items are appended in arrival order to the list the adapter shares.
                            agentItems.add((AgencyItem)msg.obj);
                            agentAdapter.notifyDataSetChanged();
                            break;
                    }

                    break;
            }
        }
    };

    /**
     * Unlike the other handlers, this one calls timer.cancel() without a guard, so timer must
     * already be set when a cancelable dialog is shown, as it is at both places those dialogs are
     * created.
     */
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            timer.cancel();

            finish();
        }
    };

    public EditText agentSearchText;

    public ImageButton navHomeButton;
    public ImageButton navVisitButton;
    public ImageButton navRegistButton;
    public ImageButton navMenuButton;
    public ImageButton backButton;
    public ImageButton registButton;
    public ImageButton agentSearchButton;
    public ImageButton myAgentButton;
    public ImageButton searchButton;

    public ListView agentListView;
    /**
     * Shared with the adapter and passed whole to AgencySubmitDetailTask.
     */
    public ArrayList<AgencyItem> agentItems;
    public AgencyCheckAdapter agentAdapter;

    public ProgressDialog progressDialog;

    public Timer timer;
    public AppStatus appStatus;
    /**
     * Number of the latest search, compared by the wrappers from newSearchHandler.
     */
    public int searchCount;
}

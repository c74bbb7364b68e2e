package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import app.auth.cache.DealerInfo;
import app.auth2.AgencyLoader;
import app.listeners.AgentAuthKeyRequestListener;
import app.listeners.AgentCallListener;
import app.listeners.SelectAgentDismissListener;
import app.listeners.SelectAgentNoopListener;
import app.agency.AgencyAdapter;
import app.agency.AgencyItem;

import java.util.ArrayList;
import java.util.Timer;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

/**
 * 대리점 검색 액티비티
 */
@SuppressLint("HandlerLeak")
public class activity_SelectAgent extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public Context context;

    /**
     * True only when the MODE extra equals "BUY"; any other value selects the phone-call mode used
     * by onItemClick.
     */
    public boolean buyMode; //구매모드 체크

    public AppStatus   appStatus;
    public DealerInfo  session;

    public EditText        searchText;
    public ListView        agentList;
    public ArrayList<AgencyItem> agentItems;
    public AgencyAdapter agentAdapter;

    public ImageButton     backButton;
    public ImageButton     searchButton;
    public ProgressDialog  progressDialog;

    public Timer           timeoutTimer;
    /** Counts the loads; only the latest one reaches listHandler. */
    public int             loadCount;
    /**
     * Kept as the raw KEY_COUNT string and used only inside the buy confirmation text; it stays
     * null outside buy mode.
     */
    public String keyCount; // 구매 개수

    //대리점 요청 에러 핸들러
    public Handler errorHandler = new Handler() {
        // The timeout timers created in onCreate and on search report here with the text to show
        // in msg.obj, so that text must be a String.
        @Override
        public void handleMessage(Message msg)
        {
            // Failures are swallowed so the alert below is still shown when the dialog or timer is
            // already gone.
            try { progressDialog.dismiss(); timeoutTimer.cancel(); }
            catch(Exception e) { }

            AuthHelper.createAlertDialog(activity_SelectAgent.this, (String)msg.obj, false);
        }
    };

    //대리점 요청 핸들러
    public Handler listHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Loader protocol: what 0 means nothing was found; what 1 with arg1 1 carries one
            // AgencyItem, and what 1 with arg1 0 marks the end of the list.
            switch (msg.what) {
                case 0: //실패
                    try { progressDialog.dismiss(); timeoutTimer.cancel(); } catch(Exception e) { }

                    // An empty initial load (blank search text) closes the progress dialog
                    // silently; only a search that finds nothing shows an alert.
                    if (!searchText.getText().toString().equals("") && !isFinishing())
                        AuthHelper.createAlertDialog(activity_SelectAgent.this, "검색된 대리점이 없습니다.", false);
                    break;
                case 1:
                    switch (msg.arg1) {
                        case 0:
                            // The adapter was told of each item as it was added; this redraws
                            // the rows once more at the end.
                            agentList.invalidateViews();

                            try { progressDialog.dismiss(); timeoutTimer.cancel(); } catch(Exception e) { }

                            break;
                        case 1:
                            // agentItems is the same list the adapter holds; the adapter is told
                            // of each change so the ListView's count follows it.
                            agentItems.add((AgencyItem)msg.obj);
                            agentAdapter.notifyDataSetChanged();
                            break;
                    }
                    break;
            }
        }
    };

    //대리점 요청 취소 리스너
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            // Cancelling the progress dialog abandons the screen, and the timer is stopped so its
            // error alert does not fire afterwards.
            dialog.dismiss();
            timeoutTimer.cancel();
            finish();
        }
    };

    /**
     * Authorization Key 요청에 대한 처리 핸들러
     */
    public Handler requestHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg)
        {
            // The progress dialog and timer are closed before either result is shown.
            try { progressDialog.dismiss(); timeoutTimer.cancel(); }
            catch(Exception e) { }

            switch (msg.what) {
                case 0: AuthHelper.createAlertDialog(activity_SelectAgent.this, "요청에 실패하였습니다.", false); break;
                // On success, confirming the alert closes the screen; on failure the screen stays
                // open so another agent can be chosen.
                case 1: AuthHelper.createAlertDialogWithListener(activity_SelectAgent.this, "대리점에 요청하였습니다.", false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    break;
            }
        }
    };

    /**
     * 요청 오류 메시지 표시 핸들러
     */
    public Handler failureHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg)
        {
            // Separate try blocks ensure a failed timer cancel still lets the dialog be dismissed.
            try { timeoutTimer.cancel(); }
            catch(Exception e) { }
            try { progressDialog.dismiss(); }
            catch(Exception e) { }

            AuthHelper.createAlertDialog(activity_SelectAgent.this, (String)msg.obj, false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //화면을 켠 상태로 유지
        setContentView(R.layout.select_agent);
        context = this;

        //네트워크 연결 체크
        if (!AuthHelper.isNetworkAvailable(this)) {
            AuthHelper.createAlertDialogWithListener(this, "인터넷에 연결되어있지 않습니다.", false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }
        else if (!((AppStatus)getApplicationContext()).authorized)
            finish();
        else {

            //인증키 구매 혹은 인증키 전달 경로 파악
            //구매모드의 경우 Intent의 MODE 값이 BUY
            Intent intent = getIntent();

            // Callers must always pass MODE; getStringExtra returns null when it is missing, and
            // the equals call would then throw.
            String mode = intent.getStringExtra("MODE");
            if ( mode.equals("BUY") ) {
                buyMode = true;
                keyCount = intent.getStringExtra("KEY_COUNT");
            }
            else
                buyMode = false;

            appStatus = (AppStatus)getApplicationContext();
            session = appStatus.session;

            agentItems = new ArrayList<AgencyItem>();
            // The adapter wraps agentItems itself, so later loads must clear and refill this list
            // rather than replace it.
            agentAdapter = new AgencyAdapter(activity_SelectAgent.this, R.layout.agent_select_item, agentItems);

            backButton = (ImageButton) findViewById(R.id.back);
            backButton.setOnClickListener(this);

            searchButton = (ImageButton) findViewById(R.id.btn_search);
            searchButton.setOnClickListener(this);
            for (int id : new int[] { R.id.btn_agent_search, R.id.n0_btn, R.id.n1_btn, R.id.n2_btn, R.id.n3_btn })
                findViewById(id).setOnClickListener(this);
            searchText = (EditText) findViewById(R.id.agent_text);

            agentList = (ListView) findViewById(R.id.list);
            agentList.setAdapter(agentAdapter);
            agentList.setDivider(null);
            agentList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            agentList.setOnItemClickListener(this);

            // Cancelling this dialog runs cancelListener, which closes the screen.
            progressDialog = AuthHelper.createCancelableProgressDialog(this, "대리점 정보를 읽어오고 있습니다.", cancelListener);

            // If the load has not ended before this timer fires, errorHandler shows the message;
            // listHandler cancels the timer on the end or empty result.
            timeoutTimer = AuthHelper.scheduleTimer(7, "대리점 정보를 읽어오지 못했습니다.", errorHandler);

            //대리점 항목 로딩
            agentItems.clear();
            // The loader runs off the main thread and reports only through listHandler, so every
            // list change happens on the main thread.
            AgencyLoader loader = new AgencyLoader(appStatus.session, newLoadHandler(), this);
            (new Thread(loader)).start();
        }
    }

    /**
     * 항목을 눌렀을 경우
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In buy mode a tap asks to request keyCount keys from the agent; otherwise it offers to
        // call the agent.
        if (buyMode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            builder.setMessage(agentItems.get(position).displayName + "에서 " + keyCount + "개 인증키를 구매 요청하시겠습니까?")
                    .setCancelable(true)
                    .setPositiveButton("예", new AgentAuthKeyRequestListener(this, position))
                    .setNegativeButton("아니요", new SelectAgentNoopListener(this));
            builder.create().show();
        }
        else
        {
            //기본값으로 전화연결 수행
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            builder.setTitle(agentItems.get(position).displayName);
            // detail is shown on its own line under the question.
            builder.setMessage("대리점에 전화연결 하시겠습니까?\n" +  agentItems.get(position).detail)
                    .setCancelable(true)
                    .setPositiveButton("예", new AgentCallListener(this, position))
                    .setNegativeButton("아니요", new SelectAgentDismissListener(this));
            builder.create().show();
        }
    }

    /**
     * 버튼누름 처리 (대리점 검색, 검색된 대리점 클릭, 돌아가기)
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch ( v.getId() )
        {
            case R.id.btn_agent_search: //대리점 추가 버튼 클릭
                intent = new Intent(this, activity_AgentRegist.class);
                startActivity(intent);
                break;
            case R.id.btn_search: //대리점 검색 버튼 클릭
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden first so it does not cover the results or the progress
                // dialog.
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

                //대리점 검색
                try { progressDialog.dismiss(); } catch(Exception e) { }
                // The previous dialog and timer are dropped before new ones are made, so an old
                // timeout cannot report during this search.
                try { timeoutTimer.cancel(); } catch(Exception e) { }
                progressDialog = AuthHelper.createCancelableProgressDialog(this, "대리점 정보를 읽어오고 있습니다.",
                        cancelListener);
                timeoutTimer = AuthHelper.scheduleTimer(7, "대리점 정보를 읽어오지 못했습니다.", errorHandler);

                // Cleared before the new loader starts, and an earlier loader still running is
                // ignored, so the results of different searches are not mixed.
                agentItems.clear();
                agentAdapter.notifyDataSetChanged();
                AgencyLoader loader = new AgencyLoader(appStatus.session, searchText.getText().toString(), newLoadHandler(), this);
                (new Thread(loader)).start();

                // Returning here skips the finish() at the end of the method.
                return; //검색 시에는 화면을 닫지 않음
            case R.id.n1_btn: //비전끼리 연동버튼
                intent = new Intent(this, activity_VisitAuth.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.n2_btn: //리모트 활성화 버튼
                intent = new Intent(this, activity_RemoteAuth.class);
                startActivity(intent);
                break;
            case R.id.n3_btn: //인증키 갱신 버튼
                progressDialog = AuthHelper.createProgressDialog(this, "정보를 갱신하고 있습니다.");
                //인증키 전달 페이지
                intent = new Intent(this, activity_AuthKey.class);
                startActivity(intent);
                break;
            // Back and n0 open nothing; they fall through to finish().
            case R.id.back:
            case R.id.n0_btn:
                break;
            default:
                // Any other id returns without closing the screen.
                return;
        }
        //뒤로가기
        finish();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ((AppStatus)getApplicationContext()).activityState = -1;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Redraws the rows when the screen comes back into view, for example after a call or
        // another screen. agentList is null when the screen opened offline.
        if (agentList != null) agentList.invalidateViews();
    }

    /** A progress dialog still open when the screen closes, such as n3's, closes with it. */
    @Override
    public void onDestroy() {
        try { progressDialog.dismiss(); } catch(Exception e) { }
        super.onDestroy();
    }

    /** A handler for a new load; it passes messages to listHandler until the next load starts. */
    public final Handler newLoadHandler() {
        final int load = ++loadCount;
        return new Handler(msg -> {
            if (load == loadCount) listHandler.handleMessage(msg);
            return true;
        });
    }
    @Override
    public void onResume() {
        super.onResume();
    }
}

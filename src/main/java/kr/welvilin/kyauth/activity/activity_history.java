/*
 * Loads the dealer's transaction history on a background DealerListTask and shows it as a list of
 * StringPair rows. onCreate opens a cancelable progress dialog and a timeout timer, then starts
 * the task, which reports through listHandler with one message per row, an end message, or an
 * empty result. The timer reports to errorHandler, whose alert closes the screen, and cancelling
 * the dialog closes it too.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;

import app.auth.AuthHelper;
import app.auth2.DealerListTask;
import app.auth3.StringPair;
import app.karaoke.data.KaraokeAdapter;

import java.util.ArrayList;
import java.util.Timer;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

/**
 * 이력보기 액티비티
 */
@SuppressLint("HandlerLeak")
public class activity_history extends Activity implements View.OnClickListener {
    public AppStatus   		    appStatus;
    public ImageButton 		    backButton;
    public ListView    		    historyList;
    public KaraokeAdapter			historyAdapter;
    public ArrayList<StringPair>	historyItems;

    public ProgressDialog  progressDialog;
    public Timer           timeoutTimer;

    //거래내역 요청 취소 리스너
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface arg0)
        {
            // Each step is guarded on its own, so a failed dismiss still lets the timer stop and
            // the screen finish.
            try { arg0.dismiss(); } catch (Exception e) { }
            try { timeoutTimer.cancel(); } catch(Exception e) {}
            finish();
        }
    };

    //거래내역 요청 에러 핸들러
    public Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // Both calls share one try, so if dismiss throws, the timer is not cancelled.
            try { progressDialog.dismiss(); timeoutTimer.cancel(); }
            catch(Exception e) { }

            //메세지가 있는 경우에만 알림
            if (msg.obj != "") {
                // Pressing OK on this alert finishes the screen.
                AuthHelper.createAlertDialogWithListener(activity_history.this, (String)msg.obj, false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                finish();
                            }
                        });
            }
        }
    };

    //거래내역 요청 핸들러
    public Handler listHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // An empty result stops the timer and the dialog and shows an alert whose OK does
                // nothing, so the empty screen stays open until back is pressed.
                case 0: //null
                    try { timeoutTimer.cancel(); } catch(Exception e) {}
                    try { progressDialog.dismiss(); } catch(Exception e) { }

                    AuthHelper.createAlertDialogWithListener(activity_history.this, "내역이 없습니다.", false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {}
                    });
                    break;
                case 1:
                    // arg1 1 adds a row and arg1 0 marks the end; any other arg1 returns before
                    // the refresh below.
                    switch (msg.arg1) {
                        case 0: //생성 종료시
                            // The end message stops the timeout and closes the dialog; rows added
                            // before it stay shown.
                            try { timeoutTimer.cancel(); } catch(Exception e) {}
                            try { progressDialog.dismiss(); } catch(Exception e) { }
                            break;
                        case 1: //생성
                            historyItems.add((StringPair)msg.obj);
                            break;
                        default:
                            return;
                    }
                    // The list is told of each added item and redrawn, and once more at the end.
                    historyAdapter.notifyDataSetChanged();
                    historyList.invalidateViews();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //화면을 켠 상태로 유지
        setContentView(R.layout.history);

        // When offline, only an alert whose OK finishes the screen is shown, and no field beyond
        // the layout is set up.
        if ( !AuthHelper.isNetworkAvailable(this) ) {
            AuthHelper.createAlertDialogWithListener(this, "인터넷에 연결되어있지 않습니다.", false, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });
        }
        else if ( !((AppStatus)getApplicationContext()).authorized )
        {
            finish();
        }
        else
        {
            appStatus = (AppStatus)getApplicationContext();

            backButton = (ImageButton) findViewById(R.id.back);
            backButton.setOnClickListener(this);

            progressDialog = AuthHelper.createCancelableProgressDialog(this, "거래 내역을 읽어오고 있습니다.", cancelListener);
            // The timer is given errorHandler together with the offline message that its alert
            // shows.
            timeoutTimer = AuthHelper.scheduleTimer(7, "인터넷에 연결되어있지 않습니다.", errorHandler);

            //거래내역 읽기 작업 준비
            DealerListTask task = new DealerListTask(appStatus.session, listHandler, this);
            Thread thread = new Thread(task);

            historyItems = new ArrayList<StringPair>();

            int authNo = appStatus.session.authNo;

            historyAdapter = new KaraokeAdapter(this, R.layout.history_item, historyItems);

            historyList = (ListView) findViewById(R.id.history_list);
            historyList.setAdapter(historyAdapter);
            historyList.setDivider(null);
            // Multiple choice lets several rows be checked at once; no item-click listener is set
            // here.
            historyList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            thread.start(); //데이터 읽어오기 작업 실행
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ((AppStatus)getApplicationContext()).activityState = -1;
    }

    @Override
    public void onClick(View v)
    {
        // Only the back button is registered with this listener, so any other id is ignored.
        if (v.getId() == R.id.back)
            finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

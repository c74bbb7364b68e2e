/*
 * Shows the rooms of the signed-in user's shops and sends a remote authentication request for
 * them. initialize starts a ShopListLoader thread that posts the shop list to shopListHandler,
 * which keeps the first shop's id and starts a RoomListLoader. That loader posts each room to
 * roomHandler, and a final message makes roomHandler redraw the list and close the progress dialog
 * and timeout timer. The timer reports through errorHandler, and the confirm button starts a
 * RemoteAuthThread whose results reach dataHandler. The no-argument Handlers are created while the
 * activity is constructed, so they are bound to the main thread and may touch views and shared
 * fields directly.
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
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import app.auth.AuthHelper;

import app.auth.cache.ShopListLoader;
import app.auth2.ShopInfo;

import app.dealer.AuthState;
import app.dealer.RemoteAuthThread;
import app.dealer.RoomAdapter;
import app.dealer.RoomListLoader;
import app.dealer.SpinnerConfig;

import java.util.ArrayList;
import java.util.Timer;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

/**
 * 매장인증 페이지를 구현한 액티비티 입니다.
 */
@SuppressLint("HandlerLeak")
public class activity_RemoteAuth extends Activity implements View.OnClickListener {

    public static final int DEFAULT_CODE = 0x00000000;

    // View
    public ListView shopList;
    public ImageButton tabButton0, tabButton1, tabButton2, tabButton3, tabButton4;
    public ImageButton backButton, confirmButton, editButton;
    public ImageButton selectAllButton;

    // Data
    public AuthState shops;
    public RoomAdapter adapter;

    // 정보
    public String shopId;
    public AppStatus appStatus;

    // 진행상태, 타이머, 다이얼로그
    public ProgressDialog progressDialog;
    public Timer timeoutTimer;

    /**
     * Receives RemoteAuthThread results. For what 0, arg1 is the outcome code. For what 1, arg1 is
     * a room index into shops.rooms and arg2 is how much that room's maxValue grows.
     */
    public Handler dataHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0: // 인증 결과
                    // Any exception while closing the dialog or cancelling the timer is swallowed,
                    // so the result below is still handled.
                    try {
                        progressDialog.dismiss();
                        timeoutTimer.cancel();
                    } catch (Exception ex) {
                    }

                    // Outcome 0 clears the select-all toggle, and 1 shows the not-enough-keys
                    // alert. Any other code only closes the dialog and redraws.
                    switch (msg.arg1) {
                        case 0:
                            selectAllButton.setSelected(false);
                            break;
                        case 1: // 인증키 부족 알럿
                            AuthHelper.createAlertDialog(activity_RemoteAuth.this, "인증키가 부족합니다.", false);
                            break;
                    }
                    break;

                case 1: // 선택 범위 갱신
                    ArrayList<String> options = new ArrayList<String>();
                    options.clear();
                    // The range runs from the session's authNo up to the room's new maximum,
                    // because arg2 is added before maxValue itself is updated. For example, authNo
                    // 2, maxValue 5 and arg2 3 give the choices "2" through "8", seven entries. If
                    // authNo is above maxValue + arg2, the list is empty.
                    for (int i = appStatus.session.authNo; i <= shops.rooms.get(msg.arg1).maxValue + msg.arg2; i++) {
                        options.add(Integer.toString(i));
                    }

                    SpinnerConfig room = shops.rooms.get(msg.arg1);
                    String[] optionsArr = options.toArray(new String[0]);

                    // The room's previous adapter, if any, is emptied first. A null adapter on the
                    // first update throws, and that exception is ignored.
                    try {
                        room.optionAdapter.clear();
                    } catch (Exception ex) {
                    }
                    room.optionAdapter = new ArrayAdapter<>(activity_RemoteAuth.this,
                            android.R.layout.simple_spinner_item, optionsArr);
                    room.optionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // The room's stored maximum is raised by the same arg2 used for the range, so
                    // the choices and maxValue agree. value goes back to 0.
                    shops.rooms.get(msg.arg1).status = "완료";
                    shops.rooms.get(msg.arg1).maxValue += msg.arg2;
                    shops.rooms.get(msg.arg1).value = 0;
                    break;
                // Unknown message types return early and skip the redraw below.
                default:
                    return;
            }
            // Redraws the visible rows so the new status, choices or toggle state appear.
            shopList.invalidateViews();
        }
    };

    /**
     * Receives the shop list (what 1): the first shop is the one the edit button opens, and the
     * rooms of all of them are read next; roomHandler closes the dialog and timer.
     */
    public Handler shopListHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    ArrayList<ShopInfo> list = (ArrayList<ShopInfo>) msg.obj;
                    if (!list.isEmpty()) shopId = list.get(0).shopId;
                    new Thread(new RoomListLoader(activity_RemoteAuth.this, roomHandler, list)).start();
                    break;
            }
        }

    };

    /**
     * Given to the timer created in initialize. Shows msg.obj, which must be a String, as an alert
     * after closing the loading dialog.
     */
    public Handler errorHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {
                progressDialog.dismiss();
                timeoutTimer.cancel();
            } catch (Exception ex) {
            }

            AuthHelper.createAlertDialog(activity_RemoteAuth.this, (String) msg.obj, false);
        }
    };

    /**
     * Cancelling the loading dialog also stops the timer and closes the page, so a partly loaded
     * list is never left on screen.
     */
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface arg0) {

            arg0.dismiss();
            timeoutTimer.cancel();
            finish();
        }
    };

    public Handler roomHandler;

    /**
     * Builds roomHandler for RoomListLoader. What 0 means the rooms could not be read, and the
     * alert's OK button closes the page. For what 1, arg1 1 delivers one room in msg.obj, and arg1
     * 0 marks the end of the list.
     */
    public activity_RemoteAuth() {
        // RoomListLoader 가 방 목록을 보내는 핸들러
        roomHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 0:
                        try {
                            progressDialog.dismiss();
                            timeoutTimer.cancel();
                        } catch (Exception ex) {
                        }

                        AuthHelper.createAlertDialogWithListener(
                                activity_RemoteAuth.this,
                                "반주기 정보를 받아오지 못했습니다.",
                                false,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                        break;

                    case 1:
                        switch (msg.arg1) {
                            case 0:
                                adapter.notifyDataSetChanged();
                                shopList.invalidateViews();
                                try {
                                    progressDialog.dismiss();
                                    timeoutTimer.cancel();
                                } catch (Exception ex) {
                                }
                                break;
                            case 1:
                                // Rooms go straight into the list the adapter was built over. They
                                // appear on screen only when the later arg1 0 message calls
                                // notifyDataSetChanged.
                                shops.rooms.add((SpinnerConfig) msg.obj);
                                break;
                        }
                        break;
                }
            }
        };
    }

    /**
     * Three outcomes are possible. Offline shows an alert whose OK closes the page. A session
     * without authorization closes the page silently. Otherwise initialize runs. In the first two
     * cases no view fields are assigned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the screen on while this page is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.auth_remote);

        if (!AuthHelper.isNetworkAvailable(this)) {
            AuthHelper.createAlertDialogWithListener(
                    this,
                    "인터넷에 연결되어있지 않습니다.",
                    false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        } else if (!((AppStatus) getApplicationContext()).authorized) {
            finish();
        } else {
            initialize();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Redraws rows so that room changes made while the page was stopped are shown. shopList is
        // null when the page opened offline.
        if (shopList != null) shopList.invalidateViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {

        super.onStop();
        ((AppStatus) getApplicationContext()).activityState = -1;
    }

    @Override
    public void onDestroy() {
        // Dismissing here stops the dialog outliving its window. progressDialog is still null only
        // when initialize never ran and the tab button was never pressed.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Request 1 is the profile edit opened by the edit button. There, RESULT_OK with BACK set to
     * true keeps this page, RESULT_OK without it closes the page, and other result codes do
     * nothing. Any other request code reloads everything if the session is still authorized.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {

                    if (data.getBooleanExtra("BACK", false)) {
                        return;
                    }
                    finish();
                }
                break;
            default:
                // initialize makes a new AuthState and adapter, so rooms loaded earlier are
                // replaced rather than added to.
                if (appStatus.authorized) {
                    initialize();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            // The first tab and the back button both just close the page. Tab 2 is this page's own
            // tab and falls to the default case.
            case R.id.n0_btn:
            case R.id.back:
                finish();
                break;
            case R.id.n1_btn:
                Intent visitIntent = new Intent(activity_RemoteAuth.this, activity_VisitAuth.class);
                visitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(visitIntent);
                finish();
                break;
            case R.id.n3_btn:
                // Closed in onDestroy, once this page is gone.
                progressDialog = AuthHelper.createProgressDialog(this, "정보를 갱신하고 있습니다.");
                startActivity(new Intent(this, activity_AuthKey.class));
                finish();
                break;
            case R.id.n4_btn:
                startActivity(new Intent(this, activity_menu.class));
                finish();
                break;
            case R.id.confirm_btn:
                // Finds the first enabled room. Reaching index == size means no room is enabled.
                int index = 0;
                for (index = 0; index < shops.rooms.size(); index++) {
                    if (shops.rooms.get(index).enabled)
                        break;
                }
                if (index < shops.rooms.size()) { // 인증 가능
                    // The thread receives the whole AuthState and the session, not only the
                    // enabled rooms. Its reply arrives at dataHandler, which closes this dialog.
                    Thread thread = new Thread(new RemoteAuthThread(dataHandler, shops, appStatus.session));
                    progressDialog = AuthHelper.createProgressDialog(this, getString(R.string.qkswnrldlswmdwnddlslek));
                    thread.start();
                } else { // 매장 선택 안됨
                    AuthHelper.createAlertDialog(this,
                            getString(R.string.tjsxorehlsqkswnrlrkdjqttmqslek), false);
                }
                break;
            case R.id.edit:
                Intent editIntent = new Intent(activity_RemoteAuth.this, activity_ProfileEdit.class);
                editIntent.putExtra("ShopID", shopId);
                startActivityForResult(editIntent, 1);
                break;
            case R.id.alllcheckbox:
                // Flips the toggle, then copies it to each room. Rooms whose maxValue equals the
                // session authNo keep their flag. For example, with authNo 3, a room at maxValue 3
                // is untouched, while a room at maxValue 5 follows the toggle.
                selectAllButton.setSelected(!selectAllButton.isSelected());
                for (int i = 0; i < shops.rooms.size(); i++) {
                    if (shops.rooms.get(i).maxValue != appStatus.session.authNo) {
                        shops.rooms.get(i).enabled = selectAllButton.isSelected();
                    }
                }
                shopList.invalidateViews();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the cancelable loading dialog and the timeout timer, binds views and the adapter, then
     * starts the shop loader. The loader starts last, after every field its handlers use has been
     * set.
     */
    public void initialize() {

        progressDialog = AuthHelper.createCancelableProgressDialog(this, "업소 정보를 읽어오고 있습니다.", cancelListener);
        timeoutTimer = AuthHelper.scheduleTimer(7, "업소 정보를 읽어오지 못했습니다.", errorHandler);

        appStatus = (AppStatus) getApplicationContext();
        shops = new AuthState();
        // The adapter is given shops.rooms, the same list roomHandler appends to, together with
        // the session's authNo.
        adapter = new RoomAdapter(this, R.layout.list_item, shops.rooms, appStatus.session.authNo);

        tabButton0 = (ImageButton)findViewById(R.id.n0_btn);
        tabButton1 = (ImageButton)findViewById(R.id.n1_btn);
        tabButton2 = (ImageButton)findViewById(R.id.n2_btn);
        tabButton3 = (ImageButton)findViewById(R.id.n3_btn);
        tabButton4 = (ImageButton)findViewById(R.id.n4_btn);

        tabButton0.setOnClickListener(this);
        tabButton1.setOnClickListener(this);
        tabButton2.setOnClickListener(this);
        tabButton3.setOnClickListener(this);
        tabButton4.setOnClickListener(this);
        tabButton2.setSelected(true);

        backButton = (ImageButton)findViewById(R.id.back);
        backButton.setOnClickListener(this);

        confirmButton = (ImageButton)findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(this);

        editButton = (ImageButton)findViewById(R.id.edit);
        editButton.setOnClickListener(this);

        selectAllButton = (ImageButton)findViewById(R.id.alllcheckbox);
        selectAllButton.setOnClickListener(this);

        shopList = (ListView)findViewById(R.id.list);
        shopList.setAdapter(adapter);
        shopList.setDivider(null);
        // Multiple rows can be checked at once.
        shopList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        ShopListLoader loaderTask = new ShopListLoader(this, shopListHandler);
        Thread loaderThread = new Thread(loaderTask);
        loaderThread.start();
    }
}

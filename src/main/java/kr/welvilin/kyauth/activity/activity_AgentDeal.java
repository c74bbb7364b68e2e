/*
 * Screen for asking another agent for a number of authentication keys. The user types or picks a
 * phone number, and lookupUser shows a progress dialog, starts a timer and runs AgencyInfoTask on
 * a new thread with lookupHandler. On a match, lookupHandler stores agentInfo and fills the
 * read-only confirm field. request_send_btn then checks the phone, the lookup result and the key
 * count before showing the confirmation dialog. progressDialog and timer are shared by every
 * handler and stay null until the first lookup, which is why each dismiss and cancel sits in its
 * own try/catch.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.agency.AgencyInfoTask;
import app.agency.AgencyItem;
import app.listeners.AgentDealCancelListener;
import app.listeners.AgentDealCloseListener;
import app.listeners.AgentDealIgnoreListener;
import app.listeners.AgentDealRequestListener;
import app.listeners.AgentDealNoopListener;
import app.listeners.AgentDealOkListener;
import app.auth.AuthHelper;

import java.util.Timer;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

/**
 * HandlerLeak is suppressed because the three handlers are anonymous inner classes that hold a
 * reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class activity_AgentDeal extends Activity implements View.OnClickListener {
    public AppStatus appStatus;
    public Context context;

    public InputMethodManager inputMethodManager;

    public ImageButton backButton;

    public ImageButton visitAuthButton;
    public ImageButton n3Button;
    public ImageButton menuButton;

    public ImageButton closeButton;

    public ImageButton requestButton;
    public ImageButton requestListButton;
    public ImageButton confirmButton;
    public ImageButton confirmListButton;

    public ImageButton phoneInputButton;
    public ImageButton phoneContactButton;
    public ImageButton requestSendButton;

    public EditText phoneInputEdit;
    public TextView phoneConfirmEdit;
    public EditText authKeyEdit;

    public ProgressDialog progressDialog;
    /**
     * Holds the timer of the latest lookup. Every result, error and cancel path cancels it
     * together with the dialog.
     */
    public Timer timer;

    /**
     * Set only by lookupHandler on a match and null before that. It keeps the last match even
     * after lookupUser clears the confirm field.
     */
    public AgencyItem agentInfo;
    /**
     * Raw text of authKeyEdit, captured on each send; "" and "0" count as not entered.
     */
    public String keyCount;

    /**
     * Shows the failure text carried in message.obj, which must be a String. lookupUser hands this
     * handler to the timer.
     */
    public Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Before the first lookup both fields are null, so these calls throw
            // NullPointerException. The catch lets the alert still appear.
            try {
                progressDialog.dismiss();
                timer.cancel();
            } catch(Exception ignore) {
                //ignore
            }
            AuthHelper.createAlertDialog(activity_AgentDeal.this, (String)message.obj, false);
        }
    };

    /**
     * what 0 gives a failure alert and 1 a success alert. Any other value returns without an
     * alert, but the dialog and timer are still stopped first.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                progressDialog.dismiss();
                timer.cancel();
            } catch(Exception ignore) {
                //ignore
            }

            String alertMessage;
            switch (message.what) {
                case 0: alertMessage = "거래 요청이 실패하였습니다."; break;
                case 1: alertMessage = "성공적으로 요청하였습니다."; break;
                default: return;
            }
            AuthHelper.createAlertDialog(activity_AgentDeal.this, alertMessage, false);
        }
    };

    /**
     * Gets results from the lookup thread started in lookupUser. what 0 is an error; what 1 with
     * arg1 0 is no match, and with arg1 1 it carries an AgencyItem in obj. Only the error and
     * no-match cases reach the alert at the bottom.
     */
    public Handler lookupHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            String alertMessage;
            DialogInterface.OnClickListener listener;
            switch (message.what) {
                case 0:
                    try {
                        progressDialog.dismiss();
                        timer.cancel();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    // The empty listener only closes the alert, leaving the user on the screen to
                    // retry.
                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    };
                    alertMessage = "휴대폰번호를 다시 한번 확인하세요.\n지속적인 문제 발생시 관리자에게 문의하세요.";
                    break;
                case 1:
                    switch (message.arg1) {
                        case 0:
                            try {
                                progressDialog.dismiss();
                                timer.cancel();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            // lookupUser clears the confirm field before each lookup, so a
                            // non-empty field means a match was already shown. A later no-match
                            // result is then dropped with no alert.
                            if (!phoneConfirmEdit.getText().toString().isEmpty()) {
                                return;
                            }
                            listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            };
                            alertMessage = "조회된 정보가 없습니다.\n휴대폰번호를 다시 한번 확인하세요.";
                            break;
                        case 1:
                            try {
                                progressDialog.dismiss();
                                timer.cancel();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                            // Only this case fills phoneConfirmEdit. So a non-empty confirm field
                            // means agentInfo is set, which request_send_btn depends on before it
                            // reads agentInfo.displayName.
                            agentInfo = (AgencyItem)message.obj;
                            // Shown as "displayName / detail". The send check only looks at
                            // whether this text is non-empty.
                            phoneConfirmEdit.setText(agentInfo.displayName + " / " + agentInfo.detail);

                            return;
                        default: return;
                    }
                    break;
                default: return;
            }
            // Shared tail for the error and no-match cases. alertMessage and listener are always
            // assigned here because every other path returns first.
            AuthHelper.createAlertDialogWithListener(activity_AgentDeal.this,
 alertMessage, false, listener);
        }
    };

    /**
     * Attached to the lookup progress dialog. Cancelling it stops the timer and closes the whole
     * screen, not just the lookup.
     */
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            try {
                progressDialog.dismiss();
            } catch(Exception ignore) {
                //ignore
            }
            try {
                timer.cancel();
            } catch(Exception ignore) {
                //ignore
            }
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.agent_deal);

        context = this;
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        // Without a network, the screen shows an alert and finishes when it is dismissed. No views
        // are bound and no click listener is set, so none of the handlers below can run.
        if(!AuthHelper.isNetworkAvailable(this)) {
            AuthHelper.createAlertDialogWithListener(this, "인터넷에 연결되어있지 않습니다.", false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            AppStatus st = (AppStatus)getApplicationContext();
            // An unauthorized session finishes at once. appStatus, which lookupUser dereferences,
            // is only assigned past this check.
            if(!st.authorized) {
                //기기인증 과정을 거치지 않았다면
                finish();
            } else {
                appStatus = (AppStatus)getApplicationContext();

                backButton = (ImageButton)findViewById(R.id.n0_btn);

                visitAuthButton = (ImageButton)findViewById(R.id.n1_btn);
                n3Button = (ImageButton)findViewById(R.id.n3_btn);
                menuButton = (ImageButton)findViewById(R.id.n4_btn);

                backButton.setOnClickListener(this);
                visitAuthButton.setOnClickListener(this);
                n3Button.setOnClickListener(this);
                menuButton.setOnClickListener(this);

                // n3Button has no case in onClick, so it is shown selected and tapping it does
                // nothing.
                n3Button.setSelected(true);

                closeButton = (ImageButton)findViewById(R.id.back);
                closeButton.setOnClickListener(this);

                requestButton = (ImageButton)findViewById(R.id.request);
                requestListButton = (ImageButton)findViewById(R.id.request_list);
                confirmButton = (ImageButton)findViewById(R.id.confirm);
                confirmListButton = (ImageButton)findViewById(R.id.confirm_list);

                phoneInputButton = (ImageButton)findViewById(R.id.phone_input_btn);
                phoneContactButton = (ImageButton)findViewById(R.id.phone_contact_btn);
                requestSendButton = (ImageButton)findViewById(R.id.request_send_btn);

                phoneInputEdit = (EditText)findViewById(R.id.phone_input_edit);
                phoneConfirmEdit = (TextView)findViewById(R.id.phone_confirm_edit);
                authKeyEdit = (EditText)findViewById(R.id.auth_key_edit);

                // Starts the key count at "0", which the send check treats as not entered, so the
                // user must type a count.
                authKeyEdit.setText("0");

                // The confirm field can't be edited by the user. Only lookupHandler writes it,
                // which keeps it tied to agentInfo.
                phoneConfirmEdit.setEnabled(false);
                phoneConfirmEdit.setClickable(false);

                requestButton.setOnClickListener(this);
                requestListButton.setOnClickListener(this);
                confirmButton.setOnClickListener(this);
                confirmListButton.setOnClickListener(this);

                phoneInputButton.setOnClickListener(this);
                phoneContactButton.setOnClickListener(this);
                requestSendButton.setOnClickListener(this);

                // requestButton is shown selected; R.id.request has no case in onClick either, so
                // clicking it does nothing.
                requestButton.setSelected(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Cases that break fall through to finish() at the end, so opening another screen or
        // pressing back closes this one. Cases that return keep the screen open.
        switch (v.getId()) {
            case R.id.confirm:
                intent = new Intent(this, activity_AgentDealConfirm.class);
                startActivity(intent);
                break;
            case R.id.confirm_list:
                intent = new Intent(this, activity_AgentDealConfirmList.class);
                startActivity(intent);
                break;
            case R.id.phone_input_btn:
                inputMethodManager.hideSoftInputFromWindow(phoneConfirmEdit.getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(authKeyEdit.getWindowToken(), 0);
                lookupUser(phoneInputEdit.getText().toString());
                return;
            case R.id.phone_contact_btn:
                // 3004 is the request code matched in onActivityResult. Picking from the Phone
                // content URI returns one chosen number through the returned URI, so no contacts
                // permission is requested.
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 3004);
                return;
            case R.id.request_send_btn:
                inputMethodManager.hideSoftInputFromWindow(phoneConfirmEdit.getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(authKeyEdit.getWindowToken(), 0);
                // Stops any lookup dialog and timer before validating. Both are null before the
                // first lookup, hence the catches.
                try {
                    progressDialog.dismiss();
                }catch(Exception e){
                    // ignore
                }
                try {
                    timer.cancel();
                }catch(Exception e){
                    // ignore
                }

                String phoneString = phoneInputEdit.getText().toString();
                String codeNoString = phoneConfirmEdit.getText().toString();
                keyCount = authKeyEdit.getText().toString();

                String alertMessage;
                DialogInterface.OnClickListener listener;

                // Checks run in order: phone of at least 10 characters, then a completed lookup,
                // then a key count other than "" or "0", then a non-empty displayName. E.g.
                // "0101234567" (10 chars) passes the first check.
                if(phoneString.equals("") || phoneString.length() < 10) {
                    listener = new AgentDealCancelListener(this);
                    alertMessage = "휴대폰번호를 정확히 입력하세요.";
                } else if (codeNoString.equals("")) {
                    listener = new AgentDealCloseListener(this);
                    alertMessage = "조회된 휴대폰정보가 없습니다.";
                } else {
                    if (keyCount.equals("") || keyCount.equals("0")) {
                        listener = new AgentDealOkListener(this);
                        alertMessage = "인증키 갯수를 입력하세요.";
                    } else {
                        // agentInfo is non-null here because the confirm field was non-empty. A
                        // match whose displayName is null or empty still blocks the request.
                        if (agentInfo.displayName == null || agentInfo.displayName.equals("")) {
                            listener = new AgentDealNoopListener(this);
                            alertMessage = "전화번호를 입력하고 입력 완료 버튼을 눌러 사용자를 조회 하신 후 요청해주세요.";
                        } else {
                            // With keyCount "5", the message is displayName followed by " 님에게 5 개의
                            // 인증키를 요청합니다.". Confirming hands control to AgentDealRequestListener,
                            // and cancelling to AgentDealIgnoreListener.
                            AlertDialog.Builder alert = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                            alert.setTitle(agentInfo.detail);
                            alert.setCancelable(false);
                            alert.setMessage(agentInfo.displayName + " 님에게 " + keyCount + " 개의 인증키를 요청합니다.");
                            alert.setPositiveButton("확인", new AgentDealRequestListener(this)).setNegativeButton("취소", new AgentDealIgnoreListener(this));

                            // If show() throws, for example because the window is gone, the dialog
                            // simply doesn't appear and nothing else happens.
                            try {
                                alert.show();
                            } catch(Exception ignore) {
                                //ignore
                            }
                            return;
                        }
                    }
                }

                // Every validation failure ends here with its own listener, and the return keeps
                // the screen open.
                AuthHelper.createAlertDialogWithListener(this, alertMessage, false, listener);
                return;
            case R.id.request_list:
                intent = new Intent(this, activity_AgentDealList.class);
                startActivity(intent);
                break;
            case R.id.n1_btn:
                intent = new Intent(this, activity_VisitAuth.class);
                // CLEAR_TOP reuses an activity_VisitAuth already in the task and removes the
                // screens above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.n4_btn:
                intent = new Intent(this, activity_menu.class);
                startActivity(intent);
                break;
            case R.id.n0_btn:
            case R.id.back:
                break;
            default:
                return;
        }
        // navigation buttons close this screen
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();

        ((AppStatus)getApplicationContext()).activityState = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {//권한없이 불러오기
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 3004:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing URI or an empty cursor falls through to the failure toast below.
                    if(data.getData() != null) {
                        Cursor cursor = getContentResolver().query(data.getData(),
                                new String[] {
                                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                                },
                                null, null, null);

                        if(cursor != null && cursor.moveToFirst()) {
                            // Column 1 is NUMBER in the projection above. Dashes are stripped,
                            // e.g. "010-1234-5678" becomes "01012345678", so the number passes the
                            // length check and matches the dealer comparison in lookupUser.
                            String input = cursor.getString(1);
                            cursor.close();
                            if (input.contains("-")) {
                                input = input.replace("-", "");
                            }
                            lookupUser(input);

                            return;
                        }
                        // Closes a cursor that came back empty, so it is closed on both paths.
                        if (cursor != null) cursor.close();
                    }

                    Toast.makeText(activity_AgentDeal.this, "연락처 정보를 가져오는데 실패했습니다.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Entry point for typed and picked numbers alike. It writes the number back into the input
     * field and clears the confirm field so a stale match can't pass the send check. It then
     * either shows an alert or starts the background lookup.
     */
    public final void lookupUser(String phoneNum) {
        try {
            progressDialog.dismiss();
        }catch(Exception e){
            // ignore
        }
        try {
            timer.cancel();
        }catch(Exception e){
            // ignore
        }

        phoneInputEdit.setText(phoneNum);
        phoneConfirmEdit.setText("");

        String alertMessage;
        DialogInterface.OnClickListener listener;
        // Numbers under 10 characters are rejected here, e.g. "010123456" (9 characters) never
        // reaches the network.
        if(phoneNum.equals("") || phoneNum.length() < 10) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            };
            alertMessage = "휴대폰번호를 정확히 입력하세요.";

            AuthHelper.createAlertDialogWithListener(activity_AgentDeal.this, alertMessage, false, listener);
            return;
        } else {
            // Compares against the logged-in dealer's number with its dashes removed.
            // appStatus.session must be set, or this throws NullPointerException.
            if(phoneNum.equals(appStatus.session.dealerPhoneNo.replace("-",""))) {
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };
                alertMessage = "로그인된 사용자와 동일한 번호입니다.\n다른 번호를 입력하세요.";

                AuthHelper.createAlertDialogWithListener(activity_AgentDeal.this, alertMessage, false, listener);
                return;
            } else {
                // The dialog uses cancelListener, so backing out of a lookup finishes the
                // activity. The timer gets errorHandler and the failure text, and errorHandler
                // shows that text from message.obj.
                progressDialog = AuthHelper.createCancelableProgressDialog(activity_AgentDeal.this, "조회중입니다.", cancelListener);
                timer = AuthHelper.scheduleTimer(7, "조회에 실패하였습니다.\n잠시후 이용하시기 바랍니다.", errorHandler);

                (new Thread(new AgencyInfoTask(phoneNum, lookupHandler, context))).start();
            }
        }
    }
}

/*
 * Shows one shop's karaoke rooms with their current auth levels, lets the dealer pick rooms and
 * target levels, and sends the upgrades to the server. requestStoreInfo loads the rooms from an
 * XML reply into records and builds a RemoteAuthAdapter, whose constructor resets the shared
 * checked array that the rows, the item click listener and the dialog listeners all read and
 * write. Confirming computes the tokens each checked room needs and checks the total against the
 * dealer's tokens; sendAuthRequest then sends one request per checked room, each reply starting
 * the next. After the last reply writeAuthLogs appends a line per matched result to a per-dealer
 * log file, shows a summary and hands the file to processLogFile, which registers each line with
 * the server and deletes the file.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.stream.StreamSource;

import app.auth.api.ApiService;
import app.auth.cache.DealerInfo;
import app.karaoke.data.ResultInfo;
import app.karaoke.data.ShopAuthRecord;

import app.listeners.KaraokeStoreInfoResetListener;
import app.listeners.KaraokeStoreInfoDismissListener;
import app.listeners.KaraokeStoreInfoCallback;
import app.listeners.StoreInfoKeyListener;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The activity is also the click listener for its own header buttons: onCreate registers it on
 * each of them, and onClick switches on the view id.
 */
public class activity_Karaoke_StoreInfo extends Activity implements View.OnClickListener {
    /**
     * Replaced by an empty list at the start of each requestStoreInfo and by the parsed list when
     * the reply arrives. Once the reply is parsed, the adapter holds this same list object, so
     * ChoiceClickListener's edits to requestAuth show in the rows.
     */
    public ArrayList<ShopAuthRecord> records; // 리스트에뿌려지는 데이터,레코드 리스트
    /**
     * Shown while a batch of auth requests is in flight; writeAuthLogs dismisses it and clears the
     * field after the last reply.
     */
    public ProgressDialog uploadDialog;
    /**
     * One flag per row, indexed by list position. RemoteAuthAdapter's constructor allocates it
     * with the row count, so every reload clears all selections.
     */
    public boolean[] checked;
    /**
     * These lists are filled together when a batch starts. Entry k of shopRoomIdxs, roomAuths,
     * dealerIds, maxAuths, useCounts, uuids, requestTexts and roomNumbers describes the k-th
     * checked room in list order.
     */
    public List<String> shopRoomIdxs;
    public List<String> roomAuths;
    public List<String> dealerIds;
    /**
     * Every entry holds the same value, the dealer's authNo at the time of confirming, and is sent
     * as max_auth.
     */
    public List<String> maxAuths;
    /**
     * Tokens needed per checked room, copied from tokenCounts before that list is released; each
     * entry is sent as use_count.
     */
    public List<String> useCounts;
    public List<String> uuids;
    /**
     * Shop index received in the intent; the reload button and onCreate copy it into userShopIdx.
     */
    public String shopIdx;
    /**
     * The value requestStoreInfo sends as user_shop_idx.
     */
    public String userShopIdx;
    /**
     * Set from the result element of the store-info reply. Any non-null value other than the
     * server_request_100 string makes the reply handler open showErrorDialog.
     */
    public String resultCode;
    /**
     * Set from the msg element of the store-info reply and used as the message of showErrorDialog.
     */
    public String resultMessage;
    /**
     * Shown by requestStoreInfo; it is dismissed and the field cleared when the reply or the
     * failure arrives.
     */
    public ProgressDialog loadingDialog;
    // 전체 선택 여부
    public boolean allChecked;
    public String shopName;
    public String shopTel;
    public String shopAddress;
    /**
     * Sum of the tokens needed by the checked rows, recomputed on each confirm. The confirm dialog
     * shows it and compares it with dealerInfo.tokenCount.
     */
    public int totalToken = 0;
    /**
     * Index into the batch lists of the request now in flight. Each reply or failure in
     * sendAuthRequest increments it, and the chain ends when it reaches the batch size.
     */
    public int requestIndex = 0;
    /**
     * Set to this activity by the confirm dialog's OK handler. writeAuthLogs reads strings through
     * it, so it has to be set before a batch finishes.
     */
    public Context context;
    /**
     * Collects one ResultInfo per lists element in the update replies; writeAuthLogs builds its
     * summary and its log lines from it.
     */
    public ArrayList<ResultInfo> results = new ArrayList<>();
    public AppStatus appStatus;
    /**
     * Session data of the signed-in dealer. authNo is the level limit, used both as the top of the
     * level dialog and as max_auth, and tokenCount is the number of tokens the dealer holds, which
     * writeAuthLogs overwrites from the server's replies.
     */
    public DealerInfo dealerInfo;
    public TextView storeInfoView;
    public TextView titleView;
    public TextView descView;
    public ListView listView;
    /**
     * Per-row token needs as strings, one entry per row in list order, unlike the batch lists,
     * which hold checked rows only. A checked row gets requestAuth minus currentAuth and any other
     * row the makeData_0 string. The list is cleared and set to null once a batch has started.
     */
    public ArrayList<String> tokenCounts;
    /**
     * Its size is passed to sendAuthRequest as the batch length.
     */
    public ArrayList<String> requestTexts;
    public ArrayList<String> roomNumbers;
    /**
     * Replaced on each successful store-info reply.
     */
    public RemoteAuthAdapter adapter;
    public ImageButton backButton;
    public ImageButton reflashButton;
    public CheckBox allCheckBox;
    public ImageButton confirmButton;
    public ImageButton settingButton;
    public static final int ZERO_VALUE = 0;

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        switch (v.getId()) {
            // Reloads the list from the server using the shop index from the intent. The new
            // adapter clears every selection.
            case R.id.reflash: {
                setUserShopIdx(shopIdx);
                requestStoreInfo();
                break;
            }
            // allChecked flips on every tap, and selectAll only checks eligible rows, so
            // select-all never marks a row whose auth is already at the dealer's limit or whose
            // status does not match.
            case R.id.alllcheckbox: {
                if (!allChecked) {
                    adapter.selectAll(true);
                    allChecked = true;
                } else {
                    adapter.selectAll(false);
                    allChecked = false;
                }
                break;
            }
            case R.id.back: {
                finish();
                break;
            }
            // Requires at least one checked row, then prices the selection and only asks for
            // confirmation when the dealer holds enough tokens.
            case R.id.confirm_btn: {
                totalToken = 0;
                boolean exist = false;
                int count = adapter.getCount();
                // Stops at the first checked row; with none, an error dialog asks the user to
                // choose a room.
                for (int n = 0; n < count; n++) {
                    if (adapter.outerActivity().checked[n]) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,
                            android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                    builder.setMessage(getString(R.string._select_auth_room_choice));
                    builder.setPositiveButton(getString(R.string.dm_btn_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setIcon(R.drawable.ic);
                    builder.setTitle(getString(R.string.dlg_title_error));
                    builder.show();
                } else {
                    adapter.outerActivity().tokenCounts = new ArrayList<>();
                    adapter.outerActivity().totalToken = 0;
                    // Example: a checked row with currentAuth 3 and requestAuth 6 adds 3 to
                    // totalToken and "3" to tokenCounts, while an unchecked row adds the
                    // makeData_0 string. requestAuth starts at dealerInfo.authNo when the list
                    // loads, so a checked row whose level was never picked costs authNo minus
                    // currentAuth.
                    for (int n = 0; n < count; n++) {
                        if (adapter.outerActivity().checked[n]) {
                            int auth = Integer.parseInt(adapter.records.get(n).currentAuth.trim());
                            int ct = Integer.parseInt(adapter.records.get(n).requestAuth.trim()) - auth;
                            adapter.outerActivity().tokenCounts.add(String.valueOf(ct));
                            adapter.outerActivity().totalToken += ct;
                        } else {
                            adapter.outerActivity().tokenCounts.add(getString(R.string.makeData_0)); //인증 요청 토큰 갯수를 0로 만든다.
                        }
                    }
                    // Example: with 10 tokens held and a total of 10 the check passes, because a
                    // difference of 0 counts as enough; a total of 11 shows the error dialog with
                    // both numbers.
                    boolean result = adapter.outerActivity().dealerInfo.tokenCount - adapter.outerActivity().totalToken >= 0;
                    AlertDialog.Builder builder;
                    if (result) { // 보유 토큰이 필요한 토큰 이상이면 인증 요청을 확인한다.
                        builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                        builder.setMessage(String.format(getString(R.string.str_totla_pay_token), totalToken));
                        builder.setPositiveButton(getString(R.string.dm_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Starts a new batch: requestIndex goes back to 0 and each
                                        // batch list is recreated, so only this selection's rows
                                        // are sent.
                                        requestIndex = 0;
                                        context = activity_Karaoke_StoreInfo.this;
                                        roomNumbers = new ArrayList<>();
                                        uploadDialog = new ProgressDialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
                                        uploadDialog.setMessage(context.getString(R.string.Requesting_authentication_to_the_server));
                                        uploadDialog.show();
                                        int count = adapter.getCount();
                                        String maxAuth = String.valueOf(dealerInfo.authNo);
                                        requestTexts = new ArrayList<>();
                                        shopRoomIdxs = new ArrayList<>();
                                        roomAuths = new ArrayList<>();
                                        dealerIds = new ArrayList<>();
                                        maxAuths = new ArrayList<>();
                                        useCounts = new ArrayList<>();
                                        uuids = new ArrayList<>();
                                        // Walks the rows in list order and appends one entry per
                                        // checked row to every batch list, so index k in all of
                                        // them refers to the same room. tokenCounts is read by the
                                        // row index i, because it holds an entry for every row.
                                        for (int i = 0; i < count; i++) {
                                            if (checked[i]) {
                                                ShopAuthRecord record = records.get(i);
                                                final String text = context.getString(R.string.NetworkTask_shop_room_idx) + record.shopIdx.trim() +
                                                        context.getString(R.string.NetworkTask__shop_room_request_auth) + record.requestAuth.trim() +
                                                        context.getString(R.string.NetworkTask__dealer_idx) + dealerInfo.dealerIdx.trim() +
                                                        context.getString(R.string.NetworkTask__max_auth) + maxAuth +
                                                        context.getString(R.string.NetworkTask__use_count) + tokenCounts.get(i) +
                                                        context.getString(R.string.NetworkTask__uuid) + record.uuid.trim();
                                                final String roomNumber = record.room.trim();
                                                shopRoomIdxs.add(record.shopIdx.trim());
                                                roomAuths.add(record.requestAuth.trim());
                                                dealerIds.add(dealerInfo.dealerIdx.trim());
                                                maxAuths.add(maxAuth);
                                                useCounts.add(tokenCounts.get(i));
                                                uuids.add(record.uuid.trim());
                                                requestTexts.add(text);
                                                roomNumbers.add(roomNumber);
                                            }
                                        }
                                        // Only the first request is sent here. sendAuthRequest's
                                        // callbacks send the rest one after another, so each
                                        // request waits for the previous reply.
                                        if (requestTexts.size() > 0) {
                                            String roomNumber = roomNumbers.get(requestIndex);
                                            sendAuthRequest(
                                                    shopRoomIdxs.get(requestIndex),
                                                    roomAuths.get(requestIndex),
                                                    dealerIds.get(requestIndex),
                                                    maxAuths.get(requestIndex),
                                                    useCounts.get(requestIndex),
                                                    uuids.get(requestIndex),
                                                    roomNumber,
                                                    requestTexts.size());
                                        }
                                        // tokenCounts is released once its values are copied into
                                        // useCounts; the next confirm builds a new one.
                                        if (tokenCounts != null && !tokenCounts.isEmpty()) {
                                            tokenCounts.clear();
                                            tokenCounts = null;
                                        }
                                    }
                                });
                        builder.setIcon(R.drawable.ic);
                        builder.setTitle(getString(R.string.menu_remote_certify));
                    } else {
                        // The error message shows the needed total followed by the number of
                        // tokens the dealer holds.
                        builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                        builder.setMessage(getString(R.string.str_total_token_error_1) +
                                totalToken +
                                getString(R.string.str_total_token_error_2) +
                                dealerInfo.tokenCount);
                        builder.setPositiveButton(getString(R.string.dm_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.setIcon(R.drawable.ic);
                        builder.setTitle(getString(R.string.dlg_title_error));
                    }
                    builder.show();
                }
                break;
            }
            // Opens the edit screen for this shop and passes it the four shop details received in
            // the intent.
            case R.id.device_list_setting_btn: {
                Intent intent = new Intent(this, activity_Karaoke_StoreInfoEdit.class);
                intent.putExtra("KEY_SHOP_IDX", shopIdx);
                intent.putExtra("KEY_SHOP_NAME", shopName);
                intent.putExtra("KEY_SHOP_TEL", shopTel);
                intent.putExtra("KEY_SHOP_ADDRESS", shopAddress);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_remote_store);
        // The application object is cast to AppStatus. Its session supplies the dealer data used
        // for eligibility, for pricing and for the log file name.
        appStatus = (AppStatus) getApplicationContext();
        dealerInfo = appStatus.session;
        allChecked = false;
        Intent intent = getIntent();
        // shopIdx from these extras is what the reload and the store-info request send as
        // user_shop_idx.
        shopIdx = intent.getStringExtra("user_shop_idx");
        shopName = intent.getStringExtra("user_shop_name");
        shopTel = intent.getStringExtra("user_shop_telnum");
        shopAddress = intent.getStringExtra("user_shop_addr");
        backButton = findViewById(R.id.back);// 백버튼
        reflashButton = findViewById(R.id.reflash); // 갱신 버튼
        allCheckBox = findViewById(R.id.alllcheckbox); // 모두 선택하는 체크박스
        confirmButton = findViewById(R.id.confirm_btn);
        // 설정버튼
        settingButton = findViewById(R.id.device_list_setting_btn);
        backButton.setOnClickListener(this);
        reflashButton.setOnClickListener(this);
        allCheckBox.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        storeInfoView = findViewById(R.id.textStoreInfo);
        storeInfoView.setText(shopAddress);
        titleView = findViewById(R.id.textStoreInfoTitle);
        final String title = String.format(getString(R.string.str_store_title), shopName, shopTel);
        titleView.setText(title);
        descView = findViewById(R.id.desc);
        listView = findViewById(R.id.list);
        // Multiple-choice mode lets requestStoreInfo and selectAll set the list view's own checked
        // state alongside the checked array.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // When offline, only the error dialog is shown here; onResume runs requestStoreInfo in
        // either case.
        if (isNetworkAvailable()) {
            setUserShopIdx(shopIdx);
        } else {
            showNetworkErrorDialog();
        }
    }

    /**
     * Returns true when either Wi-Fi or mobile data is both available and connected or connecting.
     * For example, Wi-Fi available but disconnected, with mobile connected, still returns true.
     */
    public final boolean isNetworkAvailable() {
        boolean mobileAvailable;
        boolean mobileConnect;
        boolean wifiAvailable;
        boolean wifiConnect;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without a mobile radio has no mobile network info.
        NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        mobileAvailable = mobileInfo != null && mobileInfo.isAvailable();
        mobileConnect = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
        wifiAvailable = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable();
        wifiConnect = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        return (wifiAvailable && wifiConnect) || (mobileAvailable && mobileConnect);
    }

    /**
     * The stored value is what requestStoreInfo sends as user_shop_idx.
     */
    public final void setUserShopIdx(String shopIdx) {
        userShopIdx = shopIdx;
    }

    /**
     * The OK button has an empty handler. AlertDialog buttons close the dialog on their own, so
     * tapping it only dismisses the dialog.
     */
    public final void showNetworkErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(getString(R.string.dlg_str_checkyour_internet));
        builder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setIcon(R.drawable.ic);
        dialog.setTitle(getString(R.string.title_chk_internet));
        dialog.show();
    }

    /**
     * Runs on first display and each time the user returns, for example from the edit screen
     * opened by the setting button, so the list is reloaded and every selection is cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        requestStoreInfo();
    }

    /**
     * Returns list at once, while it is still empty. The enqueued callback fills it later on the
     * main thread and then makes it the records shown by a new adapter.
     */
    public final ArrayList<ShopAuthRecord> requestStoreInfo() {
        records = new ArrayList<ShopAuthRecord>();
        loadingDialog = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
        loadingDialog.setMessage(getString(R.string.str_get_store_info));
        loadingDialog.show();
        final ArrayList<ShopAuthRecord> list = new ArrayList<ShopAuthRecord>();
        String token = appStatus.getToken(); // 회원키 토큰
        ApiService apiService = appStatus.manager;
        HashMap<String, String> param = new HashMap<>();  // MAP 동적할당
        param.put("user_shop_idx", userShopIdx);
        param.put("userCode", appStatus.getMyId());
        // The session token is sent as a Bearer authorization value, the same way as in the update
        // request in sendAuthRequest.
        token = "Bearer " + token;
        Call<ResponseBody> apiCall = apiService.getKaraokeInfoOnlyShow(token, param);
        apiCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A missing body or a non-2xx status closes the loading dialog and opens
                // showErrorDialog, whose message is whatever resultMessage holds from an earlier
                // reply and may be null.
                if (response.body() == null || !response.isSuccessful()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                    showErrorDialog(activity_Karaoke_StoreInfo.this);  // 오류 다이얼로그 띄우기
                    return;
                }
                try {
                    String xml = response.body().string();
                    // getBytes and the InputStreamReader both use the platform default charset.
                    ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes());
                    InputStreamReader reader = new InputStreamReader(input);
                    BufferedReader br = new BufferedReader(reader);
                    try {
                        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                        parser.setInput(br);
                        int eventType = parser.getEventType();
                        ShopAuthRecord shopAuthRecord = null;
                        // Tags are matched by names stored as string resources. An info start tag
                        // opens a new record, the field tags that follow fill that record, and the
                        // info end tag adds it to the list.
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_TAG: {
                                    String value = parser.getName();
                                    if (value.equals(getString(R.string.serverXmlParser_info))) {
                                        shopAuthRecord = new ShopAuthRecord();
                                    }
                                    if (value.equals(getString(R.string.serverXmlParser_karaoke_shop_idx))) {
                                        shopAuthRecord.shopIdx = parser.nextText();
                                    }
                                    if (value.equals(getString(R.string.serverXmlParser_karaoke_shop_room))) {
                                        shopAuthRecord.room = parser.nextText();
                                    }
                                    if (value.equals(getString(R.string.serverXmlParser_karaoke_shop_serial))) {
                                        shopAuthRecord.serial = parser.nextText();
                                    }
                                    if (value.equals(getString(R.string.serverXmlParser_karaoke_shop_uuid))) {
                                        shopAuthRecord.uuid = parser.nextText();
                                    }
                                    if (value.equals(getString(R.string.serverXmlParser_karaoke_cur_auth))) {
                                        shopAuthRecord.currentAuth = parser.nextText();
                                    }
                                    if (value.equals(getString(R.string.serverXmlParser_karaoke_request_date))) {
                                        shopAuthRecord.requestDate = parser.nextText();
                                    }
                                    if (value.equals(getString(R.string.serverXmlParser_karaoke_last_date))) {
                                        shopAuthRecord.lastDate = parser.nextText();
                                    }
                                    // The text of the request_auth element is not read. Each row's
                                    // requested level starts at the dealer's authNo instead, and
                                    // AuthClickListener's dialog can lower it.
                                    if (value.equals(getString(R.string.serverXmlParser_karaoke_request_auth))) {
                                        shopAuthRecord.requestAuth = String.valueOf(dealerInfo.authNo);
                                    }
                                    if (value.equals(getString(R.string.serverXmlParser_karaoke_auth_status))) {
                                        shopAuthRecord.authStatus = parser.nextText();
                                    }
                                    if (value.equals(getString(R.string.serverXmlParser_karaoke_auth_status_value))) {
                                        shopAuthRecord.authStatusValue = parser.nextText();
                                    }
                                    if (value.equals(getString(R.string.serverXmlParser_karaoke_auth_status_request_value))) {
                                        shopAuthRecord.authStatusRequestValue = parser.nextText();
                                    }
                                    // The result and msg elements set the activity-wide resultCode
                                    // and resultMessage, not fields of the record.
                                    if (value.equals(getString(R.string.serverXmlParser_result))) {
                                        resultCode = parser.nextText();
                                    }
                                    if (value.equals(getString(R.string.serverXmlParser_msg))) {
                                        resultMessage = parser.nextText();
                                    }
                                    break;
                                }
                                case XmlPullParser.END_TAG: {
                                    String name = parser.getName();
                                    if (name.equals(getString(R.string.serverXmlParser_info))) {
                                        list.add(shopAuthRecord);
                                    }
                                    break;
                                }
                            }
                            eventType = parser.next();
                        }
                        // The parsed list becomes records and a new adapter is built over it. The
                        // adapter's constructor replaces checked with a new all-false array of the
                        // new size.
                        records = list;
                        adapter = new RemoteAuthAdapter(
                                activity_Karaoke_StoreInfo.this,
                                R.layout.remote_auth_list,
                                records);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(itemClickListener);
                        // Shows the number of tokens the dealer holds, as stored in the session
                        // when the reply arrives.
                        String desc = String.format(getString(R.string.str_have_auth_token), dealerInfo.tokenCount);
                        descView.setText(desc);
                        // Clears the list view's own checked state for every row so that it
                        // matches the all-false checked array.
                        int count = adapter.getCount();
                        for (int n = 0; n < count; n++) {
                            listView.setItemChecked(n, false);
                        }
                        // The loading dialog is closed before the result code is checked, so an
                        // error dialog appears over the already filled list.
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        // 서버에서 요청한 결과값이 존재 하고 아래의 조건에 맞지 않으면 에러 다이얼로그를 띄운다.
                        if (resultCode != null && !resultCode.equals(getString(R.string.server_request_100))) showErrorDialog(activity_Karaoke_StoreInfo.this);
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure is handled like an unsuccessful reply: the loading dialog
                // closes and the error dialog opens.
                loadingDialog.dismiss();
                loadingDialog = null;
                showErrorDialog(activity_Karaoke_StoreInfo.this);  // 오류 다이얼로그 띄우기
            }
        });
        return list;
    }

    /**
     * A row tap toggles that row's flag only when its trimmed authStatus equals the
     * str_getStore_info string and its currentAuth is below dealerInfo.authNo; any other row is
     * forced unchecked. Example: with authNo 6, a matching row at auth 5 toggles and a row at 6
     * stays unchecked. Integer.parseInt throws if currentAuth is not a whole number.
     */
    public AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    int auth;
                    auth = Integer.parseInt(records.get(position).currentAuth.trim());
                    if (records.get(position).authStatus != null) {
                        if (records.get(position).authStatus.trim().equals(getString(R.string.str_getStore_info))) {
                            auth = Integer.parseInt(records.get(position).currentAuth.trim());
                            if (auth < dealerInfo.authNo) {
                                adapter.outerActivity().checked[position] = !adapter.outerActivity().checked[position];
                            } else {
                                adapter.outerActivity().checked[position] = false;
                            }
                        } else {
                            adapter.outerActivity().checked[position] = false;
                        }
                    } else {
                        adapter.outerActivity().checked[position] = false;
                    }
                    adapter.notifyDataSetChanged();
                }
            };

    /**
     * Adapts records to remote_auth_list rows. As an inner class it reaches the activity's checked
     * array, dealerInfo and listView, and outerActivity gives the separate listener classes the
     * same access.
     */
    public class RemoteAuthAdapter extends ArrayAdapter<Object> {
        /**
         * The same list object as the activity's records at construction time.
         */
        public ArrayList<ShopAuthRecord> records;
        /**
         * Scratch fields that every getView call overwrites; they only hold the last row drawn.
         */
        public ShopAuthRecord current;
        public ViewHolder holder;
        public static final int ZERO_VALUE = 0;

        /**
         * Hands records to ArrayAdapter and also keeps it for getCount and getItem, which read it
         * directly. Allocates the activity's checked array at records.size(), so building an
         * adapter clears every selection.
         */
        public RemoteAuthAdapter(Context context, int id, ArrayList records) {
            super(context, id, records);
            this.records = records;
            checked = new boolean[records.size()];
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }
        // 바디는 뿌려주는 그런용도
        @SuppressLint({"InflateParams", "SetTextI18n"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is offered, and stores its child views in
            // a ViewHolder tag so later calls skip the lookups.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.remote_auth_list, null);
                holder = new ViewHolder();
                holder.roomNumber = convertView.findViewById(R.id.room_number);
                holder.authNow = convertView.findViewById(R.id.auth_now);
                holder.lastDate = convertView.findViewById(R.id.auth_last_date);
                holder.lastVisit = convertView.findViewById(R.id.auth_last_visit);
                holder.newImage = convertView.findViewById(R.id.auth_new);
                holder.roomAuth = convertView.findViewById(R.id.room_auth);
                holder.authState = convertView.findViewById(R.id.authstate);
                holder.authRequest = convertView.findViewById(R.id.auth_request);
                holder.checkBox = convertView.findViewById(R.id.checkbox);
                holder.folderImage = convertView.findViewById(R.id.folder_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled row gets all its texts and a new AuthClickListener for this position, so
            // nothing from the row it showed before remains.
            current = records.get(position);
            if (current != null) {
                holder.roomNumber.setText(current.room.trim());
                holder.authNow.setText(current.currentAuth.trim());
                holder.lastDate.setText(current.requestDate.trim());
                holder.lastVisit.setText(current.lastDate.trim());
                holder.authState.setText(current.authStatusRequestValue.trim());
                holder.authRequest.setText(current.authStatusValue.trim());
                holder.newImage.setOnClickListener(new AuthClickListener(this, position));
            }
            // A row is eligible when its trimmed authStatus equals the makeData_0 string and its
            // currentAuth is below dealerInfo.authNo, the same rule that selectAll and the
            // checkbox listener apply. For the image, these calls come after setOnClickListener,
            // which makes a view clickable, so they decide whether a tap reaches
            // AuthClickListener. Example: with authNo 6 and currentAuth 6 the row gets folder_b
            // and the image ignores taps.
            if (records.get(position).authStatus != null &&
                    records.get(position).authStatus.trim().equals(getString(R.string.makeData_0))) {
                int auth = Integer.parseInt(records.get(position).currentAuth.trim());
                if (auth < dealerInfo.authNo) {
                    holder.newImage.setClickable(true);
                    holder.checkBox.setClickable(true);
                    holder.checkBox.setFocusable(true);
                    holder.folderImage.setImageResource(R.drawable.folder_r);
                } else {
                    holder.newImage.setClickable(false);
                    holder.checkBox.setClickable(false);
                    holder.checkBox.setFocusable(false);
                    holder.folderImage.setImageResource(R.drawable.folder_b);
                }
            } else {
                holder.newImage.setClickable(false);
                holder.checkBox.setClickable(false);
                holder.checkBox.setFocusable(false);
                holder.folderImage.setImageResource(R.drawable.folder_b);
            }
            // Shows requestAuth from the activity's records, which ChoiceClickListener updates
            // before it calls notifyDataSetChanged.
            holder.roomAuth.setText(activity_Karaoke_StoreInfo.this.records.get(position).requestAuth);
            // The checkbox reflects the checked array, not the list view's own checked state.
            holder.checkBox.setChecked(checked[position]);
            // A tap on an eligible row flips the flag without a redraw, since the checkbox already
            // shows its new state. On any other row the flag is forced false and the list redrawn,
            // which puts the tapped checkbox back to unchecked.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (records.get(position).authStatus != null &&
                            records.get(position).authStatus.trim().equals(getString(R.string.makeData_0))) {
                        int auth = Integer.parseInt(records.get(position).currentAuth.trim());
                        if (auth < dealerInfo.authNo) {
                            adapter.outerActivity().checked[position] = !adapter.outerActivity().checked[position];
                        } else {
                            adapter.setChecked(position, false);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        adapter.setChecked(position, false);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }
        /**
         * Gives the listener classes in this package access to the activity that owns this
         * adapter.
         */
        final activity_Karaoke_StoreInfo outerActivity() {
            return activity_Karaoke_StoreInfo.this;
        }

        /**
         * Sets the flag of every eligible row to bool and mirrors it in the list view; ineligible
         * rows are always set false, even when bool is true. The loop runs over checked.length,
         * which equals records.size() for the adapter that allocated the array.
         */
        public void selectAll(boolean bool) {
            int length = checked.length;
            for (int n = 0; n < length; n++) {
                if (records.get(n).authStatus != null &&
                        records.get(n).authStatus.trim().equals(getString(R.string.makeData_0))) {
                    int auth = Integer.parseInt(records.get(n).currentAuth.trim());
                    if (auth < dealerInfo.authNo) {
                        checked[n] = bool;
                        listView.setItemChecked(n, bool);
                    } else {
                        checked[n] = false;
                    }
                } else {
                    checked[n] = false;
                }
            }
        }

        /**
         * Writes the flag without a redraw; callers such as CancelClickListener call
         * notifyDataSetChanged afterwards when the row has to change on screen.
         */
        public void setChecked(int position, boolean bool) {
            checked[position] = bool;
        }
    }

    /**
     * Holds one row's child views; getView stores it as the row's tag.
     */
    public class ViewHolder {
        public TextView roomNumber; //방번호
        public TextView authNow; // 현재 인증
        public TextView lastDate;
        public TextView lastVisit;
        public ImageView newImage;
        public TextView roomAuth;
        public TextView authState;
        public TextView authRequest;
        public CheckBox checkBox;
        public ImageView folderImage; // 폴더 이미지
    }

    /**
     * Sends one room's update and then, whatever the outcome, advances requestIndex and sends the
     * next entry of the batch lists, until requestIndex equals length and writeAuthLogs runs.
     * Example: with three checked rooms length is 3; the replies move requestIndex to 1, 2 and 3,
     * and the third reply triggers writeAuthLogs.
     */
    public final void sendAuthRequest( // 인증 업데이트
                                  final String shopIdx,
                                  final String requestAuth,
                                  final String dealerIdx,
                                  final String maxAuth,
                                  final String useCount,
                                  String uuid,
                                  final String roomNumber,
                                  final int length) {
        AppStatus appStatus = (AppStatus) getApplicationContext();
        String token = appStatus.getToken();
        ApiService manager = appStatus.manager;
        // userCode comes from the session; the other values come from the batch lists built by the
        // confirm handler.
        HashMap<String, String> param = new HashMap<>();  // MAP 동적할당
        param.put("shop_room_idx", shopIdx);
        param.put("shop_room_request_auth", requestAuth);
        param.put("dealer_idx", dealerIdx);
        param.put("max_auth", maxAuth);
        param.put("use_count", useCount);
        param.put("uuid", uuid);
        param.put("userCode", appStatus.getMyId());
        token = "Bearer " + token;
        Call<ResponseBody> call = manager.updateKaraokeInfo(token, param);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An unsuccessful reply adds no result but still advances the chain, so the
                // remaining rooms are still sent.
                if (response.body() == null || !response.isSuccessful()) {
                    requestIndex++;
                    if (requestIndex == length) {
                        writeAuthLogs(activity_Karaoke_StoreInfo.this);
                    } else {
                        String nextRoomNumber = roomNumbers.get(requestIndex);
                        sendAuthRequest(shopRoomIdxs.get(requestIndex), roomAuths.get(requestIndex),
                                dealerIds.get(requestIndex), maxAuths.get(requestIndex),
                                useCounts.get(requestIndex), uuids.get(requestIndex),
                                nextRoomNumber, requestTexts.size());
                    }
                    return;
                }
                try {
                    String xml = response.body().string();
                    ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes());
                    InputStreamReader reader = new InputStreamReader(input);
                    BufferedReader br = new BufferedReader(reader);
                    try {
                        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                        parser.setInput(br);
                        int eventType = parser.getEventType();
                        ResultInfo info = null;
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_TAG: {
                                    String value = parser.getName();
                                    // Each lists element becomes one ResultInfo. msg gives the
                                    // label, formatted through sendAuthData_RoomNum with this
                                    // request's room number. The dealer count element gives value,
                                    // which writeAuthLogs stores as tokenCount. The use element
                                    // gives extra, the used count, and the room element gives
                                    // detail, which writeAuthLogs matches to a row.
                                    if (value.equals(getString(R.string.sendAuthData_lists))) {
                                        info = new ResultInfo();
                                    }
                                    if (value.equals(getString(R.string.serverXmlParser_result))) {
                                        // The text of the result element is read and discarded.
                                        parser.nextText();
                                    }
                                    if (value.equals(getString(R.string.serverXmlParser_msg))) {
                                        info.label = String.format(getString(R.string.sendAuthData_RoomNum), roomNumber, parser.nextText());
                                    }
                                    if (value.equals(getString(R.string.sendAuthData_karaoke_auth_dealer_count))) {
                                        info.value = parser.nextText().trim();
                                    }
                                    if (value.equals(getString(R.string.sendAuthData_karaoke_auth_use))) {
                                        info.extra = parser.nextText().trim();
                                    }
                                    if (value.equals(getString(R.string.sendAuthData_karaoke_auth_room))) {
                                        info.detail = parser.nextText().trim();
                                    }
                                    break;
                                }
                                case XmlPullParser.END_TAG: {
                                    String name = parser.getName();
                                    if (name.equals(getString(R.string.sendAuthData_lists))) {
                                        results.add(info);
                                    }
                                    break;
                                }
                            }
                            eventType = parser.next();
                        }
                    } catch (IOException io) {
                        io.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                } catch (IOException io) {
                    io.printStackTrace();
                }
                // A reply that cannot be read or parsed adds no result but still moves the chain
                // on.
                requestIndex++;
                // Same end-of-chain check as in the other two branches. length stays the batch
                // size because every call passes requestTexts.size().
                if (requestIndex == length) {
                    writeAuthLogs(activity_Karaoke_StoreInfo.this);
                } else {
                    String nextRoomNumber = roomNumbers.get(requestIndex);
                    sendAuthRequest(shopRoomIdxs.get(requestIndex), roomAuths.get(requestIndex),
                            dealerIds.get(requestIndex), maxAuths.get(requestIndex),
                            useCounts.get(requestIndex), uuids.get(requestIndex),
                            nextRoomNumber, requestTexts.size());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure advances the chain the same way as an unsuccessful reply.
                requestIndex++;
                if (requestIndex == length) {
                    writeAuthLogs(activity_Karaoke_StoreInfo.this);
                } else {
                    String nextRoomNumber = roomNumbers.get(requestIndex);
                    sendAuthRequest(shopRoomIdxs.get(requestIndex), roomAuths.get(requestIndex),
                            dealerIds.get(requestIndex), maxAuths.get(requestIndex),
                            useCounts.get(requestIndex), uuids.get(requestIndex),
                            nextRoomNumber, requestTexts.size());
                }
            }
        });
    }

    /**
     * Runs once per batch, after the last reply. It always closes the upload dialog; when results
     * is empty nothing else happens, so no summary is shown and no log line is written.
     */
    public static void writeAuthLogs(activity_Karaoke_StoreInfo activity) {
        String sendResult = ""; // 보여줄 결과
        File logFile;
        FileWriter fileWriter;
        BufferedWriter bufferedWriter;
        String currentDate;
        String fullIdx;
        String fullSerial;
        String fullDate;
        String fullRoom;
        String fullKey;
        String fullPreAuth;
        String fullCurrentAuth;
        String fullUse;
        String fullStatus;
        String fullCheckRom;
        String fullUuid;
        String fullWriteText; // 기록할 파일텍스트
        String writeFilePath; // 기록할 파일 경로
        if (activity.uploadDialog != null && activity.uploadDialog.isShowing()) {
            activity.uploadDialog.dismiss();
            activity.uploadDialog = null;
        }
        // The summary has one line per result, the label followed by the used count in
        // parentheses: a result with extra "3" gives a line ending in "(3개)".
        if (activity.results != null && activity.results.size() > 0) {
            final int count = activity.adapter.getCount();
            for (int ot = 0; ot < activity.results.size(); ot++) {
                sendResult += activity.results.get(ot).label + "(" + activity.results.get(ot).extra + "개)\n";
            }
            // Each result is matched to rows by comparing the row's trimmed room with the result's
            // detail. A result whose room matches no row adds nothing to the log, and a room that
            // matches several rows writes a line for each of them.
            for (int oi = 0; oi < activity.results.size(); oi++) {
                for (int n = 0; n < count; n++) {
                    String room = activity.records.get(n).room.trim();
                    String detail = activity.results.get(oi).detail;
                    if (room.equals(detail)) {
                        String serial = activity.records.get(n).serial.trim();
                        final String prevAuth = activity.records.get(n).currentAuth.trim();   // 이전 인증
                        final String requestAuth = activity.records.get(n).requestAuth.trim();    // 요청인증
                        String uuid = activity.records.get(n).uuid.trim();    // UUID
                        final String usedCount = activity.results.get(oi).extra;   // 사용 갯수
                        final String value = activity.results.get(oi).value;    // 인증갯수
                        // Every matched result overwrites the dealer's tokenCount and
                        // initialTokenCount with the server's value, so after the loop they hold
                        // the value of the last matched result. parseInt throws if that value is
                        // not a whole number.
                        activity.dealerInfo.tokenCount = Integer.parseInt(value);    // 세션에 저장된 인증갯수
                        final String tokenCount = String.valueOf(activity.dealerInfo.initialTokenCount = activity.dealerInfo.tokenCount);
                        // The date pattern comes from a string resource; each line gets the time
                        // at which it is written.
                        currentDate = DateFormat.format(activity.getString(R.string.str_date_yymmdd_kk_mm), System.currentTimeMillis()).toString();  // 날짜 재작성
                        fullIdx = activity.getString(R.string.makeData_idx) + activity.dealerInfo.dealerId; // makeData_idx
                        fullSerial = activity.getString(R.string.makeData_serial) + serial; // makeData_serial
                        fullDate = activity.getString(R.string.makeData_date) + currentDate; // makeData_date
                        fullRoom = activity.getString(R.string.makeData_room) + room; // makeData_room 방넘버값
                        fullKey = activity.getString(R.string.makeData_key) + tokenCount; // makeData_key
                        fullPreAuth = activity.getString(R.string.makeData_pre_auth) + prevAuth; // makeData_pre_auth
                        fullCurrentAuth = activity.getString(R.string.makeData_current_auth) + requestAuth; //makeData_current_auth
                        fullUse = activity.getString(R.string.makeData_use) + usedCount; //makeData_use
                        fullStatus = activity.getString(R.string.makeData_status) + activity.getString(R.string.makeData_10); //makeData_status
                        fullCheckRom = activity.getString(R.string.makeData_check_rom) + activity.getString(R.string.makeData_0); // makeData_check_rom
                        fullUuid = activity.getString(R.string.makeData_uuid) + uuid;// makeData_uuid
                        // The line is the makeData_ prefixes joined with their values.
                        // processLogFile later splits each line on "&" and "=", so these prefixes
                        // decide the keys it sends.
                        fullWriteText = fullIdx + fullSerial + fullDate + fullRoom + fullKey + fullPreAuth + fullCurrentAuth + fullUse + fullStatus + fullCheckRom + fullUuid; // 기록할 텍스트
                        // One log file per dealer: the app's files directory, then dealerId and
                        // the writeLogFile_log suffix. processLogFile builds the same path, so
                        // both have to change together.
                        writeFilePath = activity.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + activity.dealerInfo.dealerId + activity.getString(R.string.writeLogFile_log);
                        logFile = new File(writeFilePath); // 새로운 경로 설정
                        if (!logFile.exists()) { // 지정된 경로에 파일이 있는지 검사
                            try {
                                logFile.createNewFile(); // 지정경로에 파일이 없으면 새로만들어 준다.
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        try { // 파일이 이미 있는데 그 파일을 쓰기 위해서 오픈
                            // Opens the file in append mode, so lines from earlier batches stay
                            // until processLogFile deletes the file; each line ends with a
                            // carriage return and a line feed.
                            fileWriter = new FileWriter(logFile, true);    // 이미 존재하는 파일에서 쓰기를 하려면 true 값이 필요함
                            bufferedWriter = new BufferedWriter(fileWriter);
                            bufferedWriter.append(fullWriteText + "\r\n"); // 데이터 입력
                            bufferedWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The summary dialog is shown before processLogFile runs. Its OK button goes to
            // KaraokeStoreInfoResetListener and key presses go to StoreInfoKeyListener.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            builder.setOnKeyListener(new StoreInfoKeyListener(activity));
            builder.setIcon(R.drawable.ic);
            // Strings are read through activity.context, which the confirm handler set before the
            // batch started.
            builder.setTitle(activity.context.getString(R.string.dlg_auth_request));
            builder.setMessage(sendResult);
            builder.setPositiveButton(activity.context.getString(R.string.str_ok), new KaraokeStoreInfoResetListener(activity));
            builder.show();
            processLogFile(activity);
        }
    }

    /**
     * Starts the next batch's request chain from its first entry.
     */
    public static void resetStoreInfo(activity_Karaoke_StoreInfo activity) {
        activity.requestIndex = 0;
    }

    /**
     * The message is resultMessage as last parsed, and the OK button goes to
     * KaraokeStoreInfoDismissListener.
     */
    public static void showErrorDialog(activity_Karaoke_StoreInfo activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(activity.resultMessage);
        builder.setPositiveButton(activity.getString(R.string.str_ok), new KaraokeStoreInfoDismissListener(activity));
        AlertDialog dialog = builder.create();
        dialog.setIcon(R.drawable.ic);
        dialog.setTitle(activity.getString(R.string.dlg_title_error));
        dialog.show();
    }

    /**
     * 인증 로그 파일을 읽어 각 라인을 서버에 등록한 뒤 파일을 삭제한다.
     */
    public static void processLogFile(activity_Karaoke_StoreInfo activity) {
        String key;
        String val;
        String currentDate;
        String authAudit;

        // The same per-dealer path that writeAuthLogs appends to.
        File authLogFile = new File(
                activity.getApplicationContext().getFilesDir().getAbsolutePath()
                        + File.separator + activity.dealerInfo.dealerId + activity.getString(R.string.writeLogFile_log));

        // Only proceeds when the log exists as a regular file and the last three characters of its
        // name equal the writeLogFilelog string.
        if (authLogFile.isFile() &&
                authLogFile.getName().substring(authLogFile.getName().length() - 3,
                        authLogFile.getName().length()).equals(activity.getString(R.string.writeLogFilelog))) {

            InputStream sendLogData = null;
            try {
                sendLogData = new FileInputStream(authLogFile.getAbsolutePath());

                try {
                    StringBuffer readText = new StringBuffer();
                    byte[] buffer = new byte[4096];
                    int readResult;
                    // Reads the whole file in 4096-byte chunks and decodes each chunk on its own
                    // with the default charset.
                    while ((readResult = sendLogData.read(buffer)) != -1) {
                        readText.append(new String(buffer, 0, readResult));
                    }
                    sendLogData.close();
                    // Trimming drops the final line break, so the last line does not produce an
                    // empty entry. The other lines keep a carriage return from their CRLF ending,
                    // which the trims on key and value remove.
                    String contents = readText.toString().trim();
                    String[] lines = contents.split("\n");
                    HashMap<String, String> itemMap;
                    String[] parts;
                    String[] line;
                    // Each line becomes a separate map and a separate registerCertification call.
                    // All calls are enqueued at once with KaraokeStoreInfoCallback and are not
                    // awaited before the file is deleted.
                    for (String item : lines) {
                        itemMap = new HashMap<>();
                        line = item.split("&");
                        for (String li : line) {
                            // Each pair has the form key=value. With more than one =, any text
                            // after the second = is ignored. An empty value, such as "uuid=",
                            // is kept as "".
                            parts = li.split("=", -1);
                            key = parts[0].trim();
                            val = parts[1].trim();
                            itemMap.put(key, val);
                        }
                        activity.appStatus.manager.registerCertification(itemMap).enqueue(new KaraokeStoreInfoCallback(activity));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The file is deleted once every line has been enqueued. The maps already hold the
                // data, so the pending calls no longer need the file.
                authLogFile.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            ConcurrentHashMap<String, String> param = new ConcurrentHashMap<>();
            ConcurrentHashMap<String, StreamSource> file_map = new ConcurrentHashMap<>();
            ConcurrentHashMap<String, Object> result_map = new ConcurrentHashMap<>();
            currentDate = DateFormat.format(
                    activity.getString(R.string.sendtoServeryyyymmddkkmmss), System.currentTimeMillis()).toString();
            authAudit = authLogFile.getName().substring(0, authLogFile.getName().length() - 4) + "_"
                    + currentDate + activity.getString(R.string.writeLogFile_log);
            if (sendLogData != null) {
                final StreamSource streamSource = new StreamSource(sendLogData, authAudit, null);
                file_map.put("file", streamSource);
            }
        }
    }
}

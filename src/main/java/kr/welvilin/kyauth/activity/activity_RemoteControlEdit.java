/*
 * Shows all of the signed-in dealer's karaoke shops in a RecyclerView for editing. The list is
 * fetched once in onCreate through getKaraokeListAll, and the reply goes to RemoteEditCallback,
 * which receives this activity and a result list. The back and complete buttons and the adapter
 * each get listeners that also receive this activity. parseShopList turns an XML reply into
 * KaraokeInfo objects and writes the reply's result and message into resultCode and resultMessage.
 */
package kr.welvilin.kyauth.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.auth2.RemoteEditAdapter;

import app.auth.api.ApiService;

import app.auth.cache.DealerInfo;

import app.karaoke.data.KaraokeInfo;

import app.listeners.RemoteControlEditBackListener;
import app.listeners.RemoteControlEditCloseListener;
import app.listeners.RemoteEditCallback;
import app.listeners.RemoteEditListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class activity_RemoteControlEdit extends Activity {
    public static final int NONE_CODE = 0x00000000;

    public ImageButton backButton;
    public TextView userNameView, descriptionView;
    public RecyclerView listView;
    public Button completeButton;

    public ProgressDialog progressDialog;
    public AppStatus appStatus;

    public DealerInfo userInfo;
    public String dealerId;
    public RemoteEditAdapter adapter;
    public ApiService apiService;

    /**
     * Set only by parseShopList from result and msg elements. If the reply lacks them, the
     * previous values stay.
     */
    public String resultCode, resultMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control_edit);

        // UI 설정
        backButton = findViewById(R.id.rcedit_back_ib);
        userNameView = findViewById(R.id.rcedit_user_tv);
        listView = findViewById(R.id.rcedit_list_rcv);
        descriptionView = findViewById(R.id.rcedit_description_tv);
        completeButton = findViewById(R.id.rcedit_complete_btn);

        // 클릭 이벤트 등록
        backButton.setOnClickListener(new RemoteControlEditCloseListener(activity_RemoteControlEdit.this));
        // The complete button and the back arrow use different listener classes, each given this
        // activity.
        completeButton.setOnClickListener(new RemoteControlEditBackListener(activity_RemoteControlEdit.this));

        appStatus = (AppStatus) getApplicationContext();

        // 대표자 정보 가져옴
        userInfo = appStatus.session;

        // 멤버 설정
        dealerId = userInfo != null ? userInfo.dealerId : null;

        // 대표자 명 텍스트에 설정
        String dealerName = userInfo != null ? userInfo.dealerName : null;
        // Falls back to fixed text when the session or its dealer name is missing.
        if(dealerName != null){
            userNameView.setText(dealerName);
        } else {
            userNameView.setText("정보 없음");
        }

        // 설명 텍스트에 설정
        if(userInfo != null && userInfo.dealerName != null) {
            descriptionView.setText(userInfo.dealerId);
        } else {
            descriptionView.setText("정보 없음");
        }

        // 리사이클러뷰 어댑터 & 레이아웃 매니저 설정
        adapter = new RemoteEditAdapter(new RemoteEditListener(activity_RemoteControlEdit.this));
        // Vertical, not reversed, so rows run top to bottom in list order.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);

        // 네트워크 체크
        if (isNetworkAvailable()) {

            // 프로그래스 적용
            progressDialog = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
            progressDialog.setMessage("업소 목록을 가져오는 중입니다.");
            if(progressDialog != null) {
                progressDialog.show();
            }

            // 업소 리스트 파라미터적용
            String token = appStatus.getToken();
            apiService = appStatus.manager;
            HashMap<String, String> param = new HashMap<>();
            param.put("user_dealer_id", dealerId);
            param.put("userCode", appStatus.getMyId());

            ArrayList resultList = new ArrayList<>();
            // Queued without blocking. RemoteEditCallback handles the reply, and the progress
            // dialog stays open after this call.
            apiService.getKaraokeListAll("Bearer " + token, param).enqueue(new RemoteEditCallback(activity_RemoteControlEdit.this, resultList));

        } else {
            // 인터넷 연결 이슈 처리
            showOfflineDialog();
        }
    }

    // 네트워크 연결 체크
    public final boolean isNetworkAvailable() {
        // 네트워크 체크
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Either lookup may return null on devices without that network type, and the null checks
        // treat that as unavailable.
        NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Mobile network
        boolean isMobileAvail = mobileInfo != null && mobileInfo.isAvailable();
        boolean isMobileConn = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
        // Wi-fi network
        boolean isWifiAvail = wifiInfo != null && wifiInfo.isAvailable();
        boolean isWifiConn = wifiInfo != null && wifiInfo.isConnectedOrConnecting();

        // A network counts only if it is both available and connected or connecting. Wi-Fi and
        // mobile are each tested that way, and either one is enough.
        boolean isWifiCheck = isWifiAvail && isWifiConn;
        boolean isMobileCheck = isMobileAvail && isMobileConn;

        // wifi 또는 mobile 네트워크 체크
        return isWifiCheck || isMobileCheck;
    }

    // 네트워크 연결 안내창
    public final void showOfflineDialog() {
        // Only the OK button closes the page. Dismissing the dialog any other way leaves it open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage("인터넷 연결을 확인 해주세요~!");

        // OK 버튼 설정
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // create
        AlertDialog alert = builder.create();
        alert.setIcon(R.drawable.ic);
        alert.setTitle("인터넷 연결 확인");
        alert.show();
    }


    /**
     * Walks the XML events once. Each info start tag creates a new KaraokeInfo, its child elements
     * fill it, and the info end tag appends it. Shop fields must sit inside an info element,
     * because before the first one karaokeInfo is null. For example, result 0 plus one info
     * holding karaoke_idx 7 and karaoke_hide 0 returns one item with index "7" and hidden true,
     * and sets resultCode to "0".
     */
    public static List parseShopList(activity_RemoteControlEdit activity, String input) throws XmlPullParserException, IOException {
        List list = new ArrayList();
        KaraokeInfo karaokeInfo = null;
        // 파싱 문자열
        ByteArrayInputStream inputStream = new ByteArrayInputStream(input.getBytes());
        InputStreamReader isr   = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(isr);

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(reader);

        // The first event is START_DOCUMENT, so the loop begins before the root element.
        int eventType = xpp.getEventType();
        String name;
        while(eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {

                name = xpp.getName();
                if(name.equals("info")) {//info 시작 태그마다 새로운 객체를 생성한다.
                    karaokeInfo = new KaraokeInfo();
                }
                if(name.equals("karaoke_idx")) {
                    // nextText reads the element's text and stops on its end tag, and the next()
                    // at the bottom then moves past it. So only the info end tag ever reaches the
                    // END_TAG branch.
                    karaokeInfo.index = xpp.nextText();
                }
                if(name.equals("karaoke_tel")) {
                    karaokeInfo.phone = xpp.nextText();
                }
                if(name.equals("karaoke_name")) {
                    karaokeInfo.name = xpp.nextText();
                }
                if(name.equals("karaoke_addr")) {
                    karaokeInfo.address = xpp.nextText();
                }
                if(name.equals("karaoke_hide")) {
                    String hide = xpp.nextText().trim();
                    // A trimmed value of "0" marks the shop hidden, and any other value, including
                    // empty, marks it shown.
                    karaokeInfo.hidden = hide.equals("0") ? true : false;
                }
                if(name.equals("result")) {
                    activity.resultCode = xpp.nextText();
                }
                if(name.equals("msg")) {
                    activity.resultMessage = xpp.nextText();
                }
            } else if(eventType == XmlPullParser.END_TAG) {

               name = xpp.getName();
                if(name.equals("info")) {//info 태그가 끝나면 객체를 리스트에 추가한다.
                    list.add(karaokeInfo);
                }
            }

            eventType = xpp.next(); //다음 요소로 간다.
        }
        // Returns an empty list when the reply has no info elements.
        return list;

    }



}

/*
 * Lists the signed-in dealer's karaoke shops that are set to be shown, and opens a detail page
 * when a row is tapped. Each time the page resumes, it checks the network, shows a progress dialog
 * and sends getKaraokeListOnlyShow with a bearer token, the dealer id and the user code. The reply
 * goes to RemoteAuthCallback, which receives this activity. KaraokeInfoAdapter draws the rows, but
 * the tap handler reads storeInfos by row position, so storeInfos must hold the shown items in the
 * same order. The settings button opens the edit page, and back presses go through ExitConfirmer.
 */
package kr.welvilin.kyauth.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.api.ApiService;

import app.auth.cache.DealerInfo;

import app.auth3.ExitConfirmer;

import app.karaoke.data.KaraokeInfo;

import app.listeners.RemoteAuthCallback;

import java.util.ArrayList;
import java.util.HashMap;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

public class activity_RemoteControlAuth extends Activity implements View.OnClickListener {

    public String dealerId;        // 사용자 id : 파라미터

    public String userCode;
    public String userName;

    /**
     * The session from AppStatus may be null, so every use below checks it and falls back.
     */
    public DealerInfo userInfo;
    public AppStatus appStatus;

    public TextView shopNameView, descView;        // 대표 계정 표시 : 상단

    public ImageButton backButton, settingButton;

    public ExitConfirmer exitConfirmer;
    public ProgressDialog progressDialog;

    public ListView storeList;
    public KaraokeInfoAdapter storeAdapter;
    public ArrayList<KaraokeInfo> storeInfos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remotecontrolauth);

        appStatus = (AppStatus) getApplicationContext();
        userInfo = appStatus.session;// 대표자 전 정보 가져옴

        storeList = findViewById(R.id.karaoke_store_info);
        shopNameView = findViewById(R.id.s_name);
        shopNameView.setText(userInfo != null && userInfo.dealerName != null ? userInfo.dealerName : "정보 없음");

        backButton = findViewById(R.id.back_confirm_key);
        backButton.setOnClickListener(this);
        settingButton = findViewById(R.id.shop_list_setting_btn);
        settingButton.setOnClickListener(this);

        descView = findViewById(R.id.desc);
        // Without a dealer id the description keeps whatever text the layout gives it.
        if(userInfo != null && userInfo.dealerId != null) {
            descView.setText("사용자 ID: " + userInfo.dealerId);
        }

        exitConfirmer = new ExitConfirmer(this);


    }

    /**
     * Runs on every return to this page, so the list is fetched again after editing. Each run
     * replaces the dialog, storeInfos and the row click listener with new ones.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 네트워크 체크
        if (isNetworkAvailable()) {
            // 대표자 정보 가져옴
            dealerId = userInfo != null ? userInfo.dealerId : null;

            // 프로그레스 바 생성
            progressDialog = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
            progressDialog.setMessage("업소 정보를 가져오는 중입니다.");
            if (progressDialog != null) progressDialog.show();


            // Reset to empty before each request. Rows become tappable only once items are added
            // here in the adapter's order.
            storeInfos = new ArrayList<>();

            // 업소 리스트 파라미터적용
            String token = appStatus.getToken();
            ApiService api = appStatus.manager;
            HashMap<String, String> param = new HashMap<>();
            param.put("user_dealer_id", dealerId);
            param.put("userCode", appStatus.getMyId());

            ArrayList resultList = new ArrayList<>();
            // The call is queued and returns at once. RemoteAuthCallback handles the reply and
            // receives this activity and resultList. Nothing here closes the progress dialog.
            api.getKaraokeListOnlyShow("Bearer " + token, param).enqueue(new RemoteAuthCallback(this, resultList));

            storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    KaraokeInfo mData = storeInfos.get(position);
                    // 클릭된 아이템 인덱스(int position)를 이용하여 ArrayList 처리
                    if(mData != null) {
                        // 네트워크 연결 체크
                        if (isNetworkAvailable()) {
                            Intent intent = new Intent(activity_RemoteControlAuth.this, activity_Karaoke_StoreInfo.class);

                            // The detail page receives index, name, phone and address under these
                            // four extra keys.
                            intent.putExtra("user_shop_idx",storeInfos.get(position).index);       // 인덱스
                            intent.putExtra("user_shop_name", storeInfos.get(position).name);      // 업소명
                            intent.putExtra("user_shop_telnum", storeInfos.get(position).phone);   // 전화번호
                            intent.putExtra("user_shop_addr", storeInfos.get(position).address);   // 주소
                            startActivity(intent);

                        } else {
                            showOfflineDialog();
                        }
                    }
                }
            });

        } else {
            showOfflineDialog();
        }
    }


    /**
     * Counts the device as online only when Wi-Fi, or else mobile, is both available and connected
     * or connecting. For example, Wi-Fi available but idle, with no mobile network, returns false.
     * Other network types are not checked.
     */
    public final boolean isNetworkAvailable() {
        // 네트워크 체크
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Mobile network
        boolean isMobileAvail = mobileInfo != null && mobileInfo.isAvailable();
        boolean isMobileConn = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
        // Wi-fi network
        boolean isWifiAvail = wifiInfo != null && wifiInfo.isAvailable();
        boolean isWifiConn = wifiInfo != null && wifiInfo.isConnectedOrConnecting();

        boolean isWifiCheck = isWifiAvail && isWifiConn;
        boolean isMobileCheck = isMobileAvail && isMobileConn;

        // wifi 또는 mobile 네트워크 체크
        return isWifiCheck || isMobileCheck;
    }

    // 네트워크 연결 안내창
    public final void showOfflineDialog() {
        // Only the OK button closes the page. Dismissing the dialog another way leaves the page
        // open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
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


    // 업소정보
    public class KaraokeInfoAdapter extends ArrayAdapter<Object> {
        /**
         * Holds the last item bound and is overwritten on every getView call.
         */
        public KaraokeInfo karaokeInfo;
        public ArrayList<KaraokeInfo> items;

        /**
         * items is the same list handed to the ArrayAdapter, read back as KaraokeInfo.
         */
        public KaraokeInfoAdapter(Context context, int textViewResourceId, ArrayList objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows are reused, and a new row is inflated only when none is offered.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.listview_karaokeinfo, null);
            }

            karaokeInfo = items.get(position);
            // A null item leaves a recycled row showing its previous shop's text.
            if(karaokeInfo != null) {


                TextView tvShopName= (TextView)v.findViewById(R.id.karaoke_name);
                TextView tvShopPhoneNum= (TextView)v.findViewById(R.id.karaoke_tel);
                TextView tvShopAddr= (TextView)v.findViewById(R.id.karaoke_addr);

                // Formats the stored digits for display by the platform's phone number rules.
                String phoneNum = PhoneNumberUtils.formatNumber(karaokeInfo.phone);

                tvShopName.setText(karaokeInfo.name);
                tvShopPhoneNum.setText(phoneNum);
                tvShopAddr.setText(karaokeInfo.address);
            }
            return v;
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses go to ExitConfirmer instead of closing the page directly.
        exitConfirmer.handleBackPress();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.shop_list_setting_btn) {
            Intent intent = new Intent(this, activity_RemoteControlEdit.class);
            startActivity(intent);
        } else if (viewId == R.id.back_confirm_key) {
            finish();
        }
    }

}

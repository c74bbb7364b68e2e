/*
 * Collects the device's identity, phone number, user id, a consumed-token figure reconciled from
 * two local SQLite stores and the Wi-Fi MAC address, then posts them to the server's user check
 * and, separately, requests a version check. Both requests run asynchronously. The auth reply
 * returns through AuthResponseCallback into handleAuthResponse, which either stores the profile
 * and session and moves on to the token step, or shows a blocking dialog. Every callback and
 * listener reads this instance's public context, activity, handler and appStatus. Results reach
 * the caller only as Handler messages: what 0 once a token is in place, what 1 after a dialog
 * button is pressed, and what 2 on failure.
 */
package app.auth2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.activity.ActivityRegistry;
import app.activity.ActivityState;
import app.auth.AuthHelper;
import app.auth.cache.DealerInfo;
import app.auth.cache.ShopDbHelper;
import app.auth3.AesCipher;
import app.auth3.TokenDbHelper;
import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.AuthLib;
import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.activity.activity_main;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * All fields are public, and the callback and listener classes in this package read them directly
 * through their owner reference.
 */
public class AuthManager implements ActivityRegistry {

    public static final int  DEFAULT_VALUE = 0;

    public Context context;
    public Activity activity;
    public Handler handler;
    public AppStatus appStatus;
    public String appVersion;
    /**
     * Wraps the same activity; sendDeviceInfo reaches appStatus and the application context
     * through it rather than through this class's own fields.
     */
    public ActivityState helper = null;

    /**
     * The application context of ctx must be an AppStatus, or the cast throws ClassCastException.
     * activityCtx must be non-null because ActivityState and getString use it straight away.
     */
    public AuthManager(Context ctx, Activity activityCtx, Handler hand) {
        this.context = ctx;
        this.activity = activityCtx;
        this.handler = hand;
        helper = new ActivityState(activity);
        appVersion = new AuthLib().getAppVersion();
        activity.getString(R.string.certificationrequest);
        appStatus = (AppStatus) ctx.getApplicationContext();
    }

    /**
     * Builds the check-user request and enqueues it together with a version check. usedToken
     * starts as "0" and is replaced only when the update flag is false. In that case it is
     * resolved from the token_cnt table and the encrypted REMAINCOIN column of TABLE_COMMON_LST,
     * and activity_main.pendingTokenDeduction is set as a side effect.
     */
    public void sendDeviceInfo() {
        // Device identifier
        String mDeviceId = Settings.Secure.getString(this.context.getContentResolver(),
                Settings.Secure.ANDROID_ID).trim();

        // Device usedToken consumed
        String usedToken = "0";

        // get phone number
        String phoneNo = appStatus.getPhoneNumber();

        // When the update flag is already set, both databases are skipped and "0" is sent as
        // usedToken.
        if(this.helper.appStatus.isUpdate()) {
            this.helper.appStatus.isUpdate();
        } else {
            // DB에 유지하고 있는 실제 소진된 토큰사용 내역
            ShopDbHelper mShopDbHelper = new ShopDbHelper(this.helper.activity.getApplicationContext());
            // The order matters: index 3 below is REMAINCOIN.
            String projection[] = {"USERID", "DEVICEID", "COINCOUNT", "REMAINCOIN", "CERTIME"};

            Cursor mCommonCoinDbCursor = mShopDbHelper.db.query(
                    "TABLE_COMMON_LST", projection, null, null, null, null, null);

            // token 변경 모듈
            TokenDbHelper mTokenDbHelper =
                    new TokenDbHelper(this.helper.activity.getApplicationContext());
            // The opened flag is set here and cleared after use, so the helper's flag always
            // matches the state of its db handle.
            if (!mTokenDbHelper.opened) {
                mTokenDbHelper.db = mTokenDbHelper.getWritableDatabase();
                mTokenDbHelper.opened = true;
            }
            // Only the first row is read, and column 2 is taken by position from select *, so it
            // depends on the table's column order.
            Cursor mCursor = mTokenDbHelper.db.rawQuery("select * from token_cnt;", null);
            mCursor.moveToFirst();
            // On an empty table moveToFirst fails, and this count check keeps getString from
            // running on no row.
            if (mCursor.getCount() > 0) {
                usedToken = mCursor.getString(2);

            } else {
                // null makes the comparison below fail its != null test, so the decrypted
                // common-table value wins.
                usedToken = null;
            }
            if(usedToken == null) usedToken = null;
            mCursor.close();

            if (mTokenDbHelper.opened) {
                mTokenDbHelper.db.close();
                mTokenDbHelper.opened = false;
            }
            mTokenDbHelper.close();

            String decryptedUsedToken = "";
            mCommonCoinDbCursor.getCount();
            // moveToNext from before-first lands on row 0, so only the first stored record is
            // used.
            if(mCommonCoinDbCursor.getCount() > 0 ) {         //DB에 이전에 사용된 이력이 있는 경우.

                mCommonCoinDbCursor.moveToNext();

                String encryptedUsedToken = mCommonCoinDbCursor.getString(3);     //DB에 암호화 되어 저장된 값
                try {
                    // Two decryption layers are applied in turn. If the cipher cannot be built,
                    // the result stays ""; if only the second layer throws, the first layer's
                    // output is kept.
                    AesCipher aesCipher = new AesCipher(null);
                    try {
                        // Decrypt
                        decryptedUsedToken = AuthHelper.decrypt(encryptedUsedToken);  //db 복호화 수행하고.
                        decryptedUsedToken = aesCipher.decrypt(decryptedUsedToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Example: token_cnt holds "5" and the decrypted value is "3", so 5 becomes the
                // pending deduction and "5" is sent. If token_cnt holds "0", the deduction is 0
                // and "3" is sent. A non-numeric token_cnt value makes parseInt throw
                // NumberFormatException out of this method.
                if (usedToken != null && !usedToken.equalsIgnoreCase("0") && !usedToken.equalsIgnoreCase(decryptedUsedToken)) {
                    int used = Integer.parseInt(usedToken);
                    activity_main.pendingTokenDeduction = used;
                } else {
                    activity_main.pendingTokenDeduction = 0;
                    usedToken = decryptedUsedToken;
                }
            } else {
                // With no prior record, an empty string is sent and pendingTokenDeduction is left
                // as it was.
                usedToken = "";
            }
            mCommonCoinDbCursor.close();
            mShopDbHelper.close();
        }

        // get my user id
        String myUserId = appStatus.getMyId();

        // userCode and kyUserId both carry getMyId(), so the server receives the same value twice.
        HashMap<String, String> params = new HashMap<>();
        params.put("userCode", appStatus.getMyId());    //아이디 값
        params.put("device_id", mDeviceId);    //디바이스아이디
        params.put("phonenumber", phoneNo);    //폰번호
        params.put("usedToken", usedToken);    //사용한 토큰(가용개수아님.)
        params.put("kyUserId", myUserId);

        //Mac address
        String mac = getMacAddress();
        params.put("mac", mac);

        // 디바이스 정보 전송
        Call<ResponseBody> authCall = appStatus.manager.checkUser(params);
        // The two requests are independent, and their responses may arrive in either order.
        authCall.enqueue(new AuthResponseCallback(this));

        // 버전 확인
        String appType = this.appVersion;
        String userId = appStatus.getMyId();
        Call<ResponseBody> checkCall = appStatus.manager.checkAndroidVersion(appType, userId);
        checkCall.enqueue(new UpdateCheckCallback(this));
    }

    /**
     * Finds the interface named wlan0 and formats its hardware address as uppercase hex pairs
     * separated by colons; for example, bytes {0x0A, (byte)0xFF} give "0A:FF". Returns "" when the
     * interface reports no address. Returns the literal "wlan0" when no interface matches or the
     * enumeration throws.
     */
    public static String getMacAddress() {

        String macAddr = "wlan0";

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface nif : interfaces) {
                if(!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if(macBytes == null) {
                    return "";
                }

                StringBuilder builder = new StringBuilder();
                for(int idx = 0; idx < macBytes.length; idx++) {
                    builder.append(String.format("%02X:", macBytes[idx]));
                }

                if(builder.length()>0) {
                    // Drops the trailing colon; a zero-length address skips this and yields "".
                    builder.deleteCharAt(builder.length()-1);
                }

                return builder.toString();
            }
        } catch(Exception ex) {
        }
        return macAddr;
    }

    /**
     * Acts on the check-user status. On 200 it parses the body, stores the profile and session,
     * and then either requests a token or signals the handler. Statuses 331 to 338 and 421 show
     * non-cancelable dialogs whose listeners report to the handler. Any other code does nothing,
     * so the handler gets no message.
     */
    public static void handleAuthResponse(AuthManager auth, int code, String resStr) {
        AlertDialog.Builder  builder = new AlertDialog.Builder(auth.context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        switch(code) {
            case 200:

                try {
                    JSONObject resBody = new JSONObject(resStr);
                    // nick_name is required. If it is missing, getString throws before anything is
                    // stored, and the token request and handler message are skipped.
                    String sUserId = resBody.getString("nick_name");
                    String name = resBody.optString("name", "");

                    // name and userPk are written in two separate apply cycles on the same
                    // preferences.
                    SharedPreferences preferences = auth.appStatus.preferences;

                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString("name", name);
                    edit.apply();

                    String mUserNM = resBody.optString("_id", "");
                    preferences = auth.appStatus.preferences;
                    edit = preferences.edit();
                    edit.putString("userPk", mUserNM);
                    edit.apply();

                    DealerInfo dealerInfo = new DealerInfo();
                    dealerInfo.dealerId = sUserId;
                    dealerInfo.dealerPhoneNo = resBody.optString("phone", "");
                    // permission becomes the session's token count and falls back to 0 when
                    // absent.
                    dealerInfo.tokenCount = resBody.optInt("permission", 0);

                    auth.appStatus.session = dealerInfo;

                    HashMap<String, String> params = new HashMap<>();
                    // The login email is nick_name plus a fixed domain, the same form
                    // RegistrationDialogShowListener uses when it registers the id.
                    params.put("email", sUserId + "@users.example");
                    params.put("password", "PASSWORD_PLACEHOLDER");

                    // 토큰 없는 경우 토큰 발급 요청
                    if (auth.appStatus.getToken() == null || auth.appStatus.getToken().equals("")) {
                        auth.appStatus.manager.loginLocal(params).enqueue(new TokenResponseCallback(auth));
                    } else {
                        if (auth.handler != null){
                            Message msg = new Message();
                            msg.what = 0;
                            msg.arg1 = 0;
                            msg.arg2 = 0;
                            auth.handler.sendMessage(msg);
                        }
                    }

                    // 1차 업데이트
                    if( !auth.appStatus.isUpdate() ) {
                        auth.appStatus.isUpdate();

                        File deleteFile = new File(Environment.getExternalStorageDirectory() + auth.context.getString(R.string._mydata_log_db));
                        // A file that does not exist counts as deleted.
                        boolean fret = deleteFile.exists() ? deleteFile.delete() : true;

                        // 업데이트 과정에 기존 정보 모두 삭제
                        ShopDbHelper mShopDbHelper = new ShopDbHelper(auth.context);
                        // getWritableDatabase opens or creates the database only to obtain its
                        // path. The non-short-circuit & runs deleteDatabase even when the file
                        // deletion failed.
                        if (fret & SQLiteDatabase.deleteDatabase(new File(mShopDbHelper.getWritableDatabase().getPath()))) {
                            SharedPreferences pref = auth.context.getSharedPreferences(auth.context.getPackageName(), auth.context.MODE_PRIVATE);
                            SharedPreferences.Editor prefEditor = pref.edit();
                            prefEditor.putBoolean("update", true);
                            prefEditor.apply();
                            auth.appStatus.isUpdate();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            // Unregistered device: the positive button opens the registration form and the
            // negative button exits the process.
            case 331:
            case 332:
            case 333:
            case 336:
                builder.setTitle("인증 실패");
                builder.setMessage("등록 되지 않은 기기 입니다. 등록 신청 버튼을 클릭하여 등록 창으로 이동해 주십시오");
                builder.setCancelable(false);
                builder.setPositiveButton(auth.activity.getString(R.string.string_regist), new RegistrationClickListener(auth));
                builder.setNegativeButton(auth.activity.getString(R.string.btn_finish), new ExitClickListener(auth));
                builder.show();
                break;

            // The account awaits approval; the only button reports what 1.
            case 334:
                builder.setTitle("인증 대기");
                builder.setMessage("관리자의 승인 후 사용가능하십니다.");
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.dm_btn_canecl, new WaitClickListener(auth));
                builder.show();
                break;

            // Server-side error statuses share one dialog; its button reports what 1 without
            // resending anything.
            case 335:
            case 337:
            case 421:
                builder.setTitle("인증 실패");
                builder.setMessage("인증중 에러가 발생했습니다. 잠시 후 다시 시도해 주세요.");
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.dm_btn_canecl, new ErrorRetryClickListener(auth));
                builder.show();
                break;

            // The account has been deleted; the button reports what 1.
            case 338:
                builder.setTitle("인증 실패");
                builder.setMessage("삭제된 계정입니다. 관리자에게 문의하십시오.");
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.dm_btn_canecl, new DisabledAccountClickListener(auth));
                builder.show();
                break;

            default:
                break;
        }
    }
}

/*
 * Application subclass that holds process-wide login and device state for the app's screens.
 * onCreate resets the session flags and loads the app version from the native AuthLib. It then
 * gets the API service from AuthHelper, opens the package-named preferences file and, last of all,
 * stores the application context in a static field. The static helpers getContext and getPK read
 * that field, so they only work after onCreate has run; the instance getters depend on
 * preferences, which is also assigned there.
 */
package kr.welvilin.kyauth;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import app.auth.api.ApiService;
import app.auth.cache.DealerInfo;
import app.auth.AuthHelper;

public class AppStatus extends Application {

    /**
     * Reads the "update" flag from the package-named preferences. preferences is only assigned in
     * onCreate, so calling this earlier throws NullPointerException.
     */
    public boolean isUpdate() {
        return preferences.getBoolean("update", false);
    }

    /**
     * Null until the last step of onCreate, and read by both static helpers below.
     */
    public static Context context;
    public static String deviceId;
    public static String telNumber;

    public boolean authorized;
    public int activityState;
    public ApiService manager;
    public DealerInfo session;
    public boolean initialized;
    public SharedPreferences preferences;
    public String appKey;
    public int authMode;
    public String pendingPhone, pendingId, pendingName, pendingKey, pendingCode;
    public String appVersion;
    public int sequence;
    public DealerInfo dealerInfo;

    @Override
    public void onCreate() {
        super.onCreate();

        // activity_AgentDeal finishes itself while this is false, so every new process starts
        // unauthorized until other code sets it.
        authorized    = false;
        // -1 is also the value activity_AgentDeal writes back in its onStop.
        activityState = -1;
        session       = null;
        initialized   = false;

        // 초기화 관련
        SharedPreferences pref = getSharedPreferences("DataSending", MODE_PRIVATE);
        pref.getBoolean("Remain_Result", false);

        appKey        = "YOUR_APP_KEY";

        authMode      = 2;
        pendingPhone  = null;
        pendingId     = null;
        pendingName   = null;
        pendingKey    = null;
        sequence      = 2983;

        // Creating AuthLib runs its static initializer, which loads the native library before
        // getAppVersion is called.
        appVersion    = new AuthLib().getAppVersion();

        manager      = AuthHelper.getAuthApi();
        // This is the same file that getPK opens through the static context, so getMyId and getPK
        // read the same "myId" entry.
        preferences  = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        context = getApplicationContext();
    }

    public static Context getContext() {  // 현재 실행되고 있는 Context 전달
        return context;
    }

    /**
     * Returns the stored "myId", or "" when it is missing or empty. It goes through the static
     * context, so it throws NullPointerException if called before onCreate.
     */
    public static String getPK(){
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (prefs.getString("myId","").equals("") || prefs.getString("myId","") == null)
            return "";
        else
            return prefs.getString("myId","");
    }

    public static String getTelNumber() {
        return telNumber;
    }

    public String getToken() {
        return preferences.getString("token", "");
    }

    public String getMyId() {
        return preferences.getString("myId","");

    }

    @SuppressLint("MissingPermission")
    public String getPhoneNumber() {
        // Returns the line-1 number in domestic form. It returns "" when there is no telephony
        // service, the SIM is missing or unusable, the number is null, or any call throws; the
        // first two cases also show a toast.
        TelephonyManager tm=null;
        String    phoneNumber =  "";

        tm = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            // this device does not support telephony
            Toast.makeText(this,"전화번호를 가져올 수 없습니다.", Toast.LENGTH_LONG).show();
        } else {
            try  {
                int simState = tm.getSimState();

                // The listed states mean no usable card, so phoneNumber stays "". Every other
                // state, ready included, falls to default and reads the number.
                switch (simState) {
                    case TelephonyManager.SIM_STATE_UNKNOWN:
                    case TelephonyManager.SIM_STATE_ABSENT:
                    case TelephonyManager.SIM_STATE_PERM_DISABLED:
                    case TelephonyManager.SIM_STATE_CARD_IO_ERROR:
                    case TelephonyManager.SIM_STATE_CARD_RESTRICTED:
                        Toast.makeText(this,"단말기의 유심이 존재하지 않거나 오류가 있습니다.", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        String line1Number = tm.getLine1Number();
                        StringBuilder sb = new StringBuilder();
                        if (line1Number != null) sb.append(line1Number);
                        // Swaps the +82 country code for a leading zero, e.g. "+821012345678"
                        // becomes "01012345678". Numbers without that prefix are returned
                        // unchanged.
                        if (sb.toString().startsWith("+82")) {
                            sb.replace(0, 3, "0");
                        }
                        phoneNumber = sb.toString();
                        break;
                }
            } catch (Exception e) {
                e.toString();
            }
        }

        return phoneNumber;
    }

}

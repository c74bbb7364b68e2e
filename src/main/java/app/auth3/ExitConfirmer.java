/*
 * Implements press-back-twice-to-exit for the activity given to the constructor. A first press
 * records the time and shows a toast. A second press within 1700 ms removes a saved Wi-Fi network
 * with a specific SSID, clears activity_main.isDialogShowing and finishes the activity.
 * lastBackTime is the only state carried between calls.
 */
package app.auth3;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.List;

import kr.welvilin.kyauth.activity.activity_main;

public class ExitConfirmer {

    public Activity mActivity;

    public Toast mToast;
    //마지막 누른 시간 값 초기화
    public long lastBackTime = 0;

    public void handleBackPress() {

        // 이전버튼을 한번더 눌렀을때 1700ms 안에 두번 눌렀는지 체크한다.
        if (System.currentTimeMillis() > lastBackTime + 1700) {
            lastBackTime = System.currentTimeMillis();
            mToast = Toast.makeText(mActivity, "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
            mToast.show();

        } else if (System.currentTimeMillis() <= lastBackTime + 1700) {

            // Wifi 설정 삭제.
            WifiManager wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.isWifiEnabled()) {

                List<WifiConfiguration> configuredWifiNetworks = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration tCfg : configuredWifiNetworks) {
                    // Configured SSIDs are stored wrapped in double quotes, hence the escaped
                    // quotes. Only the first match is removed and saved.
                    if (tCfg.SSID != null && tCfg.SSID.equals("\"KY_AP\"")) {
                        wifiManager.removeNetwork(tCfg.networkId);
                        wifiManager.saveConfiguration();
                        break;
                    }
                }

            }

            activity_main.isDialogShowing = false;
            //앱을 종료한다.
            mActivity.finish();

            if (mToast != null) {
                mToast.cancel();
            }
        }
    }

    public ExitConfirmer(Activity activity) {
        //핸들러 만들기.
        new Handler(){
            @Override
            public void handleMessage(Message message) {

            }
        };
        mActivity = activity;
    }




}

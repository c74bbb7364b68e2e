/*
 * The launcher activity links its buttons to the other screens and drives startup through handlers
 * on the main thread. onCreate hands handler to AuthManager and calls sendDeviceInfo. A what 0 on
 * handler marks the app authorized, starts LoginTask and FirmInfoLoader on new threads, and
 * requests notices once per process. FirmInfoLoader's reply reaches firmHandler, which starts one
 * FileDownloader per file, and each saved path arrives on fileHandler, which stores it in
 * AppStatus. A what of 1 closes the screen at once, and a what of 2 closes it after an alert.
 */
package kr.welvilin.kyauth.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import app.auth.AuthHelper;
import app.auth2.AuthManager;
import app.auth2.FileDownloader;
import app.auth2.LoginTask;
import app.auth3.FirmInfoLoader;
import app.auth3.ExitConfirmer;
import app.listeners.MainNoticeCallback;
import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

/**
 * The launcher: runs the device check (AuthManager) and, once the device is authorized, shows the
 * notices and opens the other screens through its tab bar and buttons.
 */
public class activity_main extends Activity implements View.OnClickListener {

    // Notices pop up once per process; ExitConfirmer clears this on exit.
    public static boolean isDialogShowing = false;
    public static int pendingTokenDeduction = 0;
    /**
     * Static, filled in onCreate from the package's versionCode; it stays at its previous value, 0
     * at first, if the lookup fails.
     */
    public static int appVersionCode = 0;

    public AppStatus appStatus;
    public LayoutInflater layoutInflater;
    public ImageView logoImageView;
    public AuthManager authManager;
    public ExitConfirmer exitConfirmer;

    /**
     * Bound to the main looper, so the UI and AppStatus changes happen on one thread whatever
     * thread AuthManager sends from.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Marks the device authorized, then starts the login and firmware info loads in
                // parallel; their replies come back on userInfoHandler and firmHandler.
                case 0:
                    appStatus.authorized = true;
                    new Thread(new LoginTask(activity_main.this, userInfoHandler)).start();
                    new Thread(new FirmInfoLoader(firmHandler, activity_main.this)).start();
                    // The static flag is set before the request is queued, so a second what 0 in
                    // the same process, even in a new activity_main, skips the notice request.
                    if (!isDialogShowing) {
                        isDialogShowing = true;
                        // The token is sent as a Bearer header, and userPk falls back to "" when
                        // preferences lack it.
                        appStatus.manager.getReleasedNotices("Bearer " + appStatus.getToken(),
                                appStatus.preferences.getString("userPk", "")).enqueue(new MainNoticeCallback(activity_main.this));
                    }
                    break;
                case 1:
                    finish();
                    break;
                case 2:
                    // Shows the server connection failure alert; the launcher closes only when the
                    // alert's button is pressed.
                    AuthHelper.createAlertDialogWithListener(activity_main.this, getString(R.string.server_connection_fail), false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    break;
                default:
                    break;
            }
        }
    };

    // LoginTask stores the dealer's info in the session itself; its messages need no answer here.
    public final Handler userInfoHandler = new Handler(Looper.getMainLooper());

    // FirmInfoLoader's "<path>/<name>.bin:<path>/<name>.ran:<pg ver>:<chk>": download both files.
    public final Handler firmHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any other what is ignored, so no download starts.
            if (msg.what != 0) return;
            String[] parts = ((String) msg.obj).split(":");
            for (int i = 0; i < 2; i++) {
                // The file name is the text after the last '/', so "dir/a.bin" gives "a.bin"; with
                // no '/', lastIndexOf returns -1 and the whole part is used.
                String name = parts[i].substring(parts[i].lastIndexOf('/') + 1);
                new Thread(new FileDownloader(name, getFilesDir().getAbsolutePath(), parts[i], fileHandler, activity_main.this)).start();
            }
        }
    };

    // FileDownloader's what 1: the local path of the firmware (.bin) or the key store (.ran).
    public final Handler fileHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Other whats, such as the 0 that a failed download sends, are ignored, so the pending
            // path keeps its earlier value.
            if (msg.what != 1) return;
            String path = (String) msg.obj;
            // The extension picks the slot: a path ending in .bin becomes pendingCode, and any
            // other path becomes pendingKey.
            if (path.endsWith(".bin")) appStatus.pendingCode = path;
            else appStatus.pendingKey = path;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appStatus = (AppStatus) getApplicationContext();
        try {
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        logoImageView = findViewById(R.id.logo);
        int[] buttons = {R.id.n0_btn, R.id.n1_btn, R.id.n2_btn, R.id.n3_btn, R.id.n4_btn,
                R.id.notice_btn, R.id.faq_btn, R.id.login_btn, R.id.remote_control_btn, R.id.manage_btn};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        // n0 marks the current tab; onClick has no case for it, so tapping it opens nothing.
        findViewById(R.id.n0_btn).setSelected(true);

        exitConfirmer = new ExitConfirmer(this);
        authManager = new AuthManager(this, this, handler);
        // The device check's result arrives later as a message on handler.
        authManager.sendDeviceInfo();
    }

    @Override
    public void onClick(View v) {
        // Each listed id opens its screen with an explicit intent on top of this one; any other id
        // does nothing.
        switch (v.getId()) {
            case R.id.notice_btn:
                startActivity(new Intent(this, activity_Notice.class));
                break;
            case R.id.faq_btn:
                startActivity(new Intent(this, activity_FAQ.class));
                break;
            case R.id.login_btn:
                startActivity(new Intent(this, activity_Login.class));
                break;
            case R.id.n1_btn:
                startActivity(new Intent(this, activity_VisitAuth.class));
                break;
            case R.id.n2_btn:
                startActivity(new Intent(this, activity_RemoteAuth.class));
                break;
            case R.id.n3_btn:
                startActivity(new Intent(this, activity_AuthKey.class));
                break;
            case R.id.n4_btn:
                startActivity(new Intent(this, activity_menu.class));
                break;
            case R.id.remote_control_btn:
                startActivity(new Intent(this, activity_RemoteControlAuth.class));
                break;
            case R.id.manage_btn:
                startActivity(new Intent(this, activity_Manage.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so leaving the launcher depends entirely on
        // ExitConfirmer.
        exitConfirmer.handleBackPress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        appStatus.activityState = -1;
    }
}

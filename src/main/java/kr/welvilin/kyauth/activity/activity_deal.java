package kr.welvilin.kyauth.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

/**
 * Hub screen for dealer trading. After checking that the app is authorized, it wires the
 * n-numbered buttons, the back-to-login button and four request and confirm buttons, and shows the
 * app's version name. Most clicks start another screen and then finish this one, so it does not
 * stay behind the screen it opens; n0 and back_login only close it.
 */
public class activity_deal extends Activity implements View.OnClickListener{

    public ImageButton n0Button;
    public ImageButton n1Button;
    public ImageButton n3Button;
    public ImageButton n4Button;
    public ImageButton backLoginButton;

    public TextView versionText;

    public ImageButton requestButton;
    public ImageButton requestListButton;
    public ImageButton confirmButton;
    public ImageButton confirmListButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //화면을 켠 상태로 유지
        setContentView(R.layout.auth_deal);

        // When not authorized it finishes and returns before any view lookup, so every field below
        // stays null in that case.
        if ( !((AppStatus)getApplicationContext()).authorized) {
            finish();
            return;
        }


        n0Button = (ImageButton) findViewById(R.id.n0_btn);
        n1Button = (ImageButton) findViewById(R.id.n1_btn);
        n3Button = (ImageButton) findViewById(R.id.n3_btn);
        n4Button = (ImageButton) findViewById(R.id.n4_btn);

        n0Button.setOnClickListener(this);
        n1Button.setOnClickListener(this);
        n3Button.setOnClickListener(this);
        n4Button.setOnClickListener(this);

        // n3 is registered as a click target but has no case in onClick, so pressing it falls to
        // default and does nothing; it is only marked selected here.
        n3Button.setSelected(true);

        backLoginButton = (ImageButton) findViewById(R.id.back_login);
        backLoginButton.setOnClickListener(this);

        requestButton = (ImageButton) findViewById(R.id.request_btn);
        requestListButton = (ImageButton) findViewById(R.id.request_list_btn);
        confirmButton = (ImageButton) findViewById(R.id.confirm_btn);
        confirmListButton = (ImageButton) findViewById(R.id.confirm_list_btn);

        versionText = (TextView) findViewById(R.id.version_number);

        // If the package lookup throws, the version text keeps whatever the layout gave it.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = pi.versionName;
            versionText.setText(version);
        } catch (Exception e) { }

        requestButton.setOnClickListener(this);
        requestListButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        confirmListButton.setOnClickListener(this);

    }


    @Override
    public void onClick(View v)
    {
        Intent intent;
        // Java matches case labels regardless of their order, so this default still catches only
        // ids without a case, such as n3_btn, and returns without finishing.
        switch (v.getId()) {
            case R.id.n0_btn:
            case R.id.back_login:
                break;
            default:
                return;
            //비전끼리 연동 활성화 버튼
            case R.id.n1_btn:
                intent = new Intent(this, activity_VisitAuth.class);
                // With CLEAR_TOP, if an instance of the target is already in the task, the
                // activities above it are removed instead of a new instance being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.n4_btn: //메뉴 설정 버튼
                intent = new Intent(this, activity_menu.class);
                startActivity(intent);
                break;
            case R.id.request_btn:
                intent = new Intent(this, activity_AgentDeal.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.request_list_btn:
                intent = new Intent(this, activity_AgentDealList.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.confirm_btn:
                intent = new Intent(this, activity_AgentDealConfirm.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.confirm_list_btn:
                intent = new Intent(this, activity_AgentDealConfirmList.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent) ;
                break;
        }
        // Reached by every case that breaks, so each handled button closes this screen after
        // starting its target, if it has one.
        finish();
    }

    @Override
    public void onStop()
    {
        // Each time this screen stops being visible, the app-wide activityState is set to -1.
        super.onStop();
        ((AppStatus)getApplicationContext()).activityState = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 1:
                // Finishes only for request code 1 with RESULT_OK when the result did not set BACK
                // to true; a missing BACK extra counts as false.
                if ((resultCode ==  RESULT_OK)
                        && !data.getBooleanExtra("BACK", false) )
                    finish();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}

/*
 * Menu screen shown only to an authorized user. onCreate checks the application-wide AppStatus
 * flag and closes at once if it is not set, then wires the navigation buttons to onClick, which
 * finishes this screen, opens another activity, or opens a web page. Launching the visit or entry
 * authentication screens also finishes the menu, so it does not stay underneath them. onStop
 * writes -1 to the shared AppStatus.activityState.
 */
package kr.welvilin.kyauth.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import app.auth.AuthHelper;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

public class activity_menu extends Activity implements OnClickListener {
	
	public ImageButton 	n0Button;
	public ImageButton 	n1Button;
	public ImageButton 	n3Button;
	public ImageButton 	n4Button;
	public ImageButton 	backLoginButton;
	public ImageButton 	kyInfoButton;
	public ImageButton 	registAgentButton;
	public TextView 		versionNumber;
	public ProgressDialog	progressDialog;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.menu);
		
		AppStatus appStatus = (AppStatus)getApplicationContext();
		
		// 인증된 사용자가 아니면 바로 화면을 닫음.
		if (appStatus.authorized != true)
		{
			// Returning here skips all view lookups, so the button fields stay null. onDestroy
			// only touches progressDialog, which is also null on this path.
			finish();
			
			return ;
		}
		
		// Layout Variables
		n0Button = (ImageButton)findViewById(R.id.n0_btn);
		n1Button = (ImageButton)findViewById(R.id.n1_btn);
		n3Button = (ImageButton)findViewById(R.id.n3_btn);
		n4Button = (ImageButton)findViewById(R.id.n4_btn);
		
		n0Button.setOnClickListener(this);
		n1Button.setOnClickListener(this);
		n3Button.setOnClickListener(this);
		n4Button.setOnClickListener(this);
		
		// Its case in onClick does nothing, so the selected state is purely visual.
		n4Button.setSelected(true); // n4 버튼을 선택된 상태로 표시
		
		backLoginButton = (ImageButton)findViewById(R.id.back_login);
		backLoginButton.setOnClickListener(this);
		
		kyInfoButton = (ImageButton)findViewById(R.id.ky_info_btn);
		registAgentButton = (ImageButton)findViewById(R.id.regist_my_agent_btn);
		versionNumber = (TextView)findViewById(R.id.version_number);
		try 
		{
		   // Any failure while reading the package version is swallowed, and the version label
		   // keeps its layout text.
		   String apkVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		   versionNumber.setText(apkVersion);
		 } 
		catch (Exception e) 
		{
			
		}
		
		kyInfoButton.setOnClickListener(this);
		registAgentButton.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override 
    public void onStop() {
        super.onStop();
        AppStatus appStatus = (AppStatus)getApplicationContext();
        appStatus.activityState = -1;
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Boolean bBack = data.getBooleanExtra("BACK", false);
				// A missing BACK extra defaults to false, so a RESULT_OK result without it also
				// closes the menu.
				if (!bBack)	// 다른 사용자가 로그인한 경우에 한에서 현재 메뉴화면을 닫는다.
				{
					finish();
				}
				// 현재 사용자가 로그인한 경우에는 이 메뉴를 계속 유지한다.
			}
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.n0_btn:
			finish();
			break;
		case R.id.n1_btn:
		{
			// 방문인증
			Intent intent = new Intent(this, activity_VisitAuth.class);
			// CLEAR_TOP brings an existing visit-auth instance in the task to the front and
			// removes the activities above it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish(); // 이전 메뉴는 닫아줌
			break;
		}
		case R.id.n3_btn:
		{
			// 출입인증
			progressDialog = AuthHelper.createProgressDialog(this, "정보를 갱신하고 있습니다.");
			Intent intent = new Intent(this, activity_AuthKey.class);
			startActivity(intent);
			finish(); // 이전 메뉴는 닫아줌
			break;
		}
		case R.id.n4_btn:
		// Case order inside a switch does not matter in Java, so the cases listed after default
		// are still matched by id.
		default:
				break;
		case R.id.ky_info_btn:
		{
			// 그룹 안내 페이지 열기
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.btn_kygroup_cug_page)));
			startActivity(intent);
			break;
		}
		case R.id.regist_my_agent_btn:
		{
			// 대리점 등록
			Intent intent = new Intent(this, activity_AgentRegist.class);
			startActivity(intent);
			break;
		}
		case R.id.back_login:
			// 로그인 페이지
			finish();
			break;
		}
	}
	
	/** A progress dialog still open when the screen closes, such as n3's, closes with it. */
	@Override
	public void onDestroy(){
		if (progressDialog != null) progressDialog.dismiss();
		super.onDestroy();
	}
}

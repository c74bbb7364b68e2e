/*
 * Runs the login screen: pressing the login button opens a cancelable progress dialog, schedules a
 * LoginFailureTask on a Timer, and starts a LoginThread with the typed id and password that
 * reports back to loginHandler. loginHandler cancels the timer, closes the dialog and then either
 * shows an error chosen by arg1 or finishes this screen and opens activity_main. The timer and
 * progressDialog fields are shared by the click handler, both handlers and cancelListener, so each
 * of these stops them before acting. Without a network at creation, only an alert is shown and the
 * inputs are never wired.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import app.auth.AuthHelper;

import app.auth2.LoginThread;
import app.listeners.LoginFailureTask;

import java.util.Timer;
import java.util.TimerTask;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

@SuppressLint("HandlerLeak") 
public class activity_Login extends Activity implements OnClickListener {
	
	public ImageButton	loginButton;
	public EditText idInput;
	public EditText passInput; 
	public LoginThread	loginTask;
	public ProgressDialog progressDialog;
	public Timer timer;
	
	/**
	 * 작업 결과를 받는 핸들러
	 */
	public Handler resultHandler = new Handler(){
		// arg1 0 shows a dialog that leaves the screen open, arg1 1 one whose close button
		// finishes it; msg.obj must be a String, and any other arg1 is ignored.
		public void handleMessage(Message msg){
			switch(msg.arg1){
			case 0 : 
				showResultDialog((String)msg.obj, false);
				break;
			case 1 :
				showResultDialog((String)msg.obj, true); 
				break;
			}
		}
	};
	
	/**
	 * 로그인 결과를 받는 핸들러
	 */
	public Handler loginHandler = new Handler(){
		public void handleMessage(Message msg){
			try{
				// Cancelling first discards the pending 7000 ms task so it cannot run after a real
				// result; any exception, such as a null field, is swallowed so the dialog
				// dismissal below still runs.
				timer.cancel();
			}catch(Exception e){
			}
			try{
				progressDialog.dismiss();
			}catch(Exception e){
			}
			// A login the user cancelled (cancelListener finished the screen) reports nothing.
			if(isFinishing()) return;
			// what 0 carries a failure code in arg1 (0 to 2); an arg1 outside that range shows
			// nothing, and any other what is ignored.
			switch(msg.what){
			// 로그인 실패
			case 0 : 
				switch(msg.arg1){
				// 네트워크 에러
				case 0 : 
					showLoginError(0);
					break;
				// 아이디 존재하지 않음
				case 1 : 
					showLoginError(1);
					break;
				// 비밀번호 일치하지 않음
				case 2 : 
					showLoginError(2);
					break;
				}
				break;
			// 로그인 성공시	
			case 1 : 
				// Finishing before starting main takes the login screen off the back stack, so
				// back from main does not return here.
				activity_Login.this.finish();
				startActivity(new Intent(activity_Login.this, activity_main.class));
				break;
			}
			
		}
	};
	
	/**
	 * 로그인 다이얼로그 캔슬시 호출되는 리스너
	 */
	public OnCancelListener cancelListener = new OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the timer keeps the scheduled failure task from running after the user
			// gave up; finish() then makes loginHandler ignore a late result.
			dialog.dismiss();
			timer.cancel();
			finish();
		}
	};
	
	/**
	 * 로그인 버튼을 눌렀을 경우
	 */
	@Override
	public void onClick(View v) {
		// log_btn only has this listener when a network was found in onCreate.
		switch (v.getId()) {
		case R.id.back_login:
			finish();
			break;
		case R.id.log_btn:
			// The dialog is shown before the timer and thread start, so any result or the timeout
			// always has a dialog to close.
			progressDialog = ProgressDialog.show(this, "", "잠시만 기다려 주세요.", true, true, cancelListener);
			TimerTask timertask = new LoginFailureTask(this);
			timer = new Timer();
			timer.schedule(timertask, 7000L);
			String iptId = idInput.getText().toString(); 
			String iptPw = passInput.getText().toString(); 
			// Id and password are passed exactly as typed, with no trimming or empty check.
			loginTask = new LoginThread(iptId, iptPw, loginHandler, this); 
			loginTask.start();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.login);
		findViewById(R.id.back_login).setOnClickListener(this);

		// 네트워크 검사
		if(!AuthHelper.isNetworkAvailable(this)){
			// On this branch idInput, passInput and loginButton stay null and only the back button
			// works.
			AuthHelper.createAlertDialogWithListener(this, "인터넷에 연결되어 있지 않습니다.", 
				false, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity_Login.this.finish();					
				}
			});
		}else{
			idInput = (EditText)findViewById(R.id.id_editview);
			passInput = (EditText)findViewById(R.id.pass_editview);  
			loginButton = (ImageButton)findViewById(R.id.log_btn);
			loginButton.setOnClickListener(this);  
		}
	
	}

	@Override
	public void onStop(){
		super.onStop();
		AppStatus appStatus = (AppStatus)getApplicationContext();
		// Every time this screen leaves view it sets the shared AppStatus activityState to -1.
		appStatus.activityState = -1;
	}
	
	/** 로그인 실패에 관한 다이얼로그를 띄운다.*/ 
	public void showLoginError(int errorCode){
		AlertDialog.Builder alert = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		String message = "";
		switch (errorCode){
		case 0 :
			message = "인터넷에 연결되어있지 않습니다.";
		break;
		case 1 : 
			{
				message = "아이디가 존재하지 않습니다.";
			}
		break;
		case 2 :
			message = "비밀번호가 잘못되었습니다.";
		break;
		// loginHandler only passes 0, 1 or 2, so this text is reached only by other callers.
		default : 
			message = "정의 되지 않은 오류가 발생하였습니다.";
		}

		alert.setMessage(message);    

		alert.setPositiveButton("닫기", new DialogInterface.OnClickListener() {        
			public void onClick(DialogInterface dialog, int which) { 
				// 확인 버튼 클릭시 닫기
			}    
		});
		
		// Cancelable, and the close button does nothing more than close the dialog, so the user
		// can try again.
		alert.setCancelable(true);    
		alert.show();  
	}
	
	/** 로그인 결과를 알리기 위한 다이얼로그를 띄운다.*/ 
	public void showResultDialog(String message, final boolean done){
		// Both calls share one try, so if dismiss throws, for example on a null dialog, the timer
		// is not cancelled.
		try{
			progressDialog.dismiss();
			timer.cancel();
		}catch(Exception e){
			
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		alert.setMessage(message);
		alert.setPositiveButton("닫기", new DialogInterface.OnClickListener() {        
			public void onClick(DialogInterface dialog, int which) { 
				if (done) finish();
			}    
		}); 
		// Not cancelable, so the dialog can only close through the button and a done result always
		// finishes the screen.
		alert.setCancelable(false);    
		alert.show();
	}

}

/*
 * Edits one field of a shop record, chosen by the EditMode extra (0 name, 1 phone, 2 address),
 * starting from values passed in the launching Intent. originalInfo keeps the received values, and
 * hasChanges copies differing text into editedInfo. Leaving by the back button or the back key
 * either closes with RESULT_CANCELED or asks whether to save. Saving starts a PostResultThread
 * that is handed saveHandler, whose handleMessage shows the success dialog for what 0 and the fail
 * dialog for what 1.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import app.auth2.PostResultThread;
import app.auth2.ShopInfo;
import app.listeners.ShopInfoEditResultListener;
import app.listeners.ShopInfoEditNoOpListener;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

@SuppressLint("HandlerLeak")
public class activity_shopInfoEdit extends Activity implements OnClickListener {
	
	public ImageButton 		backButton;
	public EditText			editText;
	public AppStatus 		appStatus;
	public int				editMode;
	public ShopInfo			originalInfo, editedInfo;
	public Context			context;
	
	public ImageButton 		deleteButton;
	public AlertDialog.Builder failDialog, successDialog;
	
	/**
	 * The no-argument Handler binds to the thread that constructs the activity, so handleMessage
	 * runs there and can show dialogs even when the message comes from the save thread. Any what
	 * other than 0 or 1 is ignored.
	 */
	public Handler saveHandler = new Handler() { 
		@Override
		public void handleMessage(Message msg) { 
			// 리턴 처리 관련..
			// 성공인 경우..
			switch(msg.what)
			{
			case 0:			
				successDialog.setMessage("저장에 성공하였습니다.");
				successDialog.show();
				break;
			// 실패인 경우..
			case 1:
				
				failDialog.setMessage("저장에 실패하였습니다.");
				failDialog.show();
				break;
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.edit_page);
		context = this;
		AppStatus appStatus = (AppStatus)getApplicationContext();
		
		if (appStatus.authorized != true)
		{
			finish();
			return ;
		}
		
		editedInfo = new ShopInfo();
		originalInfo = new ShopInfo();
		
		deleteButton = (ImageButton)findViewById(R.id.delete);
		deleteButton.setOnClickListener(this);
		
		// 편집 모드: 0 = 이름, 1 = 전화번호, 2 = 주소
		editMode = getIntent().getIntExtra("EditMode", 0);
		editedInfo.shopId = getIntent().getStringExtra("ShopID");
		editedInfo.shopName = getIntent().getStringExtra("Name");
		editedInfo.phone = getIntent().getStringExtra("Tel");
		editedInfo.address = getIntent().getStringExtra("Addr"); 
		
		// Copying field by field keeps originalInfo a separate object from editedInfo, so later
		// writes to editedInfo do not move the baseline that hasChanges compares against.
		originalInfo.shopId = editedInfo.shopId;
		originalInfo.shopName = editedInfo.shopName;
		originalInfo.phone = editedInfo.phone;
		originalInfo.address = editedInfo.address;
		
		
		this.successDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		successDialog
		.setPositiveButton("닫기", new ShopInfoEditResultListener(this));
		successDialog.setCancelable(false);
		
		this.failDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		failDialog
		.setPositiveButton("닫기", new ShopInfoEditNoOpListener(this));
		failDialog.setCancelable(false);
		
		this.appStatus = (AppStatus)getApplicationContext();
		editText = (EditText)findViewById(R.id.shop_info_edit_box);
		
		// An EditMode outside 0 to 2 leaves the box empty, and hasChanges then always reports a
		// change.
		switch (editMode)
		{
		case 0:
			editText.setText(editedInfo.shopName);
			break;
		case 2:
			editText.setText(editedInfo.address);
			break;
		case 1:
			editText.setText(editedInfo.phone);
			break;
		}
		backButton = (ImageButton)findViewById(R.id.back_edit_page);
		backButton.setOnClickListener(this);
	}
	
	@Override 
    public void onStop() {
        super.onStop();
        AppStatus appStatus = (AppStatus)getApplicationContext();
        appStatus.activityState = -1;
	}
	
	// input 박스가 변경되었는지 여부 체크
	public boolean hasChanges()
	{
		boolean modFlag = false;	
		switch (editMode)
		{
		case 0:
			// The original value for the active mode must be non-null, since compareTo is called
			// on it. Example: a name "A" edited to "AB" sets editedInfo.shopName to "AB" and
			// returns true, while leaving "A" unchanged returns false.
			if (this.originalInfo.shopName.compareTo(editText.getText().toString()) != 0)
			{
				editedInfo.shopName = editText.getText().toString();
				modFlag = true;
			}
			break;
		case 2:
			if (this.originalInfo.address.compareTo(editText.getText().toString()) != 0)
			{
				editedInfo.address = editText.getText().toString();
				modFlag = true;
			}
			break;
		case 1:
			if (this.originalInfo.phone.compareTo(editText.getText().toString()) != 0)
			{
				editedInfo.phone = editText.getText().toString();
				modFlag = true;
			}
			break;
		default:
			// 알 수 없는 모드는 변경된 것으로 취급
			modFlag = true;
			break;
		}
		return modFlag;
	}
	
	// 편집된 내용을 저장할 것인지 묻는 Dialog 
	public void showSaveDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		dialog.setMessage("내용이 변경되었습니다.\n저장하시겠습니까?")
		.setCancelable(true)
		.setPositiveButton("예", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// 저장 시도.. 결과에 따라 성공, 실패 Dialog 뛰우기...
				new PostResultThread(saveHandler, appStatus.session, editedInfo, true, context).start();
			}
			
		})
		.setNegativeButton("아니요", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		AlertDialog saveDialog = dialog.create();
		saveDialog.show();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    if(event.getAction() == KeyEvent.ACTION_DOWN) 
	    {
	    	switch(event.getKeyCode()) {
	        // Only key-down events are handled here, so one press triggers one check.
	        case KeyEvent.KEYCODE_BACK:         // 뒤로 가기 키를 눌렀을 경우
	        {
	        	if (hasChanges() == false)
	        	{
	        		setResult(Activity.RESULT_CANCELED);
					finish();
	        	}
				else
				{
					showSaveDialog();
				}
	        }
	        // Consumed here, so the default handling never closes the screen on key-up.
	        return true;
	        // Returning false without calling super keeps Enter key-downs from being dispatched,
	        // so the edit box never receives them.
	        case KeyEvent.KEYCODE_ENTER:
	        {
	        	// 엔터를 눌렀을 경우..
	        	// 아무런 작업을 없음..
	        }
	        return false;
	        }
	    }
	    // Every other event, including every key-up, is passed on normally, but true is reported
	    // whatever super returns.
	    super.dispatchKeyEvent(event);
	    return true;
	}
	
	
	////////////////////////////////////////////////////////////
	// 여기서 부터는 이벤트 처리 핸들러
	////////////////////////////////////////////////////////////
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.back_edit_page:
			// 변경 사항이 있으면 저장 여부를 묻고, 없으면 화면을 닫음.
			if (hasChanges() == false)
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			else
			{
				showSaveDialog();
			}
			break;
		case R.id.delete:
			// Clearing the box counts as an edit: if the original value was non-empty, hasChanges
			// sees a difference and the save prompt follows on leaving.
			this.editText.setText("");
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}

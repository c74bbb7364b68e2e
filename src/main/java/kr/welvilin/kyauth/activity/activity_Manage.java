/*
 * Shows the rooms of the signed-in user's shops and links to the app's other screens. onCreate
 * checks the network and AppStatus.authorized, then loadShop opens a cancelable progress dialog,
 * arms a timeout that posts to errorHandler, binds a RoomStatusAdapter over shopList.rooms and
 * starts a ShopListLoader thread. shopListHandler takes the shop list, keeps the first shopId for
 * the edit screen and starts a RoomListLoader thread that sends rooms to roomHandler one message
 * at a time, followed by an end message that refreshes the list. On leaving, the screen hands its
 * caller a RESULT_OK intent whose BACK extra is true for the back button or back key and false for
 * navigation.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;

import app.auth.AuthHelper;
import app.auth.cache.ShopListLoader;
import app.auth2.RoomStatusAdapter;
import app.auth2.ShopInfo;
import app.dealer.AuthState;
import app.dealer.RoomListLoader;
import app.dealer.SpinnerConfig;

import java.util.ArrayList;
import java.util.Timer;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

@SuppressLint("HandlerLeak") 
public class activity_Manage extends Activity implements OnClickListener{
	public ImageButton			navButton0;
	public ImageButton 		navButton1; 
	public ImageButton 		navButton2;
	public ImageButton 		navButton3;
	public ImageButton 		navButton4;
	public ImageButton 		backButton;
	public ImageButton 		editButton;
	
	public ListView			listView;

	public RoomStatusAdapter	adapter;
	/**
	 * roomHandler appends each received room to shopList.rooms, the list handed to the adapter,
	 * and later calls notifyDataSetChanged.
	 */
	public AuthState			shopList;
	
	public ProgressDialog		progressDialog;
	public Timer 				timer;
	
	// ProfileEdit 에 ShopID 로 넘겨주는 값
	public String				shopId;
	
	public AppStatus			appStatus;
	
	public static final int DEFAULT_MODE = 0;
	
	public Handler shopListHandler = new Handler(){
		// Only what 1 is acted on; any other what leaves the progress dialog and timer running.
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1 :
				// The first shop is the one the edit button opens; its rooms and the others' follow.
				ArrayList<ShopInfo> list = (ArrayList<ShopInfo>) msg.obj;
				// With an empty list shopId keeps its previous value, null on first load, and
				// RoomListLoader is still started.
				if (!list.isEmpty()) shopId = list.get(0).shopId;
				new Thread(new RoomListLoader(activity_Manage.this, roomHandler, list)).start();
			}
		}
	};
	/**
	 * Runs from onCreate and again from onActivityResult, each time replacing progressDialog,
	 * timer, shopList and adapter with new ones.
	 */
	public void loadShop(){
		progressDialog = AuthHelper.createCancelableProgressDialog(this, "업소 정보를 읽어오고 있습니다.", cancelListener);
		timer = AuthHelper.scheduleTimer(7, "업소 정보를 읽어오지 못했습니다.", errorHandler);
		appStatus = (AppStatus) getApplicationContext();


		// RoomStatusAdapter 세팅
		shopList = new AuthState();
		adapter = new RoomStatusAdapter(this, R.layout.list_manage_item, 
				shopList.rooms, 
				appStatus.session.authNo);
		
		// Navigation 초기화
		navButton0 = (ImageButton) findViewById(R.id.n0_btn);
		navButton1 = (ImageButton) findViewById(R.id.n1_btn);
		navButton2 = (ImageButton) findViewById(R.id.n2_btn);
		navButton3 = (ImageButton) findViewById(R.id.n3_btn);
		navButton4 = (ImageButton) findViewById(R.id.n4_btn);
		
		navButton0.setOnClickListener(this);
		navButton1.setOnClickListener(this);
		navButton2.setOnClickListener(this);
		navButton3.setOnClickListener(this);
		navButton4.setOnClickListener(this);
		// Marks this screen's own tab; the n4 case in onClick does nothing.
		navButton4.setSelected(true);
		
		// TitleBar 초기화
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		
		editButton = (ImageButton) findViewById(R.id.edit);
		editButton.setOnClickListener(this);
		
		listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setDivider(null);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		ShopListLoader slt = new ShopListLoader(this, shopListHandler);
		// The loader starts last, after listView, adapter and shopList are set, because
		// roomHandler uses all three.
		new Thread(slt).start();

	}
	
	public Handler errorHandler = new Handler(){
		public void handleMessage(Message msg){
			try{
			progressDialog.dismiss();
			timer.cancel();
			}catch(Exception e){
				
			}
			// msg.obj must be the String message passed to AuthHelper.scheduleTimer.
			AuthHelper.createAlertDialog(activity_Manage.this, (String) msg.obj, false);
		}
	};
	
	public Handler roomHandler;

	/**
	 * roomHandler is built here, when the activity object is constructed, like the
	 * field-initialised handlers.
	 */
	public activity_Manage(){
		// RoomListLoader 가 방 목록을 보내는 핸들러
		roomHandler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				case 0 :
					try{
						progressDialog.dismiss();
						timer.cancel();
					}catch(Exception e){
						
					}
					// Failing to get the room list ends this screen once the alert's button is
					// pressed.
					AuthHelper.createAlertDialogWithListener(activity_Manage.this, "반주기 정보를 받아오지 못했습니다.", 
							false, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity_Manage.this.finish();
								}
							});
					break;
				case 1 :
					switch(msg.arg1){
					case 0 :
						// arg1 0 ends the transfer: rooms added by earlier arg1 1 messages are
						// shown with one notify, and the loading dialog and timeout are stopped.
						adapter.notifyDataSetChanged();
						listView.invalidateViews();
						try{
							progressDialog.dismiss();
							timer.cancel();
						}catch(Exception e){
							
						}
						break;
					case 1 :
						shopList.rooms.add((SpinnerConfig) msg.obj);
						break;
					}
					break;
				}
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.manage_shop);
		
		if (!AuthHelper.isNetworkAvailable(activity_Manage.this)) {
			AuthHelper.createAlertDialogWithListener(this, "인터넷에 연결되어있지 않습니다.", 
					false, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity_Manage.this.finish();
						}
					});
		}else{
			// An unauthorized session finishes at once, leaving listView and the other views null.
			if(!((AppStatus)getApplicationContext()).authorized){
				finish();
			}else{
				loadShop();		
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the profile editor opened by the edit button. A RESULT_OK with BACK
		// true keeps this screen, one with BACK false passes BACK false up and finishes, and any
		// other result code changes nothing. Other codes reload if still authorized, otherwise
		// finish.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK){
				if (data.getBooleanExtra("BACK", false)){
					return;
				}else{
					Intent backIntent = new Intent();
					backIntent.putExtra("BACK", false);
					setResult(RESULT_OK, backIntent);
				
				}
				finish();
			}
			break;
		default:
			if (appStatus.authorized){
				loadShop();
				return;
			}
			finish();
			break;
		}
	}
	@Override
	public void onClick(View v) {
		Intent i;
		// n0 to n3 all report BACK false before finishing; n1, n2 and n3 first open their screen,
		// n1 with CLEAR_TOP.
		switch(v.getId()){
		// Navigation 처리
		case R.id.n0_btn:
			i = new Intent();
			i.putExtra("BACK", false);
			setResult(RESULT_OK, i);
			finish();
			break;
		case R.id.n1_btn:
			i = new Intent();
			i.putExtra("BACK", false);
			setResult(RESULT_OK, i);
			i = new Intent(activity_Manage.this, activity_VisitAuth.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			break;
		case R.id.n2_btn:
			i = new Intent();
			i.putExtra("BACK", false);
			setResult(RESULT_OK, i);
			Intent intent_n2 = new Intent(activity_Manage.this, activity_RemoteAuth.class);
			startActivity(intent_n2);
			finish();
			break;
		case R.id.n3_btn:
			// The dialog is not closed here; onDestroy dismisses it as the screen finishes.
			progressDialog = AuthHelper.createProgressDialog(activity_Manage.this, "정보를 갱신하고 있습니다.");
			i = new Intent();
			i.putExtra("BACK", false);
			setResult(RESULT_OK, i);
			Intent intent_n3 = new Intent(activity_Manage.this, activity_AuthKey.class);
			startActivity(intent_n3);
			finish();
			break;
		case R.id.n4_btn:
			break;
		
		// TitleBar 처리
		case R.id.back: {
			i = new Intent();
			// BACK true tells the caller the user backed out rather than navigated.
			i.putExtra("BACK", true);
			setResult(RESULT_OK, i);
			finish();
		}
		break;
		case R.id.edit : {
			Intent addIntent = new Intent(activity_Manage.this, activity_ProfileEdit.class);
			addIntent.putExtra("ShopID", shopId);
			// Request code 1 ties the editor's result to the first case of onActivityResult.
			startActivityForResult(addIntent, 1);
		}
		break;
		}
	}
	
	/**
	 * Returns true for back key events and passes other keys to the default handling. Back is
	 * acted on only at ACTION_DOWN, so one press finishes once.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 백버튼이 눌렸을 때(action_down) 결과를 돌려주고 종료해요
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// add back event
				Intent backIntent = new Intent();
				backIntent.putExtra("BACK", true);
				setResult(RESULT_OK, backIntent);
				finish();
			}
		}
		// The back key's ACTION_UP is consumed too, so the default back handling never runs after
		// this screen has already set its result and finished.
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
	}
	
	public OnCancelListener cancelListener = new OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			// Cancelling the timer stops the timeout from posting to errorHandler after the screen
			// is closing.
			timer.cancel();
			finish();
		}
		
	};
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		AppStatus appStatus = (AppStatus)getApplicationContext();
		appStatus.activityState = -1;
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		// 액티비티의 리스트를 리프레쉬해요 (오프라인으로 열렸으면 listView 가 없어요)
		if (listView != null) listView.invalidateViews();
	}
	
	/** A progress dialog still open when the screen closes, such as n3's, closes with it. */
	@Override
	public void onDestroy(){
		try{ progressDialog.dismiss(); }catch(Exception e){ }
		super.onDestroy();
	}
	
}

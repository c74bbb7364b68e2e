/*
 * Runs the visit-authorization screen against a BLE module. onCreate starts an asynchronous
 * user-info request whose reply goes to VisitAuthXmlCallback. Once Bluetooth and location are on,
 * setScanning runs an LE scan. leScanCallback connects GATT, and gattCallback turns on
 * notifications, checks SequenceIds, then starts a KeySyncTask that feeds rooms to listHandler.
 * Notification frames are put back together into a 32-byte header plus a padded body and handed to
 * applyReadData, which stores them for the worker threads. startVisitTask runs an AuthWorkerThread
 * that reports each room's result to visitHandler. All handlers share one slot each for the timer,
 * the progress dialog and the alert dialog, and cleanup tears down the threads, the scan, GATT and
 * the broadcast receiver.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.AuthHelper;
import app.auth.cache.DealerInfo;
import app.auth3.SequenceIds;
import app.ble.GattWriter;
import app.dealer.AuthState;
import app.dealer.AuthWorkerThread;
import app.dealer.AuthorityManager;
import app.dealer.KeySyncTask;
import app.dealer.RoomAdapter;
import app.dealer.SpinnerConfig;
import app.listeners.VisitAuthCloseListener;
import app.listeners.VisitAuthConfirmListener;
import app.listeners.VisitAuthDismissListener;
import app.listeners.VisitAuthExitListener;
import app.listeners.VisitAuthFinishListener;
import app.listeners.VisitAuthNoOpClickListener;
import app.listeners.VisitAuthXmlCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.auth.AuthorityCommon;

/**
 * Runs visit authorization against a BLE module: it scans, connects, reads the room list over GATT
 * and confirms the amounts per room. It also implements the location client's callbacks.
 */
public class activity_VisitAuth extends Activity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
	public static final int STATE_DISCONNECTED = 0;
	public AuthorityManager visitData;
	public AuthState visitList;
	public AppStatus appStatus;
	/**
	 * The one GATT connection. leScanCallback creates or reconnects it, and the worker threads and
	 * the record reader get it passed in. cleanup disconnects and closes it but keeps the
	 * reference; onDestroy closes it again and then sets it to null.
	 */
	public BluetoothGatt	gatt;
	public ArrayList<AuthorityCommon.DeviceInfo> deviceList = new ArrayList<AuthorityCommon.DeviceInfo>();
	/**
	 * Holds one timeout at a time, and each scheduleTimer call overwrites it. Code that shows a
	 * new step cancels it first, inside try/catch, because the field may still be null.
	 */
	public Timer				timer;
	/**
	 * Single slots for the current progress and alert dialogs. Code dismisses them inside
	 * try/catch, since either may be null or already gone.
	 */
	public ProgressDialog progressDialog;
	public AlertDialog alertDialog;
	/**
	 * Holds tokenCount, the number of tokens left. The status line shows tokenCount, and also
	 * initialCount minus tokenCount as the number used since the last refresh.
	 */
	public DealerInfo visitCounter;		
	/**
	 * Set while an authorization or list run is active. A GATT disconnect leads to cleanup only
	 * while this is true.
	 */
	public boolean				inProgress;
	public ImageButton 			reflash, selectall, logclean;
	public ListView            listView;
	public RoomAdapter listAdapter;
	/**
	 * tokenCount as it stood at the last refresh. If tokenCount later drops from 50 to 47, the
	 * status line shows 3 as used.
	 */
	public int initialCount = 0;
	public TextView status;
	public ImageButton log;
	/**
	 * When false, listHandler copies the loaded rooms into selectedRooms. When true, a reload
	 * compares the new rooms against that copy. Refresh and visitHandler result 0/0 set it back to
	 * false.
	 */
	public boolean listLocked = false;  
	/**
	 * Set by listHandler when any room's maxValue differs from the copy kept in selectedRooms.
	 */
	public boolean listChanged = false;
	/**
	 * Copied into the list adapter's editable flag each time the list is redrawn.
	 */
	public boolean refreshing;
	/**
	 * Every handler returns at once while this is true; onCreate clears it.
	 */
	public boolean stopped = false;
	
	/**
	 * State for rebuilding one message from several notifications: receiving marks a message in
	 * progress, and headerParsed marks that its first 32 bytes have been decoded into readData.
	 */
	public boolean receiving = false;
	public boolean headerParsed = false;
	/**
	 * Sum of positive positions over the checked rooms, filled in by the confirm button.
	 */
	public int totalRemain = 0;  
	public AuthorityCommon.Common readData;
	
	   /**
	    * These UUID strings are compared with characteristic.getUuid().toString(), which Java
	    * always writes in lowercase, so they must stay lowercase to match.
	    */
	   public static class KYAUTH_SPECs {
	    	// 서비스 및 특성 UUIDs
	    	public static final String DATA_SENDER_CHAR 		= "6e400002-b5a3-f393-e0a9-e50e24dcca9e"; // 데이터 수신 특성
	    	public static final String DATA_RECEIVER_CHAR   	= "6e400003-b5a3-f393-e0a9-e50e24dcca9e"; // 데이터 송신 특성
	    }         
	
	/**
	 * Keeps the screen on and sets refreshing so the room list starts out editable. It clears
	 * stopped so the handlers are live, and connects only the log button and two text views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.auth_visit);
		refreshing=true;
		this.stopped = false;
		appStatus = (AppStatus) getApplicationContext();
		
		log=(ImageButton)findViewById(R.id.log);
		log.setOnClickListener(this);
		logText=(TextView)findViewById(R.id.logtext);
		status = (TextView)findViewById(R.id.desc);
		
		// The user-info request is queued asynchronously with a Bearer token and the session's
		// dealer id. The reply is handled by VisitAuthXmlCallback, which is given this activity.
		appStatus.manager.getUserInfo(
				"Bearer "+appStatus.getToken(), 
				appStatus.session.dealerId
					).enqueue(new VisitAuthXmlCallback(this));
	}
	
	/**
	 * Each teardown step has its own try so that a null timer or dialog does not skip the steps
	 * after it. After a pause, initialTokenCount always equals the current tokenCount.
	 */
	@Override
	public void onPause(){
		super.onPause();
		try{
			timer.cancel();
		}
		catch(Exception e){ 
			e.printStackTrace();
		}
		try{
			progressDialog.dismiss();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		try{
			alertDialog.dismiss();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		if(visitCounter != null){
			if(visitCounter.initialTokenCount != visitCounter.tokenCount)
				visitCounter.initialTokenCount = visitCounter.tokenCount;
		}
	}
	
	/**
	 * Runs cleanup before super.onStop, so worker threads, scanning, GATT and the failure receiver
	 * are all stopped whenever the screen is no longer visible.
	 */
	@Override
	public void onStop(){
		cleanup();
		super.onStop();
	}
	
	/**
	 * Setting gatt to null makes a later scan result go through connectGatt again instead of
	 * reconnecting through a closed handle.
	 */
	@Override
	public void onDestroy(){
		
		if(timer != null)
			timer.cancel();

		
		if(gatt != null){
			gatt.close();
			gatt = null;
		}

		super.onDestroy();
	}
	
	/**
	 * Both views may still be null on the first resume, so the status text is refreshed only when
	 * the status view and visitCounter both exist.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(this.status != null && visitCounter != null){
			this.status.setText(getString(R.string.qhdbdlswmdzl) + visitCounter.tokenCount + getString(R.string.tkdydrotn) + (initialCount - visitCounter.tokenCount));
		}
	}
	
	
	/**
	 * A single click handler serves every button and uses the view id to pick the action.
	 */
	@Override
	@SuppressLint("NonConstantResourceId")
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.back:
			finish();
			break;
		// Refresh unlocks the list and sets initialCount to the current tokenCount, so the used
		// count shows 0. It then shows a cancelable progress dialog and schedules a timeout of 10
		// whose message goes to connectionHandler.
		case R.id.reflash:
			listLocked = false;
			initialCount = visitCounter.tokenCount;
			status.setText(getString(R.string.qhdbdlswmdzl) + visitCounter.tokenCount + getString(R.string.tkdydrotn) + (initialCount - visitCounter.tokenCount));
			reflash.setEnabled(true);
			// An alpha animation from 1 to 1 with fillAfter keeps the button fully opaque after
			// any earlier fade.
			AlphaAnimation alpha = new AlphaAnimation(1, 1);
			alpha.setFillAfter(true);
			reflash.startAnimation(alpha);
			
			refreshing = true;
			logclean.setEnabled(false);
			progressDialog = AuthHelper.createCancelableProgressDialog(this, getString(R.string.KY_APdpwodusrufwnddlqslek), cancelListener);
			timer = AuthHelper.scheduleTimer(10, getString(R.string.kyapdhkdusrufdptlfvogoduttmqslek), connectionHandler);
			break;
		// Toggles select-all and copies the new state to every room except those whose maxValue
		// equals the session's authNo; those keep their current check.
		case R.id.alllcheckbox :
			this.selectall.setSelected(!this.selectall.isSelected());
			
			for(int i = 0; i < this.visitList.rooms.size(); i++){
				if(
					this.visitList.rooms.get(i).maxValue == this.appStatus.session.authNo
					) continue; 
				this.visitList.rooms.get(i).enabled = this.selectall.isSelected();
			}
			this.listView.invalidateViews();
			break;
		// Recomputes each room's position before summing, so the total always reflects the values
		// currently entered.
		case R.id.confirm_btn:
			totalRemain = 0;
			for(int i = 0; i < visitList.rooms.size(); i++){
				
				// position = authNo - value - maxValue; for example, authNo 10, value 2 and
				// maxValue 5 give 3. Negative results and unchecked rooms are not added to totalRemain.
				int tmpValue = appStatus.session.authNo - visitList.rooms.get(i).value - visitList.rooms.get(i).maxValue;
				visitList.rooms.get(i).position = tmpValue;
				if(visitList.rooms.get(i).enabled && visitList.rooms.get(i).position > 0)
					totalRemain+= visitList.rooms.get(i).position;
			}
			
			// Not enough tokens: the alert shows the shortfall. For example, a totalRemain of 12
			// with 9 tokens left shows 3.
			if(totalRemain > visitCounter.tokenCount){
				alertDialog = AuthHelper.createAlertDialog(this, getString(R.string.dlswmdzlrk) + (totalRemain - visitCounter.tokenCount) + getString(R.string.roqnwhrgkqslekrnaogndldydgktlrlqkfkqslek), false);
			}


			else if(totalRemain > 0){
				// Reached only when 0 < totalRemain <= tokenCount; the OK button is handed to
				// VisitAuthConfirmListener and cancel does nothing.
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogTheme));
				builder.setCancelable(false);
				builder.setTitle(getString(R.string.dlswmd));
				builder.setMessage(getString(R.string.tkdydwehlfdlswmdzlrk) + totalRemain +  getString(R.string.rodlqslekdlswmddmfwlsgodgktlrpttmqslrk))
					.setPositiveButton(getString(R.string.dm_btn_ok), new VisitAuthConfirmListener(this))
					.setNegativeButton(getString(R.string.cm_btn_cancel), new VisitAuthNoOpClickListener(this));
				// show() can throw if the window is already gone. In that case the error is only
				// printed and alertDialog keeps its previous dialog.
				try{              
					alertDialog = builder.show();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			else {
				// totalRemain is 0 when no checked room has a positive position.
				alertDialog = AuthHelper.createAlertDialog(this, getString(R.string.tjsxorehlsqkswnrlrkdjqttmqslek), false);
			}
			break;
			
		// Device records are read on a background thread because readDeviceRecords uses the live
		// GATT connection. The record count, or 0 if it threw, is posted to logHandler as
		// msg.what.
		case R.id.log:
			progressDialog = AuthHelper.createProgressDialog(this, "로그 정보 조회중입니다.");
			readThread = new Thread(new Runnable() {				
				@Override
				public void run() {
					int nTarget;
					try{
						nTarget = visitData.readDeviceRecords(gatt);
					}
					catch(Exception e){
						e.printStackTrace();
						nTarget = 0;
					}
					
					Message msg = logHandler.obtainMessage();
					msg.what = nTarget;
					logHandler.sendMessage(msg);
				}
			});
			
			readThread.start();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Starts the authorization run. It builds an AuthWorkerThread that reports to visitHandler,
	 * using visitList, the session, visitData, the pending key and the current gatt. inProgress is
	 * set so a GATT disconnect triggers cleanup, and the failure receiver is registered, to be
	 * unregistered again by cleanup.
	 */
	public static void startVisitTask(activity_VisitAuth auth) {
		// The target key is read from the application object at start time, so a change made later
		// does not reach a worker that is already running.
		String target = ((AppStatus)auth.getApplicationContext()).pendingKey;
		auth.loadThread = new AuthWorkerThread(
				auth,
				auth.visitHandler, 
				auth.visitList, 
				auth.appStatus.session, 
				auth.visitData,
				target,
				false,
				auth.gatt
			);
		auth.progressDialog = AuthHelper.createProgressDialog(
				auth, auth.getString(R.string.qkwnrldlswmdwnddlqslek));
		auth.loadThread.start();
		auth.inProgress = true;
		LocalBroadcastManager.getInstance(auth.appStatus.getApplicationContext())
				.registerReceiver(auth.connectionFailReceiver, new IntentFilter("serverConnectionFail"));
	}
	
	/**
	 * Receives the mode-1 timeout that listHandler schedules. It clears the current timer and
	 * dialogs and shows msg.obj in a non-cancelable alert whose button finishes the activity.
	 */
	public final Handler errorHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(stopped) return;
			try{
				timer.cancel();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			try{
				progressDialog.dismiss();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			try{
				alertDialog.dismiss();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			String title = getString(R.string.wndmlgktpdy);
			String message = (String)msg.obj;
			DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(activity_VisitAuth.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.dm_btn_close, closeListener);
			builder.setCancelable(false);
			AlertDialog dialog;
			try{
				dialog = builder.show();
				// Centers the dialog, shifts it up with a y offset of -50, and colors the built-in
				// message view red.
				dialog.getWindow().setGravity(Gravity.CENTER);
				WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
				attributes.y = -50;
				dialog.getWindow().setAttributes(attributes);
				((TextView)dialog.findViewById(android.R.id.message)).setTextColor(Color.RED);
			}
			catch(Exception e){
				// A failed show leaves alertDialog null, so later dismiss calls end up in their
				// catch blocks.
				dialog = null;
			}
			alertDialog = dialog;
		}
	};
	
	/**
	 * Handles local "serverConnectionFail" broadcasts. cleanup unregisters this receiver, so only
	 * the first broadcast after registration is handled. It then replaces any dialogs with a
	 * server-failure alert whose OK dismisses it and finishes.
	 */
	public BroadcastReceiver connectionFailReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("serverConnectionFail")){			
				activity_VisitAuth.this.cleanup();
				try{
					timer.cancel();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				try{
					progressDialog.dismiss();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				try{
					alertDialog.dismiss();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity_VisitAuth.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
				builder.setTitle(getString(R.string.server_connection));
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.server_connection_fail));
				builder.setPositiveButton(getString(R.string.dm_btn_ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								alertDialog.dismiss();
							}
							catch(Exception e){
								e.printStackTrace();
							}
							finish();						
						}}
					);
				try{
					alertDialog = builder.show();	
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
			}
		}	
		
	};

	/**
	 * Static form of the server-failure alert. Unlike the receiver, it runs no cleanup and gives
	 * the OK button to VisitAuthDismissListener.
	 */
	public static void showServerConnectionFail(activity_VisitAuth auth) {
		AlertDialog.Builder builder = new AlertDialog.Builder(auth, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		builder.setTitle(auth.getString(R.string.server_connection));
		builder.setCancelable(false);
		builder.setMessage(auth.getString(R.string.server_connection_fail));
		builder.setPositiveButton(auth.getString(R.string.dm_btn_ok), new VisitAuthDismissListener(auth));
		try{
			auth.alertDialog = builder.show();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Decoded frames are kept only once pendingAction is "setListVisit", which
	 * onServicesDiscovered sets just before starting KeySyncTask; frames that arrive earlier are
	 * dropped. The frame goes into visitData.response, where the worker threads share it.
	 */
	public static void applyReadData(activity_VisitAuth auth, AuthorityCommon.Common data) {
		if(data != null && auth.pendingAction.equals("setListVisit")){
			AuthorityManager manager = auth.visitData;
			String logLine = "Auth - setRead_data: " + data.data;
			manager.response = data;
		}
	}

	/**
	 * May run several times: from onStop, connectionHandler, the failure receiver and a GATT
	 * disconnect.
	 */
	public final void cleanup() {
		if(loadThread != null){
			loadThread.interrupt();
		}
		if(readThread != null){
			readThread.interrupt();
		}	
		if(visitList != null){
			// Setting running to true makes the delayed start in onServicesDiscovered return
			// without creating a new KeySyncTask.
			visitList.running = true;
			if(visitList.worker != null){
				visitList.worker.interrupt();
				visitList.worker.isInterrupted();
			}
		}		
		// setScanning(false) allows a null adapter, so cleanup can run before Bluetooth is set up.
		setScanning(false);
		
		// gatt is disconnected and closed but not set to null; onDestroy clears it.
		if(gatt != null){
			gatt.disconnect();
			gatt.close();
		}
		
		Thread.currentThread().interrupt();
		// Unregisters the server connection failure receiver.
		LocalBroadcastManager.getInstance(appStatus.getApplicationContext()).unregisterReceiver(connectionFailReceiver);
	}
	
	
	/**
	 * Target of the refresh, connect and machine-read timeouts. In mode 1 a timeout that fires
	 * while visitData.paused is ignored. Otherwise it tears everything down and shows msg.obj with
	 * a button that finishes the activity.
	 */
	public final Handler connectionHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(stopped) return;
			// mode 1: single module
			if(visitData.mode == 1 && visitData.paused) return;
			try{
				timer.cancel();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			try{
				progressDialog.dismiss();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			try{
				alertDialog.dismiss();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			cleanup();
			alertDialog = AuthHelper.createAlertDialogWithListener(
					activity_VisitAuth.this, (String)msg.obj, false, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								alertDialog.dismiss();
							}
							catch(Exception e){
								e.printStackTrace();
							}
							finish();						
						}
				});
			inProgress = false;
		}
	};
	
	
	/**
	 * Receives AuthWorkerThread reports. what 0 ends a run, with arg1 choosing the outcome; what 1
	 * reports one room; what 2 shows an alert and ends the run. Every message clears the timer and
	 * dialogs first and refreshes the token status at the end.
	 */
	public final Handler	visitHandler = new Handler(){
		// Collects the result text of each completed room; nothing in this class reads it.
		public final	ArrayList<String>	texts = new ArrayList<String>();
		@Override
		public void handleMessage(Message msg){
			if(stopped) return;
			String text = null;
			if(msg.obj != null) text = (String)msg.obj;
			int mode = visitData.mode;
			
			try{
				timer.cancel();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			try{
				progressDialog.dismiss();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			try{
				alertDialog.dismiss();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			String reportMsg;
			switch(msg.what){
			case 0:
				switch(msg.arg1){
				// Outcome 0 unchecks every room, unlocks the list and disconnects GATT without
				// closing it.
				case 0:
					for(int i = 0; i < visitList.rooms.size(); i++){
						visitList.rooms.get(i).enabled = false;
					}
					selectall.setSelected(false);
					listLocked = false;
					if (gatt != null) {
						gatt.disconnect();
					}
					break;
				// Outcome 1 shows an alert. Its OK button shows a cancelable progress dialog and
				// schedules a new timeout of 10 for connectionHandler.
				case 1:
					reportMsg = getString(R.string.dlswmdzlrkqnwhrgkqslek);
					alertDialog = AuthHelper.createAlertDialogWithListener(
							activity_VisitAuth.this,
							reportMsg,
							false, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									progressDialog = AuthHelper.createCancelableProgressDialog(
											activity_VisitAuth.this, getString(R.string.dlswmdwjwdqhfmfwjwkdgkrhdlttmqslek), cancelListener);
									timer = AuthHelper.scheduleTimer(
											10, getString(R.string.dlswmdwjdqhfmfwjwkdgkwlahtgottmqslek), connectionHandler);
								}
							});
					break;
				// Outcomes 2 to 4 only inform, and their buttons keep the screen open. Outcomes 5
				// and 6 finish the activity.
				case 2:
					reportMsg = getString(R.string.dlswmdwnddhfbrkrqkftodgottmqslekwkatlgnwowjqthrgkduwlsgodgkdu);
					alertDialog = AuthHelper.createAlertDialogWithListener(
							activity_VisitAuth.this,
							reportMsg,
							false,
							new DialogInterface.OnClickListener() {
							
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					break;
				case 3:
					reportMsg = getString(R.string.dlswmdqjghskkwtmqslekastpstjxhfansdml);
					alertDialog = AuthHelper.createAlertDialogWithListener(
							activity_VisitAuth.this,
							reportMsg, 
							false, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
					break;
				case 4:
					reportMsg = getString(R.string.zhdlsdmstkdydehlwldskgdkttmqslek);
					alertDialog = AuthHelper.createAlertDialogWithListener(
							activity_VisitAuth.this,
							reportMsg,
							false, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					break;
				case 5:
					reportMsg = getString(R.string.asdwdgrgzsfeg);
					alertDialog = AuthHelper.createAlertDialogWithListener(
							activity_VisitAuth.this,
							reportMsg,
							false, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();						
								}
							});
					break;
				case 6:
					reportMsg = getString(R.string.dsgnjenejnbfddn);
					alertDialog = AuthHelper.createAlertDialogWithListener(
							activity_VisitAuth.this,
							reportMsg,
							false, new DialogInterface.OnClickListener() {
							
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();						
								}
							});
					break;
				default:
					break;
				}
				// After every what-0 outcome, the adapter takes the refreshing flag and the list
				// is redrawn, so checks cleared by outcome 0 show at once.
				RoomAdapter adapter = (RoomAdapter)listView.getAdapter();
				adapter.editable = refreshing;
				listView.invalidateViews();
				
				inProgress = false;
				break;

			// arg1 is the room index and arg2 the amount added. Only a result string exactly equal
			// to "완  료", with two spaces, updates the room.
			case 1:
				String result = (String)msg.obj;
				if(result != null && result.equals("완  료")){
					
					// clear() erases every other key in "DataSending" before Remain_Result is set.
					// commit() writes synchronously on the UI thread.
					SharedPreferences.Editor editor = ((AppStatus)getApplicationContext()).getSharedPreferences("DataSending", Context.MODE_PRIVATE).edit();
					editor.clear();
					editor.putBoolean("Remain_Result", true);
					editor.commit();  
					
					ArrayList<String> values = new ArrayList<String>();
					values.clear();
					this.texts.add(result);
					
					// Computed before maxValue is updated, so the single spinner entry matches the
					// new maxValue. For example, maxValue 5 and arg2 3 give the entry "8" and a
					// maxValue of 8.
					values.add(Integer.toString( visitList.rooms.get(msg.arg1).maxValue + msg.arg2));

					SpinnerConfig spin = visitList.rooms.get(msg.arg1);
					String[] items = values.toArray( new String[0] );
					// A null or failing old adapter is ignored, because a new adapter replaces it
					// on the next line anyway.
					try{
						spin.optionAdapter.clear();
					}
					catch(Exception e){
					}
					(spin.optionAdapter = new ArrayAdapter<String>(activity_VisitAuth.this, android.R.layout.simple_spinner_item, items))
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					visitList.rooms.get(msg.arg1).status = result;
					visitList.rooms.get(msg.arg1).maxValue = visitList.rooms.get(msg.arg1).maxValue + msg.arg2;
					// value and position are zeroed, so a second confirm does not count this room
					// again unless it is edited.
					visitList.rooms.get(msg.arg1).value = 0;
					visitList.rooms.get(msg.arg1).position = 0;
				}
				break;
				
			case 2:
				reportMsg = getString(R.string.astpasjxhansdmlqkfkqslekeovyqjsgh);
				alertDialog = AuthHelper.createAlertDialogWithListener(activity_VisitAuth.this, reportMsg, false, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				inProgress = false;
				break;
			default:
				break;
			}
			
			status.setText(getString(R.string.qhdbdlswmdzl) + visitCounter.tokenCount + getString(R.string.tkdydrotn) + (initialCount - visitCounter.tokenCount));
			}
		};	
	
	/**
	 * Receives KeySyncTask reports. Branches that set both reportMsg and listener fall through to
	 * the shared alert at the end; every other branch returns first.
	 */
	public final Handler listHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(stopped) return;
			String reportMsg;
			DialogInterface.OnClickListener listener;
			// what 0 is a module error whose alert finishes the activity. Only arg1 0 clears the
			// timer and dialogs beforehand.
			if(msg.what == 0){
				if(msg.arg1 == 0){
					try{
						timer.cancel();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					try{
						progressDialog.dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					try{
						alertDialog.dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				reportMsg = getString(R.string.module_error) + "\n" + getString(R.string.module_reconnect);
				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};
			}
			else if(msg.what == 1){
				// arg1 1 delivers one room as a SpinnerConfig in msg.obj. Rooms are appended
				// without a redraw until arg1 0 marks the list complete.
				if(msg.arg1 == 1){
					try{
						timer.cancel();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					try{
						progressDialog.dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					try{
						alertDialog.dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					visitList.rooms.add((SpinnerConfig)msg.obj);
					return;
				}
				if(msg.arg1 != 0) return;
				RoomAdapter adapter = (RoomAdapter)listView.getAdapter();
				adapter.editable = refreshing;
				if(!listLocked){
					listView.invalidateViews();
				}
				try{
					timer.cancel();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				try{
					progressDialog.dismiss();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				try{
					alertDialog.dismiss();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				// An empty list removes any pending 1001 timeout and shows an alert whose OK
				// finishes. The rest of this branch still runs afterwards.
				if(visitList.rooms.size() == 0){
					timeoutHandler.removeMessages(1001);
					alertDialog = AuthHelper.createAlertDialogWithListener(activity_VisitAuth.this, getString(R.string.KY_APwjqrmsdptlfvogottmqslekektltlehgowntpdy), false, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							inProgress = false;
						}
					});
				}
				// mode 1: single module
				if(visitData.mode == 1){
					// In mode 1 the log button and its text are hidden.
					log.setVisibility(View.INVISIBLE);
					logText.setVisibility(View.INVISIBLE);
				}
				// Unlocked: selectedRooms becomes a new list holding the same room objects. The
				// next connection calls rooms.clear() and loads new objects, which leaves this
				// copy intact for comparison.
				if(!listLocked){
					
					(visitList.selectedRooms = new ArrayList<SpinnerConfig>()).clear();
					visitList.selectedRooms.addAll(visitList.rooms);
					visitList.selectedRooms.size();
					
					for(int itr = 0; itr < visitList.selectedRooms.size(); itr++){
						
						boolean enabled = visitList.rooms.get(itr).enabled;
						int minValue = visitList.rooms.get(itr).roomNumber;
						int position = visitList.rooms.get(itr).position;
						int maxValue = visitList.rooms.get(itr).maxValue;
						int value = visitList.rooms.get(itr).value;
						int initialValue = visitList.rooms.get(itr).initialValue;
						
						boolean enabled2 = visitList.selectedRooms.get(itr).enabled;
						int minValue2 = visitList.selectedRooms.get(itr).roomNumber;
						int position2 = visitList.selectedRooms.get(itr).position;
						int maxValue2 = visitList.selectedRooms.get(itr).maxValue;
						int value2 = visitList.selectedRooms.get(itr).value;
						int initialValue2 =  visitList.selectedRooms.get(itr).initialValue;
					}
					return;
				}
				// Locked: rooms are compared with the copy by index, so rooms must hold at least
				// as many entries as selectedRooms. If room 101 had maxValue 5 in the copy and has
				// 7 now, its number is added to the message.
				listChanged = false;
				StringBuilder sb = new StringBuilder(getString(R.string.dlswmdtkdxofmfghkrdlsgktdyd));
				for(int itr = 0; itr < visitList.selectedRooms.size(); itr++){
					if(visitList.rooms.get(itr).maxValue != visitList.selectedRooms.get(itr).maxValue){
						listChanged = true;
						sb.append(getString(R.string.xmrtnanswk));
						sb.append(visitList.rooms.get(itr).roomNumber);
						sb.append(getString(R.string.qjsqkddlwldy));
					}
				}
				String message = sb.toString();
				if(listChanged){
					alertDialog = AuthHelper.createAlertDialog(activity_VisitAuth.this, message, false);
				}
				return;
			}
			else if(msg.what == 2){
				if(msg.arg1 == 0){
					if(visitData.mode == 1){
						timer = AuthHelper.scheduleTimer(2, getString(R.string.vjadpdnpdjqepdlxmrkdhksfyehldjttmqslekqkswnrlfmfflqnxldgktlrlqkfkqslek), errorHandler);
					}
					return;
				}
				else if(msg.arg1 == 1){
					try{
						timer.cancel();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					try{
						progressDialog.dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					try{
						alertDialog.dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					if(visitData.mode != 1) return;
					reportMsg = getString(R.string.vjadnpdjdjqepdlxmrktlfvogkduttmqslekvmfhfmrofkawhdfygnwotlfgodgktlrl);
					listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					};
				}
				else if(msg.arg1 == 2){
					try{
						timer.cancel();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					try{
						progressDialog.dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					try{
						alertDialog.dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					progressDialog = AuthHelper.createCancelableProgressDialog(activity_VisitAuth.this, getString(R.string.vjadnpdjdjqepdlxmrkwlsgodwnddlqslekdhksfyehlfeorkwlwkatlaks), cancelListener);
					return;
				}
				else if(msg.arg1 == 3){
					try{
						timer.cancel();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					try{
						progressDialog.dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					try{
						alertDialog.dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					reportMsg = getString(R.string.qkswnrlvmfhrmfoadmfdjqepdlxmgktlrlqkfkqslek);
					listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					};
				}
				else{
					return;
				}
			}
			else if(msg.what == 3){
				// what 3 with arg1 0 or 1 only clears the timer and dialogs.
				if(msg.arg1 != 0 && msg.arg1 != 1) return;
				try{
					timer.cancel();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				try{
					progressDialog.dismiss();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				try{
					alertDialog.dismiss();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				return;
			}
			else{
				return;
			}
			// Reached only with reportMsg and listener both set, which Java's definite-assignment
			// check requires.
			alertDialog = AuthHelper.createAlertDialogWithListener(activity_VisitAuth.this, reportMsg, false, listener);
		}
	};
	
	/**
	 * Both threads are interrupted by cleanup.
	 */
	public Thread loadThread, readThread;
	/**
	 * Message 1001 cancels the timer and both dialogs in one try, so a null timer skips the two
	 * dialog calls. Using cancel instead of dismiss also fires the dialogs' cancel listeners.
	 */
	public Handler	timeoutHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			
			switch(msg.what){
				case 1001:
					try{
						timer.cancel();
						progressDialog.cancel();
						alertDialog.cancel();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				break;
			}
		}
	};
    
    
	/**
	 * Cancelling a progress dialog only closes it. The timer stays scheduled, so its timeout still
	 * reaches its handler.
	 */
	public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog) {
		}
		
	};
	
	
	/**
	 * Scan results arrive off the UI thread, so all the work is posted to runOnUiThread. Only
	 * devices whose name contains "KY_BLE" or "455645464123" are handled.
	 */
	@SuppressLint("NewApi")
	public final BluetoothAdapter.LeScanCallback leScanCallback =	new BluetoothAdapter.LeScanCallback(){
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			device.getName();
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(device.getName() == null || (!device.getName().contains("KY_BLE") && !device.getName().contains("455645464123"))) return;
					// deviceAddress is overwritten with this address before the comparison below.
					// The choice between gatt.connect() and a new connectGatt therefore depends
					// only on gatt being non-null on API 18 or later.
					deviceAddress = device.getAddress();
					deviceName = device.getName();
					String address = device.getAddress();
					boolean connected = true;
					if(bluetoothAdapter != null && address != null){
						if(address.equals(deviceAddress) && gatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
							if(!gatt.connect()){
								connected = false;
							}
						}
						else{
							BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
							if(remoteDevice != null){
								int sdk = Build.VERSION.SDK_INT;
								// From API 23 the LE transport is requested explicitly. Both calls
								// use autoConnect true, and the connection events go to
								// gattCallback.
								if(sdk >= Build.VERSION_CODES.M){
									gatt = remoteDevice.connectGatt(activity_VisitAuth.this, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
								}
								else if(sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2){
									gatt = remoteDevice.connectGatt(activity_VisitAuth.this, true, gattCallback);
								}
								BluetoothGatt connectedGatt = gatt;
								// Clears the cached GATT services through the hidden refresh method.
								try{
									// If the refresh method is missing or connectedGatt is null,
									// the exception is swallowed and the connection continues.
									Method method = connectedGatt.getClass().getMethod("refresh");
									if(method != null){
										method.invoke(connectedGatt);
									}
								}
								catch(Exception e){
									e.toString();
								}
								// Shows the connecting progress dialog and schedules a timeout of
								// 20 for connectionHandler; onServicesDiscovered cancels both once
								// the sender characteristic is found.
								progressDialog = AuthHelper.createCancelableProgressDialog(activity_VisitAuth.this, getString(R.string.ble_connecting), cancelListener);
								timer = AuthHelper.scheduleTimer(20, getString(R.string.kyapdhkdusrufdptlfvogoduttmqslek), connectionHandler);
								deviceAddress = address;
								// Clears GattWriter's static write-failure flag so the new
								// connection starts clean.
								GattWriter.writeFailed = false;
							}
							else{
								connected = false;
							}
						}
					}
					else{
						connected = false;
					}
					// A successful connect stops scanning. A failure shows a module alert whose OK
					// finishes the activity.
					deviceFound = connected;
					if(deviceFound){
						setScanning(false);
					}
					else{
						AlertDialog.Builder builder = new AlertDialog.Builder(activity_VisitAuth.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
						builder.setTitle(getString(R.string.module_error));
						builder.setMessage(getString(R.string.module_reconnect));
						builder.setPositiveButton(getString(R.string.dm_btn_ok), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();						
								}}
							);
						try{
							alertDialog = builder.show();
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				}});
		}
	};	
	
	public String deviceAddress;
	public String deviceName;
	public BluetoothAdapter bluetoothAdapter;
	public boolean deviceFound = false;

	public Handler logHandler;
	
	
	public TextView logText;
	
	/**
	 * Stays empty until onServicesDiscovered sets it; applyReadData keeps frames only once it
	 * equals "setListVisit".
	 */
	public String pendingAction = "";
	
	/**
	 * Location must be on before scanning. If the GPS or network provider is off, or there is no
	 * LocationManager, a GoogleApiClient is connected and onConnected checks the settings.
	 * Otherwise scanning starts directly.
	 */
	public final void connectLocationApi(){
	    LocationManager locationManager = (LocationManager)this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	    boolean isGPSEnabled = false;
	    boolean isNetworkEnabled = false;
	    if(locationManager != null){
	      isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	      isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    }
	    
	    if(!isGPSEnabled || !isNetworkEnabled){
			// Builds the location API client; onConnected checks the location settings.
			apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
					.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
			apiClient.connect();
			// Assigned after connect(), but onConnected runs later through the callback, so the
			// field is normally set by then. onConnected also handles null. The request only feeds
			// the settings check.
			locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					.setInterval(30000L).setFastestInterval(5000L);
			return;
	    }
	    setScanning(true);
	  }

	public GoogleApiClient apiClient;

	 
	public LocationRequest locationRequest;

	/**
	 * Enabling needs bluetoothAdapter, as set by initBluetooth, because startLeScan and the
	 * delayed stopLeScan do not check for null. Each enable posts a stop after SCAN_PERIOD.
	 * Disabling does not remove that post, so it still stops the scan later and shows the module
	 * alert only if deviceFound is false.
	 */
	@SuppressLint("NewApi")
	public final void setScanning(boolean enable){
		if(enable){
			// scanHandler is created on the first enabling call and bound to that thread's looper.
			if(scanHandler == null) scanHandler = new Handler();
			scanHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					scanning = false;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
						bluetoothAdapter.stopLeScan(leScanCallback);
					}
					if(!deviceFound){
						AlertDialog.Builder builder = new AlertDialog.Builder(activity_VisitAuth.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
						builder.setTitle(getString(R.string.module_error));
						builder.setMessage(getString(R.string.module_check));
						builder.setPositiveButton(getString(R.string.dm_btn_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}
						);
	                    try{
	                            alertDialog = builder.show();
	                    }
	                    catch(Exception e){
	                            e.printStackTrace();
	                    }
					}
				}}, SCAN_PERIOD);
			scanning = true;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
				bluetoothAdapter.startLeScan(leScanCallback);
			}
		}
		else{
			scanning = false;
			// No adapter (Bluetooth not set up yet, or none on the device) means no scan to stop.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bluetoothAdapter != null){
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
		}
	}
	
	
	/**
	 * Below API 18 the adapter stays null, so requestBluetooth asks the user to enable Bluetooth.
	 */
	public final void initBluetooth(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
	}
	
	
	/**
	 * These callbacks run off the UI thread; toasts and dialogs are posted through runOnUiThread
	 * or a main-looper Handler.
	 */
	@SuppressLint("NewApi")
	public final BluetoothGattCallback	gattCallback = new BluetoothGattCallback(){
		// Builds one message from successive receiver notifications. The first 32 bytes are
		// decrypted as the header. The body length is read from header bytes 12 to 15, limited to
		// 0..1024 and rounded up to a multiple of 16. Once 32 plus that many bytes have arrived,
		// the body is decoded and passed to applyReadData.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			if(characteristic.getUuid().toString().equals(KYAUTH_SPECs.DATA_RECEIVER_CHAR)){
				byte[] dat = characteristic.getValue();
				if(!receiving){
					receiving = true;
					// A new buffer starts only when no message is in progress, so bytes left over
					// past a completed message are dropped with the old buffer.
					receivedData = new byte[0];
				}
				byte[] rd = new byte[receivedData.length + dat.length];
				System.arraycopy(receivedData, 0, rd, 0, receivedData.length);
				System.arraycopy(dat, 0, rd, receivedData.length, dat.length);
				receivedData = rd;
				if(receivedData.length >= 32 && !headerParsed){
					headerParsed = true;
					// 1056 is a 32-byte header plus 1024 bytes of data; only the header is filled
					// before decryptCommand runs.
					byte[] common = new byte[1056];
					System.arraycopy(receivedData, 0, common, 0, 32);
					
					AuthorityCommon.Common ret = new AuthorityCommon.Common();
					byte[] tmp = AuthorityCommon.decryptCommand(common);
					byte header = tmp[0];
					ret.command = tmp[1];
					byte constant = tmp[2];
					byte serial = tmp[3];
					System.arraycopy(tmp, 4, ret.header, 0, 4);
					byte rfidLen = tmp[8];
					byte port = tmp[9];
					byte position = tmp[10];
					byte direction = tmp[11];
					System.arraycopy(tmp, 12, ret.length, 0, 4);
					System.arraycopy(tmp, 16, ret.sessionKey, 0, 16);
					System.arraycopy(tmp, 32, ret.data, 0, 1024);
					
					byte[] trimmed = new byte[4];
					System.arraycopy(tmp, 12, trimmed, 0, 4);
					int len;
					try {
						len = AuthHelper.bytesToInt(trimmed);
					} catch (Exception e) {
						e.printStackTrace();
						len = 0;
					}
					// A parse failure gives 0. Any value below 0 or above 1024 becomes 1024, so
					// the later copy into the 1024-byte buffer cannot overflow.
					if((len < 0) || (len > 1024)) len = 1024;
					
					try{
						byte[] b = new byte[4];						
						// The limited length is written back into ret.length with the most
						// significant byte first.
						b[3] = (byte)(len & 0xFF);
				        b[2] = (byte)((len >> 8) & 0xFF);
				        b[1] = (byte)((len >> 16) & 0xFF);
				        b[0] = (byte)((len >> 24) & 0xFF);
						System.arraycopy(b, 0, ret.length, 0, 4);
					}
					catch(Exception e){
						e.printStackTrace();
					}
					
					// Rounds up to whole 16-byte blocks. For example, len 37 gives pad 32, and
					// dataLength becomes 48.
					int pad = len / 16 * 16;
					ret.dataLength = len % 16 != 0 ? pad + 16 : pad;
					readData = ret;
				}
				if(headerParsed){
					byte[] src = receivedData;
					AuthorityCommon.Common ret = readData;
					int paddedLength = ret.dataLength;
					// Waits for the whole padded body. With dataLength 0 the header alone
					// completes the message and ret is passed on unchanged.
					if(src.length >= paddedLength + 32){
						if(paddedLength > 0){
							byte[] r = new byte[1024];
							System.arraycopy(src, 32, r, 0, paddedLength);
							System.arraycopy(r, 0, ret.data, 0, 1024);
							AuthorityCommon.decodeCommon(ret.data);
							// decodeCommon leaves its result in the static AuthorityCommon.common,
							// which replaces ret from here on.
							ret = AuthorityCommon.common;
						}
						readData = ret;
						applyReadData(activity_VisitAuth.this, readData);
						// Resets the state so the next notification starts a new message.
						readData = null;
						receiving = false;
						headerParsed = false;
					}
				}
			}
		}
		// Decodes a single read value the same way but needs at least 60 bytes. The body is
		// limited to what the value holds: a 100-byte value with len 80 gives pad 80, cut to 68.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if(status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().toString().equals(KYAUTH_SPECs.DATA_RECEIVER_CHAR)){
				byte[] dat = characteristic.getValue();
				if(dat == null || dat.length < 60) return;
				StringBuilder sb = new StringBuilder();
				for(byte b : dat)
					sb.append(String.format("%02x ", b & 0xFF));
				sb.toString();
				GattWriter.toHex(dat);
				for(int v = 0; v < 6; v++){
					byte[] line = new byte[10];
					System.arraycopy(dat, v * 10, line, 0, 10);
					GattWriter.toHex(line);
				}
				byte[] common = new byte[1056];
				System.arraycopy(dat, 0, common, 0, 32);
				
				AuthorityCommon.Common ret = new AuthorityCommon.Common();
				byte[] tmp = AuthorityCommon.decryptCommand(common);
				byte header = tmp[0];
				ret.command = tmp[1];
				byte constant = tmp[2];
				byte serial = tmp[3];
				System.arraycopy(tmp, 4, ret.header, 0, 4);
				byte rfidLen = tmp[8];
				byte port = tmp[9];
				byte position = tmp[10];
				byte direction = tmp[11];
				System.arraycopy(tmp, 12, ret.length, 0, 4);
				System.arraycopy(tmp, 16, ret.sessionKey, 0, 16);
				System.arraycopy(tmp, 32, ret.data, 0, 1024);
				
				byte[] trimmed = new byte[4];
				System.arraycopy(tmp, 12, trimmed, 0, 4);
				int len;
				try {
					len = AuthHelper.bytesToInt(trimmed);
				} catch (Exception e) {
					e.printStackTrace();
					len = 0;
				}
				if((len < 0) || (len > 1024)) len = 1024;
				int pad = len / 16 * 16;
				if(len % 16 != 0)
					pad += 16;
				if(pad > dat.length - 32)
					pad = dat.length - 32;
				if(pad > 0){
					byte[] r = new byte[1024];
					System.arraycopy(dat, 32, r, 0, pad);
					System.arraycopy(r, 0, ret.data, 0, 1024);
					AuthorityCommon.decodeCommon(ret.data);
					ret = AuthorityCommon.common;
				}
				applyReadData(activity_VisitAuth.this, ret);
			}
		}
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// On connect, discovery runs on the activity's gatt field rather than the callback
			// parameter.
			super.onConnectionStateChange(gatt, status, newState);
			if(newState == BluetoothProfile.STATE_CONNECTED){
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
					activity_VisitAuth.this.gatt.discoverServices();
				}
			}
			else if(newState == BluetoothProfile.STATE_DISCONNECTED){
				// Clearing connectNotified lets the next discovery run the start sequence again.
				connectNotified = false;
				// Teardown runs only during an active run; an idle disconnect leaves the screen as
				// it is.
				if(inProgress){
					cleanup();
					try{
						alertDialog.dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					try{
						progressDialog.dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					try{
						timer.cancel();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		// For the receiver characteristic, turns on local notifications and writes the standard
		// Client Characteristic Configuration descriptor. The first time the sender characteristic
		// is seen after connecting, it starts the machine read.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if(status == BluetoothGatt.GATT_SUCCESS){
				for(BluetoothGattService service : gatt.getServices()){
					String serviceInfo = "onServicesDiscovered: service = " + service.getUuid();
					for(final BluetoothGattCharacteristic characteristic : service.getCharacteristics()){
						String characteristicInfo = "onServicesDiscovered: characteristic=" + characteristic.getUuid();
						if(characteristic.getUuid().toString().equals(KYAUTH_SPECs.DATA_RECEIVER_CHAR)){
							if(bluetoothAdapter != null){
								BluetoothGatt connectedGatt = activity_VisitAuth.this.gatt;
								if(connectedGatt != null){
									connectedGatt.setCharacteristicNotification(characteristic, true);
									if(characteristic.getUuid().toString().equals(KYAUTH_SPECs.DATA_RECEIVER_CHAR)){
										for(int itr = 0; itr < characteristic.getDescriptors().size(); itr++){
											String descriptorInfo = "SDLKJFLSDJKLDJL " + characteristic.getDescriptors().get(itr).getUuid();
										}
										BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")); // C.C.C
										descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
										activity_VisitAuth.this.gatt.writeDescriptor(descriptor);
									}
								}
							}
						}
						
						
						if(characteristic.getUuid().toString().equals(KYAUTH_SPECs.DATA_SENDER_CHAR)){
							// Guards against repeated discovery callbacks within one connection.
							if(!connectNotified){
								try{
									progressDialog.dismiss();
								}
								catch(Exception e){
									e.printStackTrace();
								}
								try{
									timer.cancel();
								}
								catch(Exception e){
									e.printStackTrace();
								}
								runOnUiThread(new Runnable(){
									
									@Override
									public void run() {
										Toast.makeText(activity_VisitAuth.this, "블루투스 연결이 완료되었습니다.", Toast.LENGTH_SHORT).show();
										
									}
								});
								
								// After one second on the main looper, shows a non-cancelable
								// reading dialog, schedules a timeout of 15 for connectionHandler
								// and clears the rooms. It then either rejects the connection or
								// starts KeySyncTask.
								new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							      @Override
							      public void run() {
									progressDialog = AuthHelper.createCancelableProgressDialog(activity_VisitAuth.this, getString(R.string.read_machin_condition), cancelListener);
									progressDialog.setCancelable(false);
									timer = AuthHelper.scheduleTimer(15, getString(R.string.timeout_not_read_machin), connectionHandler);
									boolean flag = true;
									inProgress = true;
									timeoutHandler.removeMessages(1001);
									visitList.rooms.clear();
									// Equal cursors advance the sequence and reject the
									// connection. Otherwise totCursor must equal mbcCursor plus
									// twice lineD: with mbcCursor 10 and lineD 3, only 16 passes.
									if(SequenceIds.totCursor == SequenceIds.mbcCursor){
										SequenceIds.sequence = SequenceIds.nextSequence();
										SequenceIds.lineD = SequenceIds.lineD;
										SequenceIds.lineD = SequenceIds.totCursor;
										flag = false;
									}
									else if(SequenceIds.totCursor != SequenceIds.mbcCursor + SequenceIds.lineD + SequenceIds.lineD){
										flag = false;
									}
									// A rejection shows an alert with VisitAuthFinishListener
									// instead of loading the list.
									if(!flag){
										try{
											alertDialog = AuthHelper.createAlertDialogWithListener(
													activity_VisitAuth.this, getString(R.string.connect_not_machine_you_are_hacking), false, new VisitAuthFinishListener(activity_VisitAuth.this));
										}
										catch(Exception e){
											e.printStackTrace();
										}
									}
									else{
										String target = ((AppStatus)getApplicationContext()).pendingKey;
										String code = ((AppStatus)getApplicationContext()).pendingCode;
										try{
											if(SequenceIds.sequence != SequenceIds.sequence){
												alertDialog = AuthHelper.createAlertDialogWithListener(
														activity_VisitAuth.this, getString(R.string.connect_not_machine_you_are_hacking), false, new VisitAuthCloseListener(activity_VisitAuth.this));
											}
											else if(SequenceIds.lineD != SequenceIds.lineD){
												alertDialog = AuthHelper.createAlertDialogWithListener(
														activity_VisitAuth.this, getString(R.string.connect_not_machine_you_are_hacking), false, new VisitAuthExitListener(activity_VisitAuth.this));
											}
											else{
												// Set before the task starts, so frames decoded from
												// now on are stored by applyReadData.
												pendingAction = "setListVisit";
												AuthState state = visitList;
												// cleanup sets running, so a teardown during the
												// one-second delay stops a new task from starting.
												if(state.running){
													return;
												}
												// listLocked is passed as a value, so later changes
												// to the field do not reach the task. The task runs
												// on a new thread stored in state.worker, which
												// cleanup interrupts.
												state.task = new KeySyncTask(
														listHandler, 
														appStatus.session, 
														visitData,
														target,
														code,
														activity_VisitAuth.this,
														false,
														listLocked,
														activity_VisitAuth.this.gatt
													);
												(state.worker = new Thread(state.task)).start();
											}
										}
										catch(Exception e){
											e.printStackTrace();
										}
									}
							      }
							    }, 1000);
								
								
								// Set right after scheduling the delayed start, so a second
								// discovery during the delay does not schedule another.
								connectNotified = true;
							}
						}
					}
				}
			}
		}
	};
	
	public boolean connectNotified = false;
	
	public Handler scanHandler;
	
	public byte[]	receivedData;
	
	/**
	 * Scan length in milliseconds, used as the postDelayed delay in setScanning.
	 */
	protected static final int SCAN_PERIOD = 5000;
	
	public boolean scanning;

	public activity_VisitAuth() {
		new Handler(){
			@Override
			public void handleMessage(Message msg){
				if(stopped) return;
				try{
					timer.cancel();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				try{
					progressDialog.dismiss();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				try{
					alertDialog.dismiss();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				if(msg.what == 1){
					if(visitData.mode == 1 && !listChanged){
						alertDialog = AuthHelper.createAlertDialogWithListener(activity_VisitAuth.this,
								getString(R.string.dlswmddldhksfyehldjTtmqslekqskwnrlfmfflqnxldgktlauswjrdyddlehdshleka),
								false, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
					}
				}
			}
		};
	}

	@Override
	public void onConnected(Bundle bundle) {
		// locationRequest is added only when set, so a null request still gives a valid settings
		// check.
		ArrayList<LocationRequest> requests = new ArrayList<LocationRequest>();
		LocationRequest request = locationRequest;
		if(request != null){
			requests.add(request);
		}
		// setAlwaysShow(true) asks the settings check to always show the dialog to the user.
		LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(requests).setAlwaysShow(true).build();
		// Settings already met go on as an accepted request 2201; unmet ones ask the user first.
		OnCompleteListener<LocationSettingsResponse> listener = new OnCompleteListener<LocationSettingsResponse>() {
			@Override
			public void onComplete(Task<LocationSettingsResponse> task) {
				try {
					// getResult throws when the settings are not met. A resolvable failure opens
					// the system prompt, whose answer comes back to onActivityResult with code
					// 2201.
					task.getResult(ApiException.class);
					onActivityResult(2201, RESULT_OK, null);
				} catch (ResolvableApiException e) {
					try {
						e.startResolutionForResult(activity_VisitAuth.this, 2201);
					} catch (Exception e1) {
						onActivityResult(2201, RESULT_CANCELED, null);
					}
				} catch (ApiException e) {
					onActivityResult(2201, RESULT_CANCELED, null);
				}
			}
		};
		// The listener is tied to this activity, so it is removed when the activity stops.
		LocationServices.getSettingsClient(this).checkLocationSettings(settingsRequest).addOnCompleteListener(this, listener);
	}

	@Override
	public void onConnectionSuspended(int cause) {}

	/**
	 * Without the Bluetooth LE feature the activity shows a toast and finishes.
	 */
	public final void checkBluetoothLe() {
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			Toast.makeText(this,
					"\ud574\ub2f9 \uae30\uae30\ub294 \uc800\uc804\ub825 \ube14\ub8e8\ud22c\uc2a4\uac00 \uc9c0\uc6d0\ub418\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * A missing or disabled adapter leads to the system enable prompt with code 2200; an enabled
	 * one goes on to the location check.
	 */
	public final void requestBluetooth() {
		BluetoothAdapter adapter = this.bluetoothAdapter;
		if(adapter != null && adapter.isEnabled()){
			connectLocationApi();
		}
		else{
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2200);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {}

	/**
	 * Code 2200: a cancel shows a toast and OK goes on to the location check. Code 2201 is also
	 * called directly from onConnected: it disconnects the location client, then scans on OK or
	 * shows a toast. Any other code is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String message;
		if(requestCode == 2200 && resultCode == RESULT_CANCELED){
			message = "\ube14\ub8e8\ud22c\uc2a4\ub97c \ud65c\uc131\ud654\ud558\uc5ec\uc57c \uae30\ub2a5\uc744 \uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
		}
		else{
			if(requestCode == 2200 && resultCode == RESULT_OK){
				connectLocationApi();
				return;
			}
			if(requestCode != 2201){
				return;
			}
			// apiClient exists here because connectLocationApi creates it before any 2201 result
			// can arrive.
			if(apiClient.isConnected()){
				apiClient.disconnect();
			}
			if(resultCode == RESULT_OK){
				setScanning(true);
				return;
			}
			message = "\uc704\uce58\uc815\ubcf4\ub97c \ud65c\uc131\ud654\ud558\uc5ec\uc57c \ube14\ub8e8\ud22c\uc2a4\ubaa8\ub4c8 \uac80\uc0c9\uc774 \uac00\ub2a5\ud569\ub2c8\ub2e4.";
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Back finishes the activity. The method returns true for every key, so all other key presses
	 * are consumed too.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return true;
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}
}

/*
 * Lists the deals still waiting for approval ("대기" only) and lets the user tick rows, then cancel
 * or approve them after a yes/no dialog. loadConfirmList shows a cancelable progress dialog, arms
 * a 7-second timeout on timeoutHandler, empties the list and runs a DealListTask on a new thread;
 * its messages reach dataHandler one item at a time, followed by an end marker. approveHandler and
 * cancelHandler take results with what 1 for success and 0 for failure, and on success reload with
 * refreshing set. All handlers share the alertDialog, progressDialog and timer fields and close
 * whichever are current, ignoring the exception thrown when a field is still null.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import app.agency.AgencyItem;
import app.agency.AgentDealCheckAdapter;
import app.agency.DealListTask;
import app.auth.AuthHelper;
import app.listeners.AgentDealApproveListener;
import app.listeners.AgentDealConfirmCancelListener;
import app.listeners.AgentDealConfirmDismissListener;
import app.listeners.AgentDealConfirmNoopListener;

import java.util.ArrayList;
import java.util.Timer;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

/**
 * The handlers below are anonymous Handler subclasses created with the activity, so they run on
 * the thread that built the activity, the main thread.
 */
@SuppressLint("HandlerLeak")
public class activity_AgentDealConfirm extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	public ImageButton navButton0, navButton1, navButton3, navButton4, backButton;
	public ImageButton requestButton, requestListButton, confirmButton, confirmListButton;
	public ImageButton requestCancelButton, requestConfirmButton;
	public ListView listView;
	/**
	 * Rows backing the adapter. Each item's checked flag is flipped by onItemClick and read by the
	 * cancel and approve buttons.
	 */
	public ArrayList<AgencyItem> items;
	public AgentDealCheckAdapter adapter;
	
	public AppStatus appStatus;
	public Context context;
	/**
	 * The current progress dialog, alert and timeout timer. Each load replaces the progress dialog
	 * and timer but leaves alertDialog alone, so an alert shown before a reload can outlive it.
	 */
	public ProgressDialog progressDialog;
	public AlertDialog alertDialog;
	public Timer timer;
	/**
	 * True only for a reload after a successful cancel or approve. It keeps the success alert open
	 * and suppresses the empty-list alert.
	 */
	public boolean refreshing;
	/**
	 * Numbers each load. If a refresh starts while the first load's task is still posting, the
	 * first load holds 1 and loadCount is 2, so its messages fail the check and are dropped.
	 */
	public int loadCount;
	
	/**
	 * Fires when the load times out. It expects msg.obj to hold the alert text as a String, and
	 * shows it only after closing the other dialogs, so at most one alert from this screen is
	 * open.
	 */
	public Handler timeoutHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			try{
				alertDialog.dismiss();
			}catch(Exception e){
				
			}
			
			try{
				progressDialog.dismiss();
			}catch(Exception e){
				
			}
			
			try{
				timer.cancel();
			}catch(Exception e){
				
			}
			
			alertDialog = AuthHelper.createAlertDialog(activity_AgentDealConfirm.this, (String)msg.obj, false);
		}
	};
	
	/**
	 * Result of a cancel request. On success the reload starts after the alert is created, so the
	 * alert stays up under the new progress dialog.
	 */
	public Handler cancelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				alertDialog.dismiss();
			}catch(Exception e){
				
			}
			
			try{
				progressDialog.dismiss();
			}catch(Exception e){
				
			}
			
			try{
				timer.cancel();
			}catch(Exception e){
				
			}
			
			// Redraws the rows so any changes to their checked state show.
			listView.invalidateViews();
			
			// Values of what other than 0 and 1 close the dialogs and show nothing.
			switch(msg.what) {
				case 1:
					alertDialog = AuthHelper.createAlertDialog(activity_AgentDealConfirm.this, "취소 요청을 성공하였습니다.", false);
					loadConfirmList(true);
					break;
				
				case 0:
					alertDialog = AuthHelper.createAlertDialog(activity_AgentDealConfirm.this, "취소 요청에 실패하였습니다.\n대기상태의 요청건만 가능합니다.", false);
					break;
			}
		}
	};
	
	/**
	 * Result of an approve request, following the same steps as cancelHandler with its own texts.
	 */
	public Handler approveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				alertDialog.dismiss();
			}catch(Exception e){
				
			}
			
			try{
				progressDialog.dismiss();
			}catch(Exception e){
				
			}
			
			try{
				timer.cancel();
			}catch(Exception e){
				
			}
			
			listView.invalidateViews();
			
			switch(msg.what) {
				case 1:
					alertDialog = AuthHelper.createAlertDialog(activity_AgentDealConfirm.this, "승인 요청을 성공하였습니다.", false);
					loadConfirmList(true);
					break;
				
				case 0:
					alertDialog = AuthHelper.createAlertDialog(activity_AgentDealConfirm.this, "승인 요청에 실패하였습니다.", false);
					break;
			}
		}
	};
	
	/**
	 * With what 0 the load ends without an alert: the dialogs are closed, the timer is stopped and
	 * the list keeps whatever has arrived.
	 */
	public Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1:
					// arg1 == 1 delivers one item, arg1 == 0 marks the end of the list
					switch(msg.arg1)
					{
						case 0:
							listView.invalidateViews();
							
							// On a refresh alertDialog holds the success alert, which stays open.
							try{
								if(!refreshing)
									alertDialog.dismiss();
							}catch(Exception e){
								
							}
							
							try{
								progressDialog.dismiss();
							}catch(Exception e){
								
							}
							
							try{
								timer.cancel();
							}catch(Exception e){
								
							}
							
							// Skipped on a refresh, so the alert from cancelHandler or
							// approveHandler stays visible, and once the screen is closing.
							if(items.size() == 0 && !refreshing && !isFinishing())
								alertDialog = AuthHelper.createAlertDialogWithListener(activity_AgentDealConfirm.this, "승인하기가 존재하지 않습니다.", false, new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which){
									}
								});
							
							break;
						
						case 1:
							// msg.obj must be an AgencyItem. Items whose detail is not "대기" are
							// dropped here, so the list can stay empty even when the task sent
							// items.
							AgencyItem item = (AgencyItem) msg.obj;
							
							// only pending ("대기") items are listed
							if(item.detail.equals("대기"))
								items.add(item);
							// The adapter is notified for every item, even one that was filtered
							// out.
							adapter.notifyDataSetChanged();
							
							break;
					}
					break;
					
				case 0:
					try{
						alertDialog.dismiss();
					}catch(Exception e){
						
					}
					
					try{
						progressDialog.dismiss();
					}catch(Exception e){
						
					}
					
					try{
						timer.cancel();
					}catch(Exception e){
						
					}
					
					break;
			}
		}
	};
	
	/**
	 * Cancelling the progress dialog abandons the load and closes the screen as well.
	 */
	public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			try{
				alertDialog.dismiss();
			}catch(Exception e){
				
			}
			
			try{
				progressDialog.dismiss();
			}catch(Exception e){
				
			}
			
			try{
				timer.cancel();
			}catch(Exception e){
				
			}
			
			finish();
		}
	};
	
	/**
	 * force is false on the first load and true after a successful cancel or approve. The list is
	 * cleared before the task starts, so new rows never join old ones.
	 */
	public final void loadConfirmList(boolean force){
		refreshing = force;
		
		progressDialog = AuthHelper.createCancelableProgressDialog(this, "승인 정보를 읽어오고 있습니다.", cancelListener);
		timer = AuthHelper.scheduleTimer(7, "승인 정보를 읽어오지 못했습니다.", timeoutHandler);
		
		items.clear();
		adapter.notifyDataSetChanged();
		
		// Only the latest load reaches dataHandler; a task still running from an earlier load is
		// ignored.
		final int load = ++loadCount;
		// The wrapper Handler is built on the calling thread, the main thread here, and calls
		// dataHandler.handleMessage directly on it. Returning true marks each message as handled.
		// This screen passes 0 as the task's last argument, where the list screen passes 1.
		DealListTask task = new DealListTask(appStatus.session, new Handler(msg -> {
			if(load == loadCount) dataHandler.handleMessage(msg);
			return true;
		}), context, 0);
		(new Thread(task)).start();
	}
	
	/**
	 * Offline, it shows an alert whose button closes the screen. If the user is not authorized it
	 * closes at once. In both cases items, adapter and listView stay null and no load starts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.agent_deal_confirm);
		
		// Kept so the load task, started from inside a handler, can still get this activity as its
		// context.
		context = this;
		
		if(!AuthHelper.isNetworkAvailable(this)){
			alertDialog = AuthHelper.createAlertDialogWithListener(this, "인터넷에 연결되어있지 않습니다.",
					false, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							finish();
						}
					});
		}
		else if(!((AppStatus) getApplicationContext()).authorized)
		{
			finish();
		}
		else{
			appStatus = (AppStatus)getApplicationContext();
			
			items = new ArrayList<AgencyItem>();
			adapter = new AgentDealCheckAdapter(this, R.layout.agent_deal_item, items);
			
			navButton0 = (ImageButton) findViewById(R.id.n0_btn);
			navButton1 = (ImageButton) findViewById(R.id.n1_btn);
			navButton3 = (ImageButton) findViewById(R.id.n3_btn);
			navButton4 = (ImageButton) findViewById(R.id.n4_btn);
			
			navButton0.setOnClickListener(this);
			navButton1.setOnClickListener(this);
			navButton3.setOnClickListener(this);
			navButton4.setOnClickListener(this);
			
			// Marks the current tab. A tap on it does nothing in onClick.
			navButton3.setSelected(true);
			
			backButton = (ImageButton) findViewById(R.id.back);
			backButton.setOnClickListener(this);
			
			requestButton = (ImageButton) findViewById(R.id.request);
			requestListButton = (ImageButton) findViewById(R.id.request_list);
			confirmButton = (ImageButton) findViewById(R.id.confirm);
			confirmListButton = (ImageButton) findViewById(R.id.confirm_list);
			requestCancelButton = (ImageButton) findViewById(R.id.request_cancel_btn);
			requestConfirmButton = (ImageButton) findViewById(R.id.request_confirm_btn);
			
			requestButton.setOnClickListener(this);
			requestListButton.setOnClickListener(this);
			confirmButton.setOnClickListener(this);
			confirmListButton.setOnClickListener(this);
			requestCancelButton.setOnClickListener(this);
			requestConfirmButton.setOnClickListener(this);
			
			confirmButton.setSelected(true);
			
			listView = (ListView) findViewById(R.id.list);
			listView.setAdapter(adapter);
			listView.setDivider(null);
			// Row selection is tracked through each item's checked flag in onItemClick, not
			// through the list view's checked positions.
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setOnItemClickListener(this);
			
			loadConfirmList(false);
		}
	}
	
	/**
	 * Flips the checked flag of the tapped row and redraws the visible rows.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		items.get(position).checked = !items.get(position).checked;
        
        listView.invalidateViews();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		((AppStatus)getApplicationContext()).activityState = -1;
	}
	
	/**
	 * Every target except the current tab and back opens a new screen and finishes this one. Only
	 * the n1 route adds CLEAR_TOP.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		
		switch(v.getId()) {
			case R.id.n0_btn:
				finish();
	             break;
	           
			case R.id.n1_btn:
				intent = new Intent(activity_AgentDealConfirm.this, activity_VisitAuth.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
	             break;
				
	          case R.id.n3_btn:
	           break;  
	           
			case R.id.n4_btn:
				intent = new Intent(activity_AgentDealConfirm.this, activity_menu.class);
				startActivity(intent);
				finish();
	             break;
	             
	         case R.id.back:
	        	finish();
	           break;
	           
	         case R.id.request:
	        	 intent = new Intent(activity_AgentDealConfirm.this, activity_AgentDeal.class);
					startActivity(intent);
					
					finish();
	           break;
	           
	         case R.id.request_list:
	        	 intent = new Intent(activity_AgentDealConfirm.this, activity_AgentDealList.class);
					startActivity(intent);
					
					finish();
	           break;
	         
	         case R.id.confirm_list:
	        	 intent = new Intent(activity_AgentDealConfirm.this, activity_AgentDealConfirmList.class);
					startActivity(intent);
					
					finish();
		       break;
		       
	         // Looks for the first checked row. If three rows exist and only index 2 is checked,
	         // the loop stops at 2 < 3 and the dialog opens. With none checked, or an empty list,
	         // i ends equal to the size and the no-selection alert shows instead.
	         case R.id.request_cancel_btn:
	        	 int i;
	        	 
	        	 for(i = 0; i < items.size(); ++i)
	        		 if(items.get(i).checked)
	        			 break;
	        	 
	        	 if(i < items.size()){
	        		 AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		        	 
		        	 builder.setTitle("알림");
		        	 // Not cancelable, so the user must answer yes or no.
		        	 builder.setCancelable(false);
		        	 builder.setMessage("취소하시겠습니까?");
		        	 builder.setPositiveButton("예", new AgentDealConfirmCancelListener(activity_AgentDealConfirm.this))
		        			.setNegativeButton("아니오", new AgentDealConfirmNoopListener(activity_AgentDealConfirm.this));
		        	 
		        	 // If show throws, alertDialog keeps the previous alert.
		        	 try{
			 			alertDialog = builder.show();
			 		}catch(Exception e){
			 			
			 		}
	        	 }else{
	        		 alertDialog = AuthHelper.createAlertDialog(this, "선택된 항목이 없습니다.", false);
	        	 }
	        	 
	        	 break;
	        	 
	         // Same selection check as for cancel. The "no" button here uses a different listener
	         // class from the cancel dialog's.
	         case R.id.request_confirm_btn:
	        	 int j;
	        	 
	        	 for(j = 0; j < items.size(); ++j)
	        		 if(items.get(j).checked)
	        			 break;
	        	 
	        	 if(j < items.size()){
	        		 AlertDialog.Builder builder2 = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		        	 
		        	 builder2.setTitle("알림");
		        	 builder2.setCancelable(false);
		        	 builder2.setMessage("승인하시겠습니까?");
		        	 builder2.setPositiveButton("예", new AgentDealApproveListener(activity_AgentDealConfirm.this))
		        			.setNegativeButton("아니오", new AgentDealConfirmDismissListener(activity_AgentDealConfirm.this));
		        	 
		        	 try{
			 			alertDialog = builder2.show();
			 		}catch(Exception e){
			 			
			 		}
	        	 }else{
	        		 alertDialog = AuthHelper.createAlertDialog(this, "선택된 항목이 없습니다.", false);
	        	 }
	        	 
	        	 break;
		}
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		
		// Redraws the rows on return; the list is not reloaded. listView is null when the screen
		// opened offline.
		if(listView != null)
			listView.invalidateViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}

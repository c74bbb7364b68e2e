/*
 * Shows the full deal approval list read-only, aside from ticking rows, and links to the other
 * deal screens. onCreate loads it once: a cancelable progress dialog, a 7-second timeout on
 * timeoutHandler, then a DealListTask on a new thread that posts each item to dataHandler and then
 * an end marker. Unlike the pending-approval screen, every item is kept and there is no reload,
 * refresh flag or load counter. The handlers and cancelListener share the alertDialog,
 * progressDialog and timer fields and close whichever are current, ignoring the exception a null
 * field throws.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import app.agency.AgentDealAdapter;
import app.agency.DealListTask;
import app.auth.AuthHelper;

import java.util.ArrayList;
import java.util.Timer;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

/**
 * The handlers are anonymous Handler subclasses created with the activity, so they run on the main
 * thread.
 */
@SuppressLint("HandlerLeak")
public class activity_AgentDealConfirmList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	public ImageButton navButton0, navButton1, navButton3, navButton4, backButton;
	public ImageButton requestButton, requestListButton, confirmButton, confirmListButton;
	public ListView listView;
	/**
	 * Filled by dataHandler in the order the task posts items, with no filtering.
	 */
	public ArrayList<AgencyItem> items;
	public AgentDealAdapter adapter;
	
	public AppStatus appStatus;
	public ProgressDialog progressDialog;
	/**
	 * Only the latest alert is held, so a new alert replaces the reference to the one before it.
	 */
	public AlertDialog alertDialog;
	public Timer timer;
	
	/**
	 * Called when the load times out. msg.obj must be the alert text as a String, shown after the
	 * other dialogs are closed.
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
			
			alertDialog = AuthHelper.createAlertDialog(activity_AgentDealConfirmList.this, (String)msg.obj, false);
		}
	};
	
	/**
	 * Messages with what 1 carry data; what 0 closes the dialogs and stops the timer without an
	 * alert, leaving any rows already received.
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
							
							// Shown on every empty result, since this screen never reloads, unless the
							// screen is closing.
							if(items.size() == 0 && !isFinishing())
								alertDialog = AuthHelper.createAlertDialogWithListener(activity_AgentDealConfirmList.this, "승인 리스트가 존재하지 않습니다.", false, new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which){
									}
								});
							
							break;
						
						case 1:
							// msg.obj must be an AgencyItem.
							AgencyItem item = (AgencyItem) msg.obj;
							
							items.add(item);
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
	 * Cancelling the progress dialog stops waiting and closes the screen.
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
	 * Offline, an alert's button closes the screen. If the user is not authorized it closes at
	 * once. In both cases listView stays null and nothing loads, which is why onRestart checks it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.agent_deal_confirm_list);
		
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
			adapter = new AgentDealAdapter(this, R.layout.agent_confirm_item, items);
			
			navButton0 = (ImageButton) findViewById(R.id.n0_btn);
			navButton1 = (ImageButton) findViewById(R.id.n1_btn);
			navButton3 = (ImageButton) findViewById(R.id.n3_btn);
			navButton4 = (ImageButton) findViewById(R.id.n4_btn);
			
			navButton0.setOnClickListener(this);
			navButton1.setOnClickListener(this);
			navButton3.setOnClickListener(this);
			navButton4.setOnClickListener(this);
			
			navButton3.setSelected(true);
			
			backButton = (ImageButton) findViewById(R.id.back);
			backButton.setOnClickListener(this);
			
			requestButton = (ImageButton) findViewById(R.id.request);
			requestListButton = (ImageButton) findViewById(R.id.request_list);
			confirmButton = (ImageButton) findViewById(R.id.confirm);
			confirmListButton = (ImageButton) findViewById(R.id.confirm_list);
			
			requestButton.setOnClickListener(this);
			requestListButton.setOnClickListener(this);
			confirmButton.setOnClickListener(this);
			confirmListButton.setOnClickListener(this);
			
			// Marks this screen's tab. confirm_list has no case in onClick, so tapping it does
			// nothing.
			confirmListButton.setSelected(true);
			
			listView = (ListView) findViewById(R.id.list);
			listView.setAdapter(adapter);
			listView.setDivider(null);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setOnItemClickListener(this);
			
			// The progress dialog and timer are set up before the task starts, so dataHandler
			// always has them to close when the list ends.
			progressDialog = AuthHelper.createCancelableProgressDialog(this, "승인 정보를 읽어오고 있습니다.", cancelListener);
			timer = AuthHelper.scheduleTimer(7, "승인 정보를 읽어오지 못했습니다.", timeoutHandler);
			
			items.clear();
			
			// The task gets dataHandler directly and runs on its own thread. This screen passes 1
			// as its last argument.
			DealListTask task = new DealListTask(appStatus.session, dataHandler, this, 1);
			(new Thread(task)).start();
		}
	}
	
	/**
	 * Flips the checked flag of the tapped row and redraws the visible rows. None of this screen's
	 * buttons act on the checked rows.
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
	 * Each destination except the current tab and back opens a new screen and finishes this one.
	 * The confirm button leads back to the pending-approval screen.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		
		switch(v.getId()) {
			case R.id.n0_btn:
				finish();
	             break;
	             
			case R.id.n1_btn:
				intent = new Intent(activity_AgentDealConfirmList.this, activity_VisitAuth.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
	             break;
				
	          case R.id.n3_btn:
	           break;
	           
			case R.id.n4_btn:
				intent = new Intent(activity_AgentDealConfirmList.this, activity_menu.class);
				startActivity(intent);
				finish();
	             break;
	             
	         case R.id.back:
	        	finish();
	           break;
	           
	         case R.id.request:
	        	 intent = new Intent(activity_AgentDealConfirmList.this, activity_AgentDeal.class);
					startActivity(intent);
					
					finish();
	           break;
	           
	         case R.id.request_list:
	        	 intent = new Intent(activity_AgentDealConfirmList.this, activity_AgentDealList.class);
					startActivity(intent);
					
					finish();
	           break;
	         
	         case R.id.confirm:
	        	 intent = new Intent(activity_AgentDealConfirmList.this, activity_AgentDealConfirm.class);
					startActivity(intent);
					
					finish();
		       break;
		}
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		
		// listView is null when the screen opened offline.
		if(listView != null)
			listView.invalidateViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}

/*
 * Lists the user's agencies with a check mark per row, deletes the checked ones and searches by
 * text. onCreate checks the network and AppStatus.authorized, builds the views and calls
 * loadAgents, which clears agents and starts an AgencyLoader thread posting to listHandler.
 * listHandler adds one AgencyItem per what 1, arg1 1 message, closes the loading dialog on arg1 0,
 * and on what 0 reports no results only after a search. Deleting runs an AgencySubmitTask over the
 * agent list and, on success, reloads the list. progressDialog and timer are shared by every load,
 * search and delete, and each handler stops them before showing its outcome.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import app.auth.AuthHelper;
import app.auth2.AgencyLoader;
import app.agency.AgencyCheckAdapter;
import app.agency.AgencyItem;
import app.agency.AgencySubmitTask;

import java.util.ArrayList;
import java.util.Timer;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

@SuppressLint("HandlerLeak") 
public class activity_MyAgent extends Activity implements OnClickListener, OnItemClickListener {
	public ImageButton navButton0;
 	public ImageButton navButton1;
	public ImageButton navButton3;
	public ImageButton navButton4;
	public ImageButton backButton;
	public ImageButton deleteButton;
	public ImageButton agentSearchButton;
	public ImageButton myAgentButton;	
	public ImageButton searchButton;
	
	public ListView	agentList;
	
	public AgencyCheckAdapter	agentAdapter;
	
	/**
	 * The adapter's backing list; it is cleared and refilled on each load or search, and each
	 * item's checked flag is toggled by taps and read by the delete button.
	 */
	public ArrayList<AgencyItem> agents;
	
	public EditText	searchText; 
	public ProgressDialog progressDialog;
	public Timer timer;
	public AppStatus appStatus;
	
	/**
	 * Loads without a search term, using the AgencyLoader constructor that takes no query text.
	 */
	public final void loadAgents(){
		progressDialog = AuthHelper.createCancelableProgressDialog(this, "대리점 정보를 읽어오고 있습니다.", cancelListener);
		timer = AuthHelper.scheduleTimer(7, "대리점 정보를 읽어오지 못했습니다.", errorHandler);
		
		// Clearing first makes a reload replace the list instead of appending duplicates.
		agents.clear();
		agentAdapter.notifyDataSetChanged();
		
		AgencyLoader loader = new AgencyLoader(appStatus.session, listHandler, this);
		new Thread(loader).start();
	}
	
	public Handler		errorHandler = new Handler(){
		public void handleMessage(Message msg){
			try{
				progressDialog.dismiss();
				timer.cancel();
			}catch(Exception e){
				
			}
			AuthHelper.createAlertDialog(activity_MyAgent.this, (String)msg.obj, false);	
		}
	};
	/**
	 * what 0 is a failed delete and keeps the current list with its check marks; what 1 reloads,
	 * so the deleted and checked entries are replaced by fresh items.
	 */
	public Handler		deleteHandler = new Handler(){
		public void handleMessage(Message msg){
			try{
				progressDialog.dismiss();
				timer.cancel();	
			}catch(Exception e){
				
			}
			agentList.invalidateViews();
			switch(msg.what){
			// 삭제에 실패했을 때
			case 0 :
				AuthHelper.createAlertDialog(activity_MyAgent.this, "삭제에 실패했습니다.", false);
				return;
			// 삭제를 성공했을 때
			case 1 :
				loadAgents();
				// loadAgents opens its own progress dialog and timeout before this alert is shown.
				AuthHelper.createAlertDialog(activity_MyAgent.this, "삭제에 성공했습니다.", false);
				return;
			}
		}
	};
	public OnCancelListener cancelListener = new OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			// Cancelling stops the timeout from posting to errorHandler once the screen is
			// closing.
			timer.cancel();
			finish();
		}
		
	};
	
	public Handler listHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0 :
			{
				try{
					progressDialog.dismiss();
					timer.cancel();	
				}catch(Exception e){
					
				}
				// An empty result after the initial load or an empty search stays silent, and no
				// dialog is shown while the screen is closing.
				if (!searchText.getText().toString().equals("") && !isFinishing()){
					AuthHelper.createAlertDialog(activity_MyAgent.this, "검색된 대리점이 없습니다.", false);
				}
				return;
			}
			// 아닐 경우 리스트를 받았을 경우
			case 1:
			{
				// arg1 1 adds and shows one item per message; arg1 0 marks the end and stops the
				// loading dialog and timeout.
				switch(msg.arg1){
				case 0 :
					agentList.invalidateViews();
					try{
					progressDialog.dismiss();
					timer.cancel();	
					}catch(Exception e){
						
					}
				return;
				case 1 :
					agents.add((AgencyItem)msg.obj);
					agentAdapter.notifyDataSetChanged();
				return;
				}
				return;
			}
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.my_agent);
	
		if (!AuthHelper.isNetworkAvailable(this)) {
			AuthHelper.createAlertDialogWithListener(this, "인터넷에 연결되어있지 않습니다.", 
					false, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity_MyAgent.this.finish();
						}
					});
		}else{
			// When unauthorized the screen finishes, and agents, agentAdapter and agentList stay
			// null.
			if(!((AppStatus)getApplicationContext()).authorized){
				finish();
			}else{
				appStatus = (AppStatus) getApplicationContext();
				agents = new ArrayList<AgencyItem>();
		
				agentAdapter = new AgencyCheckAdapter(this, R.layout.agent_item, agents);
						
				navButton0 = (ImageButton) findViewById(R.id.n0_btn);
				navButton1 = (ImageButton) findViewById(R.id.n1_btn);
				navButton3 = (ImageButton) findViewById(R.id.n3_btn);
				navButton4 = (ImageButton) findViewById(R.id.n4_btn);
		
				navButton0.setOnClickListener(this);
				navButton1.setOnClickListener(this);
				navButton3.setOnClickListener(this);
				navButton4.setOnClickListener(this);
				navButton4.setSelected(true);
		
				backButton = (ImageButton) findViewById(R.id.back);
				backButton.setOnClickListener(this);
		
				deleteButton = (ImageButton) findViewById(R.id.delete_btn);
				agentSearchButton = (ImageButton) findViewById(R.id.btn_agent_search);
				myAgentButton = (ImageButton) findViewById(R.id.btn_my_agent);
				searchButton = (ImageButton) findViewById(R.id.btn_search);
		
				deleteButton.setOnClickListener(this);
				agentSearchButton.setOnClickListener(this);
				myAgentButton.setOnClickListener(this);
				myAgentButton.setSelected(true);
				searchButton.setOnClickListener(this);
		
				searchText = (EditText) findViewById(R.id.agent_text);
				// Keeps the soft keyboard hidden when the screen opens.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		        
		        agentList = (ListView) findViewById(R.id.list);
		        agentList.setAdapter(agentAdapter);
		        agentList.setDivider(null);
		        // Multiple choice is set on the list, but onItemClick keeps the selection in each
		        // AgencyItem's checked flag.
		        agentList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		        agentList.setOnItemClickListener(this);
		        
		        loadAgents();
			}
		}
	}
	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		// n0 and back both simply finish, setting no result.
		case R.id.n0_btn:
		case R.id.back: {
			finish();
			break;
		}
		case R.id.delete_btn:{
			// Stops at the first checked item. For example, with 3 agents and none checked, the
			// index reaches 3, equals the size, and the "nothing selected" alert is shown instead
			// of a delete.
			int firstChecked = 0;
			while ((firstChecked < agents.size()) && (!agents.get(firstChecked).checked)) firstChecked++;
			if (firstChecked < agents.size()) {
				// If agents have any checked item, progress.
				AgencySubmitTask deleteTask =
					new AgencySubmitTask(appStatus.session, agents, deleteHandler, this);
				Thread deleteThread = new Thread(deleteTask);
				progressDialog = AuthHelper.createProgressDialog(this, "대리점 삭제 중입니다.");
				// The timeout for a delete uses the no-connection message.
				timer = AuthHelper.scheduleTimer(7, "인터넷에 연결되어있지 않습니다.", errorHandler);
				deleteThread.start();
			} else {
				AuthHelper.createAlertDialog(this, "선택된 대리점이 없습니다.", false);
			}
			break;
		}
		case R.id.n1_btn:{
			i = new Intent(activity_MyAgent.this, activity_VisitAuth.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			break;
		}
		case R.id.n3_btn:{
			// This dialog is left open here and is closed by onDestroy as the screen finishes.
			progressDialog = AuthHelper.createProgressDialog(this, "정보를 갱신하고 있습니다.");
			i = new Intent(activity_MyAgent.this, activity_AuthKey.class);
			startActivity(i);
			finish();
			break;
		}	
		case R.id.btn_agent_search:{
			i = new Intent(activity_MyAgent.this, activity_AgentRegist.class);
			startActivity(i);
			finish();
			break;
		}
		case R.id.btn_search:{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	       
            // Separate tries let the timer be cancelled even if the dismiss fails, so an earlier
            // load's timeout cannot post an error over this search.
            try{
            	progressDialog.dismiss();
            }catch(Exception e){
            
            }
            try{
            	timer.cancel();
            }catch(Exception e){
            
            }
			progressDialog = AuthHelper.createCancelableProgressDialog(this, "대리점 정보를 읽어오고 있습니다.", cancelListener);
			timer = AuthHelper.scheduleTimer(7, "대리점 정보를 읽어오지 못했습니다.", errorHandler);
	
			agents.clear();
			agentAdapter.notifyDataSetChanged();
			// The search text is sent as typed; an empty search that finds nothing shows no alert
			// because listHandler checks the same text.
			AgencyLoader loader = new AgencyLoader(appStatus.session, searchText.getText().toString(), listHandler, this);
			new Thread(loader).start();
			break;
		}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap flips only that row's flag; invalidateViews redraws the rows to show the new check
		// state.
		agents.get(position).checked = !agents.get(position).checked;
		agentList.invalidateViews();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		((AppStatus)getApplicationContext()).activityState = -1;
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		// 액티비티의 리스트를 리프레쉬해요 (오프라인으로 열렸으면 agentList 가 없어요)
		if (agentList != null) agentList.invalidateViews();
	}

	/** A progress dialog still open when the screen closes, such as n3's, closes with it. */
	@Override
	public void onDestroy(){
		try{ progressDialog.dismiss(); }catch(Exception e){ }
		super.onDestroy();
	}

	@Override
	public void onResume(){
		super.onResume();
	}
}

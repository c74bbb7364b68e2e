/*
 * Screen that shows the dealer's current key count from the shared session and sends button taps
 * on to other screens. onCreate first checks network availability and the application-wide
 * authorized flag, and stops early if either fails. Only after both checks pass does it poll the
 * mobile connection briefly and bind the views, so the view fields stay null on the early paths.
 * The AppStatus application object is shared state: its session supplies the count shown here, and
 * onStop writes its activityState. onClick passes the typed key count to the agent-selection
 * screen in buy or call mode, and closes this screen for most other targets.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.auth.AuthHelper;

import app.auth.cache.DealerInfo;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

@SuppressLint("HandlerLeak")
public class activity_AuthKey extends Activity implements View.OnClickListener {

	public AppStatus m_objStatus;
	public DealerInfo m_objDealerInfo;

	public EditText m_objKeyCount;
	public TextView m_objCurKeyCount;
	public ImageButton m_objBuyBtn;
	public ImageButton m_objCallBtn;
	public ImageButton m_objHistoryBtn;
	public ImageButton m_objAuthKeyBtn;
	
	public ImageButton n0Button;
	public ImageButton n1Button;
	public ImageButton n3Button;
	public ImageButton n4Button;
	public ImageButton m_objBackBtn;
	
	public AlertDialog m_objNetworkDialog;

	public activity_AuthKey()
	{
		new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_auth_key);
		// With no network, a dialog whose button finishes the activity is built, and onCreate
		// returns before any view or field is bound.
		if(!AuthHelper.isNetworkAvailable(this))
		{
			m_objNetworkDialog = AuthHelper.createAlertDialogWithListener(this,
				"인터넷에 연결되어있지 않습니다.", false,
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}
			);
			return;
		}
		AppStatus appStatus = (AppStatus) getApplicationContext();
		// The flag is read from the application object, which every activity shares, so an
		// unauthorized session closes this screen at once.
		if (false == appStatus.authorized)
		{
			finish();
			return;
		}
	
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Polls the mobile connection at most four times: the check runs with i at 0, 1, 2 and 3,
		// and the loop breaks after the check where i is 3. A check that succeeds still sleeps one
		// second, so a connection found on the first try costs one second. When getNetworkInfo
		// returns null, the NullPointerException skips the sleep, so a device with no mobile
		// network runs all four tries without waiting.
		boolean result = false;
		int i=0;

		// Wait a few seconds for the mobile connection to come up
		while (!result)
		{
			try
			{
				result = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
				Thread.sleep(1000);
			}

			catch(NullPointerException e)
			{
			}
			catch(InterruptedException e)
			{
			}

			if(i > 2)
				break;
			i++;
		}
		
		m_objStatus = (AppStatus) getApplicationContext();		
		m_objDealerInfo = m_objStatus.session;
		
		m_objCurKeyCount = (TextView) findViewById(R.id.confirm_key_count);
		// tokenCount is read from the cached session once here; onResume only calls super, so the
		// shown count is not refreshed on return to this screen.
		m_objCurKeyCount.setText(Integer.toString(m_objDealerInfo.tokenCount));

		n0Button = findViewById(R.id.n0_btn);
		n1Button = findViewById(R.id.n1_btn);
		n3Button = findViewById(R.id.n3_btn);
		n4Button = findViewById(R.id.n4_btn);
		n0Button.setOnClickListener(this);
		n1Button.setOnClickListener(this);
		n3Button.setOnClickListener(this);
		n4Button.setOnClickListener(this);
		// n3 starts selected. Its taps reach onClick but fall to the default case, which returns
		// without finishing.
		n3Button.setSelected(true);
	
		m_objBackBtn = (ImageButton)findViewById(R.id.back_confirm_key);
		m_objBackBtn.setOnClickListener(this);

		m_objBuyBtn = (ImageButton)findViewById(R.id.buy_btn);
		m_objBuyBtn.setOnClickListener(this);
		m_objCallBtn = (ImageButton)findViewById(R.id.call_btn);
		m_objCallBtn.setOnClickListener(this);
		m_objHistoryBtn = (ImageButton)findViewById(R.id.history_btn);
		m_objHistoryBtn.setOnClickListener(this);
		m_objAuthKeyBtn = (ImageButton)findViewById(R.id.authkey_btn);
		m_objAuthKeyBtn.setOnClickListener(this);
		
		m_objKeyCount = (EditText) findViewById(R.id.key_count);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		AppStatus appStatus = (AppStatus) getApplicationContext();
		// Runs whenever this screen stops, including when a screen started from onClick covers it.
		appStatus.activityState = -1;
	}

	@Override
	public void onClick(View v) {
		Intent intent;	
		// Cases that return keep this activity on the back stack. Cases that break fall through to
		// finish() below: back and n0 close the screen without opening another, while authkey, n1
		// and n4 replace it.
		switch(v.getId())
		{
		case R.id.back_confirm_key:
			break;
		case R.id.buy_btn:		    
			intent = new Intent(this, activity_SelectAgent.class);
			intent.putExtra("MODE", "BUY");
			// The key count is sent as the raw text of the field, unparsed, so an empty field
			// sends an empty string.
			intent.putExtra("KEY_COUNT", m_objKeyCount.getText().toString());
			startActivity(intent);
			return;
		case R.id.call_btn:
			intent = new Intent(this, activity_SelectAgent.class);
			intent.putExtra("MODE", "CALL");
			intent.putExtra("KEY_COUNT", m_objKeyCount.getText().toString());
			startActivity(intent);
			return;
		case R.id.history_btn:
			intent = new Intent(this, activity_history.class);
			startActivity(intent);
		 	return;		 	
		case R.id.authkey_btn:
			intent = new Intent(this, activity_deal.class);
			// If activity_deal is already in the task, the activities above it are cleared rather
			// than a second copy being stacked on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.n0_btn:
			break;
		case R.id.n1_btn:
			intent = new Intent(this, activity_VisitAuth.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;			 
		case R.id.n4_btn:
		    intent = new Intent(this, activity_menu.class);
		    startActivity(intent);
			break;
		default:
			return;
		}
		finish();
	}
}

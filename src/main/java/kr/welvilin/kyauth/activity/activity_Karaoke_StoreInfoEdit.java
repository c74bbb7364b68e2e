/*
 * Screen for editing a karaoke store. It needs the shop index, name, phone and address as intent
 * extras, fills the header from them, and asks the server for the store's full karaoke info
 * through ApiService. The request result goes to StoreInfoEditCallback and list events go to
 * StoreInfoEditListener through the adapter; both receive this activity. Without the extras the
 * screen shows a toast and closes. Without a network it shows a dialog whose OK button closes it.
 * Back and the complete button both just finish the activity.
 */
package kr.welvilin.kyauth.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.cache.DealerInfo;
import app.auth.api.ApiService;
import app.listeners.StoreInfoEditCallback;
import app.listeners.StoreInfoEditListener;
import app.listeners.StoreInfoEditFinishListener;
import app.auth2.StoreEditAdapter;

import common.text.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

public class activity_Karaoke_StoreInfoEdit extends Activity implements View.OnClickListener
{
	public static final int INT_ZERO 							= 0;

	public ImageButton 	m_objBackBtn;

	public TextView m_objShopTitle,
			m_objShopAddress;
	public RecyclerView 	m_objStoreList;
	public Button m_objComplete;
	public TextView m_objShopIdx;

	public ProgressDialog progressDialog;

	public AppStatus m_objStatus;
	public DealerInfo m_objDealerInfo;

	/**
	 * The four shop strings come from the intent extras in onCreate, and m_strErrorMsg is the text
	 * that showErrorDialog displays.
	 */
	public String m_strShopIdx,
			m_strShopName,
			m_strShopTel,
			m_strShopAddress,
			m_strResultCode,
			m_strErrorMsg;

	public ApiService apiService;
	public StoreEditAdapter m_objStoreEditAdapter;
	
	/**
	 * Shows m_strErrorMsg in an error dialog, so that field must be set before the call. The OK
	 * button is handled by StoreInfoEditFinishListener.
	 */
	public static void showErrorDialog(activity_Karaoke_StoreInfoEdit _Activity)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_Activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		alertDialogBuilder.setMessage(_Activity.m_strErrorMsg);
		alertDialogBuilder.setPositiveButton(_Activity.getString(R.string.str_ok), new StoreInfoEditFinishListener(_Activity));
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setIcon(R.drawable.ic);
		alertDialog.setTitle(_Activity.getString(R.string.dlg_title_error));
		alertDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_karaoke_store_info_edit);

		m_objStatus = (AppStatus) getApplicationContext();
		m_objDealerInfo = m_objStatus.session;

		boolean bInit = false;

		// All four extras must be present. If any one is missing, bInit stays false, and the else
		// branch shows an "invalid access" toast and finishes without binding any views.
		if(getIntent().hasExtra("KEY_SHOP_IDX") && getIntent().hasExtra("KEY_SHOP_NAME") && getIntent().hasExtra("KEY_SHOP_TEL") && getIntent().hasExtra("KEY_SHOP_ADDRESS"))
		{
			m_strShopIdx = getIntent().getStringExtra("KEY_SHOP_IDX");
			m_strShopName = getIntent().getStringExtra("KEY_SHOP_NAME");
			m_strShopTel = getIntent().getStringExtra("KEY_SHOP_TEL");
			m_strShopAddress = getIntent().getStringExtra("KEY_SHOP_ADDRESS");

			bInit = true;
		}

		if(bInit == true)
		{
			m_objBackBtn = (ImageButton)findViewById(R.id.ksedit_back_ib);
			m_objShopTitle = (TextView)findViewById(R.id.ksedit_title_tv);
			m_objShopAddress = (TextView)findViewById(R.id.ksedit_store_name_tv);
			m_objStoreList = (RecyclerView)findViewById(R.id.ksedit_list_rcv);
			m_objComplete = (Button)findViewById(R.id.ksedit_complete_btn);
			m_objShopIdx = (TextView)findViewById(R.id.ksedit_description_tv);

			m_objBackBtn.setOnClickListener(this);
			m_objComplete.setOnClickListener(this);

			// str_store_title is a format string filled with the shop name first and the phone
			// number second.
			m_objShopTitle.setText(getString(R.string.str_store_title, m_strShopName, m_strShopTel));
			m_objShopAddress.setText(m_strShopAddress);
			m_objShopIdx.setText(StringUtil.createBuilder("Shop Idx: ").append(m_strShopIdx).toString());

			m_objStoreEditAdapter = new StoreEditAdapter(new StoreInfoEditListener(this));

			LinearLayoutManager objLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

			m_objStoreList.setLayoutManager(objLayoutManager);
			m_objStoreList.setAdapter(m_objStoreEditAdapter);

			// The adapter and layout manager are set before this check, so the list is attached
			// even when no request is sent.
			if(isNetworkAvailable() == true)
			{
				// The progress dialog is shown before the request is queued, and nothing in this
				// class dismisses it. The callback receives this activity, whose progressDialog
				// field is public.
				progressDialog = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
				progressDialog.setMessage(getString(R.string.str_get_store_info));
				progressDialog.show();

				final String strToken = m_objStatus.getToken();

				apiService = m_objStatus.manager;

				// The query holds the shop index from the extras and the current user's id. The
				// first argument to getKaraokeInfoAll is "Bearer " followed by the token.
				Map<String, String> mapQuery = new HashMap<String, String>();
				mapQuery.put("user_shop_idx", m_strShopIdx);
				mapQuery.put("userCode", m_objStatus.getMyId());

				final ArrayList args = new ArrayList();

				// The result comes back through StoreInfoEditCallback rather than as a return
				// value, so onCreate ends with the progress dialog still showing.
				apiService.getKaraokeInfoAll("Bearer "+strToken, mapQuery).enqueue(new StoreInfoEditCallback(this,  args));
			}
			else
			{
				showNetworkErrorDialog();
			}
		}
		else
		{
			Toast.makeText(this, "잘못된 접근 방식 입니다.", Toast.LENGTH_SHORT).show();

			finish();
		}
	}

	/**
	 * Returns true when Wi-Fi or mobile is both available and connected or connecting. Example:
	 * Wi-Fi available but disconnected, with mobile available and connecting, gives false || true,
	 * so the result is true. With no mobile radio, objMobileInfo is null, both mobile flags are
	 * false, and Wi-Fi alone decides.
	 */
	public final boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// A device without a mobile radio has no mobile network info.
		NetworkInfo objMobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean bMobileConnect = objMobileInfo != null && objMobileInfo.isAvailable();
		boolean bMobileConnectChk = objMobileInfo != null && objMobileInfo.isConnectedOrConnecting();

		boolean bWifiConnect = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable();
		boolean bWifiConnectChk = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

		return (bWifiConnect && bWifiConnectChk) || (bMobileConnect && bMobileConnectChk) ? true : false;
	}

	public final void showNetworkErrorDialog()
	{
		// OK finishes the activity, so after a failed check the screen offers no way to retry.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity_Karaoke_StoreInfoEdit.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		builder.setMessage(getString(R.string.dlg_str_checkyour_internet));
		builder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				activity_Karaoke_StoreInfoEdit.this.finish();
			}
		});

		AlertDialog networkDialog = builder.create();
		networkDialog.setIcon(R.drawable.ic);
		networkDialog.setTitle(getString(R.string.title_chk_internet));
		networkDialog.show();
	}

	@Override
	public void onClick(View v)
	{
		// Complete finishes the same way as back. This method sends nothing to the server.
		switch(v.getId())
		{
			case R.id.ksedit_back_ib:
			case R.id.ksedit_complete_btn:
				finish();

				break;
		}
	}
}

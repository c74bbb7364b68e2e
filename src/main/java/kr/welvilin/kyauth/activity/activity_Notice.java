/*
 * Shows a vertical list of released notices and a separate detail area for one notice, and back
 * closes an open detail area before it leaves the screen. Views are public fields, and the
 * activity itself is passed to the close, item and download listeners, so they can reach the list,
 * adapter and detail views. The download request sends the stored token as a Bearer value and the
 * saved userPk, or an empty string when none is stored, and it completes asynchronously.
 */
package kr.welvilin.kyauth.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.auth2.NoticeAdapter;
import app.listeners.NoticeAdapterListener;
import app.listeners.NoticeCloseListener;
import app.listeners.NoticeListCallback;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

public class activity_Notice extends Activity {

	// 공지 리스트 목록
	public RecyclerView recyclerView;

	public NoticeAdapter adapter;

	public LinearLayout detailLayout;
	public NestedScrollView detailScroll;

	public TextView detailTitle;
	public TextView detailContent;

	public ImageButton backButton;

	public AppStatus appStatus;

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);

		setContentView(R.layout.activity_notice);

		appStatus = (AppStatus) this.getApplicationContext();

		detailLayout = (LinearLayout) findViewById(R.id.notice_detail_ll);
		detailScroll = (NestedScrollView) findViewById(R.id.notice_detail_sl);

		detailTitle = (TextView) findViewById(R.id.notice_detail_title_tv);
		detailContent = (TextView) findViewById(R.id.notice_detail_content_tv);

		recyclerView = (RecyclerView) findViewById(R.id.notice_list_rcv);

		backButton = (ImageButton) findViewById(R.id.notice_back_ib);
		backButton.setOnClickListener(new NoticeCloseListener(this));

		// The item listener gets this activity, which gives it access to the detail views declared
		// above.
		adapter = new NoticeAdapter(new NoticeAdapterListener(this));

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setAdapter(adapter);

		// 데이터 다운로드

		appStatus.manager.getReleasedNotices("Bearer " + appStatus.getToken(), appStatus.preferences.getString("userPk", ""))
				.enqueue(new NoticeListCallback(this));

	}


	@Override
	public void onBackPressed() {
		// While the detail area shows, back brings the list back instead of closing, and all three
		// visibilities are reset so the list and detail never show together.
		if (detailLayout.getVisibility() == View.VISIBLE) {
			detailLayout.setVisibility(View.GONE);
			detailScroll.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}


	}

}

package app.auth2;

import android.view.View;

import app.listeners.NoticeAdapterListener;

import kr.welvilin.kyauth.Retrofit.NoticeModel;

public class NoticeClickListener implements View.OnClickListener {

    public final NoticeAdapter adapter;
    public final NoticeModel notice;

    public NoticeClickListener(NoticeAdapter adapter, NoticeModel notice) {
        this.adapter = adapter;
        this.notice = notice;
    }

    @Override
    public void onClick(View view) {
        NoticeAdapterListener adapterListener = (NoticeAdapterListener) adapter.listener;
        adapterListener.host.noticeListView.setVisibility(View.INVISIBLE);
        adapterListener.host.noticeDetailView.setVisibility(View.VISIBLE);
        adapterListener.host.noticeBackView.setVisibility(View.VISIBLE);
        adapterListener.host.noticeTitleView.setText(notice.getTitle());
        adapterListener.host.noticeContentView.setText(notice.getContent());
    }
}

/*
 * Switches the notice screen from the list to the detail view when a row is clicked. It hides the
 * recycler view, shows the detail layout and scroll view, and fills in the clicked notice's title
 * and content.
 */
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
        // The adapter's listener must be a NoticeAdapterListener whose notice field is set; any
        // other NoticeListener makes this cast throw.
        NoticeAdapterListener adapterListener = (NoticeAdapterListener) adapter.listener;
        adapterListener.notice.recyclerView.setVisibility(View.INVISIBLE);
        adapterListener.notice.detailLayout.setVisibility(View.VISIBLE);
        adapterListener.notice.detailScroll.setVisibility(View.VISIBLE);
        adapterListener.notice.detailTitle.setText(notice.getTitle());
        adapterListener.notice.detailContent.setText(notice.getContent());
    }
}

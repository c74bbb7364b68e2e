/*
 * Click listener that closes the notice screen by calling finish() on the activity it was given.
 */
package app.listeners;

import android.view.View;

import kr.welvilin.kyauth.activity.activity_Notice;

public class NoticeCloseListener implements View.OnClickListener {
    public final activity_Notice notice;

    public NoticeCloseListener(final activity_Notice activity) {
        this.notice = activity;
    }

    @Override
    public void onClick(View v) {
        notice.finish();
    }
}

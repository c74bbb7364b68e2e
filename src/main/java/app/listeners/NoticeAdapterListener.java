/*
 * Holds the notice activity as the NoticeAdapter's listener; no listener methods are overridden
 * here.
 */
package app.listeners;

import kr.welvilin.kyauth.activity.activity_Notice;

import app.auth2.NoticeAdapter;

public class NoticeAdapterListener implements NoticeAdapter.NoticeListener {
    public final activity_Notice notice;

    public NoticeAdapterListener(final activity_Notice activity) {
        this.notice = activity;
    }
}

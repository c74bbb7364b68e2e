/*
 * Confirm-button handler for a notice popup. If the paired no-again button is selected, it appends
 * the notice ID to the blockNoticeIds preference, so later notice lists skip that notice. In
 * either case the popup is then dismissed.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.Retrofit.NoticeModel;
import kr.welvilin.kyauth.activity.activity_main;

public class NoticeDismissClickListener implements View.OnClickListener {
    public final activity_main activity;
    public final ImageButton button;
    public final NoticeModel model;
    public final PopupWindow window;

    public NoticeDismissClickListener(final activity_main activity, final ImageButton button, final NoticeModel model, final PopupWindow window) {
        this.activity = activity;
        this.button = button;
        this.model = model;
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        if (button.isSelected()) {
            final AppStatus appStatus = activity.appStatus;
            final String id = model.getNoticeId();
            final String oldIds = appStatus.preferences.getString("blockNoticeIds", "");
            // Each ID is followed by a comma: an empty value plus ID 7 gives "7,", and a later ID
            // 9 gives "7,9,".
            String newIds = oldIds + id + ",";

            SharedPreferences.Editor editor = appStatus.preferences.edit();
            editor.putString("blockNoticeIds", newIds);
            editor.apply();
        }

        window.dismiss();
    }
}

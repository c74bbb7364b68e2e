/*
 * Turns a successful notice-list reply into popups on the main activity. Each notice with a
 * non-empty title and content, whose ID is not in the comma-separated blockNoticeIds preference,
 * gets its own full-screen PopupWindow. The popup's no-again button flips its selected state
 * through ToggleSelectedClickListener. Its confirm button hands that button, the notice and the
 * popup to NoticeDismissClickListener, which may add the ID to the preference and then closes the
 * popup. An unsuccessful, empty or failed reply shows nothing.
 */
package app.listeners;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import okhttp3.ResponseBody;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.Retrofit.NoticeModel;
import kr.welvilin.kyauth.activity.activity_main;

public class MainNoticeCallback implements Callback<List<NoticeModel>> {
    public final activity_main activity;

    public MainNoticeCallback(final activity_main activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<List<NoticeModel>> call, Response<List<NoticeModel>> response) {
        final List<NoticeModel> body;

        // The network call was a success and we got a response
        if (response.isSuccessful() && (body = response.body()) != null) {
            for (final NoticeModel model : body) {
                // Notices with a null or empty title or body are skipped, so no blank popup is
                // shown.
                if (model.getTitle() == null || model.getTitle().isEmpty()) {
                    continue;
                }

                if (model.getContent() == null || model.getContent().isEmpty()) {
                    continue;
                }

                final String noticeId = model.getNoticeId();

                final AppStatus appStatus = activity.appStatus;
                final ArrayList<String> blockedIds = new ArrayList<>();
                // The preference is read afresh for each notice. A stored value of "7,9," splits
                // into ["7", "9"], because split drops the trailing empty string.
                final String blockedIdString = appStatus.preferences.getString("blockNoticeIds", "");
                if (blockedIdString != null && !blockedIdString.isEmpty()) {
                    blockedIds.addAll(Arrays.asList(blockedIdString.split(",")));
                }

                if (blockedIds.contains(noticeId)) {
                    continue;
                }

                // The inflater is created once and cached on the activity for later notices and
                // later calls.
                if (activity.layoutInflater == null) {
                    activity.layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                final PopupWindow popupWindow = new PopupWindow();
                final View popupWindowView = activity.layoutInflater.inflate(R.layout.popup_layout, null);

                popupWindow.setContentView(popupWindowView);
                // Both dimensions set to MATCH_PARENT make the popup cover the window. With
                // outside touches off, taps outside do not close it, so the confirm button closes
                // it.
                popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(false);

                final TextView popupTitle = popupWindowView.findViewById(R.id.popup_title_tv);
                final TextView popupDate = popupWindowView.findViewById(R.id.popup_date_tv);
                final TextView popupContent = popupWindowView.findViewById(R.id.popup_content_tv);
                final ImageButton noAgainButton = popupWindowView.findViewById(R.id.popup_no_again_ib);
                final ImageButton confirmButton = popupWindowView.findViewById(R.id.popup_confirm_ib);

                popupTitle.setText(model.getTitle());
                popupDate.setText("(" + model.getCreatedAtWithForm() + ")");
                popupContent.setText(model.getContent());
                noAgainButton.setOnClickListener(new ToggleSelectedClickListener(activity, noAgainButton));
                confirmButton.setOnClickListener(new NoticeDismissClickListener(activity, noAgainButton, model, popupWindow));

                // showAtLocation uses the logo view only to find its window. When several notices
                // pass the filters, each popup is placed at the top, one over the other.
                popupWindow.showAtLocation(activity.logoImageView, Gravity.TOP, 0, 0);
            }
        }
    }

    @Override
    public void onFailure(Call<List<NoticeModel>> call, Throwable t) {
        // there was a network problem or unexpected error

        t.getMessage();
    }
}

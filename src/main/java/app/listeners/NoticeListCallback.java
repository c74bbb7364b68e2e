/*
 * Fills the notice screen's adapter from a notice-list reply, sorted newest first, and replaces
 * whatever the adapter showed before. A network failure shows a connection-failure toast, while an
 * unsuccessful or empty reply leaves the list unchanged.
 */
package app.listeners;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import okhttp3.ResponseBody;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.Retrofit.NoticeModel;
import kr.welvilin.kyauth.activity.activity_Notice;

import app.auth2.NoticeAdapter;

public class NoticeListCallback implements Callback<List<NoticeModel>> {
    public final activity_Notice notice;

    public NoticeListCallback(final activity_Notice activity) {
        notice = activity;
    }

    @Override
    public void onResponse(Call<List<NoticeModel>> call, Response<List<NoticeModel>> response) {
        final List<NoticeModel> body;

        // The network call was a success and we got a response
        if (response.isSuccessful() && (body = response.body()) != null) {
            Collections.sort(body, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    final NoticeModel n1 = (NoticeModel) o1;
                    final NoticeModel n2 = (NoticeModel) o2;

                    // Notices without a createdAt sort first. Otherwise the order is reversed by
                    // calling n2.compareTo(n1): if a is older than b, compare(a, b) is positive
                    // and b comes first.
                    return n1.getCreatedAt() == null ? n2.getCreatedAt() == null ? 0 : -1 : n2.getCreatedAt() == null ? 1 : n2.getCreatedAt().compareTo(n1.getCreatedAt());
                }
            });

            final NoticeAdapter adapter = notice.adapter;

            // The adapter's own list is cleared and refilled in place, and then
            // notifyDataSetChanged redraws it.
            adapter.notices.clear();
            adapter.notices.addAll(body);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFailure(Call<List<NoticeModel>> call, Throwable t) {
        // there was a network problem or unexpected error

        t.getMessage();
        Toast.makeText(notice, R.string.server_connection_fail, Toast.LENGTH_SHORT).show();
    }
}

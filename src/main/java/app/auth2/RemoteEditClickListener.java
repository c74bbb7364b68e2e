/*
 * Sends a row's new visibility to the server when its checkbox is clicked. It reaches the activity
 * through the adapter's RemoteEditListener and uses it for the network check, progress dialog, API
 * service and ids. Nothing happens when the adapter has no listener.
 */
package app.auth2;

import android.app.ProgressDialog;
import android.view.View;

import java.util.HashMap;

import app.karaoke.data.KaraokeInfo;
import app.listeners.RemoteControlEditResponseCallback;
import app.listeners.RemoteEditListener;
import okhttp3.ResponseBody;
import retrofit2.Call;

public class RemoteEditClickListener implements View.OnClickListener {
    public final RemoteEditAdapter adapter;
    public final KaraokeInfo item;
    public final RemoteEditAdapter.RemoteEditHolder holder;

    public RemoteEditClickListener(RemoteEditAdapter adapter, KaraokeInfo item, RemoteEditAdapter.RemoteEditHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        RemoteEditAdapter.RemoteEditCallback listener = adapter.listener;
        if (null != listener) {
            String shopIndex = item.index;
            // A CheckBox toggles before its click listener runs, so isChecked is already the new
            // state. Leaving the box checked gives user_gubn "1", and leaving it unchecked gives
            // "0".
            boolean visible = !holder.checkBox.isChecked();
            RemoteEditListener l = (RemoteEditListener) listener;
            if (l.activity.isNetworkAvailable()) {
                l.activity.progressDialog.setMessage("목록을 수정하고 있습니다...");
                ProgressDialog progressDialog = l.activity.progressDialog;
                if (null != progressDialog) {
                    progressDialog.show();
                }

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("userCode", l.activity.appStatus.getMyId());
                params.put("user_dealer_id", l.activity.dealerId);
                params.put("user_gubn", (visible ? "0" : "1"));
                params.put("cmdshop_idx", shopIndex);

                Call<ResponseBody> call = l.activity.apiService.postKaraokeListAll(
                        "Bearer " + l.activity.appStatus.getToken(), params);
                // RemoteControlEditResponseCallback handles the reply, and this method does not
                // touch the row or the checkbox again.
                call.enqueue(new RemoteControlEditResponseCallback(l.activity));
            } else {
                // When offline, no request is sent and the checkbox keeps its toggled state.
                l.activity.showOfflineDialog();
            }
        }
    }
}

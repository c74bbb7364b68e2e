/*
 * Sends a shop serial's new visibility to the server when its row checkbox is clicked, working
 * through the activity held by the adapter's StoreInfoEditListener.
 */
package app.auth2;

import android.app.ProgressDialog;
import android.view.View;

import java.util.HashMap;

import app.karaoke.data.ShopAuthRecord;
import app.listeners.StoreInfoEditListener;
import app.listeners.StoreInfoEditResultCallback;
import okhttp3.ResponseBody;
import retrofit2.Call;

public class StoreEditClickListener implements View.OnClickListener {
    public final StoreEditAdapter adapter;
    public final ShopAuthRecord item;
    public final StoreEditAdapter.StoreEditHolder holder;

    public StoreEditClickListener(StoreEditAdapter adapter, ShopAuthRecord item, StoreEditAdapter.StoreEditHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        StoreEditAdapter.StoreEditCallback listener = adapter.listener;
        if (null != listener) {
            String serial = item.serial;
            // isChecked already holds the toggled state. A click that leaves the box checked sends
            // user_gubn "1", and one that leaves it unchecked sends "0".
            boolean visible = !holder.checkBox.isChecked();
            StoreInfoEditListener l = (StoreInfoEditListener) listener;
            if (l.edit.isNetworkAvailable()) {
                // The progress dialog is created on first use and stored on the activity, so later
                // clicks reuse it.
                if (l.edit.progressDialog == null) {
                    l.edit.progressDialog = new ProgressDialog(l.edit, android.R.style.Theme_DeviceDefault_Light_Dialog);
                }
                l.edit.progressDialog.setMessage("목록을 수정하고 있습니다...");

                l.edit.progressDialog.show();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("userCode", l.edit.m_objStatus.getMyId());
                params.put("user_gubn", (visible ? "0" : "1"));
                params.put("user_shop_serial", serial);
                Call<ResponseBody> call = l.edit.apiService.postKaraokeInfoAll(
                        "Bearer " + l.edit.m_objStatus.getToken(), params);
                // StoreInfoEditResultCallback handles the reply. When offline, no request is sent
                // and the error dialog is shown instead.
                call.enqueue(new StoreInfoEditResultCallback(l.edit));
            } else {
                l.edit.showNetworkErrorDialog();
            }
        }
    }
}

/*
 * Handles the loginLocal reply requested by handleAuthResponse when no token is stored. A 2xx
 * response with a body has its uid and token saved under myId and token in the package-named
 * preferences, and the handler then gets what 0. If the body cannot be read or parsed, the handler
 * gets what 2. A non-2xx status or a transport failure sends no message at all, so the caller must
 * not wait on one in those cases.
 */
package app.auth2;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import okhttp3.ResponseBody;
import android.content.SharedPreferences;
import android.os.Message;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponseCallback implements Callback<ResponseBody> {

    public final AuthManager owner;

    public TokenResponseCallback(AuthManager authManager) {
        this.owner = authManager;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Non-2xx replies fall through without any handler message.
        if (response.isSuccessful() && response.body() != null) {
            SharedPreferences pref = owner.context.getSharedPreferences(owner.context.getPackageName(), owner.context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = pref.edit();

            try {
                String resStr = response.body().string();

                JSONObject jsonObject = new JSONObject(resStr);
                String id = jsonObject.getString("uid");
                String token = jsonObject.getString("token");
                prefEditor.putString("myId", id);
                prefEditor.putString("token", token);
                prefEditor.apply();

                if (owner.handler != null){
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = 0;
                    msg.arg2 = 0;
                    owner.handler.sendMessage(msg);
                }

            } catch (IOException e) {
                e.printStackTrace();
                if (owner.handler != null) owner.handler.sendEmptyMessage(2);
            } catch (JSONException e) {
                e.printStackTrace();
                if (owner.handler != null) owner.handler.sendEmptyMessage(2);
            }
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // The failure is only logged; the handler is not told.
        t.printStackTrace();
    }
}

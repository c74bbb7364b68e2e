/*
 * Retrofit callback for the check-user request that hands the status and body to
 * AuthManager.handleAuthResponse. A transport failure sends what 2 to the handler when one is set.
 */
package app.auth2;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import okhttp3.ResponseBody;
import android.os.Message;

import java.io.IOException;

public class AuthResponseCallback implements Callback<ResponseBody> {

    public final AuthManager owner;

    public AuthResponseCallback(AuthManager owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        t.getMessage();
        t.printStackTrace();
        if(owner.handler != null) {
            Message msg = new Message();
            msg.what = 2;
            owner.handler.sendMessage(msg);
        }
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        int code = response.code();
        if(code > 0) {
            try {
                // Only a 200 body is read, because handleAuthResponse parses text only on 200. If
                // reading the body throws IOException, it is logged and no message is sent.
                if(code == 200) {
                    String resStr = response.body().string();
                    AuthManager.handleAuthResponse(owner, response.code(), resStr);
                } else {
                    AuthManager.handleAuthResponse(owner, code, "");
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
}

package app.auth2;

import android.content.SharedPreferences;
import android.os.Message;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponseCallback implements h.d_2<e.f0> {

    public final AuthManager owner;

    public TokenResponseCallback(AuthManager authManager) {
        this.owner = authManager;
    }

    @Override
    public void b(h.b_2<e.f0> call, h.n<e.f0> response) {
        if (response.b() && response.b != null) {
            SharedPreferences pref = owner.context.getSharedPreferences(owner.context.getPackageName(), owner.context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = pref.edit();

            try {
                String resStr = response.b.v();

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
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void a(h.b_2<e.f0> call, Throwable t) {
        t.printStackTrace();
    }
}

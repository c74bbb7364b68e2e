package app.auth2;

import android.os.Message;

import java.io.IOException;

public class AuthResponseCallback implements h.d_2<e.f0> {

    public final AuthManager owner;

    public AuthResponseCallback(AuthManager owner) {
        this.owner = owner;
    }

    @Override
    public void a(h.b_2<e.f0> call, Throwable t) {
        t.getMessage();
        t.printStackTrace();
        if(owner.handler != null) {
            Message msg = new Message();
            msg.what = 2;
            owner.handler.sendMessage(msg);
        }
    }

    @Override
    public void b(h.b_2<e.f0> call, h.n<e.f0> response) {
        int code = response.a.c_3;
        if(code > 0) {
            try {
                if(code == 200) {
                    String resStr = response.b.v();
                    AuthManager.handleAuthResponse(owner, response.a.c_3, resStr);
                } else {
                    AuthManager.handleAuthResponse(owner, code, "");
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
}

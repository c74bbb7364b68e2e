/*
 * When the timer fires, sends the login activity's resultHandler a Message with arg1 0 and a
 * Korean login-failure text as obj.
 */
package app.listeners;

import android.os.Message;

import java.util.TimerTask;

import kr.welvilin.kyauth.activity.activity_Login;

public class LoginFailureTask extends TimerTask {
    public final activity_Login login;

    public LoginFailureTask(final activity_Login activity) {
        this.login = activity;
    }

    @Override
    public void run() {
        Message msg = new Message();
        msg.arg1 = 0;
        msg.obj = "로그인하는데 실패했습니다.\n다시 시도해주세요.";
        login.resultHandler.sendMessage(msg);
    }
}

/*
 * When the Timer fires, sends the handler one message with the stored string as obj and arg1 set
 * to 0; what keeps its default of 0.
 */
package app.auth2;

import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

public class MessageTimerTask extends TimerTask {

	public final String message;
	public final Handler handler;

	public MessageTimerTask(String message, Handler handler) {
		this.message = message;
		this.handler = handler;
	}

	@Override
	public void run() {
		Message msg = new Message();
		msg.arg1 = 0;
		msg.obj = this.message;
		handler.sendMessage(msg);
	}
}

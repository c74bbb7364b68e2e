/*
 * Dismisses the error dialog raised for statuses 335, 337 and 421 and sends what 1 to the handler
 * when one exists; the request itself is not reissued.
 */
package app.auth2;

import android.content.DialogInterface;
import android.os.Message;

public class ErrorRetryClickListener implements DialogInterface.OnClickListener {

    public final AuthManager owner;

    public ErrorRetryClickListener(AuthManager authManager) {
        this.owner = authManager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (owner.handler != null) {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = 0;
            msg.arg2 = 0;
            owner.handler.sendMessage(msg);
        }
    }
}

/*
 * Handles the exit button of the unregistered-device dialog shown for statuses 331 to 333 and 336:
 * it dismisses the dialog and ends the whole process with System.exit(0).
 */
package app.auth2;

import android.content.DialogInterface;
import android.os.Message;

public class ExitClickListener implements DialogInterface.OnClickListener {

    public final AuthManager owner;

    public ExitClickListener(AuthManager authManager) {
        this.owner = authManager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        System.exit(0);

        if (owner.handler != null) {
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = 0;
            msg.arg2 = 0;
            owner.handler.sendMessage(msg);
        }
    }
}

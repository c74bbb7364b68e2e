/*
 * Dialog click listener that ignores every click, whatever the button.
 */
package app.auth2;

import android.content.DialogInterface;

public class NoOpDialogListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //do nothing
    }
}

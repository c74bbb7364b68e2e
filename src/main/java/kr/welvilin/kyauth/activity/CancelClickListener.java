/*
 * Handles the cancel button of the level dialog opened by AuthClickListener: it clears the row's
 * check flag, redraws the list so the checkbox shows that, and closes the dialog.
 */
package kr.welvilin.kyauth.activity;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public final AuthClickListener authListener;
    public CancelClickListener(AuthClickListener authListener) {
        this.authListener = authListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        authListener.adapter.outerActivity().adapter.setChecked(authListener.position, false);
        authListener.adapter.outerActivity().adapter.notifyDataSetChanged();
        dialog.dismiss();
    }
}

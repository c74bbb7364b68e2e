/*
 * Calls finish on the remote control edit activity when the view this listener is attached to is
 * clicked.
 */
package app.listeners;

import android.view.View;

import kr.welvilin.kyauth.activity.activity_RemoteControlEdit;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public class RemoteControlEditCloseListener implements View.OnClickListener {
    private final activity_RemoteControlEdit activity;

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}

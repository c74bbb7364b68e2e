/*
 * Holds the edit activity as a RemoteEditAdapter.RemoteEditCallback implementation, declaring
 * nothing beyond its constructor.
 */
package app.listeners;

import app.auth2.RemoteEditAdapter;
import kr.welvilin.kyauth.activity.activity_RemoteControlEdit;

public class RemoteEditListener
        implements RemoteEditAdapter.RemoteEditCallback {
    public final activity_RemoteControlEdit activity;

    public RemoteEditListener(activity_RemoteControlEdit theActivity) {
        activity = theActivity;
    }
}

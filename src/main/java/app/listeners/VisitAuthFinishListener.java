/*
 * Ends the visit auth activity with finish on any dialog button press; the dialog argument is not
 * used.
 */
package app.listeners;

import android.content.DialogInterface;

import kr.welvilin.kyauth.activity.activity_VisitAuth;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public class VisitAuthFinishListener implements DialogInterface.OnClickListener {

    private final activity_VisitAuth auth;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        auth.finish();
    }
}

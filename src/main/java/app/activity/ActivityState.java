/*
 * Pairs an activity with its application object cast to AppStatus; construction throws
 * ClassCastException if the application is another class.
 */
package app.activity;

import android.app.Activity;

import app.auth.cache.DealerInfo;

import kr.welvilin.kyauth.AppStatus;

public class ActivityState {
    public Activity activity = null;
    public AppStatus appStatus;

    public ActivityState(Activity activity) {
        this.activity = activity;
        this.appStatus = (AppStatus) activity.getApplicationContext();
        DealerInfo dealerInfo = appStatus.dealerInfo;
    }
}

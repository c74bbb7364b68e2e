/*
 * One app-wide mutable activity list, shared as an implicitly static, final interface constant.
 */
package app.activity;

import android.app.Activity;

import java.util.ArrayList;

public interface ActivityRegistry {
    ArrayList<Activity> activities = new ArrayList<Activity>();
}

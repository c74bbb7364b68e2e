/*
 * Asserts nothing, so it passes unless something throws. Its value is the printed text, which
 * shows whatever the launcher reached within three seconds.
 */
package kr.welvilin.kyauth;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.welvilin.kyauth.activity.activity_main;

/**
 * The README's start: plays the host's part. It starts the stand-in server, launches the launcher
 * activity under Robolectric on a device with the ANDROID_ID given as -Dkyauth.device (default
 * dev-0001, a registered dealer) and prints what the screen shows. Run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dkyauth.device=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // TestAppStatus.onCreate has already called this; calling it again resets the seed data
        // just before launch.
        Host.server();
        Host.refuseExit();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, System.getProperty("kyauth.device", "dev-0001"));
        activity_main main = Robolectric.buildActivity(activity_main.class).setup().get();
        // waitFor works here as a timed pump: the condition becomes true only after 3 s, so the
        // looper keeps turning and background replies are delivered in the meantime.
        long end = System.currentTimeMillis() + 3000;
        Host.waitFor(() -> System.currentTimeMillis() > end);
        System.out.println("authorized: " + main.appStatus.authorized);
        // Visits every window root, dialogs included, but prints only the ones currently shown.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()) {
                System.out.println("--- window");
                print(root);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("(the last window is a dialog)");
    }

    private static void print(View view) {
        // An invisible or gone view ends the walk for its whole subtree, because its children are
        // never reached.
        if (view.getVisibility() != View.VISIBLE) return;
        // Non-empty text comes first; a view without it prints its content description in
        // brackets, and a view with neither prints nothing but still has its children walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

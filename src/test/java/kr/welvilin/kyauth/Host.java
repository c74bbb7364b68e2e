/*
 * Static helpers shared by the Robolectric tests. server() keeps one StubServer per JVM, re-points
 * the app's base URL and clears the cached Retrofit. waitFor turns the main looper until a
 * condition holds. refuseExit makes app code that calls System.exit throw instead, and startMain,
 * next and open launch screens the way a user would.
 */
package kr.welvilin.kyauth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import app.auth.api.ApiClient;
import kr.welvilin.kyauth.activity.activity_main;
import stub.server.StubServer;

/**
 * The host's part in tests: the stand-in server on a free port of this machine, the main looper
 * turned until a condition holds, System.exit refused so that the JVM stays, and the steps that
 * several tests take: starting the launcher on a device, opening the screen a click starts and
 * reading the latest alert.
 */
public final class Host {
    /**
     * Public so that a test which stops the server can set it to null, letting the next server()
     * call start a new one.
     */
    public static StubServer server;

    private Host() {
    }

    /** Starts the stand-in server once, points the app at it and restores its seed data. */
    public static StubServer server() {
        try {
            // Port 0 leaves the choice of a free port to the system; url() then gives the address
            // actually bound.
            if (server == null) server = StubServer.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("kyauth.server", server.url());
        ApiClient.retrofit = null;
        server.store.reset();
        return server;
    }

    /** Runs the main looper (and waits for replies from other threads) until cond holds. */
    public static void waitFor(BooleanSupplier cond) {
        // The deadline is 10 s of wall-clock time, and the looper is idled before each check, so a
        // condition already true after one idle returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle() runs everything queued on the main looper, including messages that other
            // threads posted since the last turn.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts activity_main as the launcher on a device with the given ANDROID_ID. */
    public static activity_main startMain(String deviceId) {
        // ANDROID_ID is written before the activity is built, so the device check reads this id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, deviceId);
        // setup() takes the activity through create, start, resume and visible, so the device
        // check in onCreate has already begun when this returns.
        return Robolectric.buildActivity(activity_main.class).setup().get();
    }

    /** Starts activity_main on the device and waits until the login has filled the session. */
    public static activity_main startMainAndLogIn(String deviceId) {
        activity_main main = startMain(deviceId);
        AppStatus status = main.appStatus;
        // authNo > 0 is taken as the sign that LoginTask has stored the dealer's info.
        waitFor(() -> status.authorized && status.session != null && status.session.authNo > 0);
        return main;
    }

    /** Builds the activity that from just started, checking its class. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Removes the next started intent from the queue, so each call consumes one launch; if
        // nothing was started, getComponent is called on null and throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Clicks a view of from and builds the screen that the click started, checking its class. */
    public static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        from.findViewById(viewId).performClick();
        return next(from, type).get();
    }

    public static AlertDialog latestAlert() {
        // The cast throws ClassCastException when the latest dialog is not an AlertDialog, and
        // null is returned when there is no dialog yet.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String latestAlertMessage() {
        return String.valueOf(shadowOf(latestAlert()).getMessage());
    }

    /** Thrown in place of System.exit, which a SecurityManager refuses in tests. */
    public static final class ExitRefused extends SecurityException {
        public final int status;

        ExitRefused(int status) {
            super("System.exit(" + status + ") refused in tests");
            this.status = status;
        }
    }

    /** Makes the app's System.exit throw ExitRefused instead of ending the JVM. */
    @SuppressWarnings("removal")
    public static void refuseExit() {
        // Installing once is enough; a second call, or one made after any other manager is
        // installed, changes nothing.
        if (System.getSecurityManager() != null) return;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Walks the calling stack and refuses the exit when any frame comes from the app's
                // packages and not from Host or its inner classes. A frame from app.auth3 is
                // refused, while exits that JUnit or the JVM start alone still go through.
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    String name = e.getClassName();
                    if (!name.startsWith(Host.class.getName()) && (name.startsWith("kr.welvilin.") || name.startsWith("app."))) {
                        throw new ExitRefused(status);
                    }
                }
            }

            // The empty permission checks allow everything else, so only exit is affected.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
    }
}

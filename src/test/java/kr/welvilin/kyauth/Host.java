package kr.welvilin.kyauth;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import app.auth.api.ApiClient;
import stub.server.StubServer;

/**
 * The host's part in tests: the stand-in server on a free port of this machine, the main looper
 * turned until a condition holds, and System.exit refused so that the JVM stays.
 */
public final class Host {
    public static StubServer server;

    private Host() {
    }

    /** Starts the stand-in server once, points the app at it and restores its seed data. */
    public static StubServer server() {
        try {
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
        long end = System.currentTimeMillis() + 10000;
        while (true) {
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
        if (System.getSecurityManager() != null) return;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    String name = e.getClassName();
                    if (!name.startsWith(Host.class.getName()) && (name.startsWith("kr.welvilin.") || name.startsWith("app."))) {
                        throw new ExitRefused(status);
                    }
                }
            }

            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
    }
}

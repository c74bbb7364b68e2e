/*
 * Both Host calls run before super.onCreate, so they are in place before anything AppStatus
 * starts.
 */
package kr.welvilin.kyauth;

/**
 * The application in tests (robolectric.properties): before AppStatus starts, the stand-in server
 * runs with fresh data and the app points at it, and the app's System.exit is refused.
 */
public class TestAppStatus extends AppStatus {
    @Override
    public void onCreate() {
        Host.server();
        Host.refuseExit();
        super.onCreate();
    }
}

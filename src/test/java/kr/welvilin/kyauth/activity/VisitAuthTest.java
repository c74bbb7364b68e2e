/*
 * Drives the visit screen end to end under Robolectric. Each test builds a KaraokeModule with
 * given rooms or firmware, starts the main screen, and waits for its sign-in state. It then opens
 * the visit screen with n1 and checks the room list, the alerts, the module's rooms and the
 * server's dealer and certification rows. await, listRead and shownMessage are the polling helpers
 * every test leans on: they advance the main looper's clock while the screen's worker threads and
 * the module's thread run in real time. Screens and the module are kept in fields so that tearDown
 * can switch the module off and destroy every screen.
 */
package kr.welvilin.kyauth.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.ResponseBody;
import retrofit2.Call;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.auth.AuthHelper;
import app.auth.api.ApiClient;
import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.Host;
import kr.welvilin.kyauth.R;
import stub.device.KaraokeModule;

/** The visit screen from activity_main's n1 tab, against the stand-in server and module. */
@RunWith(RobolectricTestRunner.class)
public class VisitAuthTest {
    /**
     * The module a test builds and powers on. Tests that leave it null run with no module in
     * range, and tearDown switches it off only when it is set.
     */
    KaraokeModule module;
    /**
     * Every controller a test starts, main and visit screens alike, so that tearDown can take each
     * one down.
     */
    final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // Robolectric resets settings and shadows before each test, so every test repeats this: a
        // fixed ANDROID_ID, Bluetooth on with the LE feature, and both location providers on.
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-0001");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Switching the module off first shuts down its executor, so its periodic advertising
        // posts stop before the screens are destroyed.
        if (module != null) module.powerOff();
        // so that no timer of these screens fires in a later test
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    /** Turns the main looper, advancing its clock, until cond holds (25 s of real time at most). */
    static void await(BooleanSupplier cond) {
        // The deadline is wall-clock time, while each pass moves the main looper's clock 100 ms
        // ahead. Timers scheduled seconds out therefore fire long before 25 real seconds pass.
        long end = System.currentTimeMillis() + 25000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is checked only after a turn, so even a condition already true costs
            // one 100 ms advance.
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 25 s");
            try {
                // The short real sleep gives worker threads and the module's thread time to
                // progress between turns of the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // the screen's cleanup interrupts the thread that runs it
            }
        }
    }

    /** Starts the app, waits for the dealer's info and files, and opens the visit screen with n1. */
    activity_VisitAuth open() {
        // setup() takes the main screen through create, start and resume before the test goes on.
        ActivityController<activity_main> start = Robolectric.buildActivity(activity_main.class).setup();
        screens.add(start);
        activity_main main = start.get();
        AppStatus app = main.appStatus;
        // The click waits until the app status holds the authorization, the dealer index and the
        // pending code and key, the state the visit screen is opened from in every test.
        await(() -> app.authorized && app.session.dealerIdx != null && app.pendingCode != null && app.pendingKey != null);
        main.findViewById(R.id.n1_btn).performClick();
        ActivityController<activity_VisitAuth> visit = Host.next(main, activity_VisitAuth.class);
        // The visit controller is recorded as well, so tearDown destroys it even when a test fails
        // midway.
        screens.add(visit);
        return visit.get();
    }

    /** The list read (KeySyncTask) has ended and the screen has taken its last message. */
    static boolean listRead(activity_VisitAuth visit) {
        // No list object yet, a worker not yet started, or a worker still running all count as not
        // done.
        Thread task = visit.visitList == null ? null : visit.visitList.worker;
        if (task == null || task.isAlive()) return false;
        // Idling after the thread has ended drains what it posted to the main looper, so the
        // progress dialog's state read next is final.
        shadowOf(Looper.getMainLooper()).idle();
        return !visit.progressDialog.isShowing();
    }

    static String shownMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so it has to be ruled out explicitly. A dismissed or
        // absent alert gives null, which is what tests poll on.
        if (!(d instanceof AlertDialog) || d instanceof ProgressDialog || !d.isShowing()) return null;
        // The text is read from the alert's standard message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Assumes the newest dialog is an alert with a positive button. The idle afterwards runs
     * whatever the click posted before the caller checks anything.
     */
    static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the rooms (by index) in the list and confirms; answers yes when asked. */
    static void apply(activity_VisitAuth visit, int... rooms) {
        // getChildAt counts the rows laid out on screen, so these indexes match rooms only while
        // the list shows its first row.
        for (int i : rooms) visit.listView.getChildAt(i).findViewById(R.id.check).performClick();
        visit.findViewById(R.id.confirm_btn).performClick();
        pressOk();
    }

    static List<Map<String, String>> certifications() {
        // Rows come from the server's store. Tests read index 0 as the first record written and
        // the last index as the newest.
        return Host.server.store.rows("certifications");
    }

    @Test
    public void listsTheModulesRooms() {
        // Seventeen rooms: three runs of auth 1 to 5, then 3 and 5. Index 15 is room 16 at auth 3
        // and index 16 is room 17 at auth 5. With more than 15 rooms the list arrives in two
        // parts, 15 rooms then 2.
        module = KaraokeModule.multiRoom("1.0.8", 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 3, 5);
        module.powerOn();
        activity_VisitAuth visit = open();
        await(() -> listRead(visit));
        assertEquals(17, visit.listView.getAdapter().getCount());
        assertEquals(16, visit.visitList.rooms.get(15).roomNumber);
        assertEquals(3, visit.visitList.rooms.get(15).maxValue);
        // Room 16, still below 5, reads as waiting; room 17, already at 5, reads as done.
        assertEquals("대기중", visit.visitList.rooms.get(15).status);
        assertEquals("완 료", visit.visitList.rooms.get(16).status);
        // The status line joins its two strings with the 30 keys the dealer holds and 0 used so
        // far.
        assertEquals(visit.getString(R.string.qhdbdlswmdzl) + 30 + visit.getString(R.string.tkdydrotn) + 0, visit.status.getText().toString());
    }

    @Test
    public void listsASingleModulesRoom() {
        // One room at auth 3. The option adapter's count equals the room's maxValue, 3 here.
        module = KaraokeModule.single("2001010001", 3);
        module.powerOn();
        activity_VisitAuth visit = open();
        await(() -> listRead(visit));
        assertEquals(1, visit.visitList.rooms.size());
        assertEquals(3, visit.visitList.rooms.get(0).maxValue);
        assertEquals(3, visit.visitList.rooms.get(0).optionAdapter.getCount());
    }

    @Test
    public void selectAllSkipsRoomsAtTheDealersAuthNumber() {
        // Auths 1, 5, 3: the middle room already stands at the dealer's auth number, so select-all
        // leaves it unchecked while checking the other two. A second click clears them again.
        module = KaraokeModule.multiRoom("1.0.8", 1, 5, 3);
        module.powerOn();
        activity_VisitAuth visit = open();
        await(() -> listRead(visit));
        visit.findViewById(R.id.alllcheckbox).performClick();
        assertTrue(visit.visitList.rooms.get(0).enabled);
        assertFalse(visit.visitList.rooms.get(1).enabled);
        assertTrue(visit.visitList.rooms.get(2).enabled);
        visit.findViewById(R.id.alllcheckbox).performClick();
        assertFalse(visit.visitList.rooms.get(0).enabled);
    }

    @Test
    public void noModuleInRange() {
        // No module is built, so the scan finds nothing and the screen ends on the module_check
        // alert.
        activity_VisitAuth visit = open();
        await(() -> shownMessage() != null);
        assertEquals(visit.getString(R.string.module_check), shownMessage());
    }

    @Test
    public void moduleFailingTheListRead() {
        module = KaraokeModule.multiRoom("1.0.8", 1, 2);
        // failList makes the module answer the list read with an error code instead of the list,
        // which the screen reports with two joined strings.
        module.failList = true;
        module.powerOn();
        activity_VisitAuth visit = open();
        await(() -> shownMessage() != null);
        assertEquals(visit.getString(R.string.module_error) + "\n" + visit.getString(R.string.module_reconnect), shownMessage());
    }

    @Test
    public void moduleNotAnswering() {
        module = KaraokeModule.multiRoom("1.0.8", 1, 2);
        // The module is found by the scan but never completes the connection, and the screen
        // reports that with its own alert.
        module.acceptsConnection = false;
        module.powerOn();
        activity_VisitAuth visit = open();
        await(() -> shownMessage() != null);
        assertEquals(visit.getString(R.string.kyapdhkdusrufdptlfvogoduttmqslek), shownMessage());
    }

    @Test
    public void appliesKeysToThreeRooms() {
        // Rooms at auth 1, 2, 3, 4. Checking indexes 0, 1 and 3 raises each to 5, using 4 + 3 + 1
        // = 8 keys, so 30 - 8 = 22 remain and index 2 keeps auth 3.
        module = KaraokeModule.multiRoom("1.0.8", 1, 2, 3, 4);
        module.powerOn();
        activity_VisitAuth visit = open();
        await(() -> listRead(visit));
        apply(visit, 0, 1, 3);
        // Index 3 is the last checked room, and inProgress clearing marks the end of the whole
        // apply.
        await(() -> "완  료".equals(visit.visitList.rooms.get(3).status) && !visit.inProgress);
        assertEquals(5, module.rooms.get(0).auth);
        assertEquals(5, module.rooms.get(1).auth);
        assertEquals(3, module.rooms.get(2).auth);
        assertEquals(5, module.rooms.get(3).auth);
        assertEquals(22, visit.visitCounter.tokenCount);
        // The dealer row on the server must carry the same 22 as the screen's counter.
        assertEquals("22", Host.server.store.find("dealers", "idx", "1").get("token_cnt"));
        assertEquals(3, certifications().size());
        // The first certification row is room 1: from 1 to 5, 4 keys used, status 5.
        Map<String, String> first = certifications().get(0);
        assertEquals("1", first.get("room"));
        assertEquals("1", first.get("pre_auth"));
        assertEquals("5", first.get("current_auth"));
        assertEquals("4", first.get("use"));
        assertEquals("5", first.get("status"));
        // After the apply the status line shows 22 held and 8 used.
        assertEquals(visit.getString(R.string.qhdbdlswmdzl) + 22 + visit.getString(R.string.tkdydrotn) + 8, visit.status.getText().toString());
    }

    @Test
    public void confirmWithTooFewKeysOrNothingSelected() {
        module = KaraokeModule.multiRoom("1.0.8", 1, 2);
        module.powerOn();
        activity_VisitAuth visit = open();
        await(() -> listRead(visit));
        // Confirming with nothing checked gives this alert before any key count is made.
        visit.findViewById(R.id.confirm_btn).performClick();
        assertEquals(visit.getString(R.string.tjsxorehlsqkswnrlrkdjqttmqslek), shownMessage());
        pressOk();
        // only the checked room counts: 4 keys against 3 held
        visit.visitCounter.tokenCount = 3;
        visit.listView.getChildAt(0).findViewById(R.id.check).performClick();
        visit.findViewById(R.id.confirm_btn).performClick();
        assertEquals(visit.getString(R.string.dlswmdzlrk) + 1 + visit.getString(R.string.roqnwhrgkqslekrnaogndldydgktlrlqkfkqslek), shownMessage());
    }

    @Test
    public void confirmAsksForTheCheckedRoomsKeysOnly() {
        // all eight rooms would take 32 of the 30 keys held; the two checked take 8
        module = KaraokeModule.multiRoom("1.0.8", 1, 1, 1, 1, 1, 1, 1, 1);
        module.powerOn();
        activity_VisitAuth visit = open();
        await(() -> listRead(visit));
        // Only the first two rooms are checked, at 4 keys each.
        for (int i : new int[] {0, 1}) visit.listView.getChildAt(i).findViewById(R.id.check).performClick();
        visit.findViewById(R.id.confirm_btn).performClick();
        assertEquals(visit.getString(R.string.tkdydwehlfdlswmdzlrk) + 8 + visit.getString(R.string.rodlqslekdlswmddmfwlsgodgktlrpttmqslrk), shownMessage());
        pressOk();
        await(() -> "완  료".equals(visit.visitList.rooms.get(1).status) && !visit.inProgress);
        // 30 - 8 = 22 remain, and the third room, left unchecked, stays at auth 1.
        assertEquals(22, visit.visitCounter.tokenCount);
        assertEquals("22", Host.server.store.find("dealers", "idx", "1").get("token_cnt"));
        assertEquals(1, module.rooms.get(2).auth);
    }

    @Test
    public void singleModuleAppliesTheKeyStoreRecord() {
        // A single module goes through the key-store path. Its room is raised from 3 to 5 with 2
        // keys, leaving 28 on the server.
        module = KaraokeModule.single("2001010001", 3);
        module.powerOn();
        activity_VisitAuth visit = open();
        await(() -> listRead(visit));
        apply(visit, 0);
        await(() -> "완  료".equals(visit.visitList.rooms.get(0).status));
        assertEquals(5, module.rooms.get(0).auth);
        assertEquals("28", Host.server.store.find("dealers", "idx", "1").get("token_cnt"));
        assertEquals("2", certifications().get(0).get("use"));
    }

    @Test
    public void moduleRefusingSendsTheFailureRecord() {
        module = KaraokeModule.single("2001010001", 3);
        // refuse makes the module turn the apply down. The room stays at 3, and the newest
        // certification row records status 9 with current auth 3.
        module.refuse = true;
        module.powerOn();
        activity_VisitAuth visit = open();
        await(() -> listRead(visit));
        apply(visit, 0);
        await(() -> shownMessage() != null);
        assertEquals(visit.getString(R.string.zhdlsdmstkdydehlwldskgdkttmqslek), shownMessage());
        assertEquals(3, module.rooms.get(0).auth);
        Map<String, String> failure = certifications().get(certifications().size() - 1);
        assertEquals("9", failure.get("status"));
        assertEquals("3", failure.get("current_auth"));
    }

    @Test
    public void serverLostWhileApplyingClosesTheScreen() {
        module = KaraokeModule.multiRoom("1.0.8", 1, 2);
        module.powerOn();
        activity_VisitAuth visit = open();
        await(() -> listRead(visit));
        apply(visit, 0);
        // The server is stopped only once loadThread exists, so the loss falls during the apply
        // rather than before it.
        await(() -> visit.loadThread != null);
        Host.server.stop();
        // Clearing the field as well lets a later test's application start its own server.
        Host.server = null;
        await(() -> shownMessage() != null);
        assertEquals(visit.getString(R.string.server_connection_fail), shownMessage());
        pressOk();
        // Pressing OK on the server alert finishes the visit screen.
        assertTrue(visit.isFinishing());
    }

    @Test
    public void logShowsTheModulesRecords() {
        module = KaraokeModule.multiRoom("1.0.8", 1, 2);
        module.powerOn();
        // The first screen applies the second room (auth 2 to 5, 3 keys) and is finished. The same
        // module keeps its records, so a second screen reads that one record back.
        activity_VisitAuth first = open();
        await(() -> listRead(first));
        apply(first, 1);
        await(() -> "완  료".equals(first.visitList.rooms.get(1).status));
        first.finish();
        activity_VisitAuth visit = open();
        await(() -> listRead(visit));
        visit.findViewById(R.id.log).performClick();
        await(() -> visit.logText.getText().length() > 0);
        // Exactly one line: six digits, a time, the dealer name, then 2 -> 5 and the 3 keys used.
        assertTrue(visit.logText.getText().toString().matches("\\d{6} \\d\\d:\\d\\d  dealer1  2 -> 5 \\(3\\)\n"));
    }

    @Test
    public void updatesAnOlderSingleModulesFirmware() {
        // Firmware 2000010100 is older than 2001010001, so opening the screen uploads new
        // firmware. The module takes the new version only when the upload's size and byte sum
        // match.
        module = KaraokeModule.single("2000010100", 3);
        module.powerOn();
        activity_VisitAuth visit = open();
        await(() -> shownMessage() != null);
        assertEquals("2001010001", module.version);
        assertEquals(visit.getString(R.string.vjadpdnpdjqepdlxmrkdhksfyehldjttmqslekqkswnrlfmfflqnxldgktlrlqkfkqslek), shownMessage());
        pressOk();
        assertTrue(visit.isFinishing());
    }

    @Test
    public void firmwareWithABadChecksumFails() {
        module = KaraokeModule.single("2000010100", 3);
        // damaged alters the first uploaded chunk, so the byte sum no longer matches and the old
        // version stays.
        module.damaged = true;
        module.powerOn();
        activity_VisitAuth visit = open();
        await(() -> shownMessage() != null);
        assertEquals("2000010100", module.version);
        assertEquals(visit.getString(R.string.vjadnpdjdjqepdlxmrktlfvogkduttmqslekvmfhfmrofkawhdfygnwotlfgodgktlrl), shownMessage());
    }

    @Test
    public void theServerCheckKeepsItsTimeoutWhenTheClientIsCached() throws Exception {
        // A server that answers only after 3 s, set with a trailing '/' so that the client the app
        // caches at its start is the one reused.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request waits 3 s before an empty 200, three times the 1 s timeout under test.
        slow.createContext("/", ex -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            // A length of -1 sends the headers with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        slow.start();
        // The configured address is saved here and restored in finally, so later tests reach their
        // own server.
        String server = System.getProperty("kyauth.server");
        System.setProperty("kyauth.server", "http://127.0.0.1:" + slow.getAddress().getPort() + "/");
        try {
            // This first call builds and caches the client with its default timeout. The timed
            // call below must still apply its own 1 s.
            AuthHelper.getAuthApi();
            Call<ResponseBody> check = AuthHelper.getAuthApiWithTimeout(1, TimeUnit.SECONDS).testServerConnection();
            // A 1 s timeout against a 3 s answer must end in SocketTimeoutException.
            assertThrows(SocketTimeoutException.class, check::execute);
        } finally {
            System.setProperty("kyauth.server", server);
            // Clearing the cached retrofit makes the next use build a client for the restored
            // address.
            ApiClient.retrofit = null;
            // stop(0) closes at once, without waiting for the exchange still sleeping.
            slow.stop(0);
        }
    }

    @Test
    public void leavingWhileTheServerErrorShowsBeforeBluetoothIsSetUp() {
        // Same startup as open(), but the server is stopped before the n1 click, so the visit
        // screen meets the failure before it sets up Bluetooth.
        ActivityController<activity_main> start = Robolectric.buildActivity(activity_main.class).setup();
        screens.add(start);
        AppStatus app = start.get().appStatus;
        await(() -> app.authorized && app.session.dealerIdx != null && app.pendingCode != null && app.pendingKey != null);
        Host.server.stop();
        Host.server = null;   // the next test's application starts a new one
        start.get().findViewById(R.id.n1_btn).performClick();
        ActivityController<activity_VisitAuth> visit = Host.next(start.get(), activity_VisitAuth.class);
        await(() -> shownMessage() != null);
        assertEquals(visit.get().getString(R.string.server_connection_fail), shownMessage());
        // The test passes if tearing the screen down while the server alert shows throws nothing.
        visit.pause().stop().destroy();   // the user leaves the app
    }
}

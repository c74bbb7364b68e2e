package kr.welvilin.kyauth.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.auth.cache.DealerInfo;
import app.dealer.SpinnerConfig;
import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.Host;
import kr.welvilin.kyauth.R;
import stub.device.KaraokeModule;

@RunWith(RobolectricTestRunner.class)
public class VisitAuthTest {
    KaraokeModule module;

    @BeforeClass
    public static void server() {
        Host.server();
    }

    @Before
    public void setUp() {
        Host.server();
        // TEMPORARY until the after-start getUserInfoNew route lands
        stub.server.StubServer.Route prev = Host.server.route("GET", "/api/msSqlTests/bt/getUserInfoNew", req -> {
            java.util.Map<String, String> d = Host.server.store.find("dealers", "id", req.param("userid"));
            return stub.server.StubServer.Reply.xml("<user><dealer_idx>" + d.get("idx") + "</dealer_idx><dealer_token_cnt>" + d.get("token_cnt") + "</dealer_token_cnt><dealer_auth_no>" + d.get("auth_no") + "</dealer_auth_no></user>");
        });
        if (prev != null) Host.server.route("GET", "/api/msSqlTests/bt/getUserInfoNew", prev);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-0001");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        if (module != null) module.powerOff();
    }

    /** Turns the main looper, advancing its clock, until cond holds (20 s of real time at most). */
    static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 20 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // the screen's cleanup interrupts the thread that runs it
            }
        }
    }

    activity_VisitAuth open() {
        AppStatus app = (AppStatus) RuntimeEnvironment.getApplication();
        app.authorized = true;
        app.preferences.edit().putString("token", "tok-u0001").commit();
        app.session = new DealerInfo();
        app.session.dealerId = "dealer1";
        app.session.dealerIdx = "1";
        app.session.authNo = 5;
        activity_main.appVersionCode = 108;
        return Robolectric.buildActivity(activity_VisitAuth.class).setup().get();
    }

    /** The list read has ended: its progress dialog is gone and the list is editable. */
    static boolean listRead(activity_VisitAuth visit) {
        return visit.listAdapter != null && visit.listAdapter.editable && !visit.progressDialog.isShowing();
    }

    static String shownMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || d instanceof ProgressDialog || !d.isShowing()) return null;
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listsTheModulesRooms() {
        module = KaraokeModule.multiRoom("1.0.8", 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 3, 5);
        module.powerOn();
        activity_VisitAuth visit = open();
        long t0 = System.currentTimeMillis();
        await(() -> listRead(visit) || shownMessage() != null);
        System.out.println("list read in " + (System.currentTimeMillis() - t0) + " ms; dialog " + shownMessage());
        assertEquals(17, visit.listView.getAdapter().getCount());
        SpinnerConfig room16 = visit.visitList.rooms.get(15);
        assertEquals(16, room16.minValue);
        assertEquals(3, room16.maxValue);
        assertEquals("대기중", room16.title);
        assertEquals("완 료", visit.visitList.rooms.get(16).title);
        assertEquals(visit.getString(R.string.qhdbdlswmdzl) + 30 + visit.getString(R.string.tkdydrotn) + 0, visit.status.getText().toString());
    }
}

/*
 * Exercises the BLE test screen and the serial console, each started from its launcher entry found
 * by label. The BLE tests power a KaraokeModule on and wait for scan, connection, service
 * discovery and the notification descriptor. They then check the chunked send and the echoed hex
 * log; other tests cover Bluetooth off and a screen destroyed mid-scan. The serial tests bond a
 * SerialPeer, pick it from the offered list, and check the echoed line, and that leaving the
 * screen closes the link and ends the read thread. setUp turns Bluetooth and the LE feature on for
 * every test, and tearDown switches off any module.
 */
package kr.welvilin.kyauth.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kr.welvilin.kyauth.Host;
import kr.welvilin.kyauth.R;
import stub.device.KaraokeModule;
import stub.device.SerialPeer;

@RunWith(RobolectricTestRunner.class)
public class BleScreensTest {
    /**
     * Five lines, 77 bytes in all, starting with a non-zero byte, so the module keeps each write
     * as plain text rather than a packet.
     */
    static final String TEST_TEXT = "byejune\nhahahhahahahahahahahaha\nkakakkakakakakaakkak\nokokookookookooooooo\nend";
    KaraokeModule module;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() {
        if (module != null) module.powerOff();
    }

    static <T extends Activity> T launch(Class<T> screen, String label) {
        return start(screen, label).get();
    }

    /** Starts the screen from its own launcher entry, found by its label. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen, String label) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Only the app's own launcher activities are queried, so the test fails if the manifest
        // entry is missing or points elsewhere.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo entry : pm.queryIntentActivities(main, 0)) {
            if (!label.equals(entry.loadLabel(pm).toString())) continue;
            // The label must belong to the expected class; another activity under that label fails
            // here.
            assertEquals(screen.getName(), entry.activityInfo.name);
            return Robolectric.buildActivity(screen, main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name)).setup();
        }
        // fail throws, so the null return is never reached.
        fail("no launcher entry " + label);
        return null;
    }

    @Test
    public void bleTestScansConnectsSendsInChunksAndLogsTheEcho() {
        module = KaraokeModule.multiRoom("1.0.8", 1);
        module.powerOn();
        BleMainActivity screen = launch(BleMainActivity.class, "BLE test");
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // A set CCCD value shows that the screen has enabled notifications, without which the
        // module sends nothing back.
        Host.waitFor(() -> list.getChildCount() == 1 && screen.gatt != null && !screen.gatt.getServices().isEmpty()
                && screen.gatt.getServices().get(0).getCharacteristic(KaraokeModule.NOTIFY)
                        .getDescriptor(KaraokeModule.CCCD).getValue() != null);
        assertEquals("KY_BLE-0001", ((TextView) list.getChildAt(0).findViewById(R.id.deviceNameTextView)).getText().toString());

        screen.findViewById(R.id.testSendButton).performClick();
        // the click returns at once; the chunks go out 500 ms apart
        assertTrue(module.plain.size() < 4);
        Host.waitFor(() -> module.plain.size() == 4);

        // Four writes of 20 bytes with the remainder, 77 - 60 = 17, last; joined back they give
        // TEST_TEXT exactly.
        assertEquals(Arrays.asList(20, 20, 20, 17), module.plain.stream().map(c -> c.length).collect(Collectors.toList()));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] chunk : module.plain) all.write(chunk, 0, chunk.length);
        assertEquals(TEST_TEXT, all.toString());
        TextView log = screen.findViewById(R.id.bleTestTextView);
        // The module echoes each chunk, and the log must show every one of them in the screen's
        // own hex form.
        Host.waitFor(() -> module.plain.stream().allMatch(c -> log.getText().toString().contains(screen.bytesToHex(c))));
    }

    @Test
    public void bleTestClosedWhileScanningConnectsToNothingFoundLater() {
        ActivityController<BleMainActivity> screen = start(BleMainActivity.class, "BLE test");
        // The screen is gone before the module starts advertising.
        screen.pause().stop().destroy();
        module = KaraokeModule.multiRoom("1.0.8", 1);
        module.powerOn();
        // Half a second spans about ten of the module's 50 ms advertising rounds, so a scan left
        // running would have found it.
        long until = System.currentTimeMillis() + 500;
        Host.waitFor(() -> System.currentTimeMillis() > until);
        assertNull(screen.get().gatt);
    }

    @Test
    public void bleTestWithBluetoothOffAsksAndScansOnlyOnceEnabled() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BleMainActivity screen = launch(BleMainActivity.class, "BLE test");
        // With the adapter off, the screen asks to enable it and has registered no LE scan yet.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // Reporting success for request 2200 must start exactly one scan, using the screen's own
        // callback.
        screen.onActivityResult(2200, Activity.RESULT_OK, null);
        assertEquals(screen.scanCallback, shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback());
    }

    @Test
    public void serialConsoleOffersTheBondedModuleAndShowsTheEchoedLine() throws Exception {
        // Bonding one peer makes the console offer its name plus a cancel item.
        SerialPeer.bond("KY_SPP-0001", "00:11:22:33:44:66");
        ActivityController<BleTestActivity> controller = start(BleTestActivity.class, "Serial console");
        BleTestActivity screen = controller.get();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("KY_SPP-0001", "취소"), Arrays.asList(shadowOf(offer).getItems()));

        // the module takes 2 s to answer the connection; the pick must not wait for it
        BluetoothSocket link = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next().createRfcommSocketToServiceRecord(UUID.randomUUID());
        // connect() on this socket blocks until unblockConnect. The helper thread releases it
        // after 2 s and records that it did.
        shadowOf(link).blockConnect();
        AtomicBoolean answered = new AtomicBoolean();
        new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            answered.set(true);
            shadowOf(link).unblockConnect();
        }).start();
        shadowOf(offer).clickOnItem(0);
        // clickOnItem returning before the release shows that the pick does not block on connect.
        assertFalse(answered.get());
        assertEquals("KY_SPP-0001", screen.selectedDevice.getName());
        Host.waitFor(() -> screen.readThread != null);
        ((TextView) screen.findViewById(R.id.editText_send)).setText("hello module");
        screen.findViewById(R.id.button_send).performClick();

        TextView received = screen.findViewById(R.id.textView_receive);
        // The received view must hold exactly the sent line plus a newline.
        Host.waitFor(() -> received.getText().toString().equals("hello module\n"));

        controller.pause().stop().destroy();
        // Destroying the screen closes the link, and the read thread must end within the 3 s join.
        assertFalse(link.isConnected());
        screen.readThread.join(3000);
        assertFalse(screen.readThread.isAlive());
    }

    @Test
    public void serialConsoleWithNoBondedDeviceOffersNothing() {
        BleTestActivity screen = launch(BleTestActivity.class, "Serial console");
        // With no bonded device nothing is offered and no socket is opened.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(screen.socket);
    }

    @Test
    public void serialConsoleClosesWhenBluetoothStaysOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BleTestActivity screen = launch(BleTestActivity.class, "Serial console");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        // Cancelling the enable request, made with code 10 here, closes the console.
        screen.onActivityResult(10, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }
}

/*
 * Robolectric tests that drive the shop screens against the test server in Host: the auth tab that
 * raises rooms' auth levels and spends the dealer's keys, the management list, the shop profile
 * with its photo, and the single-field editor whose save goes to the server and to the local
 * cache. Each test logs in first, which sets the main field that the open helpers start from. The
 * helpers wait for a page's progress dialog to close before they return, so rows are loaded when a
 * test reads them. Alerts are read back through Host.latestAlert and latestAlertMessage.
 */
package kr.welvilin.kyauth.activity;

import static kr.welvilin.kyauth.Host.latestAlert;
import static kr.welvilin.kyauth.Host.latestAlertMessage;
import static kr.welvilin.kyauth.Host.open;
import static kr.welvilin.kyauth.activity.RemoteShopsTest.room;
import static kr.welvilin.kyauth.activity.RemoteShopsTest.row;
import static kr.welvilin.kyauth.activity.RemoteShopsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import app.auth.cache.ShopDbHelper;
import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.Host;
import kr.welvilin.kyauth.R;

/** Issue 10: the shop auth tab, shop management, the shop profile and its field editor. */
@RunWith(RobolectricTestRunner.class)
public class ShopPagesTest {
    /**
     * Main activity from the last login; openAuthTab and openManage start from it, so login must
     * run first.
     */
    activity_main main;

    @Before
    public void setUp() {
        // The dialog flag is static and so outlives each test in the same JVM; a true value left
        // by an earlier test would carry over unless it is reset here.
        activity_main.isDialogShowing = false;
    }

    /**
     * Starts the main activity logged in as the test device and keeps it in main for the open
     * helpers.
     */
    AppStatus login() {
        main = Host.startMainAndLogIn("dev-0001");
        return main.appStatus;
    }

    activity_RemoteAuth openAuthTab() {
        // The closed progress dialog marks the end of the shop list load, so callers can count
        // rows and read them right away.
        activity_RemoteAuth tab = open(main, R.id.n2_btn, activity_RemoteAuth.class);
        Host.waitFor(() -> !tab.progressDialog.isShowing());
        return tab;
    }

    static void check(activity_RemoteAuth tab, int position) {
        // Ticks a row by clicking the check view inside that row, the same path a user's tap
        // takes.
        row(tab.shopList, position).findViewById(R.id.check).performClick();
    }

    activity_Manage openManage() {
        activity_Manage manage = open(main, R.id.manage_btn, activity_Manage.class);
        Host.waitFor(() -> !manage.progressDialog.isShowing());
        return manage;
    }

    activity_ProfileEdit openProfile() {
        activity_Manage manage = openManage();
        // Guards the fixture: five shown rooms with 101 first, so the edit button reached next
        // belongs to shop 1.
        assertEquals(5, manage.adapter.getCount());
        assertEquals("101", text(row(manage.listView, 0), R.id.room_number));
        return open(manage, R.id.edit, activity_ProfileEdit.class);
    }

    /**
     * Logs in by itself, opens the phone editor from the profile and types a new number without
     * saving, leaving the editor ready for a save or back test.
     */
    activity_shopInfoEdit editedPhone() {
        login();
        activity_ProfileEdit profile = openProfile();
        profile.findViewById(R.id.shop_tel_btn).performClick();
        // The editor is built from the intent the profile started for a result, so it gets the
        // same extras as in the app.
        activity_shopInfoEdit edit = Robolectric.buildActivity(activity_shopInfoEdit.class,
                shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) edit.findViewById(R.id.shop_info_edit_box)).setText("0299990000");
        return edit;
    }

    /**
     * Reads through the decor view because the text helper takes a View rather than an Activity.
     */
    static String shown(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void authTabRaisesTwoSelectedRoomsAndSpendsTheKeys() {
        // Raising 101 from 2 to 5 costs 3 keys and 102 from 3 to 5 costs 2, so 5 are spent; the
        // later checks expect 25 left on both the server row and the session.
        AppStatus status = login();
        activity_RemoteAuth tab = openAuthTab();
        assertEquals(5, tab.adapter.getCount());                 // shops 1 and 2, shown rooms
        assertEquals("101", text(row(tab.shopList, 0), R.id.room_number));
        assertEquals("201", text(row(tab.shopList, 4), R.id.room_number));

        check(tab, 0);                                           // 101: 2 -> 5
        check(tab, 1);                                           // 102: 3 -> 5
        tab.findViewById(R.id.confirm_btn).performClick();
        Host.waitFor(() -> !tab.progressDialog.isShowing());
        assertEquals("5", room("101").get("cur_auth"));
        assertEquals("5", room("102").get("cur_auth"));
        assertEquals("25", Host.server.store.find("dealers", "id", "dealer1").get("token_cnt"));
        assertEquals(25, status.session.tokenCount);
        // Raised rows show the done state and the new level, while the unticked 201 row keeps its
        // normal state.
        assertEquals("완료", text(row(tab.shopList, 0), R.id.authstate));
        assertEquals("5", text(row(tab.shopList, 1), R.id.auth_now));
        assertEquals("normal", text(row(tab.shopList, 4), R.id.authstate));
    }

    @Test
    public void authTabShowsItsMessagesForTooFewKeysAndNoSelection() {
        // The count is lowered before login, so the session starts with 3 keys.
        Host.server.store.find("dealers", "id", "dealer1").put("token_cnt", "3");
        login();
        activity_RemoteAuth tab = openAuthTab();
        // Confirming with nothing ticked must raise the no-selection alert before any request is
        // made.
        tab.findViewById(R.id.confirm_btn).performClick();
        assertEquals("tjsxorehlsqkswnrlrkdjqttmqslek", latestAlertMessage());

        // Room 201 needs 4 keys but only 3 are left, so the server refuses and the room stays at
        // 1.
        check(tab, 4);                                           // 201: 1 -> 5 costs 4
        tab.findViewById(R.id.confirm_btn).performClick();
        Host.waitFor(() -> !tab.progressDialog.isShowing());
        assertEquals("인증키가 부족합니다.", latestAlertMessage());
        assertEquals("1", room("201").get("cur_auth"));
    }

    @Test
    public void managementOpensTheProfileAndAPhoneEditIsSavedOnTheServerAndLocally() {
        login();
        activity_ProfileEdit profile = openProfile();
        assertEquals("Star Karaoke", shown(profile, R.id.shop_name));
        assertEquals("0212345678", shown(profile, R.id.shop_tel));
        assertEquals("Seoul Gangnam 1", shown(profile, R.id.shop_addr));

        // Leaving the editor unchanged returns without a dialog.
        profile.findViewById(R.id.shop_tel_btn).performClick();
        // The request is kept so that the same intent can build a second editor and later carry
        // the editor's result back to the profile.
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        activity_shopInfoEdit edit = Robolectric.buildActivity(activity_shopInfoEdit.class, request.intent).setup().get();
        edit.findViewById(R.id.back_edit_page).performClick();
        assertTrue(edit.isFinishing());
        // An unchanged field closes the editor as cancelled, with no dialog.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

        // A refused save shows "save failed" and keeps the editor.
        Host.server.store.find("shops", "idx", "1").put("dealer_idx", "2");
        edit = Robolectric.buildActivity(activity_shopInfoEdit.class, request.intent).setup().get();
        ((EditText) edit.findViewById(R.id.shop_info_edit_box)).setText("0299990000");
        edit.findViewById(R.id.back_edit_page).performClick();
        // The first positive button confirms the save prompt; the one after the wait dismisses the
        // result alert.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "저장에 실패하였습니다.".equals(latestAlertMessage()));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(edit.isFinishing());

        // With the owner restored, the same editor, still holding the edited text, can save again.
        Host.server.store.find("shops", "idx", "1").put("dealer_idx", "1");
        edit.findViewById(R.id.back_edit_page).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "저장에 성공하였습니다.".equals(latestAlertMessage()));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(edit::isFinishing);
        assertEquals("0299990000", Host.server.store.find("shops", "idx", "1").get("tel"));
        // Robolectric does not deliver results between activities by itself, so the editor's
        // result is passed to the profile by hand.
        shadowOf(profile).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("0299990000", shown(profile, R.id.shop_tel));
        assertEquals("0299990000", shown(profile, R.id.shop_tel2));
        // The local shop table must also hold the new number, not only the server row.
        ShopDbHelper db = new ShopDbHelper(profile);
        Cursor c = db.db.query("TABLE_SHOP_LST", new String[]{"SHOP_TELNO"}, "SHOP_INDEX = ?", new String[]{"1"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("0299990000", c.getString(0));
        c.close();
        db.close();
    }

    @Test
    public void aPickedAndCroppedPhotoIsSavedAndShownAndDeleteRemovesIt() {
        login();
        activity_ProfileEdit profile = openProfile();
        // File the saved photo is expected in; it must exist after the crop and be gone after
        // delete.
        File photo = new File(profile.getFilesDir(), "dealer1_1.png");
        ImageView view = profile.findViewById(R.id.shop_photo);

        profile.findViewById(R.id.photo_edit).performClick();
        // Without a photo the menu has three items; once a photo exists it has four, which adds
        // the delete item.
        assertEquals(3, latestAlert().getListView().getAdapter().getCount());
        shadowOf(latestAlert()).clickOnItem(1);                  // gallery
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answering the gallery pick must make the profile start a crop on the picked image.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888)));
        assertTrue(photo.exists());
        // The 90-pixel crop result is shown at the drawable's intrinsic width of 178.
        assertEquals(178, view.getDrawable().getIntrinsicWidth());

        profile.findViewById(R.id.photo_edit).performClick();
        assertEquals(4, latestAlert().getListView().getAdapter().getCount());
        shadowOf(latestAlert()).clickOnItem(2);                  // delete
        assertFalse(photo.exists());
        // Delete removes the file and leaves the view with a drawable that has no bitmap.
        assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void returningFromTheProfileWithBackKeepsTheCallingPage() {
        login();
        // The auth tab and management both have an edit button that opens the profile of shop 1.
        for (Activity page : new Activity[]{openAuthTab(), openManage()}) {
            page.findViewById(R.id.edit).performClick();
            ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
            assertEquals("1", request.intent.getStringExtra("ShopID"));
            activity_ProfileEdit profile = Robolectric.buildActivity(activity_ProfileEdit.class, request.intent).setup().get();
            // Back on the profile finishes it; its result is then fed to the caller, which must
            // stay open.
            profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(profile.isFinishing());
            shadowOf(page).receiveResult(request.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
            assertFalse(page.isFinishing());
        }
    }

    @Test
    public void theVisitTabOfTheProfileAndOfManagementOpensTheVisitScreen() {
        login();
        activity_Manage manage = openManage();
        activity_ProfileEdit profile = open(manage, R.id.edit, activity_ProfileEdit.class);
        for (Activity page : new Activity[]{profile, manage}) {
            page.findViewById(R.id.n1_btn).performClick();
            Intent next = shadowOf(page).getNextStartedActivity();
            // Compares class names with a null-safe read, so a started intent without a component
            // fails the assert instead of throwing.
            assertEquals(activity_VisitAuth.class.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
            // Switching tabs finishes the page that was left.
            assertTrue(page.isFinishing());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shopPagesOpenedOfflineComeBackAfterTheUserLeft() {
        login();
        ShadowConnectivityManager cm = shadowOf(main.getSystemService(ConnectivityManager.class));
        // Clearing both the Wi-Fi and mobile entries leaves no network, so each page shows the
        // no-connection alert while opening.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        Object[][] pages = {{R.id.n2_btn, activity_RemoteAuth.class}, {R.id.manage_btn, activity_Manage.class}};
        for (Object[] p : pages) {
            main.findViewById((Integer) p[0]).performClick();
            // Class objects are kept as Object in the table, hence the unchecked cast.
            ActivityController<? extends Activity> page = Host.next(main, (Class<? extends Activity>) p[1]);
            assertEquals("인터넷에 연결되어있지 않습니다.", latestAlertMessage());
            // Leaving and coming back must not finish a page that opened offline.
            page.pause().stop().restart().start().resume();
            assertFalse(page.get().isFinishing());
        }
    }

    @Test
    public void aCropReturningToARecreatedProfileIsSavedAndShown() {
        login();
        activity_Manage manage = openManage();
        manage.findViewById(R.id.edit).performClick();
        ActivityController<activity_ProfileEdit> controller = Host.next(manage, activity_ProfileEdit.class);
        activity_ProfileEdit profile = controller.get();
        profile.findViewById(R.id.photo_edit).performClick();
        shadowOf(latestAlert()).clickOnItem(1);                  // gallery
        // The gallery result makes the profile start a crop, whose request code is kept for after
        // recreation.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();

        // The crop answer reaches a new instance, so the profile must restore what it needs to
        // save the photo after recreation.
        profile = controller.recreate().get();                   // the system rebuilt it meanwhile
        shadowOf(profile).callOnActivityResult(crop.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888)));
        assertTrue(new File(profile.getFilesDir(), "dealer1_1.png").exists());
        assertEquals(178, ((ImageView) profile.findViewById(R.id.shop_photo)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void aSaveWhoseFirstReplyStallsIsSentAgainAndSucceeds() throws Exception {
        // A server that answers in lines and, the first time, stalls after the first line for
        // longer than the app's 3 s read timeout.
        byte[] reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n<result_code>0000</result_code>\n</data>\n".getBytes(StandardCharsets.UTF_8);
        // One-element array so that the handler lambda can count calls; only the first call
        // stalls.
        int[] calls = {0};
        // Port 0 lets the system choose a free port; the cached pool keeps the stalled first
        // handler from blocking the repeated request.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        // Index just past the first newline, so the first reply sends only the XML declaration
        // line before it stalls.
        int firstLine = new String(reply, StandardCharsets.UTF_8).indexOf('\n') + 1;
        slow.createContext("/", ex -> {
            ex.sendResponseHeaders(200, reply.length);
            int sent = 0;
            if (calls[0]++ == 0) {
                ex.getResponseBody().write(reply, 0, firstLine);
                ex.getResponseBody().flush();
                sent = firstLine;
                try {
                    // Four seconds is longer than the app's 3 s read timeout, so the first read
                    // times out and the app must send the save again.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                }
            }
            ex.getResponseBody().write(reply, sent, reply.length - sent);
            ex.close();
        });
        slow.start();
        activity_shopInfoEdit edit = editedPhone();
        edit.findViewById(R.id.back_edit_page).performClick();
        String server = System.getProperty("kyauth.server");
        // The server address is switched only while the confirm click is handled and the main
        // looper is idled, then restored for later tests.
        System.setProperty("kyauth.server", "http://127.0.0.1:" + slow.getAddress().getPort());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.setProperty("kyauth.server", server);
        // Waits for either save alert, so a failure shows up as a wrong message in the assert
        // rather than as a wait that never ends.
        Host.waitFor(() -> latestAlertMessage().startsWith("저장에"));
        slow.stop(0);
        assertEquals("저장에 성공하였습니다.", latestAlertMessage());
    }

    @Test
    public void theBackKeyOnAnEditedFieldAsksToSaveAndKeepsTheEditor() {
        activity_shopInfoEdit edit = editedPhone();
        // Both the down and the up event are sent, so the editor sees a full back press; it must
        // ask about saving and stay open.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("내용이 변경되었습니다.\n저장하시겠습니까?", latestAlertMessage());
        assertFalse(edit.isFinishing());
    }
}

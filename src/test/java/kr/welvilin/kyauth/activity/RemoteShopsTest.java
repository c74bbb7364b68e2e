/*
 * Exercises remote shop management: the shop list, a shop's room list where key levels are raised,
 * and the two edit screens that hide rooms and shops. Each test logs dealer1 in through Host and
 * opens the screens from activity_main. List rows are read by laying each list out at a fixed size
 * so that its child views exist. Results on the server are checked in Host's store: balances, room
 * levels, hide flags and certification records. Error cases point the API elsewhere by setting the
 * kyauth.server property, clearing ApiClient.retrofit and fetching a new API from AuthHelper,
 * sometimes aimed at a local HttpServer that answers every request with one fixed page.
 */
package kr.welvilin.kyauth.activity;

import static kr.welvilin.kyauth.Host.latestAlert;
import static kr.welvilin.kyauth.Host.latestAlertMessage;
import static kr.welvilin.kyauth.Host.next;
import static kr.welvilin.kyauth.Host.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.auth.AuthHelper;
import app.auth.api.ApiClient;
import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.Host;
import kr.welvilin.kyauth.R;

/** Issue 7: remote shop management, from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RemoteShopsTest {
    /**
     * Set by login(); the tests open the shop screens from this activity.
     */
    activity_main main;

    @Before
    public void setUp() {
        // The static flag is reset before each test, so no value from another class carries over.
        activity_main.isDialogShowing = false;
    }

    /** Launches the app as dealer1 and waits until the login has filled the session. */
    AppStatus login() {
        // The activity is kept in the field so that later helpers can open screens from it.
        main = Host.startMainAndLogIn("dev-0001");
        return main.appStatus;
    }

    static activity_RemoteControlAuth openShops(activity_main main) {
        activity_RemoteControlAuth shops = open(main, R.id.remote_control_btn, activity_RemoteControlAuth.class);
        // The adapter is only assigned once the shop list has loaded, so a non-null adapter marks
        // the end of loading.
        Host.waitFor(() -> shops.storeAdapter != null);
        return shops;
    }

    static ActivityController<activity_Karaoke_StoreInfo> openRooms(activity_RemoteControlAuth shops, int position) {
        // The click starts the room screen. Host.next builds that screen, and the wait ends when
        // its loading dialog has been cleared to null.
        shops.storeList.performItemClick(null, position, position);
        ActivityController<activity_Karaoke_StoreInfo> c = next(shops, activity_Karaoke_StoreInfo.class);
        Host.waitFor(() -> c.get().loadingDialog == null);
        return c;
    }

    /** The row views a list shows, laid out as on screen. */
    static View row(ViewGroup list, int index) {
        // Measuring at exactly 1080 by 4000 and laying out at that size makes the list create its
        // child views. Only rows that fit in that height exist, which covers the few rows these
        // tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(index);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static List<String> rooms(activity_Karaoke_StoreInfo store) {
        List<String> rooms = new ArrayList<>();
        // Each row is read through row(), which measures and lays out the list again on every
        // call.
        for (int i = 0; i < store.adapter.getCount(); i++) rooms.add(text(row(store.listView, i), R.id.room_number));
        return rooms;
    }

    static Map<String, String> room(String number) {
        return Host.server.store.find("rooms", "room", number);
    }

    static Map<String, String> dealer1() {
        return Host.server.store.find("dealers", "id", "dealer1");
    }

    /** Picks a level for a row through its level picker. */
    static void pickLevel(activity_Karaoke_StoreInfo store, int position, String level) {
        // Opens the row's level picker, whose items are level strings.
        row(store.listView, position).findViewById(R.id.auth_new).performClick();
        AlertDialog picker = latestAlert();
        int index = -1;
        // The loop keeps the index of the item equal to the wanted level, and the shadow's
        // clickOnItem then fires the picker's item listener.
        for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++) {
            if (level.equals(picker.getListView().getAdapter().getItem(i))) index = i;
        }
        shadowOf(picker).clickOnItem(index);
    }

    static void confirm(activity_Karaoke_StoreInfo store) {
        store.findViewById(R.id.confirm_btn).performClick();
    }

    static void assertNoProgressShowing() {
        // Checks every progress dialog shown since the last reset, not only the newest one, so a
        // dialog left open by any screen fails the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) assertFalse(d.isShowing());
        }
    }

    @Test
    public void shopListShowsVisibleShopsAndATapShowsTheirRooms() {
        login();
        activity_RemoteControlAuth shops = openShops(main);
        // The header shows dealer1's name from the session.
        assertEquals("Kim Dealer", ((TextView) shops.findViewById(R.id.s_name)).getText().toString());
        assertEquals(2, shops.storeAdapter.getCount());   // shop 3 is hidden
        assertEquals("Star Karaoke", text(row(shops.storeList, 0), R.id.karaoke_name));
        assertEquals("Moon Karaoke", text(row(shops.storeList, 1), R.id.karaoke_name));
        // The shop list's loading dialog is closed by the time its adapter exists.
        assertNoProgressShowing();

        activity_Karaoke_StoreInfo store = openRooms(shops, 0).get();
        // The title formats the shop name and phone number, and the description shows dealer1's 30
        // keys.
        assertEquals(store.getString(R.string.str_store_title, "Star Karaoke", "0212345678"), text(store.getWindow().getDecorView(), R.id.textStoreInfoTitle));
        assertEquals(store.getString(R.string.str_have_auth_token, 30), text(store.getWindow().getDecorView(), R.id.desc));
        assertEquals(List.of("101", "102", "103", "104"), rooms(store));   // room 105 is hidden
        View first = row(store.listView, 0);
        // Room 101 is at level 2 out of an allowed 5, with no request pending.
        assertEquals("2", text(first, R.id.auth_now));
        assertEquals("5", text(first, R.id.room_auth));
        assertEquals("normal", text(first, R.id.auth_request));
        assertEquals("none", text(first, R.id.authstate));
    }

    @Test
    public void twoRoomsRaisedSpendKeysAndASecondBatchReportsOnlyItsOwnRooms() {
        AppStatus status = login();
        activity_Karaoke_StoreInfo store = openRooms(openShops(main), 0).get();

        pickLevel(store, 0, "4");                                  // room 101: 2 -> 4
        row(store.listView, 1).findViewById(R.id.checkbox).performClick();   // room 102: 3 -> 5
        // The confirm dialog shows the total cost: (4 - 2) + (5 - 3) = 4 keys.
        confirm(store);
        assertEquals(store.getString(R.string.str_totla_pay_token, 4), latestAlertMessage());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result text grows room by room. The wait ends when room 102's line follows room
        // 101's count, which means both replies have come in.
        Host.waitFor(() -> latestAlertMessage().contains("(2개)\n" + store.getString(R.string.sendAuthData_RoomNum, "102", "")));
        assertEquals(store.getString(R.string.sendAuthData_RoomNum, "101", "raised to 4(2개)") + "\n" + store.getString(R.string.sendAuthData_RoomNum, "102", "raised to 5(2개)") + "\n",
                latestAlertMessage());
        // 30 - 4 = 26 keys are left on the server.
        assertEquals("26", dealer1().get("token_cnt"));
        assertEquals("4", room("101").get("cur_auth"));
        assertEquals("5", room("102").get("cur_auth"));
        // The two certification rows are awaited, because they may still be on their way when the
        // alert shows.
        Host.waitFor(() -> Host.server.store.rows("certifications").size() == 2);
        Map<String, String> cert = Host.server.store.find("certifications", "serial", "SN-1001");
        // The record holds the dealer id in idx and the levels before and after the raise, 2 and 4
        // for room 101's serial.
        assertEquals("dealer1", cert.get("idx"));
        assertEquals("2", cert.get("pre_auth"));
        assertEquals("4", cert.get("current_auth"));

        // Closing the result reloads the room screen; the session and the description then show
        // 26, and room 101's row shows 4.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> store.loadingDialog == null);
        assertEquals(26, status.session.tokenCount);
        assertEquals(store.getString(R.string.str_have_auth_token, 26), text(store.getWindow().getDecorView(), R.id.desc));
        assertEquals("4", text(row(store.listView, 0), R.id.auth_now));

        // The second batch raises only room 101, by one level, so it costs 1 and leaves 25.
        pickLevel(store, 0, "5");                                  // room 101: 4 -> 5
        confirm(store);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting both for the closing line of a result and for the upload dialog to be cleared
        // ensures the whole batch has ended.
        Host.waitFor(() -> latestAlertMessage().endsWith("개)\n") && store.uploadDialog == null);
        // The alert lists only this batch's room, not the rooms raised earlier.
        assertEquals(store.getString(R.string.sendAuthData_RoomNum, "101", "raised to 5(1개)") + "\n", latestAlertMessage());
        assertEquals("25", dealer1().get("token_cnt"));
        Host.waitFor(() -> Host.server.store.rows("certifications").size() == 3);
    }

    @Test
    public void shortageAndEmptySelectionShowTheirMessagesAndTheServerRefusesAStaleBalance() {
        // Set before login, so the session starts with a balance of 1.
        dealer1().put("token_cnt", "1");
        login();
        activity_Karaoke_StoreInfo store = openRooms(openShops(main), 0).get();
        // Confirming with nothing ticked shows the choose-a-room message.
        confirm(store);
        assertEquals(store.getString(R.string._select_auth_room_choice), latestAlertMessage());

        row(store.listView, 0).findViewById(R.id.checkbox).performClick();   // room 101 costs 3
        confirm(store);
        // The message puts the cost 3 and the balance 1 between two strings. No raise happens, so
        // room 101 stays at 2.
        assertEquals(store.getString(R.string.str_total_token_error_1) + 3 + store.getString(R.string.str_total_token_error_2) + 1, latestAlertMessage());
        assertEquals("2", room("101").get("cur_auth"));

        // The session still believes in 1 key; the server holds none and refuses.
        dealer1().put("token_cnt", "0");
        // After the shortage alert is closed, picking level 3 costs 1, which the session's balance
        // of 1 allows, so the request is sent.
        latestAlert().dismiss();
        pickLevel(store, 0, "3");                                  // room 101: 2 -> 3 costs 1
        confirm(store);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> store.uploadDialog == null && latestAlertMessage().endsWith("개)\n"));
        // The server's refusal appears as room 101's line with 0 keys, and both the level and the
        // certification table stay unchanged.
        assertEquals(store.getString(R.string.sendAuthData_RoomNum, "101", "not enough keys(0개)") + "\n", latestAlertMessage());
        assertEquals("2", room("101").get("cur_auth"));
        assertTrue(Host.server.store.rows("certifications").isEmpty());
    }

    @Test
    public void untickedRoomsAndShopsDisappearFromTheirLists() {
        login();
        activity_RemoteControlAuth shops = openShops(main);
        ActivityController<activity_Karaoke_StoreInfo> storeController = openRooms(shops, 0);
        activity_Karaoke_StoreInfo store = storeController.get();

        store.findViewById(R.id.device_list_setting_btn).performClick();
        // Pausing the room screen by hand mirrors it going into the background, so resuming it
        // later runs its reload.
        storeController.pause();
        activity_Karaoke_StoreInfoEdit edit = next(store, activity_Karaoke_StoreInfoEdit.class).get();
        Host.waitFor(() -> edit.progressDialog == null);
        RecyclerView roomList = edit.findViewById(R.id.ksedit_list_rcv);
        assertEquals(5, roomList.getAdapter().getItemCount());    // hidden room 105 too
        View first = row(roomList, 0);
        assertEquals("101", text(first, R.id.item_ksedit_room_number_tv));
        first.findViewById(R.id.item_ksedit_checkBox).performClick();
        // the server stores the flag before it replies; the reply closes the progress dialog
        Host.waitFor(() -> "0".equals(room("101").get("hide")) && !edit.progressDialog.isShowing());
        assertNoProgressShowing();
        // Completing finishes the edit screen, and resuming the room screen reloads the list
        // without room 101.
        edit.findViewById(R.id.ksedit_complete_btn).performClick();
        assertTrue(edit.isFinishing());
        storeController.resume();
        Host.waitFor(() -> store.loadingDialog == null);
        assertEquals(List.of("102", "103", "104"), rooms(store));

        // The room screen is closed before the shop edit screen is opened from the shop list.
        store.finish();
        activity_RemoteControlEdit shopEdit = open(shops, R.id.shop_list_setting_btn, activity_RemoteControlEdit.class);
        RecyclerView shopList = shopEdit.findViewById(R.id.rcedit_list_rcv);
        // The edit list also counts hidden shop 3, so it has three rows.
        Host.waitFor(() -> shopList.getAdapter().getItemCount() == 3);
        View moon = row(shopList, 1);
        assertEquals("Moon Karaoke", text(moon, R.id.item_rcedit_tv0));
        // Unticking the second shop sets the hide flag of shop 2 to "0" on the server.
        moon.findViewById(R.id.item_rcedit_checkbox).performClick();
        Host.waitFor(() -> "0".equals(Host.server.store.find("shops", "idx", "2").get("hide")));
        shopEdit.findViewById(R.id.rcedit_complete_btn).performClick();
        assertTrue(shopEdit.isFinishing());
        // onResume is called directly to reload the list. The wait ends when one shop remains and
        // the progress dialog has closed.
        shops.onResume();
        Host.waitFor(() -> shops.storeInfos.size() == 1 && !shops.progressDialog.isShowing());
        assertEquals("Star Karaoke", text(row(shops.storeList, 0), R.id.karaoke_name));
    }

    @Test
    public void unreachableServerShowsTheConnectionDialogsAndClosesEveryProgressDialog() {
        AppStatus status = login();
        activity_RemoteControlAuth shops = openShops(main);
        // The click starts the room screen before the switch, but next() builds it after the
        // switch, so its first load already goes to the unreachable address.
        shops.storeList.performItemClick(null, 0, 0);
        System.setProperty("kyauth.server", "http://127.0.0.1:9");
        // Clearing ApiClient.retrofit and then asking AuthHelper.getAuthApi again is the sequence
        // these tests use to move the session's manager to the address in the property.
        ApiClient.retrofit = null;
        status.manager = AuthHelper.getAuthApi();

        activity_Karaoke_StoreInfo store = next(shops, activity_Karaoke_StoreInfo.class).get();
        Host.waitFor(() -> store.loadingDialog == null);
        // Each screen titles its failure dialog with its own resource or its own fixed text.
        assertEquals(store.getString(R.string.dlg_title_error), String.valueOf(shadowOf(latestAlert()).getTitle()));

        activity_Karaoke_StoreInfoEdit edit = open(store, R.id.device_list_setting_btn, activity_Karaoke_StoreInfoEdit.class);
        Host.waitFor(() -> edit.progressDialog == null);
        assertEquals(store.getString(R.string.dlg_title_error), String.valueOf(shadowOf(latestAlert()).getTitle()));
        // The room edit screen closes itself once its error has been acknowledged.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(edit::isFinishing);

        activity_RemoteControlEdit shopEdit = open(shops, R.id.shop_list_setting_btn, activity_RemoteControlEdit.class);
        // The shop edit screen closes its progress dialog and shows its failure under a fixed
        // title rather than a resource.
        Host.waitFor(() -> !shopEdit.progressDialog.isShowing());
        assertEquals("인터넷 연결 확인", String.valueOf(shadowOf(latestAlert()).getTitle()));

        // A fresh shop list fails its load, shows remote_error, and finishes when OK is pressed.
        activity_RemoteControlAuth again = open(main, R.id.remote_control_btn, activity_RemoteControlAuth.class);
        Host.waitFor(() -> !again.progressDialog.isShowing());
        assertEquals(again.getString(R.string.remote_error), String.valueOf(shadowOf(latestAlert()).getTitle()));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(again::isFinishing);
        assertNoProgressShowing();
    }

    @Test
    public void anUnreadableOrRefusedReplyClosesEveryProgressDialogAndShowsTheScreensError() throws IOException {
        AppStatus status = login();
        activity_RemoteControlAuth shops = openShops(main);
        activity_Karaoke_StoreInfo store = openRooms(shops, 0).get();
        activity_Karaoke_StoreInfoEdit edit = open(store, R.id.device_list_setting_btn, activity_Karaoke_StoreInfoEdit.class);
        // All four screens are opened while the server still answers normally, so only the actions
        // below meet the broken page.
        Host.waitFor(() -> edit.progressDialog == null);
        activity_RemoteControlEdit shopEdit = open(shops, R.id.shop_list_setting_btn, activity_RemoteControlEdit.class);
        RecyclerView shopList = shopEdit.findViewById(R.id.rcedit_list_rcv);
        Host.waitFor(() -> shopList.getAdapter().getItemCount() == 3);

        // From here on every request gets a broken HTML page with status 200.
        HttpServer page = pageForAll("<html><body><h1>502 Bad Gateway</h1></html>", new AtomicInteger());
        try {
            // The edit screens keep their own API fields, so all three references are replaced
            // together.
            status.manager = edit.apiService = shopEdit.apiService = AuthHelper.getAuthApi();

            // The reply to unticking a room cannot be parsed, so the progress dialog closes and an
            // alert titled dlg_title_error appears.
            row(edit.findViewById(R.id.ksedit_list_rcv), 0).findViewById(R.id.item_ksedit_checkBox).performClick();
            Host.waitFor(() -> !edit.progressDialog.isShowing());
            assertEquals(edit.getString(R.string.dlg_title_error), String.valueOf(shadowOf(latestAlert()).getTitle()));

            row(shopList, 1).findViewById(R.id.item_rcedit_checkbox).performClick();
            Host.waitFor(() -> !shopEdit.progressDialog.isShowing());
            assertEquals("인터넷 연결 확인", String.valueOf(shadowOf(latestAlert()).getTitle()));

            // Screens opened while the page is serving also close their progress dialogs after
            // their failed loads.
            activity_RemoteControlAuth again = open(main, R.id.remote_control_btn, activity_RemoteControlAuth.class);
            Host.waitFor(() -> !again.progressDialog.isShowing());
            assertEquals(again.getString(R.string.remote_error), String.valueOf(shadowOf(latestAlert()).getTitle()));

            activity_RemoteControlEdit shopEdit2 = open(shops, R.id.shop_list_setting_btn, activity_RemoteControlEdit.class);
            Host.waitFor(() -> !shopEdit2.progressDialog.isShowing());
            activity_Karaoke_StoreInfoEdit edit2 = open(store, R.id.device_list_setting_btn, activity_Karaoke_StoreInfoEdit.class);
            Host.waitFor(() -> edit2.progressDialog == null);
            assertNoProgressShowing();
        } finally {
            // stop(0) closes the page at once; it runs in finally so that a failed assertion does
            // not leave the page listening.
            page.stop(0);
        }

        // The stand-in again, now refusing the token with 401.
        System.setProperty("kyauth.server", Host.server.url());
        ApiClient.retrofit = null;
        status.manager = edit.apiService = shopEdit.apiService = AuthHelper.getAuthApi();
        status.preferences.edit().putString("token", "tok-nobody").commit();
        row(edit.findViewById(R.id.ksedit_list_rcv), 0).findViewById(R.id.item_ksedit_checkBox).performClick();
        row(shopList, 1).findViewById(R.id.item_rcedit_checkbox).performClick();
        activity_RemoteControlAuth third = open(main, R.id.remote_control_btn, activity_RemoteControlAuth.class);
        activity_RemoteControlEdit shopEdit3 = open(shops, R.id.shop_list_setting_btn, activity_RemoteControlEdit.class);
        // All four progress dialogs close after the refusals.
        Host.waitFor(() -> !edit.progressDialog.isShowing() && !shopEdit.progressDialog.isShowing()
                && !third.progressDialog.isShowing() && !shopEdit3.progressDialog.isShowing());
        // The latest alert, from the last screen opened, shows the shop edit screen's fixed title.
        assertEquals("인터넷 연결 확인", String.valueOf(shadowOf(latestAlert()).getTitle()));
    }

    @Test
    public void shopScreensRestoredWithoutASessionShowTheirPlaceholder() {
        // after the process was restored these screens come back before any login
        activity_RemoteControlAuth shops = Robolectric.buildActivity(activity_RemoteControlAuth.class).setup().get();
        // Without a session, both screens fill their name fields with the placeholder text instead
        // of failing.
        assertEquals("정보 없음", ((TextView) shops.findViewById(R.id.s_name)).getText().toString());
        activity_RemoteControlEdit shopEdit = Robolectric.buildActivity(activity_RemoteControlEdit.class).setup().get();
        assertEquals("정보 없음", shopEdit.userNameView.getText().toString());
        assertEquals("정보 없음", shopEdit.descriptionView.getText().toString());
    }

    @Test
    public void aWifiOnlyDeviceOpensTheRoomsAndTheirEditScreen() {
        // Only a connected Wi-Fi network is reported, and mobile data is cleared.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        login();
        activity_Karaoke_StoreInfo store = openRooms(openShops(main), 0).get();
        // The rooms and the edit list load just as they do with the default network state.
        assertEquals(List.of("101", "102", "103", "104"), rooms(store));
        activity_Karaoke_StoreInfoEdit edit = open(store, R.id.device_list_setting_btn, activity_Karaoke_StoreInfoEdit.class);
        Host.waitFor(() -> edit.progressDialog == null);
        assertEquals(5, ((RecyclerView) edit.findViewById(R.id.ksedit_list_rcv)).getAdapter().getItemCount());
    }

    @Test
    public void aRoomWithoutAUuidIsRaisedAndItsRecordSent() {
        // An empty uuid on room 101 is passed through unchanged into the certification record.
        room("101").put("uuid", "");
        login();
        activity_Karaoke_StoreInfo store = openRooms(openShops(main), 0).get();
        pickLevel(store, 0, "4");
        confirm(store);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> Host.server.store.rows("certifications").size() == 1);
        assertEquals("", Host.server.store.find("certifications", "serial", "SN-1001").get("uuid"));
    }

    @Test
    public void anUnreadableRaiseReplyStillSendsTheNextRoomAndClosesTheUpload() throws IOException {
        AppStatus status = login();
        activity_Karaoke_StoreInfo store = openRooms(openShops(main), 0).get();
        pickLevel(store, 0, "4");
        row(store.listView, 1).findViewById(R.id.checkbox).performClick();

        // the raises get a cut-off HTML page with status 200
        AtomicInteger raises = new AtomicInteger();
        HttpServer page = pageForAll("<html><body>Bad Gateway", raises);
        try {
            status.manager = AuthHelper.getAuthApi();
            confirm(store);
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.waitFor(() -> store.uploadDialog == null);
            // A count of 2 shows that the second room was still sent after the first reply could
            // not be read, and the upload dialog was cleared as well.
            assertEquals(2, raises.get());
        } finally {
            page.stop(0);
        }
    }

    /** Points the app at a page on this machine that answers every request with body and status 200, counting them. */
    static HttpServer pageForAll(String body, AtomicInteger hits) throws IOException {
        // Port 0 lets the system pick a free port on the loopback address, and the real port is
        // read back below.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            hits.incrementAndGet();
            // The length sent is the byte count, not the character count, so the header matches
            // the body.
            byte[] bytes = body.getBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            // Closing the exchange ends the response sent to the client.
            exchange.close();
        });
        page.start();
        System.setProperty("kyauth.server", "http://127.0.0.1:" + page.getAddress().getPort());
        // Cleared so that the next API fetched from AuthHelper uses the new address.
        ApiClient.retrofit = null;
        return page;
    }
}

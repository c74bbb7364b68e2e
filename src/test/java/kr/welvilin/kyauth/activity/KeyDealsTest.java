/*
 * Covers key trades between two seeded dealers, u0001 on dev-0001 and u0002 on dev-0002. Each test
 * reaches a deal screen through activity_main, the key hub and the deal hub, using the helpers
 * imported from AgencyTabsTest. It then drives the screen's list, buttons and confirm dialogs.
 * Trades are written straight into the server store beforehand, and trade rows and dealer balances
 * are read back from it afterwards to see what each request changed.
 */
package kr.welvilin.kyauth.activity;

import static kr.welvilin.kyauth.activity.AgencyTabsTest.alertAfter;
import static kr.welvilin.kyauth.activity.AgencyTabsTest.alertsAfterBackingOut;
import static kr.welvilin.kyauth.activity.AgencyTabsTest.offline;
import static kr.welvilin.kyauth.activity.AgencyTabsTest.open;
import static kr.welvilin.kyauth.activity.AgencyTabsTest.openOfflineLeaveAndReturn;
import static kr.welvilin.kyauth.activity.AgencyTabsTest.pressThenAlert;
import static kr.welvilin.kyauth.activity.AgencyTabsTest.start;
import static kr.welvilin.kyauth.activity.AgencyTabsTest.startMain;
import static kr.welvilin.kyauth.activity.AgencyTabsTest.waitLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.agency.AgencyItem;
import kr.welvilin.kyauth.Host;
import kr.welvilin.kyauth.R;

/** Issue 9: key deals between two dealers, from activity_main's key tab through the deal hub. */
@RunWith(RobolectricTestRunner.class)
public class KeyDealsTest {

    @Before
    public void setUp() {
        // The notice flag is static and shared with the other test classes, so it is set before
        // every test here as well.
        activity_main.isDialogShowing = true;
    }

    /** The deal hub's screen behind the button, reached from activity_main's key tab. */
    static <T extends Activity> T dealScreen(String deviceId, int button) {
        // Opens main, then n3 for the key hub, then authkey_btn for the deal hub, then the given
        // button. No step waits for loading, so callers call waitLoaded themselves.
        return open(open(open(startMain(deviceId), R.id.n3_btn), R.id.authkey_btn), button);
    }

    /** A waiting trade in which dealer1 (Kim) asks dealer2 (Lee) for keys. */
    static Map<String, String> waitingTrade(String cnt) {
        Map<String, String> t = new LinkedHashMap<>();
        // The next free idx comes from the store, so several trades in one test get distinct ids.
        t.put("idx", String.valueOf(Host.server.store.nextId("trades", "idx")));
        t.put("from_uid", "u0001");
        t.put("to_uid", "u0002");
        t.put("cnt", cnt);
        t.put("req_date", "2024-03-01 09:00");
        t.put("status", "대기");
        // The returned map is the row the store holds; the tests later read its status from it to
        // see what the server wrote.
        return Host.server.store.insert("trades", t);
    }

    static String tokens(String uid) {
        // Balances are kept as strings in the store, so tests compare them as text.
        return Host.server.store.find("dealers", "uid", uid).get("token_cnt");
    }

    @Test
    public void aDealerAsksAnotherByPhoneForKeys() {
        activity_AgentDeal deal = dealScreen("dev-0001", R.id.request_btn);

        deal.phoneInputEdit.setText("01000000000");
        // A number with no dealer behind it is answered with the not-found alert.
        assertEquals("조회된 정보가 없습니다.\n휴대폰번호를 다시 한번 확인하세요.", alertAfter(deal, R.id.phone_input_btn));

        deal.phoneInputEdit.setText("01033334444");
        deal.phoneInputButton.performClick();
        // The found dealer's name and id are filled in after the reply arrives, so this waits for
        // the field to be non-empty.
        Host.waitFor(() -> deal.phoneConfirmEdit.getText().length() > 0);
        assertEquals("Lee Dealer / dealer2", deal.phoneConfirmEdit.getText().toString());

        deal.authKeyEdit.setText("");
        assertEquals("인증키 갯수를 입력하세요.", alertAfter(deal, R.id.request_send_btn));

        deal.authKeyEdit.setText("13");   // Lee holds 12
        // The device accepts the count and asks for confirmation; the server then refuses 13
        // against a balance of 12, so no trade row is written.
        assertEquals("Lee Dealer 님에게 13 개의 인증키를 요청합니다.", alertAfter(deal, R.id.request_send_btn));
        assertEquals("거래 요청이 실패하였습니다.", pressThenAlert(DialogInterface.BUTTON_POSITIVE));

        deal.authKeyEdit.setText("5");
        // The confirm text is not checked again here; the press below answers it.
        alertAfter(deal, R.id.request_send_btn);
        assertEquals("성공적으로 요청하였습니다.", pressThenAlert(DialogInterface.BUTTON_POSITIVE));
        List<Map<String, String>> trades = Host.server.store.rows("trades");
        // Only the request for 5 produced a row, so the refused request for 13 left nothing
        // behind.
        assertEquals(1, trades.size());
        assertEquals(List.of("u0001", "u0002", "5", "대기"), List.of(trades.get(0).get("from_uid"),
                trades.get(0).get("to_uid"), trades.get(0).get("cnt"), trades.get(0).get("status")));
    }

    @Test
    public void theRequesterListsAndCancelsItsRequest() {
        Map<String, String> trade = waitingTrade("5");
        activity_AgentDealList list = dealScreen("dev-0001", R.id.request_list_btn);
        waitLoaded(list);
        assertEquals(1, list.dealItems.size());
        AgencyItem row = list.dealItems.get(0);
        // The row shows the asked dealer's name, the request time joined with the count, and the
        // status.
        assertEquals(List.of("Lee Dealer", "2024-03-01 09:00 / 5개", "대기"), List.of(row.displayName, row.location, row.detail));

        list.dealListView.performItemClick(null, 0, 0);
        assertTrue(((CheckBox) list.dealAdapter.getView(0, null, list.dealListView).findViewById(R.id.check)).isChecked());
        assertEquals("취소하시겠습니까?", alertAfter(list, R.id.request_cancel_btn));
        assertEquals("취소 요청을 성공하였습니다.", pressThenAlert(DialogInterface.BUTTON_POSITIVE));
        // The cancel changed the status inside the live row returned by waitingTrade.
        assertEquals("취소", trade.get("status"));
        // A reload follows the success, and a cancelled trade no longer appears in the requester's
        // list.
        waitLoaded(list);
        assertEquals(0, list.dealItems.size());
        assertTrue(list.alertDialog.isShowing());   // the success stays after the reload
    }

    @Test
    public void aRefusedCancelIsAFailure() {
        waitingTrade("5");
        activity_AgentDealList list = dealScreen("dev-0001", R.id.request_list_btn);
        waitLoaded(list);
        list.dealListView.performItemClick(null, 0, 0);
        list.appStatus.preferences.edit().putString("token", "tok-nobody").commit();   // the server answers 401
        alertAfter(list, R.id.request_cancel_btn);
        assertEquals("취소 요청에 실패하였습니다.\n대기상태의 요청건만 가능합니다.",
                pressThenAlert(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void theAskedDealersCancelSuccessStaysOverTheReload() {
        // Two waiting trades are seeded, so exactly one is left after the first is cancelled.
        waitingTrade("5");
        waitingTrade("3");
        activity_AgentDealConfirm confirm = dealScreen("dev-0002", R.id.confirm_btn);
        waitLoaded(confirm);
        confirm.listView.performItemClick(null, 0, 0);
        assertEquals("취소하시겠습니까?", alertAfter(confirm, R.id.request_cancel_btn));
        assertEquals("취소 요청을 성공하였습니다.", pressThenAlert(DialogInterface.BUTTON_POSITIVE));
        waitLoaded(confirm);
        assertEquals(1, confirm.items.size());
        assertTrue(confirm.alertDialog.isShowing());   // the success stays after the reload
    }

    @Test
    public void dealListsOpenedOfflineComeBackAfterTheUserLeft() {
        activity_deal hub = open(open(startMain("dev-0001"), R.id.n3_btn), R.id.authkey_btn);
        offline(hub);
        openOfflineLeaveAndReturn(hub, R.id.request_list_btn, activity_AgentDealList.class);
        openOfflineLeaveAndReturn(hub, R.id.confirm_btn, activity_AgentDealConfirm.class);
        openOfflineLeaveAndReturn(hub, R.id.confirm_list_btn, activity_AgentDealConfirmList.class);
    }

    @Test
    public void backingOutOfAnEmptyDealListShowsNoAlertLater() {
        activity_deal hub = open(open(startMain("dev-0001"), R.id.n3_btn), R.id.authkey_btn);
        for (int button : new int[] {R.id.request_list_btn, R.id.confirm_btn, R.id.confirm_list_btn}) {
            // The array lets the lambda hand back the screen it opened. open runs inside the held
            // lock, so the screen's list request waits until its loading dialog has been
            // cancelled.
            Activity[] screen = new Activity[1];
            assertEquals(List.of(), alertsAfterBackingOut(() -> screen[0] = open(hub, button)));
            assertTrue(screen[0].isFinishing());
        }
    }

    @Test
    public void theAskedDealerApprovesAndTheKeysMove() {
        // A trade of 5 from u0002 to u0001, so approval moves u0001 from 30 to 35 and u0002 from
        // 12 to 7.
        Map<String, String> trade = waitingTrade("5");
        activity_AgentDealConfirm confirm = dealScreen("dev-0002", R.id.confirm_btn);
        waitLoaded(confirm);
        assertEquals(1, confirm.items.size());
        assertEquals("Kim Dealer", confirm.items.get(0).displayName);

        confirm.listView.performItemClick(null, 0, 0);
        assertEquals("승인하시겠습니까?", alertAfter(confirm, R.id.request_confirm_btn));
        assertEquals("승인 요청을 성공하였습니다.", pressThenAlert(DialogInterface.BUTTON_POSITIVE));
        assertEquals("승인", trade.get("status"));
        assertEquals("35", tokens("u0001"));
        assertEquals("7", tokens("u0002"));

        // The approval returns to the launcher, which reads the new count for the key hub.
        Host.waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        Intent home = shadowOf(confirm).getNextStartedActivity();
        // The flag shows that the screen returns to the launcher by clearing the activities above
        // it; here the Intent is started directly.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Object before = confirm.appStatus.session;
        activity_main main = start(home);
        // The session is compared by reference, so the wait ends when main has replaced it with a
        // new object.
        Host.waitFor(() -> main.appStatus.session != before);
        activity_AuthKey keys = open(main, R.id.n3_btn);
        // dev-0002's key hub now shows 12 - 5 = 7.
        assertEquals("7", keys.m_objCurKeyCount.getText().toString());

        activity_AgentDealConfirmList approvals = open(open(keys, R.id.authkey_btn), R.id.confirm_list_btn);
        waitLoaded(approvals);
        // The approved trade moves to the approvals list with the requester's name and its new
        // status.
        assertEquals(1, approvals.items.size());
        assertEquals(List.of("Kim Dealer", "승인"), List.of(approvals.items.get(0).displayName, approvals.items.get(0).detail));
    }
}

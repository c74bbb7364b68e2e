/*
 * Drives the agency, menu, key hub and history screens under Robolectric. Each test starts
 * activity_main on a seeded device, clicks buttons to move between screens, and starts whatever
 * Intent each click produced. The static helpers handle navigation and dialog reading, and
 * KeyDealsTest imports them as well. Host runs a server whose store of rows the tests read and
 * edit directly, either to check what a request wrote or to change the next reply. ShadowDialog's
 * list of shown dialogs is global, so the helpers reset it before a click and read alerts from it
 * afterwards.
 */
package kr.welvilin.kyauth.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.agency.AgencyItem;
import kr.welvilin.kyauth.Host;
import kr.welvilin.kyauth.R;

/** Issue 8: the menu, key hub, history and agency screens, each reached from activity_main's tabs. */
@RunWith(RobolectricTestRunner.class)
public class AgencyTabsTest {

    /**
     * Runs before each test because the flag is static and MainStartTest sets it to false; without
     * this the value would depend on which class ran last.
     */
    @Before
    public void setUp() {
        activity_main.isDialogShowing = true;   // no notice pop-ups over the screens
    }

    /** activity_main started on the device of a seeded dealer, once it is authorized. */
    static activity_main startMain(String deviceId) {
        activity_main main = Host.startMain(deviceId);
        // Both conditions are awaited, so later screens can rely on the session holding a token
        // and not just on the authorized flag.
        Host.waitFor(() -> main.appStatus.authorized && !main.appStatus.getToken().isEmpty());
        return main;
    }

    /** Clicks the view and starts the activity that the click started. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, int viewId) {
        // The reset comes first, so that alerts read afterwards belong to this click and not to an
        // earlier screen.
        ShadowDialog.reset();
        from.findViewById(viewId).performClick();
        // getNextStartedActivity consumes the Intent, so a second call for the same click returns
        // null.
        return start(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        // A click that started nothing fails here with a clear message rather than with a
        // NullPointerException in the lookup below.
        assertNotNull("nothing was started", intent);
        try {
            // The class comes from the Intent's component, so T is whatever the caller assigns to;
            // a mismatch shows up as a ClassCastException at the call site.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume, so its views can be
            // clicked as soon as it is returned.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Wrapped in an AssertionError, so a missing class reads as a test failure and the
            // helper needs no throws clause.
            throw new AssertionError(e);
        }
    }

    /** Clicks the view and waits for an alert (not a progress dialog); returns its text. */
    static String alertAfter(Activity a, int viewId) {
        ShadowDialog.reset();
        a.findViewById(viewId).performClick();
        return alert();
    }

    /** The text of the last alert shown since the last reset, once there is one (it may be closed again). */
    static String alert() {
        // A one-element array lets the lambda store the dialog it finds, because captured locals
        // must be effectively final.
        AlertDialog[] shown = new AlertDialog[1];
        Host.waitFor(() -> {
            // The loop runs to the end, so shown[0] ends up as the last alert in show order;
            // ProgressDialog is excluded because it extends AlertDialog.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) shown[0] = (AlertDialog) d;
            }
            return shown[0] != null;
        });
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(shown[0]).getMessage());
    }

    /** Presses a button of the latest dialog and waits for the alert that follows. */
    static String pressThenAlert(int which) {
        // The dialog is taken before the reset because the reset empties the list it comes from;
        // the last entry is the newest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        // Resetting before the press makes alert() wait for the alert of the reply, so it cannot
        // return the dialog that was just pressed.
        ShadowDialog.reset();
        dialog.getButton(which).performClick();
        return alert();
    }

    /**
     * Returns at once when no dialog has been shown since the reset, because null is not a
     * ProgressDialog; otherwise it waits until the newest dialog is no longer a showing progress
     * dialog.
     */
    static void waitLoaded(Activity a) {
        Host.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof ProgressDialog && d.isShowing());
        });
    }

    /** Takes the device off the network. */
    static void offline(Context c) {
        // Clearing both the Wi-Fi and the mobile entries leaves no network. The manager comes from
        // the system service, and the tests show that screens opened afterwards see the same
        // state.
        ShadowConnectivityManager cm = shadowOf(c.getSystemService(ConnectivityManager.class));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    /** Opens the screen of the click offline: it says so, and it comes back after the user left it. */
    static void openOfflineLeaveAndReturn(Activity from, int viewId, Class<? extends Activity> type) {
        ShadowDialog.reset();
        from.findViewById(viewId).performClick();
        // Host.next returns the controller of the screen the click started, so its lifecycle can
        // be driven by hand below.
        ActivityController<? extends Activity> screen = Host.next(from, type);
        assertEquals("인터넷에 연결되어있지 않습니다.", alert());
        // Pausing, stopping and restarting walks the screen through the user leaving and coming
        // back after its offline alert; the check is that it survives that sequence.
        screen.pause().stop().restart().start().resume();
    }

    /**
     * Runs the step, which opens a loading dialog, and backs out of that dialog before the server
     * replies; returns the alerts shown once the reply has come.
     */
    static List<String> alertsAfterBackingOut(Runnable step) {
        // Resets the list so that only dialogs from this step are collected below.
        ShadowDialog.reset();
        synchronized (Host.server.store) {   // the stand-in answers once this lock is free
            step.run();
            // The newest dialog is cancelled while the reply is still held back, so the screen
            // handles the back-out before any result arrives.
            ShadowDialog.getLatestDialog().cancel();
        }
        // A fixed wait of 1500 ms from the moment the lock is released gives a late reply time to
        // show an alert; the condition is false until the clock passes the deadline.
        long end = System.currentTimeMillis() + 1500;
        Host.waitFor(() -> System.currentTimeMillis() > end);
        List<String> out = new ArrayList<>();
        // Every alert shown is collected, not just the last one, so a test that expects an empty
        // list fails on any alert at all.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) out.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        return out;
    }

    /**
     * Returns display names in adapter order, so list comparisons also check the ordering.
     */
    static List<String> names(List<AgencyItem> items) {
        List<String> out = new ArrayList<>();
        for (AgencyItem i : items) out.add(i.displayName);
        return out;
    }

    static List<String> agenciesOf(String uid) {
        List<String> out = new ArrayList<>();
        // Reads the agency_idx of each of the dealer's rows straight from the server store, in
        // store order; for u0001 the seeded rows are 3 and 4.
        for (Map<String, String> row : Host.server.store.findAll("dealer_agencies", "uid", uid)) out.add(row.get("agency_idx"));
        return out;
    }

    @Test
    public void menuShowsTheVersionOpensItsPagesAndMovesBetweenTabs() {
        activity_main main = startMain("dev-0001");
        // n4 on the main tab bar opens the menu.
        activity_menu menu = open(main, R.id.n4_btn);
        assertEquals("1.0.8", menu.versionNumber.getText().toString());

        // The info button starts an ACTION_VIEW Intent whose data is the page address kept in the
        // string resource.
        menu.kyInfoButton.performClick();
        Intent page = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(menu.getString(R.string.btn_kygroup_cug_page), page.getDataString());

        activity_AgentRegist regist = open(menu, R.id.regist_my_agent_btn);
        // The registration screen opens on top of the menu, and neither of them finishes.
        assertFalse(regist.isFinishing());
        assertFalse(menu.isFinishing());

        // Pressing the menu's own tab starts nothing and leaves the menu open.
        menu.n4Button.performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.isFinishing());

        // Each row pairs a tab button with the activity it should start. The null for n0 means
        // that the click starts nothing and only finishes the menu, which uncovers activity_main.
        Object[][] tabs = {{R.id.n1_btn, activity_VisitAuth.class}, {R.id.n3_btn, activity_AuthKey.class}, {R.id.n0_btn, null}};
        for (Object[] tab : tabs) {
            // A fresh menu is opened on each turn, because every tab press below finishes the menu
            // it was pressed on.
            activity_menu m = open(main, R.id.n4_btn);
            m.findViewById((Integer) tab[0]).performClick();
            Intent next = shadowOf(m).getNextStartedActivity();
            // Both sides are compared as a class name or null, so the tab that starts nothing
            // still gets checked.
            assertEquals(tab[1] == null ? null : ((Class<?>) tab[1]).getName(), next == null ? null : next.getComponent().getClassName());
            assertTrue(m.isFinishing());
        }
    }

    @Test
    public void agencySearchAndRegistrationReachMyAgencies() {
        // The screen is reached through main, the menu and the registration button; its first load
        // lists all four agencies.
        activity_AgentRegist regist = open(open(startMain("dev-0001"), R.id.n4_btn), R.id.regist_my_agent_btn);
        waitLoaded(regist);
        assertEquals(4, regist.agentItems.size());

        regist.agentSearchText.setText("seoul");
        regist.searchButton.performClick();
        waitLoaded(regist);
        // The lowercase query still returns two entries, so the expected list also covers letter
        // case in the search.
        assertEquals(List.of("Seoul Central Agency", "Seoul East Agency"), names(regist.agentItems));

        // Clicking rows 0 and 1 ticks both. The checkbox is read from a view newly built by the
        // adapter, so it reflects the adapter's state and not a recycled row.
        regist.agentListView.performItemClick(null, 0, 0);
        regist.agentListView.performItemClick(null, 1, 1);
        ListView list = regist.agentListView;
        assertTrue(((CheckBox) regist.agentAdapter.getView(1, null, list).findViewById(R.id.check)).isChecked());
        assertEquals("대리점을 등록하였습니다.", alertAfter(regist, R.id.regist_btn));
        // The two picked agencies are appended after the dealer's own 3 and 4, which gives 3, 4,
        // 1, 2.
        assertEquals(List.of("3", "4", "1", "2"), agenciesOf("u0001"));

        // Registering one the dealer already has: the server refuses with its message.
        regist.agentSearchText.setText("Busan");
        regist.searchButton.performClick();
        waitLoaded(regist);
        // The first result of this search is an agency the dealer already has, so the alert joins
        // its name to the server's refusal.
        regist.agentListView.performItemClick(null, 0, 0);
        assertEquals("Busan Harbor Agency: 이미 등록된 대리점입니다.", alertAfter(regist, R.id.regist_btn));

        activity_MyAgent mine = open(regist, R.id.btn_my_agent);
        waitLoaded(mine);
        // The dealer's list now has four rows, in the same order that agenciesOf returned: 3, 4,
        // 1, 2.
        assertEquals(List.of("Busan Harbor Agency", "Daegu Agency", "Seoul Central Agency", "Seoul East Agency"), names(mine.agents));
    }

    @Test
    public void myAgenciesListSearchAndDelete() {
        activity_AgentRegist regist = open(open(startMain("dev-0001"), R.id.n4_btn), R.id.regist_my_agent_btn);
        activity_MyAgent mine = open(regist, R.id.btn_my_agent);
        waitLoaded(mine);
        assertEquals(List.of("Busan Harbor Agency", "Daegu Agency"), names(mine.agents));
        // With no row ticked, the delete button answers with an alert instead of a result.
        assertEquals("선택된 대리점이 없습니다.", alertAfter(mine, R.id.delete_btn));

        mine.searchText.setText("Daegu");
        mine.searchButton.performClick();
        waitLoaded(mine);
        assertEquals(List.of("Daegu Agency"), names(mine.agents));

        // Ticking the only search result and deleting it leaves agency 3 as the dealer's only row.
        mine.agentList.performItemClick(null, 0, 0);
        assertEquals("삭제에 성공했습니다.", alertAfter(mine, R.id.delete_btn));
        assertEquals(List.of("3"), agenciesOf("u0001"));
        // The list refreshes after the delete and not at the alert, so its new contents are
        // awaited instead of being asserted at once.
        Host.waitFor(() -> names(mine.agents).equals(List.of("Busan Harbor Agency")));
    }

    @Test
    public void keyHubBuysFromAnAgencyAndCallsOne() {
        activity_main main = startMain("dev-0001");
        activity_AuthKey keys = open(main, R.id.n3_btn);
        // The key hub shows the 30 keys seeded for dev-0001.
        assertEquals("30", keys.m_objCurKeyCount.getText().toString());

        // The count is typed before the buy screen opens and travels with the request; the row
        // checked below carries 5.
        keys.m_objKeyCount.setText("5");
        activity_SelectAgent buy = open(keys, R.id.buy_btn);
        waitLoaded(buy);
        assertEquals(List.of("Busan Harbor Agency", "Daegu Agency"), names(buy.agentItems));
        // Tapping the first agency asks for confirmation with the agency's name and the count, and
        // the positive button sends the request.
        buy.agentList.performItemClick(null, 0, 0);
        assertEquals("Busan Harbor Agency에서 5개 인증키를 구매 요청하시겠습니까?", alert());
        assertEquals("대리점에 요청하였습니다.", pressThenAlert(DialogInterface.BUTTON_POSITIVE));
        // Index 1 is used because the store already holds one seeded request row, the one that the
        // history test lists.
        Map<String, String> request = Host.server.store.rows("agent_requests").get(1);
        assertEquals(List.of("u0001", "3", "5"), List.of(request.get("uid"), request.get("agency_idx"), request.get("cnt")));

        activity_SelectAgent call = open(keys, R.id.call_btn);
        waitLoaded(call);
        call.searchText.setText("Jeju");
        assertEquals("검색된 대리점이 없습니다.", alertAfter(call, R.id.btn_search));
        assertEquals(0, call.agentList.getChildCount());   // no row of the earlier list is left to tap
        call.searchText.setText("Daegu");
        call.searchButton.performClick();
        waitLoaded(call);
        // Tapping the only result opens a confirm dialog, and pressing its positive button on the
        // next line leads to the call.
        call.agentList.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The call Intent appears only after the click has been handled, so peek waits for it
        // without consuming it and the next line takes it.
        Host.waitFor(() -> shadowOf(call).peekNextStartedActivity() != null);
        Intent dial = shadowOf(call).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:0531234567", dial.getDataString());

        // Its tab bar is wired: n2 opens the shop authorization.
        call.findViewById(R.id.n2_btn).performClick();
        // n2 starts activity_RemoteAuth and finishes this screen, in the same way as the menu's
        // tabs.
        assertEquals(activity_RemoteAuth.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
        assertTrue(call.isFinishing());
    }

    @Test
    public void agencyScreensOpenedOfflineComeBackAfterTheUserLeft() {
        activity_main main = startMain("dev-0001");
        activity_AuthKey keys = open(main, R.id.n3_btn);
        activity_menu menu = open(main, R.id.n4_btn);
        activity_AgentRegist regist = open(menu, R.id.regist_my_agent_btn);
        // The network is removed only after the three source screens exist, so only the screens
        // opened below meet it.
        offline(main);
        // Each source screen stays alive underneath, so the same helper opens and leaves three
        // different screens in turn.
        openOfflineLeaveAndReturn(keys, R.id.call_btn, activity_SelectAgent.class);
        openOfflineLeaveAndReturn(menu, R.id.regist_my_agent_btn, activity_AgentRegist.class);
        openOfflineLeaveAndReturn(regist, R.id.btn_my_agent, activity_MyAgent.class);
    }

    @Test
    public void backingOutOfATypedAgencySearchShowsNoAlertLater() {
        activity_main main = startMain("dev-0001");
        activity_SelectAgent call = open(open(main, R.id.n3_btn), R.id.call_btn);
        waitLoaded(call);
        call.searchText.setText("Jeju");
        // A query with no match would normally end in an alert. After backing out, nothing is
        // shown once the reply comes, and the screen has finished.
        assertEquals(List.of(), alertsAfterBackingOut(call.searchButton::performClick));
        assertTrue(call.isFinishing());

        activity_AgentRegist regist = open(open(main, R.id.n4_btn), R.id.regist_my_agent_btn);
        waitLoaded(regist);
        regist.agentSearchText.setText("Jeju");
        assertEquals(List.of(), alertsAfterBackingOut(regist.searchButton::performClick));
        assertTrue(regist.isFinishing());

        // A new menu and registration screen are opened, because the earlier registration screen
        // finished when it was backed out of.
        activity_MyAgent mine = open(open(open(main, R.id.n4_btn), R.id.regist_my_agent_btn), R.id.btn_my_agent);
        waitLoaded(mine);
        mine.searchText.setText("Jeju");
        assertEquals(List.of(), alertsAfterBackingOut(mine.searchButton::performClick));
        assertTrue(mine.isFinishing());
    }

    @Test
    public void historyListsTheRequestLogOrSaysThereIsNone() {
        activity_history history = open(open(startMain("dev-0001"), R.id.n3_btn), R.id.history_btn);
        waitLoaded(history);
        // dev-0001's one seeded request is shown as a single row: the time in first, and the
        // agency with its count in second.
        assertEquals(1, history.historyItems.size());
        assertEquals("2024-02-01 10:00", history.historyItems.get(0).first);
        assertEquals("Seoul Central Agency 10개 요청", history.historyItems.get(0).second);
    }

    @Test
    public void emptyHistoryShowsNoHistory() {
        // dev-0002 has no requests, so its history opens with the no-history alert.
        open(open(startMain("dev-0002"), R.id.n3_btn), R.id.history_btn);
        assertEquals("내역이 없습니다.", alert());
    }

    @Test
    public void historyRefusedByTheServerEndsLikeAnEmptyOne() {
        activity_main main = startMain("dev-0001");
        // The server no longer knows the stored token and answers 401.
        main.appStatus.preferences.edit().putString("token", "tok-expired").commit();
        // A reply refused with 401 ends in the same alert as an empty list.
        open(open(main, R.id.n3_btn), R.id.history_btn);
        assertEquals("내역이 없습니다.", alert());
    }
}

/*
 * Checks what activity_main does at launch for each kind of device. An approved device logs in and
 * shows notice pop-ups; an unknown device goes through registration; refused devices, an outdated
 * version and an unreachable server each show a dialog and close the app. Notices are found by
 * scanning every window's root view for the popup title. Exit requests made from dialog buttons
 * surface as Host.ExitRefused, which press turns into a return value.
 */
package kr.welvilin.kyauth.activity;

import static kr.welvilin.kyauth.Host.latestAlert;
import static kr.welvilin.kyauth.Host.latestAlertMessage;
import static kr.welvilin.kyauth.Host.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.Host;
import kr.welvilin.kyauth.R;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    @Before
    public void setUp() {
        // These tests want the notice pop-ups, and the flag is static, so it is cleared before
        // every test.
        activity_main.isDialogShowing = false;
    }

    static List<String> noticeTitlesShown() {
        List<String> titles = new ArrayList<>();
        // Only windows that are shown and carry the popup title are counted, so a notice that has
        // been closed drops out of the list.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            TextView title = root.findViewById(R.id.popup_title_tv);
            if (title != null && root.isShown()) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Presses a dialog button and runs what it posts; true when the app asked to exit. */
    static boolean press(AlertDialog dialog, int which) {
        try {
            dialog.getButton(which).performClick();
            // Idling the main looper runs the work the click posted, so its effects are visible
            // when press returns.
            shadowOf(Looper.getMainLooper()).idle();
            return false;
        } catch (Host.ExitRefused e) {
            return true;
        }
    }

    @Test
    public void approvedDeviceIsAuthorizedAndSeesTheNoticesUntilBlocked() {
        activity_main main = startMain("dev-0001");
        AppStatus status = main.appStatus;
        // dev-0001 gets two notices after logging in.
        Host.waitFor(() -> status.authorized && noticeTitlesShown().size() == 2);
        // The session is filled from the login reply: the token, the dealer id and the 30 keys.
        assertEquals("tok-u0001", status.getToken());
        assertEquals("dealer1", status.session.dealerId);
        assertEquals(30, status.session.tokenCount);

        // The last popup shown is on top: block it and confirm.
        View popup = null;
        // The loop keeps the last window whose title is Second notice.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            TextView title = root.findViewById(R.id.popup_title_tv);
            if (title != null && title.getText().toString().equals("Second notice")) popup = root;
        }
        assertNotNull(popup);
        // Ticking no-again and then confirming stores the notice id followed by a trailing comma
        // in preferences.
        popup.findViewById(R.id.popup_no_again_ib).performClick();
        popup.findViewById(R.id.popup_confirm_ib).performClick();
        assertEquals("n2,", status.preferences.getString("blockNoticeIds", ""));

        // Next start: only the notice not blocked pops up.
        main.finish();
        // The static flag is cleared again, so the second start can show notices whatever the
        // first start left in it.
        activity_main.isDialogShowing = false;
        activity_main again = startMain("dev-0001");
        Host.waitFor(() -> noticeTitlesShown().contains("First notice"));
        // The blocked notice stays hidden while the other one still appears.
        assertFalse(noticeTitlesShown().contains("Second notice"));
    }

    @Test
    public void unknownDeviceRegistersAndWaitsForApproval() {
        activity_main main = startMain("dev-new");
        // The first alert offers registration, and its positive button opens the form.
        Host.waitFor(() -> latestAlert() != null && latestAlert().isShowing());
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);   // "register"

        AlertDialog form = latestAlert();
        ((EditText) form.findViewById(R.id.regInputName)).setText("New Dealer");
        ((EditText) form.findViewById(R.id.regInputID)).setText("newdealer");
        // Without a phone number the form only shows a toast, so no dealer row exists yet.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("항목을 모두 입력해주세요.", ShadowToast.getTextOfLatestToast());
        assertNull(Host.server.store.find("dealers", "id", "newdealer"));

        ((EditText) form.findViewById(R.id.regInputPhoneNo)).setText("01012345678");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The form stays the latest alert until the reply opens a new one, which marks the end of
        // the request.
        Host.waitFor(() -> latestAlert() != form && latestAlert().isShowing());
        assertEquals("waiting", Host.server.store.find("dealers", "id", "newdealer").get("status"));
        assertEquals("dev-new", Host.server.store.find("dealers", "id", "newdealer").get("device_id"));
        assertEquals("", Host.server.store.find("dealers", "id", "newdealer").get("phone"));   // the SIM reports no number

        // The waiting alert's button asks the app to exit.
        assertTrue(press(latestAlert(), DialogInterface.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());
    }

    @Test
    public void registrationFaqButtonOpensTheFaq() {
        activity_main main = startMain("dev-new");
        Host.waitFor(() -> latestAlert() != null && latestAlert().isShowing());
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // The form's negative button starts the FAQ activity.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(activity_init_FAQ.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedDevicesSeeTheirDialogAndTheAppCloses() {
        // Each seeded device is paired with the message its refusal shows.
        String[][] cases = {{"dev-0003", "관리자의 승인 후 사용가능하십니다."},
                {"dev-0004", "인증중 에러가 발생했습니다. 잠시 후 다시 시도해 주세요."},
                {"dev-0005", "삭제된 계정입니다. 관리자에게 문의하십시오."}};
        for (String[] c : cases) {
            activity_main main = startMain(c[0]);
            Host.waitFor(() -> latestAlert() != null && latestAlert().isShowing());
            assertEquals(c[1], latestAlertMessage());
            press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
            assertTrue(main.isFinishing());
            assertFalse(main.appStatus.authorized);
        }
    }

    @Test
    public void outdatedVersionShowsTheUpdateDialog() {
        // Raising the minimum version above the app's 1.0.8, the version the menu shows, forces
        // the update dialog.
        Host.server.store.rows("app_version").get(0).put("min_version", "2.0.0");
        activity_main main = startMain("dev-0001");
        Host.waitFor(() -> latestAlert() != null && "업데이트가 필요합니다.".equals(latestAlertMessage()));
        // The update dialog's negative button makes the app exit.
        assertTrue(press(latestAlert(), DialogInterface.BUTTON_NEGATIVE));
        assertTrue(main.isFinishing());
    }

    @Test
    public void unreachableServerShowsTheNetworkErrorAndCloses() {
        // With the server stopped, the login cannot connect.
        Host.server.stop();
        Host.server = null;   // the next test's application starts a new one
        activity_main main = startMain("dev-0001");
        Host.waitFor(() -> latestAlert() != null && latestAlert().isShowing());
        assertEquals(main.getString(R.string.server_connection_fail), latestAlertMessage());
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertFalse(main.appStatus.authorized);
    }

    @Test
    public void backTwiceClosesTheApp() {
        activity_main main = startMain("dev-0001");
        Host.waitFor(() -> main.appStatus.authorized);
        // The first back press only leaves the app open; the second one finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}

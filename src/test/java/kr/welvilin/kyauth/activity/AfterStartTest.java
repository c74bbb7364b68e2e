/*
 * Robolectric tests of the launcher's startup work and the screens it opens. Each test starts
 * activity_main through Host with device dev-0001, whose records the server's seed data holds, and
 * uses Host.waitFor to pump the main looper until background threads reply. Conditions on the
 * server side are set by editing Host.server.store before the launch, and results are compared
 * with the seed data and the files under stubs/server/files.
 */
package kr.welvilin.kyauth.activity;

import static kr.welvilin.kyauth.Host.latestAlertMessage;
import static kr.welvilin.kyauth.Host.open;
import static kr.welvilin.kyauth.Host.startMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.auth.cache.ShopDbHelper;
import app.auth2.FileDownloader;
import app.auth3.FirmInfoLoader;
import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.Host;
import kr.welvilin.kyauth.R;

/** What runs and opens after activity_main's device check: issue "after the device check". */
@RunWith(RobolectricTestRunner.class)
public class AfterStartTest {

    @Before
    public void setUp() {
        activity_main.isDialogShowing = true;   // no notice popups over the screens under test
    }

    @Test
    public void userInfoFillsTheSession() {
        AppStatus status = startMain("dev-0001").appStatus;
        // authNo reaching 5 shows that LoginTask's reply has been stored, and the other session
        // fields are checked only after that.
        Host.waitFor(() -> status.session != null && status.session.authNo == 5);
        assertEquals("1", status.session.dealerIdx);
        assertEquals("Kim Dealer", status.session.dealerName);
        assertEquals(30, status.session.tokenCount);
    }

    @Test
    public void replyWithoutDealerIndexTakesTheNoDealerPath() {
        // Blanking the dealer's idx before launch makes the login reply carry an empty dealer
        // index.
        Host.server.store.find("dealers", "id", "dealer1").put("idx", "");
        AppStatus status = startMain("dev-0001").appStatus;
        Host.waitFor(() -> status.sequence == 1130);
        assertNull(status.session.dealerIdx);
    }

    @Test
    public void firmwareAndKeyStoreAreDownloaded() throws Exception {
        activity_main main = startMain("dev-0001");
        AppStatus status = main.appStatus;
        // fileHandler sets one path per extension, so waiting for both covers both downloads.
        Host.waitFor(() -> status.pendingCode != null && status.pendingKey != null);
        assertEquals(main.getFilesDir() + "/2001010001.bin", status.pendingCode);
        assertEquals(main.getFilesDir() + "/keystore.ran", status.pendingKey);
        // A byte-for-byte comparison with the server's copies shows that each download wrote the
        // whole file.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/2001010001.bin")), Files.readAllBytes(Paths.get(status.pendingCode)));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/keystore.ran")), Files.readAllBytes(Paths.get(status.pendingKey)));
    }

    @Test
    public void missingFileOnTheServerReportsFailure() {
        activity_main main = startMain("dev-0001");
        Host.waitFor(() -> main.appStatus.authorized);
        List<Integer> whats = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
            }
        };
        // run() is called on the test thread rather than a new one, so the failure message is
        // already queued when waitFor starts pumping.
        new FileDownloader("2001019999.bin", main.getFilesDir().getPath(), "firmware/2001019999.bin", handler, main).run();
        Host.waitFor(() -> !whats.isEmpty());
        // A file the server lacks is reported as what 0, which fileHandler ignores.
        assertEquals(0, (int) whats.get(0));
    }

    @Test
    public void firmwareInfoRefusedOrUnreachableReportsNoInfo() {
        activity_main main = startMain("dev-0001");
        Host.waitFor(() -> main.appStatus.session != null && main.appStatus.session.dealerId != null);
        List<Integer> whats = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
            }
        };
        // The dealer's record is gone from the server, which refuses the info; then the server is down.
        Host.server.store.rows("dealers").remove(Host.server.store.find("dealers", "id", main.appStatus.session.dealerId));
        new FirmInfoLoader(handler, main).run();
        // Each failing run posts one message, so counts of 1 and then 2 tell the two cases apart.
        Host.waitFor(() -> whats.size() == 1);
        Host.server.stop();
        Host.server = null;   // the next test's application starts a new one
        new FirmInfoLoader(handler, main).run();
        Host.waitFor(() -> whats.size() == 2);
        // A refusal and an unreachable server both come back as what 1.
        assertEquals(List.of(1, 1), whats);
    }

    @Test
    public void noticesListNewestFirstAndShowTheTappedOne() {
        activity_main main = startMain("dev-0001");
        Host.waitFor(() -> main.appStatus.authorized);
        activity_Notice notice = open(main, R.id.notice_btn, activity_Notice.class);
        RecyclerView list = notice.recyclerView;
        // The seed data holds two released notices, and the list must show the one with the later
        // created_at first.
        Host.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Second notice", ((TextView) list.getChildAt(0).findViewById(R.id.item_notice_title_tv)).getText().toString());
        // The row shows created_at cut down to its date part.
        assertEquals("2024-01-05", ((TextView) list.getChildAt(1).findViewById(R.id.item_notice_date_tv)).getText().toString());

        // Tapping the first row opens its detail inside the same activity, not on a new screen.
        list.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, notice.detailScroll.getVisibility());
        assertEquals("Second notice", notice.detailTitle.getText().toString());
        assertEquals("New firmware is out.", notice.detailContent.getText().toString());

        // The first back press closes the detail and shows the list again without finishing; only
        // the second press finishes the activity.
        notice.onBackPressed();
        assertEquals(View.GONE, notice.detailLayout.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertFalse(notice.isFinishing());
        notice.onBackPressed();
        assertTrue(notice.isFinishing());
    }

    @Test
    public void faqQuestionsOpenTheirAnswers() {
        activity_FAQ faq = open(startMain("dev-0001"), R.id.faq_btn, activity_FAQ.class);
        // Opening a3 and then a11 checks that only one answer stays open: the new answer opens and
        // the previous one closes.
        faq.findViewById(R.id.textview_a3).performClick();
        assertEquals(View.VISIBLE, faq.m_aTextA3.getVisibility());
        faq.findViewById(R.id.textview_a11).performClick();
        assertEquals(View.GONE, faq.m_aTextA3.getVisibility());
        assertEquals(View.VISIBLE, faq.m_aTextA11.getVisibility());

        // activity_init_FAQ is built on its own, without the launcher, and its answers open the
        // same way.
        activity_init_FAQ initFaq = Robolectric.buildActivity(activity_init_FAQ.class).setup().get();
        initFaq.findViewById(R.id.textview_a8).performClick();
        assertEquals(View.VISIBLE, initFaq.answer8.getVisibility());
    }

    @Test
    public void idLoginShowsErrorsOpensMainOnSuccessAndClosesOnBack() {
        activity_main main = startMain("dev-0001");
        activity_Login back = open(main, R.id.login_btn, activity_Login.class);
        back.findViewById(R.id.back_login).performClick();
        assertTrue(back.isFinishing());
        // Each row holds an id, a password and the expected alert: a wrong password, an unknown
        // id, and empty fields.
        String[][] failures = {{"dealer1", "pass2", "비밀번호가 잘못되었습니다."},
                {"nobody", "pass1", "아이디가 존재하지 않습니다."}, {"", "", "아이디가 존재하지 않습니다."}};
        for (String[] c : failures) {
            activity_Login login = open(main, R.id.login_btn, activity_Login.class);
            login.idInput.setText(c[0]);
            login.passInput.setText(c[1]);
            login.loginButton.performClick();
            // Waiting on the alert text gives the login thread's reply time to arrive before the
            // next case starts.
            Host.waitFor(() -> c[2].equals(latestAlertMessage()));
        }

        activity_Login login = open(main, R.id.login_btn, activity_Login.class);
        login.idInput.setText("dealer1");
        login.passInput.setText("pass1");
        login.loginButton.performClick();
        // A successful login finishes the login screen, starts activity_main again and leaves one
        // user row in TABLE_USER of the local database.
        Host.waitFor(login::isFinishing);
        assertEquals(activity_main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, DatabaseUtils.queryNumEntries(new ShopDbHelper(login).db, "TABLE_USER"));
    }

    @Test
    public void aCancelledIdLoginReportsNothingWhenItsThreadEnds() {
        activity_main main = startMain("dev-0001");
        // For either outcome, cancelling the progress dialog right after the click must finish the
        // screen and suppress the thread's later reply.
        for (String pass : new String[]{"pass2", "pass1"}) {      // refused, then accepted
            activity_Login login = open(main, R.id.login_btn, activity_Login.class);
            login.idInput.setText("dealer1");
            login.passInput.setText(pass);
            login.loginButton.performClick();
            login.progressDialog.cancel();
            Host.waitFor(() -> login.isFinishing() && !login.loginTask.isAlive());
            // One more idle delivers anything the ended thread posted, so the checks below see its
            // effects.
            shadowOf(Looper.getMainLooper()).idle();
            // The progress dialog is still the latest dialog, which shows that no alert was
            // raised, and the absence of a started activity shows there was no move to the
            // launcher.
            assertSame(login.progressDialog, ShadowDialog.getLatestDialog());
            assertNull(shadowOf(login).getNextStartedActivity());
        }
    }

    @Test
    public void webviewLoadsTheGivenPageOrCloses() {
        String url = Host.server.url() + "/api/cerLogs/client/serverConnectionTest";
        Intent intent = new Intent().putExtra("WEBVIEW_URL", url);
        activity_Webview web = Robolectric.buildActivity(activity_Webview.class, intent).setup().get();
        assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
        // The activity registers itself as the JavaScript interface named "Android".
        assertSame(web, shadowOf(web.webView).getJavascriptInterface("Android"));

        // Without the URL extra, the activity shows a toast and finishes.
        activity_Webview bare = Robolectric.buildActivity(activity_Webview.class).setup().get();
        assertEquals("잘못된 접근 방식 입니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(bare.isFinishing());
    }
}

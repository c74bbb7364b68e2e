/*
 * Handles the XML reply that carries the dealer token count for the visit auth screen. The first
 * element named by the auth_dealer_token_cnt resource is parsed as an int and stored in the
 * session's tokenCount, and the rest runs on the UI thread. There, if the session is set and the
 * app is authorized, the status text, buttons, room list and Bluetooth are set up; otherwise the
 * activity finishes. An unsuccessful reply, a read error or a non-numeric count shows the server
 * connection failure.
 */
package app.listeners;

import android.app.AlertDialog;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import app.dealer.AuthState;
import app.dealer.AuthorityManager;
import app.dealer.RoomAdapter;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.activity.activity_VisitAuth;
import lombok.AllArgsConstructor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@AllArgsConstructor
public class VisitAuthXmlCallback implements Callback<ResponseBody> {
    private final activity_VisitAuth auth;

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // A non-2xx status or a null body stops here before any parsing.
        if (!response.isSuccessful() || (response.body() == null)) {
            activity_VisitAuth.showServerConnectionFail(auth);
            return;
        }

        try {
            String result = response.body().string();
            int credit;
            Document document = null;
            Element documentElement;
            try {
                // A parse error leaves documentElement null, which is then handled like a reply
                // without the count element.
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(result.getBytes("UTF-8")));
                documentElement = document.getDocumentElement();
            } catch (Exception e) {
                documentElement = null;
            }

            String creditTagName = auth.appStatus.getString(R.string.auth_dealer_token_cnt);
            // "FAIL" is the fallback, so a missing document or element makes parseInt throw
            // NumberFormatException, which is caught below as a server connection failure.
            String creditString = "FAIL";
            if (documentElement != null) {
                NodeList creditList = documentElement.getElementsByTagName(creditTagName);
                if ((creditList != null) && (creditList.getLength() > 0)) {
                    // Only the first matching element's first child is read; for example a value
                    // of "12" gives a credit of 12.
                    creditString = creditList.item(0).getFirstChild().getNodeValue();
                }
            }

            credit = Integer.parseInt(creditString);
            // The count is stored before the runnable is posted, so the runnable reads the new
            // value.
            auth.appStatus.session.tokenCount = credit;
            auth.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    auth.visitCounter = auth.appStatus.session;
                    String currentMode = auth.getString(R.string.activity_visitauth);
                    String preferenceName = auth.appStatus.preferences.getString("name", "");

                    if (auth.visitCounter != null) {
                        // initialCount comes from the same session, so the used count shown below
                        // starts at 0; for example 12 minus 12 gives 0.
                        auth.initialCount = auth.visitCounter.tokenCount;
                        auth.log.setVisibility(View.INVISIBLE);
                        auth.logText.setVisibility(View.INVISIBLE);

                        auth.logHandler = new VisitAuthHandler(auth);
                        // Both a non-null session and the application's authorized flag are
                        // needed; otherwise control falls through to finish.
                        if (((AppStatus) auth.getApplicationContext()).authorized) {
                            auth.status.setText(auth.getString(R.string.qhdbdlswmdzl) + auth.visitCounter.tokenCount + auth.getString(R.string.tkdydrotn) + (auth.initialCount - auth.visitCounter.tokenCount));

                            // Failures to cancel the timer or dismiss the alert are only logged,
                            // and setup goes on.
                            try {
                                auth.timer.cancel();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                auth.alertDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            auth.visitData = new AuthorityManager(auth.getApplicationContext());
                            ImageButton back = (ImageButton) auth.findViewById(R.id.back);
                            back.setOnClickListener(auth);
                            auth.logclean = ((ImageButton) auth.findViewById(R.id.reflash));
                            auth.logclean.setVisibility(View.INVISIBLE);
                            auth.reflash = ((ImageButton) auth.findViewById(R.id.confirm_btn));
                            auth.reflash.setOnClickListener(auth);
                            auth.reflash.setEnabled(true);
                            // An alpha of 1.0 to 1.0 with fill after keeps the button fully opaque
                            // once the animation ends.
                            AlphaAnimation alpha = new AlphaAnimation(1.0F, 1.0F);
                            alpha.setFillAfter(true);
                            auth.reflash.startAnimation(alpha);
                            auth.refreshing = true;
                            auth.logclean.setEnabled(false);
                            auth.selectall = ((ImageButton) auth.findViewById(R.id.alllcheckbox));
                            auth.selectall.setOnClickListener(auth);
                            auth.visitList = new AuthState();
                            // The adapter gets the rooms of a fresh AuthState and the session's
                            // authNo.
                            auth.listAdapter = new RoomAdapter(auth, R.layout.list_item, auth.visitList.rooms, auth.appStatus.session.authNo);
                            auth.listView = ((ListView) auth.findViewById(R.id.list));
                            auth.listView.setAdapter(auth.listAdapter);
                            auth.listView.setDivider(null);
                            auth.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                            auth.checkBluetoothLe();
                            auth.initBluetooth();
                            auth.requestBluetooth();
                            // The return skips the finish call below, which runs only when setup
                            // was not done.
                            return;
                        }
                    }
                    auth.finish();
                }
            });
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            activity_VisitAuth.showServerConnectionFail(auth);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        t.printStackTrace();
        AlertDialog.Builder builder = new AlertDialog.Builder(auth, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle(auth.getString(R.string.server_connection));
        builder.setCancelable(false);
        builder.setMessage(auth.getString(R.string.server_connection_fail));
        // This OK button uses VisitAuthNetworkFailureListener, and the shown dialog is saved in
        // alertDialog.
        builder.setPositiveButton(auth.getString(R.string.dm_btn_ok), new VisitAuthNetworkFailureListener(auth));
        try {
            auth.alertDialog = builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Re-fetches the current dealer's details from the server and reports the outcome to a Handler as
 * a Message code. run() only enqueues the request. The callback parses the XML reply, replaces
 * status.session with the freshly parsed dealer, sets status.sequence, and sends one code: 2 for
 * an HTTP failure, an empty body or a network error; 0 when the reply has no dealer index; 1 when
 * the same dealer returns with an unchanged token count; and 4 when the token count changed or the
 * dealer id differs.
 */
package app.auth2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.karaoke.data.XmlDocument;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

public class LoginTask implements Runnable {
    public Handler handler;
    public Context context;
    public AppStatus status;
    public app.auth.cache.DealerInfo session;

    public LoginTask(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;

        status = (AppStatus)context.getApplicationContext();
    }

    @Override
    public void run() {
        status.getToken();
        status.getToken();

        // The dealer id of the session cached before this call selects whose details come back.
        Call<ResponseBody> call = status.manager.getUserInfo("Bearer " + status.getToken(), status.session.dealerId);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Message msg = new Message();

                if (response.isSuccessful()) {
                    try {
                        String status_msg = response.body().string();
                        XmlDocument xmlDoc = new XmlDocument(status_msg);

                        // Checked after parsing; an empty body yields code 2 and leaves session
                        // and sequence untouched.
                        if ((status_msg == null) || (status_msg.compareTo("") == 0)) {
                            msg.what = 2;
                            handler.sendMessage(msg);

                            return;
                        }

                        String dealer_idx = null;

                        try {
                            dealer_idx = xmlDoc.getTagValue(context.getString(R.string.user_info_dealer_idx), 0);
                            // trim() on a null value throws, and the catch turns that into null so
                            // the missing-tag branch below handles it.
                            dealer_idx = dealer_idx.trim();
                        } catch (Exception e){
                            dealer_idx = null;
                        }

                        if ((dealer_idx == null) || dealer_idx.isEmpty()) {
                            status.sequence = 1130;
                            msg.what = 0;
                            handler.sendMessage(msg);

                        } else {
                            msg.what = 1;

                            // Kept so the reply can be compared with the dealer that was cached
                            // before the swap on the next line.
                            app.auth.cache.DealerInfo cached = status.session;

                            session = new app.auth.cache.DealerInfo(xmlDoc, context);
                            status.session = session;
                            status.sequence = 2030;

                            // Case is ignored; if the reply held no dealer id, the new session's
                            // id is null, the test is false, and code 4 is sent with the parsed
                            // dealer.
                            if (cached.dealerId.equalsIgnoreCase(session.dealerId) == true) {
                                msg.arg1 = 0;
                                msg.arg2 = 0;

                                // Token count differs from the cached session
                                if (cached.tokenCount != session.tokenCount) {
                                    msg.what = 4;
                                    handler.sendMessage(msg);
                                } else {
                                    // A separate object from status.session, so the receiver can
                                    // change it without altering the stored session.
                                    app.auth.cache.DealerInfo dealerInfo = new app.auth.cache.DealerInfo(xmlDoc, context);

                                    // Overrides the 2030 set above; only this path ends on 1030.
                                    status.sequence = 1030;

                                    msg.obj = dealerInfo;
                                    handler.sendMessage(msg);

                                    String log = "인증 - 유저 반환 obj = " + msg.obj + "msg.what = "+msg.what;
                                }
                            } else {
                                app.auth.cache.DealerInfo dealerInfo = new app.auth.cache.DealerInfo(xmlDoc, context);

                                msg.what = 4;
                                msg.obj = dealerInfo;
                                handler.sendMessage(msg);
                            }
                        }
                    } catch (IOException e) {
                        // An IOException while reading the body is printed, and no message reaches
                        // the handler.
                        e.printStackTrace();
                    }
                } else {
                    int code = response.code();

                    msg.what = 2;   // Fail
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                Message msg = new Message();

                msg.what = 2;
                handler.sendMessage(msg);
            }
        });
    }
}

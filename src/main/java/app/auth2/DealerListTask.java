/*
 * When run, takes the token and Retrofit service from the AppStatus application object and queues
 * a request-log call for user.dealerIdx under the current user id. The callback then parses the
 * XML body and posts one message per info entry to the handler, followed by a closing message.
 */
package app.auth2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.HashMap;

import app.auth.api.ApiService;
import app.auth.cache.DealerInfo;
import app.auth3.StringPair;
import app.karaoke.data.XmlDocument;
import kr.welvilin.kyauth.AppStatus;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads the dealer's request log. Each entry posts what=1, arg1=1 with a StringPair of req_date
 * and desc, and what=1, arg1=0 closes the list. An empty token, a network failure, an error status
 * or an empty body posts what=0.
 */
public class DealerListTask implements Runnable {
	public Handler handler;
	public DealerInfo user;	
	public AppStatus appStatus;

	public DealerListTask(DealerInfo user, Handler handler, Context context) {
		this.user = user;
		this.handler = handler;
		this.appStatus = (AppStatus) context.getApplicationContext();
	}

	@Override
	public void run() {

		String token = appStatus.getToken();
		ApiService service = appStatus.manager;
		HashMap<String, String> params = new HashMap<String, String>();
		// One Message is shared by the failure replies and the closing reply, and each path sends
		// it at most once, because a Message already handed to a Handler cannot be sent again.
		final Message msg = new Message();

		// getToken must not return null. An empty token posts failure without making any request.
		if (token.equals("")){
			msg.what = 0;
			msg.arg1 = 1;
			handler.sendMessage(msg);
			return;
		}

		params.put("userIndex", user.dealerIdx);
		params.put("userCode", appStatus.getMyId());
		Call<ResponseBody> call = service.getRequestLogWithAgent("Bearer " + token, params);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				msg.what = 0;
				msg.arg1 = 1;
				handler.sendMessage(msg);
			}

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.isSuccessful() && response.body() != null) {
					try {
						String responseString = response.body().string();
						XmlDocument xml = new XmlDocument(responseString);

						if (responseString.compareTo("") == 0) {
							msg.what = 0;
							msg.arg1 = 1;
							handler.sendMessage(msg);

							return;
						}

						xml.getTagValue("i", 0).trim();
						int count = xml.getTagCount("info");

						if (count > 0) {
							for (int i = 0; i < count; ++i) {
								// Each entry needs its own Message because a sent Message belongs
								// to the queue. This local shadows the shared msg, which stays
								// reserved for the closing reply.
								Message msg = new Message();
								msg.what = 1;
								msg.arg1 = 1;

								String reqDate = "-";
								try {
									// The i-th req_date and desc tags are paired with the i-th
									// info tag, and a missing or failing tag leaves "-" in its
									// place.
									reqDate = xml.getTagValue("req_date", i);
								} catch (Exception e) {
									// do nothing
								}

								String desc = "-";
								try {
									desc = xml.getTagValue("desc", i);
								} catch (Exception e) {
									// do nothing
								}

								msg.obj = new StringPair(reqDate, desc);
								handler.sendMessage(msg);
							}
						}

						msg.what = 1;
						msg.arg1 = 0;
						handler.sendMessage(msg);
					} catch (IOException e) {
						// A body that cannot be read is only printed, and no message reaches the
						// handler for it.
						e.printStackTrace();
					}
				} else {
					msg.what = 0;
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}
			}
		});
	}
}

/*
 * Searches the agencies of user.dealerIdx by keyword through the Retrofit service held by
 * AppStatus and reports the hits to the handler. run URL-encodes the keyword and queues the call.
 * The response callback parses the XML body with a DOM parser and posts one message per agency_idx
 * element, each carrying an AgencyItem, then a closing message with arg1=0. A network failure, an
 * unsuccessful status or an empty body posts nothing.
 */
package app.auth2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import app.agency.AgencyItem;
import app.auth.api.ApiService;
import app.auth.cache.DealerInfo;
import kr.welvilin.kyauth.AppStatus;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DealerSearchTask implements Runnable {
	public Handler handler;
	public DealerInfo user;
	public String searchKeyword;
	public AppStatus appStatus;

	public DealerSearchTask(DealerInfo user, Handler handler, Context context) {
		this.user = user;
		this.handler = handler;
		// The short constructor searches with an empty keyword, which encodes to an empty s
		// parameter.
		this.searchKeyword = "";
		this.appStatus = (AppStatus) context.getApplicationContext();
	}

	public DealerSearchTask(DealerInfo user, String searchKeyword, Handler handler, Context context) {
		this.user = user;
		this.handler = handler;
		this.searchKeyword = searchKeyword;
		this.appStatus = (AppStatus) context.getApplicationContext();
	}

	@Override
	public void run() {
		// A one-element array lets the anonymous callback advance the loop counter, since captured
		// locals must be effectively final.
		final int[] cnt = { 0 };

		String encodedSearchKeyword = "";
		try {
			// Encodes spaces as plus signs and reserved or non-ASCII characters as %XX UTF-8
			// bytes, so "a b" is sent as "a+b".
			encodedSearchKeyword = URLEncoder.encode(searchKeyword, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String token = appStatus.getToken();
		ApiService service = appStatus.manager;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userIndex", user.dealerIdx);
		params.put("s", encodedSearchKeyword);
		params.put("userCode", appStatus.getMyId());
		Call<ResponseBody> call = service.searchMyAgency("Bearer " + token, params);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {

			}

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.body() != null && response.isSuccessful()) {
					try {
						String responseString = response.body().string();
						int all = 0;
						Element elementRoot = null;
						try {
							DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
							// A parse failure leaves elementRoot null. The lookup below then
							// throws inside its try, all stays 0, and the closing message has
							// what=0.
							Document xml = db.parse(new ByteArrayInputStream(responseString.getBytes("UTF-8")));
							elementRoot = xml.getDocumentElement();
						} catch (Exception e) { }

						if (responseString.compareTo("") == 0)
							return;

						NodeList nodelist = null;
						try {
							nodelist = elementRoot.getElementsByTagName("agency_idx");
							if (nodelist != null) {
								all = nodelist.getLength();
							}
						} catch (Exception e) {}

						if (all > 0) {
							NodeList nodelistIDX = null;
							NodeList nodelistADDR = null;
							NodeList nodelistNAME = null;
							nodelist = elementRoot.getElementsByTagName("agency_idx");
							if (nodelist != null) {
								nodelistIDX = nodelist;
							}
							nodelist = elementRoot.getElementsByTagName("agency_addr");
							if (nodelist != null) {
								nodelistADDR = nodelist;
							}
							nodelist = elementRoot.getElementsByTagName("agency_name");
							if (nodelist != null) {
								nodelistNAME = nodelist;
							}

							// The agency_idx count drives the loop, and address and name are read
							// at the same index. An element that is absent at that index, or that
							// has no text child, yields an empty string.
							for (; all > cnt[0]; cnt[0]++) {
								String idx = "";
								try {
									idx = nodelistIDX.item(cnt[0]).getFirstChild().getNodeValue();
								} catch (Exception e) {}

								String addr = "";
								try {
									addr = nodelistADDR.item(cnt[0]).getFirstChild().getNodeValue();
								} catch (Exception e) {}

								String name = "";
								try {
									name = nodelistNAME.item(cnt[0]).getFirstChild().getNodeValue();
								} catch (Exception e) {}

								// call back
								AgencyItem agencyItem = new AgencyItem(idx, addr, name, "");

								Message msg = new Message();
								msg.what = 1;
								msg.arg1 = 1;
								msg.arg2 = 0;
								msg.obj = agencyItem;
								handler.sendMessage(msg);
							}
						}

						// what is 0 when no agency was found
						Message msg = new Message();
						msg.what = (all > 0) ? 1 : 0;
						// arg1=0 marks the end of the list, after the entries sent with arg1=1.
						msg.arg1 = 0;
						msg.arg2 = 0;
						handler.sendMessage(msg);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}

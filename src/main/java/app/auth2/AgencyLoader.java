/*
 * Searches the agencies linked to a dealer through an authenticated asynchronous call, then turns
 * the XML reply into handler messages. run() encodes the search text, sends the dealer index, the
 * query and the own user id, and parses the reply in the Retrofit callback. The handler gets
 * what=0 when no agency is found. Otherwise it gets one what=1, arg1=1 message per agency,
 * carrying an AgencyItem, followed by a single what=1, arg1=0 end marker. Both constructors cast
 * the application context to AppStatus, which supplies the token, the user id and the API manager.
 */
package app.auth2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.agency.AgencyItem;
import app.auth.cache.DealerInfo;

import okhttp3.ResponseBody;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import kr.welvilin.kyauth.AppStatus;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AgencyLoader implements Runnable {

	public DealerInfo _user;
	public Handler _handler;
	public String _query;
	public AppStatus appStatus;

	@Override
	public void run() {
		// array so the callback below can advance it
		final int[] index = {0};
		String query;

		try {
			// If encoding fails, the search falls back to an empty query instead of aborting the
			// call.
			query = URLEncoder.encode(_query, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			query = "";
		}

		String token = appStatus.getToken();

		HashMap<String, String> params = new HashMap<>();
		params.put("userIndex", _user.dealerIdx);
		params.put("s", query);
		params.put("userCode", appStatus.getMyId());

		// The token is sent as a Bearer authorization header. Results arrive on the callback, not
		// in this thread.
		Call<ResponseBody> call = appStatus.manager.searchMyAgencyWithDealer("Bearer " + token, params);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// An unsuccessful status or a missing body sends nothing, so the handler never
				// sees an end marker for this search.
				if(response.body() != null && response.isSuccessful()) {
					try {
						String body = response.body().string();

						Document doc = null;
						Element elem = null;

						// Parse errors are swallowed and elem stays null. The count lookup below
						// then throws, that exception is caught, count stays 0, and the handler
						// gets the what=0 "no agencies" message.
						try {
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							DocumentBuilder builder = factory.newDocumentBuilder();
							ByteArrayInputStream stream = new ByteArrayInputStream(body.getBytes("UTF-8"));
							doc = builder.parse(stream);
							elem = doc.getDocumentElement();
						} catch(Exception ex) {

						}

						// An empty body returns with no message at all, unlike an unparseable
						// body, which reports zero agencies.
						if(body.compareTo("") == 0) {
							return;
						}

						int count = 0;

						try {
							NodeList info = elem.getElementsByTagName("agency_idx");
							if(info != null) count = info.getLength();
						} catch(Exception ex) {

						}

						// Zero agency_idx elements is reported as what=0 with both args 0.
						if(count <= 0) {
							Message message = new Message();
							message.what = 0;
							message.arg1 = 0;
							message.arg2 = 0;

							_handler.sendMessage(message);

							return;
						}

						NodeList idxlist = null;
						NodeList addrlist = null;
						NodeList namelist = null;
						NodeList phonelist = null;

						idxlist = elem.getElementsByTagName("agency_idx");
						if(idxlist == null) {
							idxlist = null;
						}

						addrlist = elem.getElementsByTagName("agency_addr");
						if(addrlist == null) {
							addrlist = null;
						}

						namelist = elem.getElementsByTagName("agency_name");
						if(namelist == null) {
							namelist = null;
						}

						phonelist = elem.getElementsByTagName("agency_tel");
						if(phonelist == null) {
							phonelist = null;
						}

						// All four tag lists are read at the same position, so the fields of one
						// agency are assumed to appear in the same order in each list. A missing
						// or empty element leaves that field as "". Example: three agency_idx
						// elements give three item messages, then the end marker.
						while(count > index[0]) {
							String agency_idx = "";
							try {
								agency_idx = idxlist.item(index[0]).getFirstChild().getNodeValue();
							} catch(Exception ex) {}

							String agency_addr = "";
							try {
								agency_addr = addrlist.item(index[0]).getFirstChild().getNodeValue();
							} catch(Exception ex) {}


							String agency_name = "";
							try {
								agency_name = namelist.item(index[0]).getFirstChild().getNodeValue();
							} catch(Exception ex) {}

							String agency_phone = "";
							try {
								agency_phone = phonelist.item(index[0]).getFirstChild().getNodeValue();
							} catch(Exception ex)
							{}

							AgencyItem item = new AgencyItem(agency_idx, agency_addr, agency_name, agency_phone);
							Message message = new Message();
							message.what = 1;
							message.arg1 = 1;
							message.arg2 = 0;
							message.obj  = item;

							_handler.sendMessage(message);

							index[0]++;
						}

						// End marker: what=1 with arg1=0 tells the receiver that all items have
						// been sent.
						Message message = new Message();
						message.what = 1;
						message.arg1 = 0;
						message.arg2 = 0;

						_handler.sendMessage(message);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// A network failure is ignored, so the handler receives nothing.
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {

			}
		});
	}

	/**
	 * The query is empty, so the search is sent with s="". The context's application must be an
	 * AppStatus, or the cast throws.
	 */
	public AgencyLoader(DealerInfo user, Handler handler, Context context) {
		_user = user;
		_handler = handler;
		_query = "";
		this.appStatus = (AppStatus)context.getApplicationContext();
	}

	public AgencyLoader(DealerInfo user, String query, Handler handler, Context context) {
		_user = user;
		_handler = handler;
		_query = query;
		this.appStatus = (AppStatus)context.getApplicationContext();
	}
}

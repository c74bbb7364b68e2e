/*
 * Sends an approveTrade request for each checked AgencyItem, one after another, and reports the
 * outcome to a Handler as a single Message. call.execute() is synchronous, so run() blocks
 * whatever thread runs it. The first failure sends a Message with what=0 and stops. Failures are
 * an empty token, an HTTP error, a null body, an unreadable or empty reply, or a result other than
 * "1000". Each approved item is unchecked, so a later run resends only the ones still checked;
 * what=1, arg1=1 means every checked item was approved.
 */
package app.agency;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kr.welvilin.kyauth.AppStatus;
import app.auth.api.ApiService;
import app.auth.cache.DealerInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AgentDealTask implements Runnable {
    public AppStatus appStatus;
    public Handler handler;
    public DealerInfo userSession;
    public ArrayList<AgencyItem> list;
    public String statusCode;

    @Override
    public void run() {
        // One Message is sent at most once, on whichever exit is taken; its what, arg1 and arg2
        // start at 0, so paths that send it without setting them still report failure.
        Message msg = new Message();
        String accessToken = appStatus.getToken();
        ApiService service = appStatus.manager;
        Map<String, String> params = new HashMap<String, String>();
        // An empty token ends the task before any request is made.
        if (accessToken.equals("")) {
            msg.what = 0;
            msg.arg1 = 0;
            msg.arg2 = 0;
            handler.sendMessage(msg);
            return;
        }
        for (int i = 0; i < list.size(); ++i) {
            // Only checked items are sent; didx carries the item's idx, and the shared params map
            // is overwritten on each pass.
            if (!list.get(i).checked) continue;
            AgencyItem item = list.get(i);
            params.put("userIndex", userSession.dealerIdx);
            params.put("st", statusCode);
            params.put("didx", list.get(i).idx);
            params.put("userCode", appStatus.getMyId());

            // The token is sent as a Bearer authorization value.
            Call<ResponseBody> call = service.approveTrade("Bearer " + accessToken, params);
            try {
                Response<ResponseBody> response = call.execute();
                // An unsuccessful HTTP status or null body ends the task as a failure; the item
                // stays checked.
                if (response.isSuccessful() &&
                        response.body() != null) {
                    String xml = null;
                    Element root = null;
                    try {
                        xml = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.sendMessage(msg);
                        return;
                    }

                    // 응답 xml 파싱
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
                        InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                        Document doc = documentBuilder.parse(is);
                        // If parsing throws, the exception is swallowed and root stays null, so
                        // result below keeps "FAIL" and the item fails at the "1000" check.
                        root = doc.getDocumentElement();
                    } catch (Exception e) {

                    }


                    String result = "FAIL";
                    // An empty body fails here whether or not parsing succeeded.
                    if (xml.compareTo("") == 0) {
                        msg.what = 0;
                        msg.arg1 = 0;
                        msg.arg2 = 0;
                        handler.sendMessage(msg);
                        return;
                    }
                    try {
                        if (root != null) {
                            NodeList nodes = root.getElementsByTagName("result");
                            if (nodes != null && nodes.getLength() > 0) {
                                // Takes the text of the first <result> element anywhere under the
                                // root, e.g. <r><result>1000</result></r> gives "1000"; an empty
                                // <result/> has no child, the call throws, and the catch below
                                // reports failure.
                                result = nodes.item(0).getFirstChild().getNodeValue();
                            }
                        }
                    }
                    catch (Exception e) {
                        msg.what = 0;
                        msg.arg1 = 0;
                        msg.arg2 = 0;
                        handler.sendMessage(msg);
                        return;
                    }
                    // Only the exact string "1000" counts as approval.
                    if (result.compareTo("1000") != 0) {
                        msg.what = 0;
                        msg.arg1 = 0;
                        msg.arg2 = 0;
                        handler.sendMessage(msg);
                        return;
                    }
                    // Unchecking marks the item done so it is skipped if the task runs again after
                    // a later failure.
                    item.checked = false;
                    continue;
                }
                handler.sendMessage(msg);
                return;
            } catch (IOException ie) {
                msg.what = 0;
                msg.arg1 = 0;
                msg.arg2 = 0;
                handler.sendMessage(msg);
                ie.printStackTrace();
                return;
            }
        }
        // Reached only when every checked item was approved.
        msg.what = 1;
        msg.arg1 = 1;
        msg.arg2 = 0;
        handler.sendMessage(msg);
    }

    public AgentDealTask(DealerInfo userInfo, ArrayList<AgencyItem> theList, String theCode, Handler theHandler, Context context) {
        handler = theHandler;
        userSession = userInfo;
        list = theList;
        statusCode = theCode;
        // The application context must be an AppStatus or this cast throws ClassCastException.
        appStatus = (AppStatus)context.getApplicationContext();
    }
}

/*
 * Sends a dealer's shop id, address and phone to a server page as URL parameters. It fetches the
 * XML reply with up to five attempts and reads its result_code. The handler then gets one message:
 * what=0 only for code "0000", otherwise what=1. arg1 always carries the constructor's flag as 1
 * or 0. The target URL is fixed in the constructor.
 */
package app.auth2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.auth.AuthHelper;
import app.auth.cache.DealerInfo;

import common.text.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kr.welvilin.kyauth.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PostResultThread extends Thread {
	public Context _c;
	public String	_url;

	public DealerInfo _user;
	public ShopInfo   _shop;
	public int    _flag;
	public Handler _handler;

	@Override
	public void run() {
		// Parameter names come from string resources; each value is URL-encoded before it is
		// appended.
		String url_param = _c.getString(R.string.op_code_ky_1002_user_id) + encodeParam(_user.dealerId) +
						   _c.getString(R.string.shop_id) + encodeParam(_shop.shopId) +
						   _c.getString(R.string.http_addr)    + encodeParam(_shop.address) +
						   _c.getString(R.string.http_tel) + encodeParam(_shop.phone);

		String url = StringUtil.append(new StringBuilder(),_url,url_param);

		// shared by all retries, emptied before each read
		StringBuilder sb = new StringBuilder();

		String xmlDoc = "" ;

		// Same retry scheme as the login request: five immediate attempts, with exceptions
		// ignored.
		for(int i=0;i<5;i++) {
			try
			{
				URL httpUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection)httpUrl.openConnection();
				String line;

				if(conn != null)
				{
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(3000);
					conn.setUseCaches(false);

					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						// Reset before reading so that a retry starts with an empty buffer.
						sb.setLength(0);

						while((line = reader.readLine()) != null)
						{
							sb.append(line.trim());
						}

						reader.close();

						xmlDoc = sb.toString();
					}

					conn.disconnect();

					if(xmlDoc != "") break;
				}
			}
			catch(Exception ex)
			{
			}
		}

		Document doc = null;
		Element elem = null;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			ByteArrayInputStream stream = new ByteArrayInputStream(xmlDoc.getBytes("UTF-8"));
			doc = builder.parse(stream);
			elem = doc.getDocumentElement();
		}
		catch(Exception ex)
		{
		}

		// Nothing received is reported like a rejection: what=1, arg1=flag, arg2=0.
		if(xmlDoc.compareTo("") == 0 )
		{
			_handler.sendMessage(_handler.obtainMessage(1, _flag, 0));
			return;
		}

		// Stays "FAIL" when the reply does not parse, lacks result_code or has it empty. The null
		// child check keeps an empty element from throwing.
		String data = "FAIL";

		if(elem != null )
		{
			NodeList idlist = elem.getElementsByTagName("result_code");
			if(idlist != null && idlist.getLength() > 0 && idlist.item(0).getFirstChild() != null)
			{
				data = idlist.item(0).getFirstChild().getNodeValue();
			}
		}

		String result_code = data.trim();

		Message message = new Message();

		// Only the exact trimmed text "0000" counts as success; for example, "0001" or "FAIL" both
		// give what=1.
		if(result_code.compareTo("0000") == 0 )
		{
			message.what = 0;
		}
		else
		{
			message.what = 1;
		}

		message.arg1 = _flag;
		_handler.sendMessage(message);
	}

	private static String encodeParam(String value) {
		if (value == null) return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public PostResultThread(Handler handler, DealerInfo user, ShopInfo shop,
							boolean flag, Context c) {
		_c   = c;
		_url = AuthHelper.serverUrl() + _c.getString(R.string.http_mobileon_kyapp_index);

		_user = user;
		_shop = shop;
		// true becomes 1 and false becomes 0, and that value is echoed in arg1 of the result
		// message.
		_flag = flag ? 1 : 0;
		_handler = handler;
	}
}

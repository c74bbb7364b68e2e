/*
 * Logs in by calling a server URL that carries the URL-encoded id and password, reading the XML
 * reply and posting exactly one Message to the handler, coded as in the block comment inside
 * run(). The reply is fetched with up to five attempts. Its "result" element decides the outcome.
 * On "1", the stored user and shop rows are wiped and the id, encrypted twice, is saved as the
 * only user row. The constructor only stores its inputs; callers must start() the thread.
 */
package app.auth2;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.auth.cache.ShopDbHelper;
import app.auth3.AesCipher;

import app.auth.AuthHelper;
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

public class LoginThread extends Thread {
	public Handler _handler;
	public String  _userid;
	public String  _password;
	public Context _c;

	@Override
	public void run() {
		String url = StringUtil.concat
				  (
				     null,
					 AuthHelper.serverUrl() + _c.getString(R.string.login_proc_php_userid)  +
					   encodeParam(_userid) +
					 _c.getString(R.string.http_passwd) +
					   encodeParam(_password)
				  );

		// shared by all retries, emptied before each read
		StringBuilder sb = new StringBuilder();

		String xmlDoc = "" ;

		// Up to five attempts run back to back with no delay. Exceptions are swallowed, so a
		// failed attempt simply moves to the next one.
		for(int i=0;i<5;i++) {
			try
			{
				URL httpUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection)httpUrl.openConnection();
				String line;

				if(conn != null)
				{
					// With a 5 s connect timeout and a 3 s read timeout, an unreachable server can
					// hold this thread for roughly 40 seconds over the five tries.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(3000);
					conn.setUseCaches(false);

					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						// Clearing the shared buffer keeps a retry from appending onto a previous
						// partial read.
						sb.setLength(0);

						while((line = reader.readLine()) != null)
						{
							// Lines are trimmed and joined with no separator, so whitespace
							// between tags disappears and multi-line text values lose their line
							// breaks.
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

		// A parse failure leaves elem null. data then stays "FAIL", which falls into the arg1=3
		// case.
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

		Message msg = new Message();

		/*              what : Login 성공 유무
		 * 					0 : 실패 , 1 : 성공
 		 *              arg1 : 실패시 정보
 		 *              		0 : 응답 없음 (접속 실패)
 		 *              		1 : 결과 -1
 		 *              		2 : 결과 -2
 		 *              		3 : 그 외
*/
		if(xmlDoc.compareTo("") == 0 )
		{
			// No body was read in any attempt, so the result is reported as a connection failure.
			msg.what = 0;
			msg.arg1 = 0;
		}
		else
		{
			String data = null;

				try
				{
					// "FAIL" is the default when no result element exists. If the element exists
					// but is empty, getFirstChild() is null, the exception sets data to null, and
					// that also ends as arg1=3.
					data = "FAIL";


					if(elem != null )
					{
						NodeList idlist = elem.getElementsByTagName("result");
						if(idlist != null && idlist.getLength() > 0)
						{
							data = idlist.item(0).getFirstChild().getNodeValue();
						}
					}
				}
				catch(Exception ex)
				{
					data = null;
				}


			String log_type = data == null ? "" : data.trim();
			if(log_type.compareTo("1") == 0 )
			{
				// The id is encrypted with AesCipher and the result is encrypted again by
				// AuthHelper. If either step throws, an empty ID is stored.
				ShopDbHelper dbhelper = new ShopDbHelper( _c );

				String encrypted_id = "";
				try {
					AesCipher aes = new AesCipher(null);
					encrypted_id = aes.encrypt(_userid);
					encrypted_id = AuthHelper.encrypt(encrypted_id);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 기존 사용자/매장 정보 삭제 후 ID 저장
				dbhelper.db.delete("TABLE_USER", null, null);
				// Both tables are emptied before the insert, so TABLE_USER holds only the id of
				// the latest login.
				dbhelper.db.delete("TABLE_SHOP_LST", null, null);
				ContentValues values = new ContentValues();
				values.put("ID", encrypted_id);
				dbhelper.db.insert("TABLE_USER", null, values);

				// On success arg1 is left at 0.
				msg.what = 1;
			}
			else if(log_type.compareTo("-1") == 0 )
			{
				msg.what = 0;
				msg.arg1 = 1;
			}
			else if(log_type.compareTo("-2") == 0)
			{
				msg.what = 0;
				msg.arg1 = 2;
			}
			else
			{
				msg.what = 0;
				msg.arg1 = 3;
			}
		}

		_handler.sendMessage(msg);
	}
	private static String encodeParam(String value) {
		// A null value stays null.
		if (value == null) return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 encoding is unavailable, the raw value is used unencoded.
			return value;
		}
	}

	public LoginThread(String useridIn, String passwdIn, Handler handler, Context c ) {
		_c  		 = c;
		_userid 	 = useridIn;
		_password 	 = passwdIn;
		_handler 	 = handler;
	}
}

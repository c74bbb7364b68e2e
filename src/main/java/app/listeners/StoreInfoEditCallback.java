/*
 * Parses an XML reply of shop records (room, serial, uuid, auth, date and hide values) into
 * ShopAuthRecord objects. It appends them to the list given to the constructor and hands that list
 * to the store-edit adapter. Tag names come from string resources. The parsed result code and
 * message are written to the activity's m_strResultCode and m_strErrorMsg. After a successful
 * parse the progress dialog is dismissed and cleared. An unsuccessful reply, a read or parse
 * error, or a network failure shows the activity's error dialog instead.
 */
package app.listeners;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import okhttp3.ResponseBody;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.activity.activity_Karaoke_StoreInfoEdit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.karaoke.data.ShopAuthRecord;

public class StoreInfoEditCallback implements Callback<ResponseBody> {
    /**
     * Raw list owned by the caller. Records are only appended to it here, never cleared, so any
     * earlier contents stay ahead of the new records.
     */
    public final ArrayList list;
    public final activity_Karaoke_StoreInfoEdit edit;

    public StoreInfoEditCallback(activity_Karaoke_StoreInfoEdit activity, ArrayList list) {
        edit = activity;
        this.list = list;
    }


    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Parsing runs only when response.body() is non-null and response.isSuccessful() is true; otherwise the
        // progress dialog is closed and the error dialog shown.
        if (response.body() != null && response.isSuccessful()) {

            try {
                // string() reads the whole body at once. An OkHttp body can be consumed only once,
                // so it is not read again.
                String xmlString = response.body().string();

                // getBytes() and InputStreamReader both use the platform default charset, so the
                // reader decodes what getBytes() encoded.
                ByteArrayInputStream is = new ByteArrayInputStream(xmlString.getBytes());
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                BufferedReader bufReader = new BufferedReader(inputStreamReader);

                try {
                    final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(bufReader);

                    int eventType = parser.getEventType();
                    // A new record starts at each opening info tag. The field tags that follow
                    // fill it until the closing info tag adds it to the list.
                    ShopAuthRecord shopAuthRecord = null;

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                String tagName = parser.getName();
                                if (tagName.equals(edit.getString(R.string.serverXmlParser_info)))
                                    shopAuthRecord = new ShopAuthRecord();

                                if (tagName.equals(edit.getString(R.string.serverXmlParser_karaoke_shop_idx)))
                                    shopAuthRecord.shopIdx = parser.nextText();

                                if (tagName.equals(edit.getString(R.string.serverXmlParser_karaoke_shop_room)))
                                    shopAuthRecord.room = parser.nextText();

                                if (tagName.equals(edit.getString(R.string.serverXmlParser_karaoke_shop_serial)))
                                    shopAuthRecord.serial = parser.nextText();

                                if (tagName.equals(edit.getString(R.string.serverXmlParser_karaoke_shop_uuid)))
                                    shopAuthRecord.uuid = parser.nextText();

                                if (tagName.equals(edit.getString(R.string.serverXmlParser_karaoke_cur_auth)))
                                    shopAuthRecord.currentAuth = parser.nextText();

                                if (tagName.equals(edit.getString(R.string.serverXmlParser_karaoke_request_date)))
                                    shopAuthRecord.requestDate = parser.nextText();

                                if (tagName.equals(edit.getString(R.string.serverXmlParser_karaoke_last_date)))
                                    shopAuthRecord.lastDate = parser.nextText();

                                // Unlike the other fields, requestAuth is not read from the XML;
                                // it is copied from the dealer's authNo.
                                if (tagName.equals(edit.getString(R.string.serverXmlParser_karaoke_request_auth)))
                                    shopAuthRecord.requestAuth = String.valueOf(edit.m_objDealerInfo.authNo);

                                if (tagName.equals(edit.getString(R.string.serverXmlParser_karaoke_auth_status)))
                                    shopAuthRecord.authStatus = parser.nextText();

                                if (tagName.equals(edit.getString(R.string.serverXmlParser_karaoke_auth_status_value)))
                                    shopAuthRecord.authStatusValue = parser.nextText();

                                if (tagName.equals(edit.getString(R.string.serverXmlParser_karaoke_auth_status_request_value)))
                                    shopAuthRecord.authStatusRequestValue = parser.nextText();

                                if (tagName.equals(edit.getString(R.string.serverXmlParser_karaoke_hide)))
                                    shopAuthRecord.hide = parser.nextText();

                                if (tagName.equals(edit.getString(R.string.serverXmlParser_result))) {
                                    // The result and msg values are stored on the activity rather
                                    // than on a record. They are read after the loop to decide
                                    // whether to show the error dialog.
                                    edit.m_strResultCode = parser.nextText();
                                }

                                if (tagName.equals(edit.getString(R.string.serverXmlParser_msg)))
                                    edit.m_strErrorMsg = parser.nextText();

                                break;

                            case XmlPullParser.END_TAG:
                                String endTag = parser.getName();
                                if (endTag.equals(edit.getString(R.string.serverXmlParser_info)))
                                    list.add(shopAuthRecord);

                                break;

                            default:
                                break;
                        }
                        eventType = parser.next();
                    }

                    edit.m_objStoreEditAdapter.setItems(list);

                    edit.progressDialog.dismiss();
                    edit.progressDialog = null;

                    // A missing result tag leaves m_strResultCode as it was. When it is null no
                    // dialog appears; any code other than the server_request_100 string shows the
                    // error dialog.
                    if ( edit.m_strResultCode != null) {
                        if (!edit.m_strResultCode.equals(edit.getString(R.string.server_request_100)))
                            activity_Karaoke_StoreInfoEdit.showErrorDialog(edit);
                    }

                } catch (XmlPullParserException e) {
                    // A parse or read error skips the adapter update above and is handled as a
                    // failed request.
                    e.printStackTrace();
                    onFailure(call, e);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    onFailure(call, e);
                } catch (IOException e) {
                    e.printStackTrace();
                    onFailure(call, e);
                }

            } catch (IOException e) {
                // This outer catch covers the IOException from string() while the body is read,
                // before any parsing starts.
                e.printStackTrace();
                onFailure(call, e);
            }

        } else {
            // An unsuccessful or body-less reply skips parsing, so the list and the adapter are
            // left unchanged.
            edit.progressDialog.dismiss();
            edit.progressDialog = null;
            activity_Karaoke_StoreInfoEdit.showErrorDialog(edit);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // The read and parse error paths above also call this method directly, so they end the
        // same way as a network failure.
        edit.progressDialog.dismiss();
        edit.progressDialog = null;
        activity_Karaoke_StoreInfoEdit.showErrorDialog(edit);
    }
}

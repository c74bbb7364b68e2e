/*
 * Handles the server's reply to a store-info edit. It scans the XML for result and msg tags and
 * stores their trimmed text on the activity. Then, on the UI thread, it dismisses the progress
 * dialog and, if a result other than "100" was read, shows an alert with the message. An
 * unsuccessful reply, a read or parse error, or a network failure all go to onFailure, which
 * dismisses the progress dialog and shows the activity's generic error dialog.
 */
package app.listeners;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;
import okhttp3.ResponseBody;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import kr.welvilin.kyauth.activity.activity_Karaoke_StoreInfoEdit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class StoreInfoEditResultCallback implements Callback<ResponseBody> {
    public final activity_Karaoke_StoreInfoEdit edit;

    public StoreInfoEditResultCallback(final activity_Karaoke_StoreInfoEdit activity) {
        this.edit = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Unless response.body() is non-null and response.isSuccessful() is true, the reply is
        // handled as a failed request.
        if (response.body() != null && response.isSuccessful()) {
            String xmlString;

            try {
                xmlString = response.body().string();

                ByteArrayInputStream is = new ByteArrayInputStream(xmlString.getBytes());
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                BufferedReader bufReader = new BufferedReader(inputStreamReader);
                final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(bufReader);

                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            if(tagName.equals("result")) {
                                // Trimming lets a code surrounded by spaces or a newline still
                                // match "100" below.
                                edit.m_strResultCode = parser.nextText().trim();
                            }
                            if(tagName.equals("msg")) {
                                edit.m_strErrorMsg = parser.nextText().trim();
                            }

                            break;

                        default:
                            break;
                    }

                    eventType = parser.next();
                }


                // The dialog work is posted with runOnUiThread so that it touches views on the UI
                // thread, whichever thread delivered the callback.
                edit.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // progressDialog may be null here, so it is checked before dismiss. Unlike
                        // in the list callback, the field is not cleared afterwards.
                        if (edit.progressDialog != null) {
                            edit.progressDialog.dismiss();
                        }

                        // m_strResultCode is an activity field that is not reset here. A reply
                        // with no result tag therefore leaves any earlier value to decide whether
                        // the alert shows.
                        if ( edit.m_strResultCode != null) {
                            if (!edit.m_strResultCode.equals("100")) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(edit, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                                builder.setMessage(edit.m_strErrorMsg);
                                // The confirm button only closes the alert; the edit screen stays
                                // open.
                                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        }
                    }
                });


            } catch (IOException e) {
                e.printStackTrace();
                onFailure(call, e);
            } catch (XmlPullParserException e) {
                // A parse error, like an IO error, is handled as a failed request.
                onFailure(call, e);
            }

        } else {
            // HttpException wraps the unsuccessful response for onFailure, which shows the same
            // error dialog whatever Throwable it receives.
            onFailure(call, new HttpException(response));
        }
    }


    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        if (edit.progressDialog != null) edit.progressDialog.dismiss();
        activity_Karaoke_StoreInfoEdit.showErrorDialog(edit);
    }
}

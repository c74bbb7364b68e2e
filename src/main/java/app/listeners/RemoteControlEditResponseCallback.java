/*
 * Handles the server's reply to a remote control edit request. A successful body is read as XML
 * with a pull parser, and the text of each result and msg element is stored on the activity. On
 * the UI thread the progress dialog is then closed and, for any result code other than "100", an
 * alert shows the message. A null body, an unsuccessful status, a read error or malformed XML all
 * go to onFailure, which closes the progress dialog and shows the activity's offline dialog.
 */
package app.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import kr.welvilin.kyauth.activity.activity_RemoteControlEdit;
import lombok.AllArgsConstructor;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@AllArgsConstructor
public class RemoteControlEditResponseCallback implements Callback<ResponseBody> {
    private final activity_RemoteControlEdit activity;

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // A null body or an isSuccessful() of false is handled as a failed request.
        if (response.body() != null && response.isSuccessful()) {
            try {
                String content = response.body().string();
                // The body string is turned back into bytes with the platform default charset and
                // wrapped in a reader, so the parser reads characters.
                InputStream is = new ByteArrayInputStream(content.getBytes());
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isr);
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(reader);
                int eventType = parser.getEventType();
                String tagName = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tagName = parser.getName();
                        // Fields are not cleared first, so a reply without a result tag keeps the
                        // code from an earlier reply; a repeated tag overwrites, so the last one
                        // wins.
                        if (tagName.equals("result"))
                            activity.resultCode = parser.nextText().trim();
                        if (tagName.equals("msg"))
                            activity.resultMessage = parser.nextText().trim();
                    }
                    // After nextText the parser sits on the end tag, so next moves on to the
                    // following event.
                    eventType = parser.next();
                }
                // Dialog calls go through runOnUiThread so they run on the UI thread, whatever
                // thread calls onResponse.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.progressDialog != null)
                            activity.progressDialog.dismiss();
                        // A null code shows no alert. For example "100" shows nothing, while "200"
                        // shows resultMessage with an OK button that only closes the alert.
                        if (activity.resultCode != null && !activity.resultCode.equals("100")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    activity,
                                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                            builder.setMessage(activity.resultMessage);
                            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                onFailure(call, e);
            } catch (XmlPullParserException e) {
                // Malformed XML, like an IOException from reading the body, is handled as a failed
                // request.
                onFailure(call, e);
            }
        } else {
            // The response is wrapped in an HttpException, though onFailure does not read the
            // throwable.
            onFailure(call, new HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // progressDialog may be null, so it is checked before dismiss; the offline dialog is shown
        // in every failure case.
        if (activity.progressDialog != null) activity.progressDialog.dismiss();
        activity.showOfflineDialog();
    }
}

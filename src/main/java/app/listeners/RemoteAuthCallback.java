/*
 * Handles the asynchronous reply to a remote-control auth request. It escapes ampersands and
 * pull-parses the XML, building a KaraokeInfo for each <info> element into the shared list and
 * copying the <result> and <msg> texts into the activity's userName and userCode. It then attaches
 * a new KaraokeInfoAdapter and posts UI work that closes the progress dialog and, when a result
 * other than "100" was seen, shows msg in a dialog. An unsuccessful status, a null body, an IO
 * error or a pull-parser error is routed to onFailure, whose dialog's OK closes the activity.
 */
package app.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.activity.activity_RemoteControlAuth;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.karaoke.data.KaraokeInfo;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class RemoteAuthCallback implements Callback<ResponseBody> {
    public final activity_RemoteControlAuth activity;
    /**
     * Completed entries are appended here and the same list becomes the activity's storeInfos, so
     * the caller's list is what the screen displays.
     */
    public final ArrayList items;

    /**
     * On transport failure, an error status or an unreadable reply the progress dialog closes and
     * an error dialog shows whatever userCode holds; OK finishes the activity.
     */
    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        if (activity.progressDialog != null) activity.progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        // The message is the activity's userCode, not the Throwable's text, so it shows whatever
        // <msg> the latest parse stored or nothing if none was.
        builder.setMessage(activity.userCode);
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setIcon(R.drawable.ic);
        dialog.setTitle(activity.getString(R.string.remote_error));
        dialog.show();
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.body() != null && response.isSuccessful()) {
            try {
                // Every & is escaped before parsing so bare ampersands in values don't stop the
                // parser: "A&B" becomes "A&amp;B" and reads back as "A&B", while an already
                // escaped "&amp;" reads back as "&amp;".
                String xml = response.body().string().replaceAll("&", "&amp;");
                KaraokeInfo item = null;
                // getBytes() and InputStreamReader both use the platform default charset, so the
                // text round-trips unchanged.
                ByteArrayInputStream ins = new ByteArrayInputStream(xml.getBytes());
                InputStreamReader isr = new InputStreamReader(ins);
                BufferedReader br = new BufferedReader(isr);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(br);
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String tag = parser.getName();
                            // Each <info> starts a new entry and the field tags fill the latest
                            // one, so field tags must follow an <info>; before the first one item
                            // is null.
                            if (tag.equals("info")) {
                                item = new KaraokeInfo();
                            }
                            if (tag.equals("karaoke_idx")) {
                                item.index = parser.nextText();
                            }
                            if (tag.equals("karaoke_tel")) {
                                item.phone = parser.nextText();
                            }
                            if (tag.equals("karaoke_name")) {
                                item.name = parser.nextText();
                            }
                            if (tag.equals("karaoke_addr")) {
                                item.address = parser.nextText();
                            }
                            if (tag.equals("karaoke_hide")) {
                                // hidden becomes true only when the text is exactly "0"; any other
                                // text, empty included, gives false, and an entry without this tag
                                // keeps the default true.
                                item.hidden = "0".equals(parser.nextText());
                            }
                            // result and msg are taken wherever they appear, and a later
                            // occurrence overwrites an earlier one.
                            if (tag.equals("result")) {
                                activity.userName = parser.nextText();
                            }
                            if (tag.equals("msg")) {
                                activity.userCode = parser.nextText();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (!parser.getName().equals("info")) break;
                            // An entry joins the list only when its </info> is reached.
                            items.add(item);
                    }
                }
                activity.storeInfos = items;
                // The adapter is built and attached directly, while only the dialog work below is
                // posted with runOnUiThread.
                activity.storeAdapter = activity.new KaraokeInfoAdapter(activity, R.layout.listview_karaokeinfo, activity.storeInfos);
                activity.storeList.setAdapter(activity.storeAdapter);
                activity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        if (activity.progressDialog != null) activity.progressDialog.dismiss();
                        // "100" is the only result that passes without a dialog, and a null
                        // userName also shows none; e.g. result "200" with msg "Invalid" shows
                        // "Invalid", and its OK only dismisses, unlike onFailure's OK which
                        // finishes the activity.
                        if (activity.userName != null && !activity.userName.equals("100")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                            builder.setMessage(activity.userCode);
                            builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface di, int arg1) {
                                    di.dismiss();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.setIcon(R.drawable.ic);
                            dialog.setTitle(activity.getString(R.string.remote_error));
                            dialog.show();
                        }
                    }
                });
            }
            catch (IOException e) {
                e.printStackTrace();
                onFailure(call, e);
            }
            catch (XmlPullParserException e) {
                e.printStackTrace();
                onFailure(call, e);
            }
        } else {
            // A non-2xx status or null body is wrapped in HttpException so both cases share
            // onFailure's dialog.
            onFailure(call, new HttpException(response));
        }
    }

    public RemoteAuthCallback(activity_RemoteControlAuth theActivity, ArrayList list) {
        activity = theActivity;
        items = list;
    }
}

/*
 * Handles the reply to a shop-list request for the edit screen. It escapes ampersands, has
 * activity_RemoteControlEdit.parseShopList turn the XML into entries, appends them to the shared
 * list, and replaces the adapter's contents with that list. It then closes the progress dialog
 * and, if the activity's resultCode is set and not "100", shows resultMessage with an OK that
 * finishes the activity. Transport errors, error statuses, null bodies and IO or parse errors all
 * close the progress dialog and call showOfflineDialog.
 */
package app.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.IOException;
import java.util.ArrayList;

import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.activity.activity_RemoteControlEdit;

import org.xmlpull.v1.XmlPullParserException;

import app.auth2.RemoteEditAdapter;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class RemoteEditCallback implements Callback<ResponseBody> {
    public final activity_RemoteControlEdit activity;
    public final ArrayList items;

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        if (activity.progressDialog != null) activity.progressDialog.dismiss();
        activity.showOfflineDialog();
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.body() != null && response.isSuccessful()) {
            try {
                String xml = response.body().string().replaceAll("&", "&amp;");
                // Parsed entries are appended, so items keeps any entries it already held from
                // earlier replies.
                items.addAll(activity_RemoteControlEdit.parseShopList(activity, xml));
                RemoteEditAdapter adapter = activity.adapter;
                // Clearing before refilling makes the adapter show exactly what items holds,
                // without duplicating rows it already had.
                adapter.items.clear();
                adapter.items.addAll(items);
                adapter.notifyDataSetChanged();
                activity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        if (activity.progressDialog != null) activity.progressDialog.dismiss();
                        // resultCode and resultMessage are read from the activity only after
                        // parsing, so they reflect this reply if parseShopList set them.
                        if (activity.resultCode != null && !activity.resultCode.equals("100")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                            builder.setMessage(activity.resultMessage);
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
            onFailure(call, new HttpException(response));
        }
    }

    public RemoteEditCallback(activity_RemoteControlEdit theActivity, ArrayList list) {
        activity = theActivity;
        items = list;
    }
}

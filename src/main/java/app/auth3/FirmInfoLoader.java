/*
 * Runnable that requests firmware details for the session's dealer through appStatus.manager and
 * reports the outcome to the given Handler. The call is enqueued asynchronously, so run returns at
 * once. On success the Handler gets what 0 with a colon-joined string in obj. It gets what 1 on a
 * network failure, an unsuccessful response, an empty body or a missing required tag. The
 * constructor casts the application context to AppStatus, so the application object must be an
 * AppStatus.
 */
package app.auth3;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import okhttp3.ResponseBody;

import app.karaoke.data.XmlDocument;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.AuthLib;
import kr.welvilin.kyauth.R;

public class FirmInfoLoader implements Runnable {

    public Handler handler;
    public Context context;
    public AppStatus appStatus;

    @Override
    public void run() {

        AuthLib mauthlib = new AuthLib();

        appStatus.manager.getFirmSmartInfo(mauthlib.getDataBack(), mauthlib.getFirmKey(), appStatus.session.dealerId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody responseBody = null;
                String result = "";
                if (response.isSuccessful() && response.body() != null) {
                    responseBody = response.body();
                    try {
                        // If reading the body fails, result stays empty and the check below
                        // reports what 1.
                        result = responseBody.string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    XmlDocument doc = new XmlDocument(result);
                    Message msg;
                    String finalResult;

                    if (result.compareTo("") == 0) {
                        handler.sendEmptyMessage(1);
                        return;
                    }

                    String strPgPath;
                    String strPgFile;


                    // ranChk.
                    String strPgChk;
                    String strPgRanPath;
                    String strPgRanFile;

                    strPgPath = doc.getTagValue(context.getString(R.string.firm_info_path), 0);
                    strPgFile = doc.getTagValue(context.getString(R.string.firm_info_file_ver), 0);

                    // ranChk.
                    strPgRanPath = doc.getTagValue(context.getString(R.string.firm_info_ran_path), 0);
                    strPgRanFile = doc.getTagValue(context.getString(R.string.firm_info_ran_ver), 0);
                    strPgChk = doc.getTagValue(context.getString(R.string.firm_info_ran_chk), 0);

                    String pgVer = doc.getTagValue(context.getString(R.string.firm_info_pg_ver), 0);

                    // Only the path, the file version and pgVer are required. The ran path, ran
                    // file and chk values may be empty and are appended as they are.
                    if (strPgPath.equals("") || strPgFile.equals("") || pgVer.equals("")) {
                        msg = new Message();
                        msg.what = 1;
                    } else {
                        msg = new Message();
                        // The result has five colon-separated fields: path, separator, file and
                        // ".bin"; ran path, separator, ran file and ".ran"; pgVer; and chk. For
                        // example, path "p" and file "v" give "p", then the separator, then
                        // "v.bin" as the first field. A colon inside any tag value would shift the
                        // fields for code that splits this string.
                        finalResult = new StringBuilder().append(strPgPath).append(context.getString(R.string.asdfasdfasdfeenkjiuy)).append(strPgFile).append(".bin").append(":")
                                .append(strPgRanPath).append(context.getString(R.string.asdfasdfasdfeenkjiuy)).append(strPgRanFile).append(".ran").append(":").append(pgVer)
                                .append(":").append(strPgChk).toString();

                        msg.obj = finalResult;
                        msg.what = 0;
                    }

                    // arg1 starts at 0 for the receiver. Handlers that test what only need it when
                    // what is 0.
                    msg.arg1 = 0;        // 최초 0부터 시작.
                    handler.sendMessage(msg);

                } else {
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handler.sendEmptyMessage(1);
            }
        });
    }

    public FirmInfoLoader(Handler handler, Context context) {
        this.context = context;
        this.handler = handler;
        appStatus = (AppStatus)context.getApplicationContext();
    }
}

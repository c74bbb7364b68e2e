package app.auth2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import kr.welvilin.kyauth.R;

/**
 * Reacts to the version check by HTTP status code alone; the response body is never read. Status
 * 333 shows an update dialog. Its run button opens the download page, and every other way out of
 * the dialog closes the app. Status 321 shows a wrong-version dialog that closes the app on any
 * action. All other codes do nothing. A network failure posts what=2 to the AuthManager's handler
 * when that handler is set.
 */
public class UpdateCheckCallback implements Callback<ResponseBody> {

    public final AuthManager activity;

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        int statusCode = response.code();
        // Codes other than 333 and 321, including 200, fall through to the default case and leave
        // the app running.
        if (statusCode > 0) {
            AlertDialog.Builder build = null;
            switch (statusCode) {
                case 333:
					build = new AlertDialog.Builder(activity.context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                    build.setTitle("업데이트").
                            setMessage("업데이트가 필요합니다.");
                    build.setPositiveButton("실행",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Opens the download page with a view intent, then finishes the
                            // activity and ends the process, so the outdated build cannot
                            // continue.
                            Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                            marketLaunch.setData(Uri.parse("https://auth.vendor.example/apps/bt/"));
                            activity.activity.startActivity(marketLaunch);
                            activity.activity.finish();
                            // System.exit ends the whole process, not just the finished activity.
                            System.exit(0);
                        }
                    });
                    build.setNegativeButton(R.string.dm_btn_canecl,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.activity.finish();
                            System.exit(0);
                        }
                    });
                    // Cancel is allowed, but onCancel also finishes and exits, so back or an
                    // outside tap cannot skip the update.
                    build.setCancelable(true);
                    build.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            activity.activity.finish();
                            System.exit(0);
                        }
                    });
                    build.show();
                    break;
                case 321:
					// This dialog has only a close button, and both it and cancel end the app.
					build = new AlertDialog.Builder(activity.context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                    build.setTitle("버전 체크 에러").
                            setMessage("잘못된 버전입니다. 확인 후 사용하시기 바랍니다.");
                    build.setPositiveButton("닫기",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.activity.finish();
                            System.exit(0);
                        }
                    });
                    build.setCancelable(true);
                    build.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            activity.activity.finish();
                            System.exit(0);
                        }
                    });
                    build.show();
                    break;
                default: break;
            }
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        t.getStackTrace();
        // Only signals the failure as what=2; no dialog is shown, and nothing is sent when the
        // handler is null.
        if (activity.handler != null) {
            Message msg = new Message();
            msg.what = 2;
            activity.handler.sendMessage(msg);
        }
    }

    public UpdateCheckCallback(AuthManager activity) {
        // The AuthManager supplies the dialog context, the activity to finish and the handler for
        // failures.
        this.activity = activity;
    }
}

/*
 * Handles the server reply that comes before the visit task. A 200 reply with a body is read in
 * full, then startVisitTask runs. Any other reply, or a failed call, shows a non-cancelable server
 * connection alert whose OK button dismisses the dialog saved in alertDialog. Errors while showing
 * or dismissing are only logged, and a read error on the body is only logged, so neither the task
 * nor an alert follows.
 */
package app.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.activity.activity_VisitAuth;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public class VisitAuthResponseCallback implements Callback<ResponseBody> {
    private final activity_VisitAuth auth;

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Only status 200 counts; another 2xx such as 204 goes to the alert branch.
        if (response.code() == 200 && response.body() != null) {
            try {
                // The text is discarded; reading it consumes the body before the task starts.
                response.body().string();
                activity_VisitAuth.startVisitTask(auth);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(auth, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            builder.setTitle(auth.getString(R.string.server_connection));
            builder.setCancelable(false);
            builder.setMessage(auth.getString(R.string.server_connection_fail));
            builder.setPositiveButton(auth.getString(R.string.dm_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        auth.alertDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            try {
                // The shown dialog is stored so the OK button can dismiss it through alertDialog;
                // if show throws, the field keeps its previous value.
                auth.alertDialog = builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        AlertDialog.Builder builder = new AlertDialog.Builder(auth, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle(auth.getString(R.string.server_connection));
        builder.setCancelable(false);
        builder.setMessage(auth.getString(R.string.server_connection_fail));
        builder.setPositiveButton(auth.getString(R.string.dm_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    auth.alertDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            auth.alertDialog = builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Shows a non-cancelable alert saying that an authentication number has been requested, with a
 * single confirm button that only dismisses it. The AuthManager given to the constructor is not
 * kept, and this listener sends no request itself.
 */
package app.auth2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public class AuthNumberClickListener implements View.OnClickListener {
    public AuthNumberClickListener(AuthManager authManager) {

    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle("인증번호받기").setMessage("인증번호를 요청하였습니다.\n잠시만 기다려주세요.")
                .setCancelable(false)
                .setPositiveButton("확인",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }
}

/*
 * Opens the registration form when the unregistered-device dialog's register button is pressed. It
 * inflates the form, wires the auth-key button to AuthNumberClickListener, and builds a
 * non-cancelable dialog. RegistrationDialogShowListener then installs the real button handlers
 * once the dialog is shown.
 */
package app.auth2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import kr.welvilin.kyauth.R;

public class RegistrationClickListener implements  DialogInterface.OnClickListener {

    public final AuthManager owner;

    public RegistrationClickListener(AuthManager authManager) {
        this.owner = authManager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LayoutInflater inflater = owner.activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_registration, null);
        EditText nameInput = (EditText) dialogView.findViewById(R.id.regInputName);
        EditText idInput = (EditText) dialogView.findViewById(R.id.regInputID);
        EditText passwdInput = (EditText) dialogView.findViewById(R.id.regInputPasswd);
        EditText phoneInput = (EditText) dialogView.findViewById(R.id.regInputPhoneNo);
        EditText authKeyInput = (EditText) dialogView.findViewById(R.id.regInputAuthKey);

        Button btnAuthKey = (Button) dialogView.findViewById(R.id.regButtonAuthKey);
        btnAuthKey.setOnClickListener(new AuthNumberClickListener(owner));

        final AlertDialog dialogBox = new AlertDialog.Builder(owner.context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle("등록 신청")
                .setMessage("데이터를 입력 한 후 등록 신청을 눌러 주세요.")
                .setCancelable(false)
                .setView(dialogView)
                .setPositiveButton("등록 신청", null)
                .setNegativeButton("FAQ 확인", null)
                .create();
        // Only name, id and phone fields are passed on for validation and submission.
        dialogBox.setOnShowListener(new RegistrationDialogShowListener(owner, nameInput, idInput, phoneInput));
        dialogBox.show();
    }

}

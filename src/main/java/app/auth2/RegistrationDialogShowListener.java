/*
 * Validates the registration form and submits a join request, replacing the default button
 * behaviour after the dialog appears. The id must pass three checks in order: no uppercase letter,
 * no Hangul, and not email-shaped. After that, all three fields must be non-empty. On success the
 * id is saved, the request is enqueued and the form closes at once. The join response later shows
 * a result dialog whose button finishes the activity and exits the process.
 */
package app.auth2;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import okhttp3.ResponseBody;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import app.auth.AuthHelper;
import kr.welvilin.kyauth.activity.activity_init_FAQ;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationDialogShowListener implements DialogInterface.OnShowListener {

    public final AuthManager owner;
    public final EditText nameInput;
    public final EditText idInput;
    public final EditText phoneInput;

    public RegistrationDialogShowListener(AuthManager authManager, EditText nameInput, EditText idInput, EditText phoneInput) {
        this.owner = authManager;
        this.nameInput = nameInput;
        this.idInput = idInput;
        this.phoneInput = phoneInput;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        final AlertDialog dialogBox = (AlertDialog) dialog;
        Button button = dialogBox.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                String id = idInput.getText().toString().trim();
                String phoneno = phoneInput.getText().toString().trim();

                // 아이디 내 대문자 혹은 한글 유무 파악
                boolean invalidId = false;
                // Any A to Z character marks the id invalid; for example "Abc1" fails, while
                // "ab_c" passes this check.
                for (char c : id.toCharArray()) {
                    // 아이디는 대문자 불가 및 영어숫자만 사용가능
                    if (c >= 'A' && c <= 'Z') {
                        invalidId = true;
                        break;
                    }
                }
                // 아이디는 한글 불가 및 영어숫자만 사용가능
                if (!invalidId && id.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*")) {
                    invalidId = true;
                }

                if(invalidId){
                    Toast.makeText(owner.context, "아이디는 소문자와 숫자만 사용 가능합니다.", Toast.LENGTH_SHORT).show();

                } else if( Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE).matcher(id).matches()){
                    Toast.makeText(owner.context, "이메일 형식의 아이디는 사용 불가합니다.", Toast.LENGTH_SHORT).show();

                } else if( name.equals("") || id.equals("") || phoneno.equals("") ){
                    Toast.makeText(owner.context, "항목을 모두 입력해주세요.", Toast.LENGTH_SHORT).show();

                } else {
                    // Save user id
                    SharedPreferences pref = owner.context.getSharedPreferences(owner.context.getPackageName(), owner.context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = pref.edit();
                    String userId = id;
                    prefEditor.putString("userKYId", userId);
                    prefEditor.apply();

                    // temporary email
                    String email = userId + "@users.example";

                    HashMap<String, String> params = new HashMap<>();
                    params.put("email", email);
                    params.put("nick_name", id);
                    params.put("password", "PASSWORD_PLACEHOLDER");
                    params.put("name", name);
                    // The phone number comes from appStatus; the typed phone field only has to be
                    // non-empty.
                    params.put("phone", owner.appStatus.getPhoneNumber());
                    // 디바이스 아이디
                    String mDeviceId = Settings.Secure.getString(owner.context.getContentResolver(),
                            Settings.Secure.ANDROID_ID).trim();
                    params.put("device_id", mDeviceId);
                    params.put("device_type", android.os.Build.MODEL);

                    // 회원 가입 요청
                    Call<ResponseBody> registerCall = AuthHelper.getAuthApi().joinUser(params);
                    registerCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            int code = response.code();
                            // Success requires a 2xx status and a body. Any other status gets a
                            // failure dialog, with a separate message for 409, which marks the id
                            // as already taken.
                            if (response.isSuccessful() && response.body() != null) {
                                SharedPreferences pref = owner.context.getSharedPreferences(owner.context.getPackageName(), owner.context.MODE_PRIVATE);
                                SharedPreferences.Editor prefEditor = pref.edit();

                                try {
                                    String resStr = response.body().string();
                                    JSONObject resBody = new JSONObject(resStr);
                                    // uid and token are saved under myId and token, the same keys
                                    // TokenResponseCallback writes. On a read or parse error the
                                    // exception is only logged and no dialog appears.
                                    String id = resBody.getString("uid");
                                    String token = resBody.getString("token");
                                    prefEditor.putString("myId", id);
                                    prefEditor.putString("token", token);
                                    prefEditor.apply();

                                    dialogBox.dismiss();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(owner.context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                                    builder.setTitle("등록 완료");
                                    builder.setMessage("등록 신청에 성공하였습니다. 관리자의 승인 후 사용 가능합니다.");
                                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // After registration the activity is finished and the
                                            // process exits; use resumes on the next launch.
                                            owner.activity.finish();
                                            System.exit(0);
                                        }
                                    });
                                    builder.show();

                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else {

                                AlertDialog.Builder builder = new AlertDialog.Builder(owner.context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                                builder.setTitle("등록 실패");
                                if (code == 409) {
                                    builder.setMessage("이미 존재하는 아이디입니다. 다시 시도해주세요");
                                } else {
                                    builder.setMessage("등록에 실패했습니다. 잠시 후 다시 시도해주세요");
                                }
                                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        owner.activity.finish();
                                        System.exit(0);
                                    }
                                });
                                builder.show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(owner.context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                            builder.setTitle("등록 실패");
                            builder.setMessage("등록에 실패했습니다. 잠시 후 다시 시도해주세요");
                            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    owner.activity.finish();
                                    System.exit(0);
                                }
                            });
                            builder.show();
                        }
                    });

                    // Runs right after enqueueing, before any response, so result dialogs are
                    // built from owner.context rather than this form.
                    dialogBox.dismiss();

                }
            }
        });

        // The FAQ button opens the FAQ activity and closes the form without sending anything.
        button = dialogBox.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(owner.activity, activity_init_FAQ.class);
                owner.activity.startActivity(intent);
                dialogBox.dismiss();
            }
        });
    }
}

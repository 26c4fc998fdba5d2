/*
 * Runs the login screen. The typed id and password are checked for emptiness and sent to a login
 * endpoint. On a success code the member details are copied into the Globals singleton, and a
 * second request registers the device and its push registration id. Only when that second request
 * also succeeds are the credentials saved to PreferenceUtil and MainActivity opened with the URL
 * the server returned. Both calls are asynchronous Retrofit requests, so control passes onClick →
 * doLogin → doDeviceInfo through callbacks, and the mProgress spinner shown in onClick is removed
 * by whichever callback ends the chain.
 */
package com.dalnorex.fnfexpense;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dalnorex.fnfexpense.property.Const;
import com.dalnorex.fnfexpense.property.Globals;
import com.dalnorex.fnfexpense.util.KeyboardVisibilityEvent;
import com.dalnorex.fnfexpense.util.KeyboardVisibilityEventListener;
import com.dalnorex.fnfexpense.util.PreferenceUtil;
import com.dalnorex.fnfexpense.util.RetrofitSingleton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends Activity implements View.OnClickListener {
    private final String TAG = "LoginActivity";
    /**
     * Created by getLoadingCircleDialog on each login tap and dismissed only from network
     * callbacks; it stays null until the first login tap, which is why every dismiss is guarded by
     * a null check.
     */
    private ProgressDialog mProgress;
    private String mUrl;
    private HashMap<String, String> mStrMap;
    private InputStream mInputStream = null;
    private ScrollView scrollView;
    private Context context;
    private LinearLayout ll_forgot_password;
    private EditText et_login_id, et_login_pw;
    private Button btn_login;
    private PreferenceUtil pu;
    private Globals globals;
    private boolean ctCheck = false;
    private String deviceUrl = "";
    /**
     * Set in init from the launching intent; doDeviceInfo forwards pushUrl and pushTitle to
     * MainActivity only when both are non-null.
     */
    private String pushUrl = null;
    private String pushTitle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // context must be assigned before init, which passes it to PreferenceUtil.getInstance and
        // later uses it for toasts and intents.
        context = this;

        init();

    }

    private void init() {
        Intent i = getIntent();
        // pushTitle is read only when pushUrl is present, so a title that arrives without a URL is
        // ignored.
        if (i.getStringExtra("pushUrl") != null) {
            pushUrl = i.getStringExtra("pushUrl");
            pushTitle = i.getStringExtra("pushTitle");
        }

        globals = Globals.getInstance();
        pu = PreferenceUtil.getInstance(context);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        ll_forgot_password = (LinearLayout) findViewById(R.id.ll_forgot_password);
        ll_forgot_password.setOnClickListener(this);

        et_login_id = (EditText) findViewById(R.id.et_login_id);
        // Only the id field gets the character filter; the password field accepts any input.
        et_login_id.setFilters(new InputFilter[]{new CustomInputFilter()});
        et_login_pw = (EditText) findViewById(R.id.et_login_pw);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);

        // scroll the form up when the soft keyboard opens
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (isOpen) {
                    // The scroll is posted with a 100 ms delay rather than run inside the
                    // callback. smoothScrollBy(0, 800) moves down by 800 pixels, and ScrollView
                    // clamps the move at its bottom edge, so on a short form it simply reaches the
                    // end.
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollBy(0, 800);
                        }
                    }, 100L);
                }
            }
        });

    }




    private void doLogin() {
        // Id and password are trimmed before sending, so "user " and "user" log in the same. The
        // password goes out in its Const.sha256 form, and "1" and "1000" are passed through as
        // they stand.
        Call<JsonObject> result = RetrofitSingleton.getInstance().getRestJSON().doLogin( et_login_id.getText().toString().trim(), Const.sha256(et_login_pw.getText().toString().trim()), "1","1000");

        result.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null && response.body() != null) {
                    // An empty body text counts as a network error and is never parsed.
                    if (TextUtils.isEmpty(response.body().toString())) {
                        Log.i(TAG, "Result 값이 없습니다.");
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONObject jsonObj = new JSONObject(response.body().toString());

                            // Only res_cd "0000" is treated as success; any other code shows the
                            // server's res_msg and restarts the screen.
                            if (jsonObj.getString("res_cd").equals("0000")) {

                                // 회원정보를 Globals에 저장
                                if (jsonObj.getString("memberInfo") != null) {

                                    // memberInfo arrives as a string holding JSON, so it is parsed
                                    // a second time. getString throws JSONException for an absent
                                    // key, which sends control to the catch below: the spinner is
                                    // dismissed and no navigation happens.
                                    JSONObject mbJson = new JSONObject(jsonObj.getString("memberInfo"));

                                    if (mbJson.getString("division_nm") != null) {
                                        globals.DIVISION_NM = mbJson.getString("division_nm");
                                    }
                                    if (mbJson.getString("user_nm") != null) {
                                        globals.USER_NM = mbJson.getString("user_nm");
                                    }
                                    if (mbJson.getString("attach_INFO") != null) {
                                        globals.FILE_URL = mbJson.getString("attach_INFO");
                                    }
                                    if (mbJson.getString("job_GRADE") != null) {
                                        globals.JOB_GRADE_NM = mbJson.getString("job_GRADE");
                                    }
                                }

                                // A registration id already stored in preferences is reused.
                                // Otherwise the current Firebase token is fetched and stored
                                // first, because doDeviceInfo reads the id back from
                                // PreferenceUtil rather than taking it as an argument.
                                if (pu.getRegId() != null) {
                                    doDeviceInfo();
                                } else {
                                    String regID = FirebaseInstanceId.getInstance().getToken();
                                    Log.i(TAG, "Fcm token : " + regID);
                                    if (regID != null) {
                                        pu.putRegId(regID);
                                        doDeviceInfo();
                                    } else {
                                        Toast.makeText(context, getResources().getString(R.string.login_push_key_not_regist), Toast.LENGTH_SHORT).show();
                                        pu.spClear();
                                        if (mProgress != null) {
                                            mProgress.dismiss();
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(context, "" + jsonObj.getString("res_msg"), Toast.LENGTH_SHORT).show();
                                if (mProgress != null) {
                                    mProgress.dismiss();
                                }
                                pu.spClear();

                                // CLEAR_TASK together with NEW_TASK discards the current task and
                                // starts a fresh LoginActivity, so the push extras held by this
                                // instance are not carried over.
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (mProgress != null) {
                                mProgress.dismiss();
                            }
                        }
                    }
                } else {
                    // An HTTP error status comes with no body.
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A transport failure logs the message and removes the spinner so the form can be
                // used again.
                Log.i(TAG, "" + t.getMessage());
                if (mProgress != null) {
                    mProgress.dismiss();
                }
            }
        });
    }

    /**
     * Called only after a successful login response, while the spinner is still showing; it relies
     * on the registration id that doLogin has just made sure is stored.
     */
    private void doDeviceInfo() {
        String phone_model = null;
        String phone_ver = null;
        // If reading the device name or app version throws, the values stay null and the request
        // is still sent with those nulls.
        try {
            phone_model = Const.getDeviceName();
            phone_ver = Const.getAppVersion(context);
        } catch (Exception ex) {

        }
        String os_ver = Const.getOsVersion();
        String reg_id = pu.getRegId();
        String os_type = "A";   // A:android
        // The user id is read again from the field rather than passed in, so it reflects the
        // field's text at this moment.
        String userId = et_login_id.getText().toString().trim();

        Call<JsonObject> result = RetrofitSingleton.getInstance().getRestJSON().doDevice( phone_model, os_ver, reg_id, phone_ver, os_type, userId);

        result.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null && response.body() != null) {
                    Log.i(TAG, response.body().toString());
                    if (TextUtils.isEmpty(response.body().toString())) {
                        Log.i(TAG, "Result 값이 없습니다.");
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONObject jsonObj = new JSONObject(response.body().toString());

                            if (jsonObj.getString("res_cd").equals("0000")) {
                                // Credentials are saved only after both requests succeed. The
                                // password is stored in the same Const.sha256 form that doLogin
                                // sent.
                                pu.putUserId(et_login_id.getText().toString().trim());
                                pu.putUserPw(Const.sha256(et_login_pw.getText().toString().trim()));
                                if (jsonObj.getString("res_url") != null ) {
                                    // Const.MAIN_URL is a static field, so the URL stays visible
                                    // to other code in the process after this activity finishes.
                                    Const.MAIN_URL = jsonObj.getString("res_url");
                                    String url = jsonObj.getString("res_url");
                                    Intent intent = new Intent(context, MainActivity.class);
                                    intent.putExtra("url", url);

                                    // When the screen was launched from a push, both extras are
                                    // forwarded and the task is cleared, so MainActivity becomes
                                    // the only screen. Otherwise MainActivity opens normally and
                                    // finish() removes the login screen from the back stack.
                                    if (pushUrl != null && pushTitle != null) {
                                        intent.putExtra("pushUrl", pushUrl);
                                        intent.putExtra("pushTitle", pushTitle);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    }

                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                Toast.makeText(context, "" + jsonObj.getString("res_msg"), Toast.LENGTH_SHORT).show();
                                if (mProgress != null) {
                                    mProgress.dismiss();
                                }
                                // Mirrors doLogin's failure branch: preferences are cleared and a
                                // fresh login screen replaces the whole task.
                                pu.spClear();

                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (mProgress != null) {
                                mProgress.dismiss();
                            }
                        }
                    }
                } else {
                    // An HTTP error status comes with no body.
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.i(TAG, "" + t.getMessage());
                if (mProgress != null) {
                    mProgress.dismiss();
                }
                Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Sends the typed id together with the number from Const.getPhoneNumber. On res_cd "0000" only
     * a confirmation toast is shown and the user stays on this screen.
     */
    private void forgotPassword() {
        Call<JsonObject> result = RetrofitSingleton.getInstance().getRestJSON().doInitPassword(et_login_id.getText().toString().trim(), Const.getPhoneNumber(context));

        result.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null && response.body() != null) {
                    Log.i(TAG, response.body().toString());
                    if (TextUtils.isEmpty(response.body().toString())) {
                        Log.i(TAG, "Result 값이 없습니다.");
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONObject jsonObj = new JSONObject(response.body().toString());

                            if (jsonObj.getString("res_cd").equals("0000")) {
                                Toast.makeText(context, getResources().getString(R.string.complete_password_init), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "" + jsonObj.getString("res_msg"), Toast.LENGTH_SHORT).show();
                                if (mProgress != null) {
                                    mProgress.dismiss();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (mProgress != null) {
                                mProgress.dismiss();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.i(TAG, "" + t.getMessage());
                if (mProgress != null) {
                    mProgress.dismiss();
                }
                Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Replaces mProgress with a new spinner that cannot be cancelled, so a back press cannot
     * dismiss it and only a network callback closes it.
     */
    private void getLoadingCircleDialog(String message) {
        mProgress = new ProgressDialog(context);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(message);
        mProgress.setCancelable(false);
        mProgress.setProgress(0);
        mProgress.setMax(100);
        mProgress.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {

            // Checks use the untrimmed text length, so whitespace counts as input; trimming
            // happens only when the request is built.
            if (et_login_id.getText().toString().length() <= 0) {
                Toast.makeText(context, getResources().getString(R.string.login_validation_id_check), Toast.LENGTH_SHORT).show();
                return;
            } else if (et_login_pw.getText().toString().length() <= 0) {
                Toast.makeText(context, getResources().getString(R.string.login_validation_pw_check), Toast.LENGTH_SHORT).show();
                return;
            }

            // The spinner is created before the request so it already exists when the callbacks
            // dismiss it. The keyboard is hidden through the password field's window token; any
            // view in this window would serve.
            getLoadingCircleDialog(getResources().getString(R.string.login_loading_str));
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et_login_pw.getWindowToken(), 0);   //hide keyboard

            doLogin();
        } else if (v.getId() == R.id.ll_forgot_password) {

            // The reset request needs an id but no password, and it shows no spinner.
            if (et_login_id.getText().toString().length() <= 0) {
                Toast.makeText(context, getResources().getString(R.string.empty_id_input), Toast.LENGTH_SHORT).show();
            } else {
                forgotPassword();
            }
        }
    }

    protected class CustomInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // filter receives the text being inserted as source, so the pattern is tested against
            // each insertion rather than the whole field. Typing "a" passes. Pasting "ab c" fails
            // because of the space: the whole paste is rejected by returning "", and a toast lists
            // the allowed characters.
            Pattern ps = Pattern.compile("^[-_a-zA-Z0-9]+$");
            if (!source.equals("") && !ps.matcher(source).matches()) {
                Toast.makeText(context,"영문, 숫자, _ , -만 입력 가능합니다.",Toast.LENGTH_SHORT).show();
                return "";
            }
            // Returning source unchanged accepts the insertion exactly as typed.
            return source;
        }
    }

}

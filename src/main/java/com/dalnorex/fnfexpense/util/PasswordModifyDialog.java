/*
 * A dialog for changing the user's password. It shows the stored user id and checks the typed
 * current password by comparing its SHA-256 hash with the stored value. It then requires the new
 * password to be typed twice identically and to match PASSWORD_PATTERN. On success it passes the
 * SHA-256 hash of the new password to the listener and closes. The dialog itself makes no network
 * call, and a listener must be set before OK is pressed.
 */
package com.dalnorex.fnfexpense.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnorex.fnfexpense.R;
import com.dalnorex.fnfexpense.property.Const;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordModifyDialog extends Dialog implements android.view.View.OnClickListener {
    private Context mContext;
    private TextView tv_dialog_pw_modify_id;
    private EditText et_dialog_before_pw;
    private EditText et_dialog_new_pw;
    private EditText et_dialog_new_pw_confirm;
    private OnPasswordModifyListener onPasswordModifyListener = null;
    private Button btn_dialog_pw_modify_ok;
    private Button btn_dialog_pw_modify_cancel;
    private PreferenceUtil mPreference;
    private String currentPw;


    /**
     * Requires 10 to 16 characters, with at least one letter plus either a listed special
     * character or a digit. "abcdefghij1" passes, "abcdefghij" fails because it has no digit or
     * special character, and "abc1" fails because it is too short.
     */
    private static final String PASSWORD_PATTERN = "^(?=.*[a-zA-Z]+)(?=.*[!@#$%^*+=-]|.*[0-9]+).{10,16}$";

    public PasswordModifyDialog(Context context) {
        super(context);

        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window mWindow = getWindow();
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only the buttons or the back key close the dialog; touches outside are ignored.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_password_modify);

        this.mContext = context;
        mPreference = PreferenceUtil.getInstance(context);
        tv_dialog_pw_modify_id = (TextView) findViewById(R.id.tv_dialog_pw_modify_id);
        et_dialog_before_pw = (EditText) findViewById(R.id.et_dialog_before_pw);
        et_dialog_new_pw = (EditText) findViewById(R.id.et_dialog_new_pw);
        et_dialog_new_pw_confirm = (EditText) findViewById(R.id.et_dialog_new_pw_confirm);

        btn_dialog_pw_modify_ok = (Button) findViewById(R.id.btn_dialog_pw_modify_ok);
        btn_dialog_pw_modify_cancel = (Button) findViewById(R.id.btn_dialog_pw_modify_cancel);

        btn_dialog_pw_modify_ok.setOnClickListener(this);
        btn_dialog_pw_modify_cancel.setOnClickListener(this);

        // The stored password is read once here, so a value saved after construction is not seen
        // by this instance.
        tv_dialog_pw_modify_id.setText(mPreference.getUserId());
        currentPw = mPreference.getUserPw();
    }

    public void setOnPasswordModifyListener(OnPasswordModifyListener onPasswordModifyListener){
        this.onPasswordModifyListener = onPasswordModifyListener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_dialog_pw_modify_ok :
                // Input is trimmed, so leading and trailing spaces are ignored in both the
                // comparison and the hash.
                String beforePw = et_dialog_before_pw.getText().toString().trim();
                String newPw = et_dialog_new_pw.getText().toString().trim();
                String newPwConfirm = et_dialog_new_pw_confirm.getText().toString().trim();

                if(!TextUtils.isEmpty(beforePw) && !TextUtils.isEmpty(newPw) && !TextUtils.isEmpty(newPwConfirm)){
                    // The hex digest is compared as a string with the stored value, which must be
                    // the same SHA-256 hex form.
                    beforePw = Const.sha256(beforePw);
                    //입력한 현재 비밀번호와 저장된 비밀번호 비교
                    if(beforePw.equals(currentPw)){

                        if(newPw.equals(newPwConfirm)){
                            // break leaves the switch and keeps the dialog open so the user can
                            // retry.
                            if(!passwordValidate(newPw)){
                                Toast.makeText(mContext, R.string.pw_rule_fail, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            // Only the hash is passed on, never the plain text. A null listener
                            // here would throw.
                            onPasswordModifyListener.onPasswordModify(Const.sha256(newPw));
                            dismiss();
                        }else{
                            Toast.makeText(mContext, R.string.pw_different, Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(mContext, R.string.pw_input_fail, Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // Checks run in order: empty fields, then a wrong current password, then
                    // mismatched confirmation, then the pattern rule. Each failure shows one toast
                    // and leaves the dialog open.
                    Toast.makeText(mContext, R.string.pw_input_null, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_dialog_pw_modify_cancel :
                dismiss();
                break;

        }
    }

    /**
     * Tests the password against PASSWORD_PATTERN.
     */
    public boolean passwordValidate(String password){

        Pattern pattern;
        Matcher matcher;

        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);
        // matches() requires the whole string to fit the pattern. The pattern is recompiled on
        // each call.
        return matcher.matches();

    }

    /**
     * Receives the SHA-256 hex of the new password.
     */
    public interface OnPasswordModifyListener{
        void onPasswordModify(String newPassword);
    }
}

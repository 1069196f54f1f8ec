/*
 * Resets an app account's password by email using two requests through CloudLoginRegister. Request
 * type 17 asks for a verification code, and request type 19 submits the email, the code and the
 * new password. Each request first checks its inputs locally and requires a Wi-Fi or mobile
 * connection before the progress dialog opens. ForgotPwdResponseHandler turns the returned codes
 * into toasts. A successful code request starts the Reminder on mHandler, and handleMessage turns
 * its what 111 messages into a countdown on the get-code button. A successful reset closes the
 * activity.
 */
package com.peltanix.ui.activity.cloud;

import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.util.NetUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.utils.Reminder;
import com.peltanix.utils.Util;

import io.zendavel.joylite.R;

/**
 * 找回密码，App账号找回密码
 *
 */
public class CloudForgotPwdActivity extends BaseActivity {
    private EditText usernameInput;
    private EditText verifyCodeInput;
    private EditText newPwdInput;
    private EditText confirmPwdInput;
    private ImageView clearUsernameButton;
    private ImageView showPwdButton;
    private ImageView showConfirmPwdButton;
    private Button getVerifyButton;
    private Button resetButton;
    private CamProgressDialog progressDialog;
    private CloudLoginRegister loginRegister;
    /**
     * Label format used for the get-code button while the countdown runs. updateVerifyButton fills
     * it with the remaining count.
     */
    private String verifyCountdownFormat;
    /**
     * Timer bound to mHandler. It is set to null in onDestroy, so every user checks it for null
     * first.
     */
    private Reminder reminder;
    private ForgotPwdResponseHandler responseHandler = new ForgotPwdResponseHandler();

    @Override
    protected int bindLayout() {
        return R.layout.activity_cloud_forgot_pwd;
    }

    @Override
    protected void findViewById() {
        usernameInput = (EditText)findViewById(R.id.forget_username_input);
        verifyCodeInput = (EditText)findViewById(R.id.forget_verify_input);
        newPwdInput = (EditText)findViewById(R.id.forget_pwd_input);
        confirmPwdInput = (EditText)findViewById(R.id.forget_pwd_input_confirm);

        clearUsernameButton= (ImageView) findViewById(R.id.forget_username_delete);
        showPwdButton = (ImageView) findViewById(R.id.forget_show_pwd);
        showConfirmPwdButton = (ImageView) findViewById(R.id.forget_show_pwd_confirm);

        getVerifyButton = (Button)findViewById(R.id.forget_verify_get);
        resetButton = (Button)findViewById(R.id.forget_btn);

        // Both password fields start masked. Typeface.DEFAULT replaces the monospace face that the
        // password input type would otherwise apply.
        newPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPwdInput.setTypeface(Typeface.DEFAULT);
        confirmPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPwdInput.setTypeface(Typeface.DEFAULT);

        clearUsernameButton.setOnClickListener(this);
        showPwdButton.setOnClickListener(this);
        showConfirmPwdButton.setOnClickListener(this);
        getVerifyButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        usernameInput.addTextChangedListener(usernameWatcher);
    }

    @Override
    protected void handleMessage(Message msg) {
        // Messages with what 111 carry a countdown value in arg1 and refresh the get-code button.
        // All other messages are ignored here.
        if (msg.what == 111) {
            updateVerifyButton(msg.arg1);
        }
    }

    @Override
    protected void initAction() {
        progressDialog = CamProgressDialog.createProgressDialog(this, 0, getString(R.string.list_is_responding_wait), new CamProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(CamProgressDialog dialog, int timeOutTimes) {
                Toast.makeText(CloudForgotPwdActivity.this, R.string.list_connection_timeout, Toast.LENGTH_SHORT).show();
            }
        });
        reminder = new Reminder(0, mHandler);
        loginRegister = new CloudLoginRegister(this,responseHandler);
        verifyCountdownFormat = getString(R.string.limit_sixty_sec);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the timer and drops the reference, so later null checks in the response handler
        // skip it.
        if (reminder != null){
            reminder.recycleTimer();
            reminder=null;
        }
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()){
            case R.id.forget_username_delete:
                clearUsername();
                break;
            case R.id.forget_show_pwd:
                togglePasswordVisibility(showPwdButton,newPwdInput);
                break;
            case R.id.forget_show_pwd_confirm:
                togglePasswordVisibility(showConfirmPwdButton,confirmPwdInput);
                break;
            case R.id.forget_verify_get:
                requestVerificationCode();
                break;
            case R.id.forget_btn:
                resetPassword();
                break;
            default:
                break;
        }
    }

    TextWatcher usernameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button shows only while the field has text. INVISIBLE keeps its space in
            // the layout.
            clearUsernameButton.setVisibility(s.length()>0? View.VISIBLE: View.INVISIBLE);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Checks the fields in order and stops at the first failure with a toast: empty email, invalid
     * email, empty code, empty new password, empty confirmation, mismatch, then length. Only when
     * all pass and the network is Wi-Fi or mobile does it show the progress dialog for up to 60 s
     * and send request type 19.
     */
    public void resetPassword(){
        String username = usernameInput.getText().toString();
        String verificationCode = verifyCodeInput.getText().toString();
        String newPwd = newPwdInput.getText().toString();
        String surePwd = confirmPwdInput.getText().toString();

        if(TextUtils.isEmpty(username)) {
            ToastUtils.showShort(this, getString(R.string.setting_cloud_input_email_tips));
            return;
        } else if(!Util.checkEmail(username)) {
            ToastUtils.showShort(this, getString(R.string.setting_login_input_vaild_email_tips));
            return;
        }
        if(TextUtils.isEmpty(verificationCode)) {
            ToastUtils.showShort(this, getString(R.string.setting_find_pwd_vercode_cant_empty));
            return;
        }

        if (TextUtils.isEmpty(newPwd)){
            ToastUtils.showShort(this,getString(R.string.setting_cloud_input_newpwd));
            return;
        }
        if (TextUtils.isEmpty(surePwd)){
            ToastUtils.showShort(this,getString(R.string.setting_cloud_reinput_newpwd));
            return;
        }
        if ( !newPwd.equals(surePwd)){
            ToastUtils.showShort(this,getString(R.string.setting_cloud_account_re_new_pwd_not_same_tips));
            return;
        }

        // Length is inclusive from 6 to 50: 5 characters is rejected, 6 and 50 pass, and 51 is
        // rejected. The mismatch check runs first, so only two matching entries can reach this
        // toast.
        if(newPwd.length() < 6 || newPwd.length() > 50) {
            ToastUtils.showShort(this, getString(R.string.setting_register_pwdnot_vaild));
        } else {
            // Any other status from NetUtils, including no connection, is treated as offline and
            // only shows a toast.
            if(NetUtils.getNetworkStatus(this) == ConnectivityManager.TYPE_WIFI
                    || NetUtils.getNetworkStatus(this) == ConnectivityManager.TYPE_MOBILE) {
                progressDialog.showProgress(60000L, 65570);
                // surePwd is sent. It equals newPwd after the check above.
                loginRegister.setAccountPwd(19,username, verificationCode, surePwd);
            } else {
                ToastUtils.showShort(this, getString(R.string.setting_cloud_check_network_tips));
            }
        }

    }

    /**
     * Runs the same email checks as resetPassword, then sends request type 17. The countdown does
     * not start here; it starts only when the response reports success.
     */
    private void requestVerificationCode(){
        String username = usernameInput.getText().toString();
        if(TextUtils.isEmpty(username)) {
            ToastUtils.showShort(this, getString(R.string.setting_cloud_input_email_tips));
            return;
        } else if(!Util.checkEmail(username)) {
            ToastUtils.showShort(this, getString(R.string.setting_login_input_vaild_email_tips));
            return;
        }

        if(NetUtils.getNetworkStatus(this) == ConnectivityManager.TYPE_WIFI
                || NetUtils.getNetworkStatus(this) == ConnectivityManager.TYPE_MOBILE) {
            progressDialog.showProgress(60000L, 65570);
            loginRegister.getVerificationCode(
            17, username);
        } else {
            ToastUtils.showShort(this, getString(R.string.setting_cloud_check_network_tips));
        }
    }

    private void clearUsername(){
        usernameInput.setText("");
    }

    /**
     * The icon's selected state tracks visibility, with selected meaning plain text. Each branch
     * moves the cursor back to the end after the transformation method changes.
     */
    private void togglePasswordVisibility(ImageView view, EditText editText ){
        if (view.isSelected()){
            view.setSelected(false);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            editText.setSelection(editText.getText().toString().length());
        }
        else {
            view.setSelected(true);
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            editText.setSelection(editText.getText().toString().length());
        }
    }

    /**
     * A count of 0 ends the countdown: it recycles the timer, re-enables the button and restores
     * its label. Any other value, for example 42, disables the button and formats that value into
     * verifyCountdownFormat.
     */
    private void updateVerifyButton(int countDown){
        if (countDown == 0){
            if (reminder != null){
                reminder.recycleTimer();
            }
            getVerifyButton.setEnabled(true);
            getVerifyButton.setText(R.string.setting_cloud_get_vercode);
        }else {
            getVerifyButton.setEnabled(false);
            getVerifyButton.setText(String.format(verifyCountdownFormat,countDown));
        }
    }

    private class ForgotPwdResponseHandler extends CloudServiceResponseDelegate {

        /**
         * Dispatches on the request type. The progress dialog is hidden after every response,
         * including unknown types.
         */
        @Override
        public void onResponse(int requestType, int errorCode) {
            switch (requestType){
                case 17:{
                    handleVerifyResponse(errorCode);
                    break;
                }
                case 19:{
                    handleResetResponse(errorCode);
                }
                default:
                    break;
            }
            progressDialog.hideProgress();
        }

        /**
         * 201 is the only code that starts the countdown, with scheduleTimer(100), and tells the
         * user the code was emailed. The listed failure codes reset the button through
         * updateVerifyButton(0), which also recycles the timer. 16909071 only shows a toast, and
         * unlisted codes do nothing.
         */
        private void handleVerifyResponse(int errorCode){
            switch (errorCode){
                case 201:{
                    if (reminder != null){
                        reminder.scheduleTimer(100);
                    }
                    ToastUtils.showLong(CloudForgotPwdActivity.this,getString(R.string.setting_find_pwd_vercode_send_to_email));
                    break;
                }
                case 404:
                case 500:
                case 401001:
                case 999999:{
                    updateVerifyButton(0);
                    ToastUtils.showShort(CloudForgotPwdActivity.this,getString(R.string.setting_cloud_login_nuknow_error));
                    break;
                }
                case 16909065:{
                    updateVerifyButton(0);
                    ToastUtils.showLong(CloudForgotPwdActivity.this,getString(R.string.setting_finpwd_email_not_register));
                    break;
                }
                case 16909066:{
                    updateVerifyButton(0);
                    ToastUtils.showLong(CloudForgotPwdActivity.this,"You can't send twice email verification code in 100s");
                    break;
                }
                case 16909071:{
                    ToastUtils.showShort(CloudForgotPwdActivity.this,getString(R.string.setting_login_email_not_activite_regtips));
                    break;
                }
                default:break;
            }
        }

        /**
         * 200 and 201 count as success: a toast, then the activity finishes. The other listed
         * codes only toast and leave the form filled in for another try. Unlisted codes are
         * ignored without any message.
         */
        private void handleResetResponse(int errorCode){
            switch (errorCode){
                case 200:
                case 201:{
                    ToastUtils.showShort(CloudForgotPwdActivity.this,getString(R.string.setting_setpwdok_gotologin_tips));
                    finish();
                    break;
                }
                case 403:{
                    ToastUtils.showShort(CloudForgotPwdActivity.this,getString(R.string.setting_register_verification_code_no_match_403));
                    break;
                }
                case 500:
                case 404:{
                    ToastUtils.showShort(CloudForgotPwdActivity.this,getString(R.string.setting_cloud_login_nuknow_error));
                    break;
                }
                case android.R.attr.contextPopupMenuStyle:{
                    ToastUtils.showLong(CloudForgotPwdActivity.this,getString(R.string.setting_finpwd_email_not_register));
                    break;
                }
                case android.R.attr.preferenceFragmentStyle:
                case android.R.attr.canControlMagnification:{
                    ToastUtils.showLong(CloudForgotPwdActivity.this,getString(R.string.setting_setpwdok_vercodeemail_notmatch_tips));
                    break;
                }
                case android.R.attr.languageTag:{
                    ToastUtils.showLong(CloudForgotPwdActivity.this,getString(R.string.setting_finpwd_ver_experive));
                    break;
                }
                default:break;
            }
        }
    }
}

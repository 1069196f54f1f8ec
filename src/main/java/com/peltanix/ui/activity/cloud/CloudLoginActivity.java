package com.peltanix.ui.activity.cloud;

import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.util.NetUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.utils.Util;

import io.zendavel.joylite.R;

/**
 * Cloud account login, and registration with the same e-mail and password. A registration that
 * succeeds logs in at once; a login that succeeds (the client has stored the session) closes the
 * screen.
 */
public class CloudLoginActivity extends BaseActivity {
    private EditText usernameInput;
    private EditText pwdInput;
    private ImageView showPwdButton;
    private CamProgressDialog progressDialog;
    private CloudLoginRegister loginRegister;
    private String email;
    private String pwd;

    @Override
    protected int bindLayout() {
        return R.layout.activity_cloud_login;
    }

    @Override
    protected void findViewById() {
        usernameInput = (EditText) findViewById(R.id.login_username_input);
        pwdInput = (EditText) findViewById(R.id.login_pwd_input);
        showPwdButton = (ImageView) findViewById(R.id.login_show_pwd);

        // Same order as CloudForgotPwdActivity: the password type first, then the normal font.
        pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdInput.setTypeface(Typeface.DEFAULT);

        findViewById(R.id.img_title_back).setOnClickListener(this);
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.register_btn).setOnClickListener(this);
        findViewById(R.id.txt_forget_pwd).setOnClickListener(this);
        showPwdButton.setOnClickListener(this);
    }

    @Override
    protected void initAction() {
        progressDialog = CamProgressDialog.createProgressDialog(this, 0, getString(R.string.list_is_responding_wait), new CamProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(CamProgressDialog dialog, int timeOutTimes) {
                Toast.makeText(CloudLoginActivity.this, R.string.list_connection_timeout, Toast.LENGTH_SHORT).show();
            }
        });
        loginRegister = new CloudLoginRegister(this, new LoginResponseHandler());
    }

    @Override
    protected void onDestroy() {
        progressDialog.hideProgress();
        super.onDestroy();
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.login_show_pwd:
                togglePasswordVisibility();
                break;
            case R.id.login_btn:
                submit(false);
                break;
            case R.id.register_btn:
                submit(true);
                break;
            case R.id.txt_forget_pwd:
                startActivity(CloudForgotPwdActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Checks the input in the order of CloudForgotPwdActivity (e-mail present, e-mail format,
     * password, length for a new password, network), then sends the login or the registration.
     */
    private void submit(boolean register) {
        email = usernameInput.getText().toString().trim();
        pwd = pwdInput.getText().toString();
        if (TextUtils.isEmpty(email)) {
            ToastUtils.showShort(this, getString(R.string.setting_cloud_input_email_tips));
            return;
        } else if (!Util.checkEmail(email)) {
            ToastUtils.showShort(this, getString(R.string.setting_login_input_vaild_email_tips));
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.showShort(this, getString(R.string.setting_cloud_input_pwd_tips));
            return;
        }
        if (register && (pwd.length() < 6 || pwd.length() > 50)) {
            ToastUtils.showShort(this, getString(R.string.setting_register_pwdnot_vaild));
            return;
        }
        if (NetUtils.getNetworkStatus(this) != ConnectivityManager.TYPE_WIFI
                && NetUtils.getNetworkStatus(this) != ConnectivityManager.TYPE_MOBILE) {
            ToastUtils.showShort(this, getString(R.string.setting_cloud_check_network_tips));
            return;
        }
        progressDialog.showProgress(60000L, 65570);
        if (register) {
            loginRegister.register(email, pwd);
        } else {
            loginRegister.login(email, pwd);
        }
    }

    private void togglePasswordVisibility() {
        // Selected means the password is shown in plain text.
        showPwdButton.setSelected(!showPwdButton.isSelected());
        pwdInput.setTransformationMethod(showPwdButton.isSelected()
                ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        pwdInput.setSelection(pwdInput.getText().toString().length());
    }

    private class LoginResponseHandler extends CloudServiceResponseDelegate {

        @Override
        public void onResponse(int requestType, int errorCode) {
            if (requestType == CloudLoginRegister.TYPE_REGISTER && (errorCode == 200 || errorCode == 201)) {
                // Registered: log in with the same e-mail and password; the dialog stays.
                loginRegister.login(email, pwd);
                return;
            }
            progressDialog.hideProgress();
            switch (errorCode) {
                case 200:
                    ToastUtils.showShort(CloudLoginActivity.this, getString(R.string.setting_login_success));
                    finish();
                    break;
                case 401001:
                    ToastUtils.showShort(CloudLoginActivity.this, getString(R.string.setting_login_pwd_error));
                    break;
                case 409:
                    ToastUtils.showShort(CloudLoginActivity.this, getString(R.string.setting_register_email_exist));
                    break;
                case 16909065:
                    ToastUtils.showLong(CloudLoginActivity.this, getString(R.string.setting_finpwd_email_not_register));
                    break;
                case 16909071:
                    ToastUtils.showShort(CloudLoginActivity.this, getString(R.string.setting_login_email_not_activite_regtips));
                    break;
                default:
                    // 404, 500, 999999 and anything else.
                    ToastUtils.showShort(CloudLoginActivity.this, getString(R.string.setting_cloud_login_nuknow_error));
                    break;
            }
        }
    }
}

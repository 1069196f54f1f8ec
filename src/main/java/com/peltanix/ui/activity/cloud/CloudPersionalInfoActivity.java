package com.peltanix.ui.activity.cloud;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.peltanix.ui.activity.BaseActivity;

import io.zendavel.joylite.R;

/**
 * "My account": the account e-mail and the nickname (NICKNAME_INFO, keyed by the username, the
 * part before "@" when none was set, as CloudSetNicknameActivity reads it), the way to change the
 * nickname, and log out. Logged out, it hands over to the login and closes.
 */
public class CloudPersionalInfoActivity extends BaseActivity {
    private TextView accountText;
    private TextView nicknameText;
    private CloudLoginRegister loginRegister;

    @Override
    protected int bindLayout() {
        return R.layout.activity_cloud_persional_info;
    }

    @Override
    protected void findViewById() {
        accountText = (TextView) findViewById(R.id.txt_account);
        nicknameText = (TextView) findViewById(R.id.txt_nickname);
        findViewById(R.id.img_title_back).setOnClickListener(this);
        findViewById(R.id.ly_nickname).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
    }

    @Override
    protected void initAction() {
        loginRegister = new CloudLoginRegister(this);
        if (!loginRegister.checkBeforeLogin()) {
            startActivity(CloudLoginActivity.class);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CloudSetNicknameActivity finishes after saving, so the nickname is read again here.
        String username = loginRegister.getUsername();
        String nickname = getSharedPreferences("NICKNAME_INFO", Activity.MODE_PRIVATE).getString(username, "");
        if (TextUtils.isEmpty(nickname)) {
            nickname = username.split("@")[0];
        }
        accountText.setText(username);
        nicknameText.setText(nickname);
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.ly_nickname:
                startActivity(CloudSetNicknameActivity.class);
                break;
            case R.id.btn_logout:
                loginRegister.exitLogin();
                finish();
                break;
            default:
                break;
        }
    }
}

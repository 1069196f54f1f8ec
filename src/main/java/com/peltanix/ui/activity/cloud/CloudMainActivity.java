package com.peltanix.ui.activity.cloud;

import android.view.View;
import android.widget.TextView;

import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.peltanix.ui.activity.BaseActivity;

import io.zendavel.joylite.R;

/**
 * "My cloud storage". Logged out, it offers the login; logged in, it shows the account and the
 * entry to the cloud service (the disclaimer, then the choice of camera). Refreshed in onResume,
 * so coming back from the login shows the account.
 */
public class CloudMainActivity extends BaseActivity {
    private View loginLayout;
    private View accountLayout;
    private TextView accountText;
    private CloudLoginRegister loginRegister;

    @Override
    protected int bindLayout() {
        return R.layout.activity_cloud_main;
    }

    @Override
    protected void findViewById() {
        loginLayout = findViewById(R.id.ly_cloud_login);
        accountLayout = findViewById(R.id.ly_cloud_account);
        accountText = (TextView) findViewById(R.id.txt_cloud_account);
        findViewById(R.id.img_title_back).setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        findViewById(R.id.ly_cloud_service).setOnClickListener(this);
    }

    @Override
    protected void initAction() {
        loginRegister = new CloudLoginRegister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean loggedIn = loginRegister.checkBeforeLogin();
        loginLayout.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        accountLayout.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        accountText.setText(loggedIn ? loginRegister.getUsername() : "");
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.ly_cloud_login:
                startActivity(CloudLoginActivity.class);
                break;
            case R.id.ly_cloud_service:
                startActivity(CloudServiceDisclaimerActivity.class);
                break;
            default:
                break;
        }
    }
}

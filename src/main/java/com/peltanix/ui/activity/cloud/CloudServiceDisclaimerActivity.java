/*
 * Shows the cloud service disclaimer and lets the user go on only after ticking its box. The enter
 * button starts disabled and follows the checkbox. On enter, agreement is recorded through
 * CloudLoginRegister, the device selection screen opens and this screen closes.
 */
package com.peltanix.ui.activity.cloud;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.peltanix.ui.activity.BaseActivity;

import io.zendavel.joylite.R;

public class CloudServiceDisclaimerActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

    private CheckBox disclaimerCheckBox;
    private Button enterButton;
    boolean agreed = false;

    @Override
    protected int bindLayout() {
        return R.layout.activity_cloud_service_disclaimer;
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        disclaimerCheckBox = (CheckBox) findViewById(R.id.cb_disclaimer);
        disclaimerCheckBox.setOnCheckedChangeListener(this);

        enterButton = (Button) findViewById(R.id.btn_enter);
        enterButton.setOnClickListener(this);
        // Disabled until the box is ticked, so the click handler cannot run before agreement.
        enterButton.setEnabled(false);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        agreed = isChecked;
        enterButton.setEnabled(agreed);
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()){
            case R.id.img_title_back:
                finish();
                break;
            case R.id.btn_enter:
                //进入选择云服务设备
                if(agreed){
                    CloudLoginRegister l = new CloudLoginRegister(CloudServiceDisclaimerActivity.this);
                    // Recorded before the selection screen opens.
                    l.agreeProvision();
                    startActivity(CloudSelectDevicesActivity.class);
                    finish();
                }
                break;
        }
    }
}

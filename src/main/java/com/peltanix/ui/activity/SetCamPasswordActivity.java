/*
 * Shows a password-change screen with old, new and confirm fields, a toggle icon beside each, a
 * show-password checkbox and a confirm button. Each of these views except the checkbox has this
 * activity as its click listener, and onSingleClick acts only on the back icon, closing the
 * screen. No parameters are read and initAction sets nothing up.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.zendavel.joylite.R;

public class SetCamPasswordActivity extends BaseActivity {

    private ImageView backIcon, oldPasswordToggle, newPasswordToggle, surePasswordToggle;
    private EditText oldPasswordInput, newPasswordInput, surePasswordInput;
    private TextView showPasswordText;
    private Button sureButton;

    @Override
    public int bindLayout() {
        return R.layout.activity_set_cam_password;
    }

    /**
     * Nothing is read from the bundle.
     */
    @Override
    public void getParams(Bundle bundle) {

    }

    @Override
    public void findViewById() {

        backIcon = (ImageView) this.findViewById(R.id.img_title_back);
        oldPasswordInput = (EditText) this.findViewById(R.id.edit_old_password);
        oldPasswordToggle = (ImageView) this.findViewById(R.id.img_old_password);
        newPasswordInput = (EditText) this.findViewById(R.id.edit_new_password);
        newPasswordToggle = (ImageView) this.findViewById(R.id.img_new_password);
        surePasswordInput = (EditText) this.findViewById(R.id.edit_sure_password);
        surePasswordToggle = (ImageView) this.findViewById(R.id.img_sure_password);
        CheckBox showCb = (CheckBox) this.findViewById(R.id.cb_show_password);
        showPasswordText = (TextView) this.findViewById(R.id.txt_show_password);
        sureButton = (Button) this.findViewById(R.id.btn_sure);


        backIcon.setOnClickListener(this);
        oldPasswordInput.setOnClickListener(this);
        oldPasswordToggle.setOnClickListener(this);
        newPasswordInput.setOnClickListener(this);
        newPasswordToggle.setOnClickListener(this);
        surePasswordInput.setOnClickListener(this);
        surePasswordToggle.setOnClickListener(this);
        showPasswordText.setOnClickListener(this);
        sureButton.setOnClickListener(this);



    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Logs destruction under a fixed tag.
        Log.i("XM SetCamPasswordActivity", "onDestroy()");
    }

    @Override
    public void initAction() {

    }

    @Override
    public void onSingleClick(View view) {
        // Only the back icon has a case. It calls finish directly rather than onBackPressed.
        switch (view.getId()) {

            case R.id.img_title_back: {
                this.finish();
            }
            break;

        }
    }



}

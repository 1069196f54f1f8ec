/*
 * Edits a camera's name. The field is prefilled with the device's current name, and a clear icon
 * shows while the field has text. On save, the trimmed input must be 1–20 characters and is sent
 * as ControlManager function 12. On success the new name goes back to the caller under "NewName"
 * with RESULT_OK and the screen closes; on failure a toast is shown and the screen stays open.
 */
package com.peltanix.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.util.ToastUtils;

import io.zendavel.joylite.R;

/**
 * 设置摄像头名称
 */

public class SetCamNameActivity extends BaseActivity {


    private EditText nameInput;
    private ImageView deleteIcon;
    private ControlManager controlManager;
    private int cameraIndex;

    @Override
    public int bindLayout() {
        return R.layout.activity_set_cam_name;
    }

    @Override
    public void findViewById() {
        nameInput = (EditText) this.findViewById(R.id.edit_name_input);
        deleteIcon = (ImageView) this.findViewById(R.id.img_name_delete);
        this.findViewById(R.id.img_title_back).setOnClickListener(this);
        this.findViewById(R.id.txt_save).setOnClickListener(this);
        deleteIcon.setOnClickListener(this);

        // INVISIBLE rather than GONE keeps the icon's space, so the field does not shift as it
        // empties or fills.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                deleteIcon.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }


    @Override
    public void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // -1 when no index is passed. The ControlManager is built from it only when no shared
        // instance exists.
        cameraIndex = bundle.getInt("index", -1);

        controlManager = ControlManager.getControlManager();
        if (controlManager == null) {
            controlManager = new ControlManager(cameraIndex, this);
        }
    }

    @Override
    public void initAction() {
        // Depends on controlManager having been set in getParams.
        fillName(nameInput, controlManager.prepareDevice().devName);
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {

            case R.id.img_name_delete:
                fillName(nameInput, "");
                break;
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.txt_save:
                // Trimming makes whitespace-only input count as empty. Example: 21 characters show
                // the limit toast; "" or "   " show the empty toast.
                String inputName = nameInput.getText().toString().trim();
                if (!inputName.equals("") && inputName.length() > 0 && inputName.length() <= 20) {
                    // The boolean returned by controlFunction decides success here; no device
                    // listener is involved.
                    boolean isSucceed = controlManager.controlFunction(12, inputName);
                    if (isSucceed) {
                        ToastUtils.showShort(SetCamNameActivity.this, R.string.setting_set_success);
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("NewName", inputName);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ToastUtils.showShort(SetCamNameActivity.this, R.string.setting_set_fail);
                    }
                } else {
                    if (inputName.length() > 20) {
                        Toast.makeText(this, getString(R.string.setting_text_limit_to_20_characters), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.addcamera_can_notbeempty), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }


    /**
     * Places the cursor after the text; for "" that is position 0.
     */
    private void fillName(EditText editText, String name) {
        editText.setText(name);
        editText.setSelection(name.length());
    }
}

/*
 * Edits the stored name of one battery channel in the per-uid list kept by BatteryUtil. The field
 * is prefilled from storage with the cursor at the end. The clear icon shows only while the field
 * has text. On save the trimmed text must be 1 to 20 characters before the list is written back.
 */
package com.peltanix.ui.activity.battery;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.bean.BatteryLocalInfo;
import com.peltanix.utils.BatteryUtil;

import io.zendavel.joylite.R;

import java.util.List;

public class SetTxNameActivity extends BaseActivity {

    private ImageView nameDeleteButton;
    private EditText nameInput;
    private String camUid = "";
    private int batteryChannel = 0;

    @Override
    public int bindLayout() {
        return R.layout.activity_set_tx_name;
    }

    @Override
    public void findViewById() {
        nameInput = (EditText) findViewById(R.id.edit_name_input);
        nameDeleteButton = (ImageView) findViewById(R.id.img_name_delete);
        findViewById(R.id.img_title_back).setOnClickListener(this);
        findViewById(R.id.txt_save).setOnClickListener(this);
        nameDeleteButton.setOnClickListener(this);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE keeps the icon's space in the layout. The setText prefill in
                // initAction also fires this callback, so the icon matches the loaded name.
                if (s.length() > 0) {
                    nameDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    nameDeleteButton.setVisibility(View.INVISIBLE);
                }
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
        camUid = bundle.getString("cam_uid");
        batteryChannel = bundle.getInt("battery_cam_channel");
    }

    @Override
    public void initAction() {
        // With no stored entry for the channel the field starts empty.
        setTextAndCursor(nameInput, getDeviceName(camUid, batteryChannel));
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.txt_save://保存 save
                // Trimming means "  ab  " is saved as "ab" and input of spaces only counts as
                // empty.
                String input = nameInput.getText().toString().trim();
                // Text that is empty after trimming shows the cannot-be-empty message.
                if (input.equals("") || input.length() <= 0) {
                    if (input.length() > 20 ) {
                        Toast.makeText(this, getString(R.string.setting_text_limit_to_20_characters), Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(this, getString(R.string.addcamera_can_notbeempty), Toast.LENGTH_SHORT).show();
                    }
                } else if(input.length() > 20) {
                    Toast.makeText(this, getString(R.string.setting_text_limit_to_20_characters), Toast.LENGTH_SHORT).show();
                }else {
                    // Writes the name to storage; false when no entry for this channel exists.
                    if (changeTxName(input)) {
                        ToastUtils.showShort(this, R.string.setting_set_success);
                        finish();
                    } else {
                        ToastUtils.showShort(this, R.string.setting_set_fail);
                    }
                }
                break;
            case R.id.img_name_delete://删除名字 Delete name
                setTextAndCursor(nameInput, "");
                break;
            case R.id.img_title_back://返回 Back
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * The cursor goes after the last character, e.g. index 4 for "Cam1".
     */
    private void setTextAndCursor(EditText inputText, String text) {
        inputText.setText(text);
        inputText.setSelection(text.length());
    }


    private String getDeviceName(String camUid, int batteryChannel) {
        List<BatteryLocalInfo> list = BatteryUtil.loadBatteryList(this, camUid);
        for (BatteryLocalInfo info : list) {
            if (info.getChannel() == batteryChannel) {
                return info.getDevName();
            }
        }
        return "";
    }


    /**
     * Loads the uid's list, renames the first entry with this channel in place and stores the
     * whole list back; when no entry matches it returns false without writing.
     */
    private boolean changeTxName(String newchannelName) {
        List<BatteryLocalInfo> list = BatteryUtil.loadBatteryList(this, camUid);
        Log.i(TAG, "changeTxName: " + list + ", " + batteryChannel);
        for (BatteryLocalInfo info : list) {
            Log.i(TAG, "changeTxName: " + info.getChannel() + ", " + batteryChannel);
            if (info.getChannel() == batteryChannel) {
                info.setDevName(newchannelName);
                BatteryUtil.storeBatteryList(this, camUid, list);
                return true;
            }
        }
        return false;
    }
}

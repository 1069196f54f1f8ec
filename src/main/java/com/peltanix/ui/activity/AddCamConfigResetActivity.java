/*
 * Shows the reset step of adding a camera. findViewById sets the image, title, hint and button
 * text for the inherited mCurDevType, and initAction plays a prompt sound for every type except 4.
 * Clicks route to the next step with QR_RESULT attached, reading the inherited mBindType and
 * isFromQR; the two binding rows set mBindType before leaving. The sound is stopped in onPause.
 */
package com.peltanix.ui.activity;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordavik.Library.util.ToastUtils;
import com.nordavik.Library.util.VoicePlayer;

import io.zendavel.joylite.R;

/**
 * Description: 添加摄像机时，设置摄像头设置界面
 */
public class AddCamConfigResetActivity extends BaseActivity {
    /**
     * Stays null for type 4, which is why initAction and onPause check it before use.
     */
    private VoicePlayer voicePlayer = null;
    private String qrResult;

    @Override
    public void findViewById() {

        findViewById(R.id.img_title_back).setOnClickListener(this);
        Button nextButton = (Button) findViewById(R.id.btn_sure_listen_tone);
        LinearLayout wireless_binding = (LinearLayout) findViewById(R.id.ly_wireless_binding);
        LinearLayout wire_binding = (LinearLayout) findViewById(R.id.ly_wired_binding);
        ImageView resetImage = (ImageView) findViewById(R.id.img_press_reset);
        TextView resetHintText = (TextView) findViewById(R.id.text_reset_hint);
        TextView tvTitleName = (TextView) findViewById(R.id.text_title_name);
        TextView videoText = (TextView) findViewById(R.id.tv_beep_sound);

        // Type 4 swaps the single confirm button for the two binding rows: the rows become visible
        // and the button is hidden. Other types only change the image, and for types 1 and 6 the
        // button or hint text.
        switch (mCurDevType){
            case 0:
                resetImage.setImageResource(R.drawable.cam_mini_cube_reset);
                break;
            case 1:
                resetImage.setImageResource(R.drawable.cam_pan_tilt_reset);
                nextButton.setText(R.string.addcamera_next);
                break;
            case 2:
                resetImage.setImageResource(R.drawable.cam_mini_bullet_reset);
                break;
            case 3:
                resetImage.setImageResource(R.drawable.cam_ultra_wide_reset);
                break;
            case 4:
                resetImage.setImageResource(R.drawable.cam_mini_battery_reset);
                tvTitleName.setText(R.string.addcamera_config_battery_title);
                resetHintText.setText(R.string.addcamera_config_battery_des);
                nextButton.setText(R.string.addcamera_next);
                wireless_binding.setVisibility(View.VISIBLE);
                wire_binding.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                break;
            case 5:
                resetImage.setImageResource(R.drawable.cam_dual_light_bullet);
                break;
            case 6:
                videoText.setText("");
                resetImage.setImageResource(R.drawable.cam_mini_bullet_reset);
                resetHintText.setText(R.string.high_pixel_camera_reset_text);
                break;
        }
        // Listeners are set on all three views whatever the type; hidden views simply receive no
        // clicks.
        nextButton.setOnClickListener(this);
        wireless_binding.setOnClickListener(this);
        wire_binding.setOnClickListener(this);
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_config_reset;
    }

    @Override
    public void getParams(Bundle bundle) {
        if (bundle == null)
            return;
        qrResult = bundle.getString("QR_RESULT");
    }

    @Override
    public void initAction() {
        // Type 6 plays the reset2 raw sound, and every other type except 4 plays the reset sound.
        // The Runnable from getPlayWav runs on a new thread, not on the calling thread.
        if (mCurDevType != 4) {
            voicePlayer = new VoicePlayer();
        }
        if(voicePlayer != null) {
            if (mCurDevType == 6){
                voicePlayer.initVoice(this.getResources().openRawResource(R.raw.reset2));
            }else {
                voicePlayer.initVoice(this.getResources().openRawResource(R.raw.reset));
            }
            new Thread(voicePlayer.getPlayWav()).start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (voicePlayer != null) {
            voicePlayer.stopVoice();
        }
    }

    @Override
    public void onSingleClick(View v) {
        // The bundle carries qrResult to every next screen except AddCamLanSearchActivity, which
        // is started without it.
        Bundle bundle = new Bundle();
        bundle.putString("QR_RESULT", qrResult);
        switch (v.getId()) {
            // 返回按键
            case R.id.img_title_back:
                onBackPressed();
                break;
            // 设备处于设置状态及声音播放正常的确认
            case R.id.btn_sure_listen_tone:
                // Type 5 goes to the binding-type choice and other types outside 5 and 6 go to the
                // LED step. Type 6 follows mBindType: 0 leads to the wired path, anything else
                // needs location permission and goes to Wi-Fi setup.
                if(mCurDevType == 5) { //双光灯
                    startActivity(DanAddCamSelectBindingTypeActivity2.class,bundle);
                } else if (mCurDevType == 6) { //普通高清摄像机
                    if(mBindType == 0) { // 有线绑定
                        if (isFromQR) {
                            startActivity(AddCamWaitConnectActivity.class, bundle);
                        } else{
                            startActivity(AddCamLanSearchActivity.class);
                        }
                    } else {
                        if (!hasPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})) {
                            ToastUtils.showShort(this, R.string.addcamera_to_open_location_author_title);
                            return;
                        }
                        startActivity(AddCamSetWifiActivity.class, bundle);
                    }
                } else {
                    startActivity(AddCamConfigLedActivity.class,bundle);
                }
                break;
            case R.id.ly_wireless_binding:
                // mBindType is set to 2 before the binding-type choice opens, so later screens
                // read 2.
                mBindType = 2;
                startActivity(AddCamSelectBindingTypeActivity.class, bundle);
                break;
            case R.id.ly_wired_binding:
                // The camera permission is checked before mBindType is set, so a refusal leaves
                // mBindType unchanged.
                if (!hasPermission(Manifest.permission.CAMERA)) {
                    ToastUtils.showShort(this, R.string.addcamera_to_open_av_author_title);
                    return;
                }
                mBindType = 0;
                if (isFromQR) {
                    startActivity(AddCamWaitConnectActivity.class, bundle);
                } else{
                    startActivity(AddCamLanSearchActivity.class);
                }
                break;
        }
    }
}

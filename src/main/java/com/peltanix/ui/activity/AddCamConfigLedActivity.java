/*
 * Shows one step of adding a camera. The hint text and LED image are picked from the inherited
 * mCurDevType, and a keyword in the hint is highlighted through HTML. On confirmation the
 * QR_RESULT string received in getParams is forwarded to AddCamSetWifiActivity, but only once the
 * location permissions are held. If getParams got no bundle, null is forwarded.
 */
package com.peltanix.ui.activity;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavik.Library.util.ToastUtils;

import io.zendavel.joylite.R;

/**
 * Description: 添加摄像机时，摄像头闪灯操作界面
 */
public class AddCamConfigLedActivity extends BaseActivity{
    private ImageView ledImage;
    private TextView flashingHintText;
    private Button nextButton;
    /**
     * QR payload read from the QR_RESULT extra. It is never inspected here, only passed on to the
     * next screen.
     */
    private String qrResult;
    private TextView yellowFlashText;

    /**
     * Builds the hint markup for mCurDevType. Types 0 and 3 set a keyword, and every occurrence of
     * it in the hint is wrapped in a colored font tag: keyword K in "see K now" gives "see <font
     * color=...>K</font> now". Types 1, 2 and 5 have no keyword, so the hint comes back unchanged.
     * Any other type leaves both strings empty and returns an empty string.
     */
    private String getFlashingHintHtml(){
        String keyword = "";
        String originalStr = "";
        switch (mCurDevType){
            case 0:
                keyword = getString(R.string.addcamera_yellow_lights_flashing);
                originalStr = getString(R.string.addcamera_ifflashing);
                break;
            case 1:
                originalStr = getString(R.string.addcamera_lights_flashing_or_listen_tips);
                break;
            case 2:
                originalStr = getString(R.string.addcamera_lights_flashing_or_listen_tips);
                break;
            case 3:
                keyword = getString(R.string.addcamera_yellow_lights_flashing);
                originalStr = getString(R.string.addcamera_ifflashing);
                break;
            case 5:
                originalStr = getString(R.string.addcamera_lights_flashing_or_listen_tips);
                break;
        }
        if(keyword == null || "".equals(keyword)){
            return originalStr;
        }
        return originalStr.replace(keyword, "<font color=\"#FC4242\">" + keyword + "</font>");
    }

    @Override
    public void findViewById() {
        flashingHintText = (TextView) findViewById(R.id.text_flashing);
        yellowFlashText = (TextView) findViewById(R.id.tv_led_yellow_flash);
        findViewById(R.id.img_title_back).setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.btn_sure_yellow_led);
        nextButton.setOnClickListener(this);
        ledImage = (ImageView) findViewById(R.id.img_yellow_led);
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_config_led;
    }

    @Override
    public void getParams(Bundle bundle) {
        if (bundle == null)
            return;
        qrResult = bundle.getString("QR_RESULT");
    }

    @Override
    public void initAction() {
        // 设置闪灯的图片
        int res = 0;
        // API 24 and above use the flags overload of Html.fromHtml; older releases only have the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= 24){
            flashingHintText.setText(Html.fromHtml(getFlashingHintHtml(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            flashingHintText.setText(Html.fromHtml(getFlashingHintHtml()));
        }
        // res stays 0 when mCurDevType matches no case. Type 5 replaces the parsed hint with the
        // same string as plain text.
        switch (mCurDevType){
            case 0:
                res =  R.drawable.cam_mini_cube_led_normal;
                yellowFlashText.setText(R.string.addcamera_yellow_lights_flashing);
                break;
            case 1:
                res =  R.drawable.cam_pan_tilt_led_normal;
                nextButton.setText(R.string.addcamera_next);
                break;
            case 2:
                res =  R.drawable.cam_mini_bullet_led_normal;
                nextButton.setText(R.string.addcamera_next);
                break;
            case 3:
                res =  R.drawable.animation_list_mini_ultrawide_yellow;
                break;
            case 5:
                res =  R.drawable.cam_mini_bullet_led_normal;
                flashingHintText.setText(getString(R.string.addcamera_lights_flashing_or_listen_tips));
                nextButton.setText(R.string.addcamera_next);
                break;
        }
        ledImage.setImageResource(res);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onSingleClick(View v) {
        Bundle bundle;
        switch (v.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            // 指示灯是否在闪的确认
            case R.id.btn_sure_yellow_led:
                // Both location permissions must be held before the Wi-Fi setup step. Otherwise a
                // toast is shown and the screen stays.
                if (!hasPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})) {
                    ToastUtils.showShort(this, R.string.addcamera_to_open_location_author_title);
                    return;
                }
                bundle = new Bundle();
                bundle.putString("QR_RESULT", qrResult);
                startActivity(AddCamSetWifiActivity.class, bundle);
                break;
        }
    }
}

/*
 * Guides a camera through Wi-Fi setup, either by playing the Wi-Fi name and password as a sound
 * signal or by showing them as a QR code for the camera to scan. Credentials arrive as intent
 * extras and are handed to SWIDManager, which sends the sound and builds the QR payload, while
 * VoicePlayer plays a spoken prompt for whichever mode is shown. Results come back through
 * mHandler: message 21 carries the generated QR bitmap and message 3 marks the sound send as
 * finished. A ripple animation driven by radius runs while sending and is cancelled by every
 * updateStatus call.
 */
package com.peltanix.ui.activity;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordavik.Library.manager.SWIDManager;
import com.nordavik.Library.util.ImageUtils;
import com.nordavik.Library.util.ToastUtils;
import com.nordavik.Library.util.VoicePlayer;
import com.peltanix.ui.view.CircleImageView;
import com.peltanix.ui.view.PerfectPopupWindow;

import io.zendavel.joylite.R;

public class AddCamSoundOrQRActivity extends BaseActivity {

    private ImageView fingerImage, qrCodeImage, sendSoundImage, guidePopupCloseImage; //展示的图片
    private CircleImageView soundPlayImage;
    private Button connectButton; //连接按钮
    private TextView hintText, unConnectedHelpText, switchQrOrSoundText, popupGuideTitleText, popupGuideDescptionText; // 提示文字
    private String wifiName = "", wifiPassword = "";//上个页面传入的WIFI名称和密码
    private PerfectPopupWindow guidePopup;//弹出框
    private View guidePopupView; //弹出框view
    private ImageView guidePopupImage;
    private String qrResult; // 扫码结果
    /**
     * Ripple radius handed to soundPlayImage; it grows by 2 per tick and wraps back to 0 once it
     * passes 150.
     */
    private int radius = 0; // 水波紋動畫 記錄畫圈圈
    /**
     * Set only for device types 0 to 5; gates whether the sound/QR switch link may be shown.
     */
    private boolean switchable = false; // 判斷是否顯示切換 聲波或二維碼功能
    /**
     * Set by message 3 and cleared on each new send, so onResume does not wipe the finished screen
     * back to the idle prompt.
     */
    private boolean sendFinished = false; // 判断是否发送完成 控制恢复页面时的状态

    private SWIDManager swidManager;//用来进行声波发送的管理类
    private VoicePlayer voicePlayer;//用来处理声波播放的类

    @Override
    public int bindLayout() {
        return R.layout.activity_sound_or_qr;
    }

    @Override
    public void findViewById() {
        fingerImage = (ImageView) findViewById(R.id.img_finger);
        qrCodeImage = (ImageView) findViewById(R.id.img_qr_code);
        sendSoundImage = (ImageView) findViewById(R.id.img_send_sound);
        soundPlayImage = (CircleImageView) findViewById(R.id.img_sound_play);
        hintText = (TextView) findViewById(R.id.txt_hint_main);
        unConnectedHelpText = (TextView) findViewById(R.id.txt_unconnected_help);
        unConnectedHelpText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        switchQrOrSoundText = (TextView) findViewById(R.id.txt_switch_qr_or_sound);
        connectButton = (Button) findViewById(R.id.btn_cam_connect_ok);
        unConnectedHelpText.setOnClickListener(this);//未连接显示帮助
        sendSoundImage.setOnClickListener(this);//发送声波
        switchQrOrSoundText.setOnClickListener(this);//切换二维码和声波的显示
        connectButton.setOnClickListener(this);//下一步
        findViewById(R.id.img_title_back).setOnClickListener(this);//返回

        // Device types 0 to 5 may switch modes; any other type keeps the switch link hidden for
        // the life of the screen.
        switch (mCurDevType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                switchable = true;
                break;
            default:
                break;
        }
        switchQrOrSoundText.setVisibility(switchable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // Kept only so goToWaitConnect can forward it unchanged to the next page.
        qrResult = bundle.getString("QR_RESULT");
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            // Bitmap produced by ImageUtils.createQrCode from the layout listener in switchMode.
            case 21:
                Bitmap qrcode = (Bitmap) msg.obj;
                qrCodeImage.setImageBitmap(qrcode);// 显示生成的二维码
                break;
            case 3:
                // Flag is set before updateStatus so a later onResume leaves the finished state
                // alone.
                sendFinished = true;
                updateStatus(true, 3);
                break;
        }
    }

    @Override
    protected void handleRunnable() {
        // Check before drawing, so the largest radius drawn is 150; the next tick would be 152 and
        // wraps to 0.
        if (radius > 150 ) {
            radius = 0;
        }
        soundPlayImage.setAddRadius(radius);
        radius += 2;
        // Schedules mIRunnable again after 10 ms; updateStatus removes this pending post, which is
        // what stops the animation.
        mHandler.postDelayed(mIRunnable, 10);
    }

    @Override
    public void initAction() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The keys include a trailing colon and must match the sending page exactly, or both
            // values become null.
            wifiName = bundle.getString("WIFI_NAME:");
            wifiPassword = bundle.getString("WIFI_PWD:");
        }
        voicePlayer = new VoicePlayer();//初始化语音播报
        // Credentials must be set before startSend or BuildMessage use them.
        swidManager = new SWIDManager(this, mHandler, 4, 100);//初始化swid发送
        swidManager.setSoundText(wifiName, wifiPassword);
        // Device type 0 picks its mode from the bind type: 4 shows the QR code and 2 the sound
        // screen; any other bind type leaves the layout as inflated with no prompt played. Other
        // device types keep the inflated layout and only play the prompt that matches what is
        // visible.
        if (mCurDevType == 0) {
            if (BaseActivity.mBindType == 4) {
                switchMode(false);
            } else if (BaseActivity.mBindType == 2) {
                switchMode(true);
            }
        } else {
            playVoice(sendSoundImage.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both the voice prompt and an in-progress send stop here, so onResume must reset the
        // screen to match.
        voicePlayer.stopVoice();
        swidManager.stopSend();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A send interrupted by onPause was stopped, so the screen drops back to the idle prompt,
        // but only in sound mode and only if no send had finished.
        if (!sendFinished) {
            if (sendSoundImage.getVisibility() == View.VISIBLE) {
                updateStatus(true, 1);
            }
        }
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.img_send_sound://点击发送声波
                // Clearing the flag lets a later onResume reset the screen if this send is
                // interrupted.
                sendFinished = false;
                startSoundSend();
                break;
            case R.id.txt_unconnected_help:
                showGuidePopup(sendSoundImage.getVisibility() == View.VISIBLE ? 1 : 2);
                break;
            case R.id.btn_cam_connect_ok:
                // The next pages need the camera permission, so the user is told and the tap is
                // ignored without it.
                if (!hasPermission(Manifest.permission.CAMERA)) {
                    ToastUtils.showShort(this, R.string.addcamera_to_open_av_author_title);
                    return;
                }
                if (BaseActivity.isFromQR) {// WIFI 二维码 扫码
                    goToWaitConnect();
                } else {// 声波配网 跳到搜索页面
                    startActivity(AddCamLanSearchActivity.class);
                }
                break;
            case R.id.txt_switch_qr_or_sound:
                // Toggles the mode: if the sound button is visible, the QR code is shown, and the
                // other way round.
                switchMode(sendSoundImage.getVisibility() != View.VISIBLE);
                break;
            // Close icon inside the guide popup; its listener is attached in showGuidePopup.
            case R.id.img_guide_off:
                if (guidePopup != null && guidePopup.isShowing()) {
                    guidePopup.dismiss();
                }
                break;
        }
    }

    /**
     * 更新状态 及按钮 文字图片
     *
     * @param status //1、未连接 2、发送信号中 3、发送结束
     */
    private void updateStatus(boolean show, int status) {
        // Every call resets the send button image and re-enables it; only status 2 disables it
        // again to block a second tap during sending. With show false, the finger hint, the switch
        // link and the connect button's enabled state are all turned off.
        sendSoundImage.setImageResource(R.drawable.ic_sound_default);
        fingerImage.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        //设备类型 0 不显示切换
        if (mCurDevType == 0) {
            switchQrOrSoundText.setVisibility(View.GONE);
        } else {
            switchQrOrSoundText.setVisibility(show && switchable ? View.VISIBLE : View.GONE);
        }
        connectButton.setEnabled(show);
        sendSoundImage.setEnabled(true);
        switch (status) {
            case 1:
                radius = 0;
                soundPlayImage.setAddRadius(radius);
                hintText.setText(R.string.list_touch_shengbo_button);
                // Idle state: with show true the connect button is hidden until a send has
                // finished.
                connectButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
                break;
            case 2:
                hintText.setText(R.string.addcamera_is_sending_sound);
                sendSoundImage.setEnabled(false);
                connectButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                break;
            case 3:
                radius = 0;
                soundPlayImage.setAddRadius(radius);
                connectButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                // The flags overload of Html.fromHtml exists only from API 24, so older devices
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    hintText.setText(Html.fromHtml(buildWarningText(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    hintText.setText(Html.fromHtml(buildWarningText()));
                }
                break;
        }
        // Runs for every status, so the ripple stops even when status 2 is set; startSoundSend
        // restarts it afterwards.
        mHandler.removeCallbacks(mIRunnable);
    }

    //开始发送声波
    private void startSoundSend() {
        // Order matters: updateStatus cancels any pending animation tick, and handleRunnable at
        // the end starts a fresh one after the send has begun.
        updateStatus(false, 2);
        voicePlayer.stopVoice();
        swidManager.startSend();//配网声波
        // Tells the ripple view how wide the send button is.
        soundPlayImage.setSendButtonWidth(sendSoundImage.getWidth());
        handleRunnable();
    }

    private String buildWarningText() {
        String target = "";
        String source = "";
        // Device type 2 uses its own warning text; the others choose by whether the camera lacks a
        // speaker.
        if (mCurDevType == 2) {
            target = getString(R.string.addcamera_send_the_sound_again);
            source = getString(R.string.addcamera_qj_shengbowarning);
        } else {
            if (BaseActivity.noSpeaker) {//没有扬声器
                target = getString(R.string.addcamera_shengbowarning_nospeaker2);
                source = getString(R.string.addcamera_shengbowarning_nospeaker);
            } else {
                target = getString(R.string.addcamera_send_the_sound_again);
                source = getString(R.string.addcamera_shengbowarning);
            }
        }
        // Wraps each occurrence of target inside source in a red font tag for Html.fromHtml; if
        // target does not occur, the text is returned unchanged.
        return source.replace(target, "<font color=\"#FC4242\">" + target + "</font>");
    }

    /**
     * 切换声波 和二维码 模式
     *
     * @param soundOrQR true 声波 ； false二维码
     */
    private void switchMode(final boolean soundOrQR) {
        // Starts the prompt for the new mode first, stopping any prompt already playing.
        playVoice(soundOrQR);
        sendSoundImage.setVisibility(soundOrQR ? View.VISIBLE : View.INVISIBLE);
        soundPlayImage.setVisibility(soundOrQR ? View.VISIBLE : View.INVISIBLE);
        qrCodeImage.setVisibility(soundOrQR ? View.INVISIBLE : View.VISIBLE);
        fingerImage.setVisibility(soundOrQR ? View.VISIBLE : View.INVISIBLE);
        // In sound mode the connect button stays hidden until a send finishes; in QR mode it is
        // shown at once.
        connectButton.setVisibility(soundOrQR ? View.INVISIBLE : View.VISIBLE);
        hintText.setText(soundOrQR ? R.string.list_touch_shengbo_button : R.string.addcamera_codewarning_title);
        if (mCurDevType == 0) {
            switchQrOrSoundText.setVisibility(View.GONE);
        } else {
            switchQrOrSoundText.setText(soundOrQR ? R.string.addcamera_bycodeadd : R.string.addcamera_byshengboadd);
            Drawable drawable = ContextCompat.getDrawable(this, soundOrQR ? R.drawable.icon_add_qr_black : R.drawable
                    .icon_add_sound_black);
            // setCompoundDrawables draws nothing unless bounds are set, so they are set to the
            // drawable's minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            switchQrOrSoundText.setCompoundDrawables(drawable, null, null, null);
        }
        // The QR size depends on the view's measured size, which is known only after layout, so
        // generation waits for a layout pass.
        qrCodeImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() { // 添加监听
                // Three quarters of the shorter side, for example a 400 by 300 view gives 300 * 3
                // / 4 = 225.
                int QRSize = qrCodeImage.getHeight() < qrCodeImage.getWidth() ? qrCodeImage.getHeight() * 3 / 4 :
                        qrCodeImage.getWidth() * 3 / 4;
                if (!soundOrQR) {//显示二维码
                    // The QR payload holds the same Wi-Fi name and password as the sound signal,
                    // with an empty third argument; the bitmap comes back as message 21.
                    String mSWID = swidManager.BuildMessage(wifiName, wifiPassword, "");
                    ImageUtils.createQrCode(mSWID, QRSize, mHandler);
                }
            }
        });
    }

    /**
     * 跳转页面
     */
    private void goToWaitConnect() {
        Bundle bundle = new Bundle();
        bundle.putString("QR_RESULT", qrResult);
        startActivity(AddCamWaitConnectActivity.class, bundle);
    }


    /**
     * 帮助指南弹框
     *
     * @param type 1 声波指南 2 二维码指南
     */
    private void showGuidePopup(int type) {
        // The popup and its views are built on first use and reused afterwards, so only the image
        // and texts change between calls.
        if (guidePopup == null) {
            guidePopupView = LayoutInflater.from(this).inflate(R.layout.popupwindow_guide_help, null);
            popupGuideTitleText = (TextView) guidePopupView.findViewById(R.id.txt_title);
            popupGuideDescptionText = (TextView) guidePopupView.findViewById(R.id.txt_description);
            guidePopupImage = (ImageView) guidePopupView.findViewById(R.id.img_guide);
            guidePopupCloseImage = (ImageView) guidePopupView.findViewById(R.id.img_guide_off);
            guidePopup = new PerfectPopupWindow(guidePopupView, mScreenRealWidth * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        guidePopupCloseImage.setOnClickListener(this);
        switch (type) {
            case 1://示意图声波
                // A device type outside 0 to 5 sets no image, so the popup keeps whatever image it
                // showed last.
                switch (mCurDevType) {
                    case 0:
                        guidePopupImage.setImageResource(R.drawable.cam_mini_cube_sound_help);
                        break;
                    case 1:
                        guidePopupImage.setImageResource(R.drawable.cam_pan_tilt_sound_help);
                        break;
                    case 2:
                        guidePopupImage.setImageResource(R.drawable.cam_mini_bullet_sound_help);
                        break;
                    case 3:
                        guidePopupImage.setImageResource(R.drawable.cam_ultra_wide_sound_help);
                        break;
                    case 4:
                        guidePopupImage.setImageResource(R.drawable.cam_battery_sound_help);
                        break;
                    case 5:
                        guidePopupImage.setImageResource(R.drawable.cam_dual_light_bullet_sound_help);
                        break;
                }
                popupGuideDescptionText.setText(R.string.addcamera_shenggbowarning);
                popupGuideTitleText.setText(R.string.addcamera_connectwireless);
                guidePopupImage.setVisibility(View.VISIBLE);
                break;
            case 2://示意图二维码
                switch (mCurDevType) {
                    case 0:
                        guidePopupImage.setImageResource(R.drawable.cam_mini_cube_qr_help);
                        break;
                    case 1:
                        guidePopupImage.setImageResource(R.drawable.cam_pan_tilt_qr_help);
                        break;
                    case 2:
                        guidePopupImage.setImageResource(R.drawable.cam_mini_bullet_qr_help);
                        break;
                    case 3:
                        guidePopupImage.setImageResource(R.drawable.cam_ultra_wide_sound_help);
                        break;
                    case 4:
                        guidePopupImage.setImageResource(R.drawable.cam_battery_sound_help);
                        break;
                    case 5:
                        guidePopupImage.setImageResource(R.drawable.cam_mini_bullet_qr_help);
                        break;
                }
                popupGuideDescptionText.setText(R.string.addcamera_codewarning_tips);
                popupGuideTitleText.setText(R.string.addcamera_seewarning);
                guidePopupImage.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Tapping outside does not close the guide; only the close icon does, through
        // onSingleClick.
        guidePopup.setTouchOutsideDismiss(false);//设置点击外部无效
        View parent = LayoutInflater.from(this).inflate(R.layout.activity_sound_or_qr, null);
        guidePopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        // Dims the activity window behind the popup; the dismiss listener restores full opacity.
        params.alpha = 0.6f;
        getWindow().setAttributes(params);
        guidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1.0f;
                getWindow().setAttributes(params);
            }
        });
    }

    private void playVoice(boolean soundOrQR) {
        // Any prompt still playing is stopped first so two prompts never overlap.
        voicePlayer.stopVoice();
        voicePlayer.initVoice(getResources().openRawResource(soundOrQR ? R.raw.voice : R.raw.qrcode));
        // Playback runs on a new thread, keeping the UI thread free.
        new Thread(voicePlayer.getPlayWav()).start();
    }

}

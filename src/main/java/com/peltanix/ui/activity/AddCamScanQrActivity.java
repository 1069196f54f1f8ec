/*
 * Takes a camera ID from a live QR scan, a QR image picked from the gallery, or a UID typed into
 * InputFragmentDialog. Every path ends in handleScanResult, which plays a beep. It then either
 * registers a Base64-encoded share code through addSharedDevice, or passes a plain ID to
 * routeScannedCode, which chooses the next screen by model markers in the code. On the way it sets
 * the shared flags mCurDevType, mBindType, isFromQR, noSpeaker and isThreeResolution that later
 * screens read. The preview starts in onResume and stops in onStop or when the input dialog opens.
 */
package com.peltanix.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.tutk.TPNS.AppConfig;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.QRUtils;
import com.nordavik.Library.util.ScreenUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.view.InputFragmentDialog;

import io.zendavel.joylite.R;

public class AddCamScanQrActivity extends BaseActivity implements QRCodeView.Delegate {

    private QRCodeView qrCodeView;
    private SoundPool soundPool;
    private SoundPool.Builder soundPoolBuilder;
    private int soundId;
    private InputFragmentDialog inputDialog;

    private TextView switchTypeText;
    private TextView handTypeText;

    /*
     * 对话框监听
     */
    private InputFragmentDialog.InputTextListener inputTextListener = new InputFragmentDialog.InputTextListener() {
        // Cancel and dismiss both restart the preview that the switch-type click stopped before
        // opening the dialog.
        @Override
        public void onClickNegativeButton() {
            //取消按钮
            startScanningPreview();
        }

        @Override
        public void onClickPositiveButton(String text) {
            //确定
            L.i(TAG, "onClickPositiveButton: "+ text.toUpperCase()+", length: "+text.length());
            // Uppercasing first means a UID typed in lowercase is checked and routed in the same
            // form a scan gives. A value that fails the check keeps the dialog open and shows an
            // error toast.
            if (QRUtils.checkYsxUidFormat(mIsShareDev, text.toUpperCase())) {
                inputDialog.setFragDialogDismiss();
                handleScanResult(false, text.toUpperCase());
            } else {
                ToastUtils.showShort(AddCamScanQrActivity.this, R.string.addcamera_uid_error);
            }
        }

        @Override
        public void onDialogDismiss() {
            startScanningPreview();
        }
    };

    @Override
    public int bindLayout() {
        return R.layout.activity_scan_qr;
    }

    @Override
    public void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);

        qrCodeView = (ZXingView) findViewById(R.id.zx_view);
        // On tablets the scan box is enlarged to 600 by 600 with a top offset of 380; other
        // screens keep the view's default sizes.
        if (ScreenUtils.isPad(this)) {
            qrCodeView.getScanBoxView().setRectWidth(600);
            qrCodeView.getScanBoxView().setRectHeight(600);
            qrCodeView.getScanBoxView().setTopOffset(380);
        }
        // 给文字添加下划线并设置点击事件
        switchTypeText = findViewById(R.id.text_switch_type);
        switchTypeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        handTypeText=findViewById(R.id.text_hand_type);
        handTypeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        handTypeText.setOnClickListener(this);
        switchTypeText.setOnClickListener(this);
    }

    @Override
    public void getParams(Bundle paramsBundle) {
        if (paramsBundle == null){
            return;
        }
        paramsBundle.getBoolean("is_binding_process", false);
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // What 18 carries text in obj, which is Base64-decoded and added as a shared device; a
            // message without obj falls through to the scan-failed toast.
            case 18:
                if (msg.obj != null){
                    String stringResult = msg.obj.toString();
                    if (stringResult!= null){
                        addSharedDevice(QRUtils.decodeBase64(stringResult));
                        break;
                    }
                }
                ToastUtils.showLong(AddCamScanQrActivity.this, getString(R.string.list_code_scan_failed));

                break;
            // What 65648 reveals the manual-entry link, except while a shared-device code is being
            // handled.
            case 65648:
                if (!mIsShareDev) {
                    switchTypeText.setVisibility(View.VISIBLE);
                }
                break;

        }
    }

    @Override
    public void initAction() {
        // SoundPool.Builder needs API 21, so older systems use the constructor instead. Both allow
        // 5 streams on media playback, and the beep is loaded once here for handleScanResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPoolBuilder = new SoundPool.Builder();
            soundPoolBuilder.setMaxStreams(5);

            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setUsage(AudioAttributes.USAGE_MEDIA);

            soundPoolBuilder.setAudioAttributes(attrBuilder.build());
            soundPool = soundPoolBuilder.build();
        } else {
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        soundId = soundPool.load(this, R.raw.beep, 1);

        // Registering the delegate routes scan results to onScanQRCodeSuccess.
        qrCodeView.setDelegate(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 100 is the request code used by pickImageFromGallery. The path comes from the MediaStore
        // DATA column. Without a path from the cursor, the URI's own path is used.
        if (resultCode == RESULT_OK && requestCode == 100) {
            Cursor cursor = getContentResolver().query(intent.getData(), null, null, null, null);
            String imgPath = null;
            if (cursor != null) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst() && index >= 0) {
                    imgPath = cursor.getString(index);
                }
                cursor.close();
            }
            if (imgPath == null) {
                imgPath = intent.getData().getPath();
            }
            QRUtils.DecodeQRCode(imgPath, mHandler);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release pairs with the load in initAction; once qrCodeView is nulled, stopCamera and
        // startScanningPreview cannot run.
        soundPool.release();
        qrCodeView.onDestroy();
        qrCodeView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An input dialog still open from before is closed, so the screen returns to live
        // scanning.
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.setFragDialogDismiss();
        }
        startScanningPreview();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
    }

    /**
     * 扫描二维码成功后的回调
     */
    @Override
    public void onScanQRCodeSuccess(String result) {
        // A code with an underscore, or with at most 30 characters, is taken as a plain device ID;
        // anything longer without an underscore is decoded as a Base64 share payload. A
        // 20-character UID goes the first way, and a 44-character string with no underscore goes
        // the second.
        if (result.contains("_") || result.length() <= 30){
            handleScanResult(false, result);
            return;
        }
        handleScanResult(true, QRUtils.decodeBase64(result));
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.img_get_qr_code:
                pickImageFromGallery();
                break;
            case R.id.text_switch_type:
                stopCamera();
                showInputDialog();
                break;
            case R.id.text_hand_type:
                // Manual type selection clears the QR-derived flags and uses bind type 2, so the
                // following screens do not treat the device as scanned.
                isFromQR =  false;
                noSpeaker = false;
                isThreeResolution = false;
                mBindType = 2;
                startActivity(AddCamSelectCamTypeActivity2.class);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropping a pending 65648 keeps the manual-entry link from appearing while the screen is
        // stopped.
        mHandler.removeMessages(65648);

        stopCamera();
    }

    /**
     * Resets noSpeaker, isThreeResolution and mBindType so values from an earlier code don't carry
     * over, and records whether this is a share. It plays the beep once at half volume and normal
     * rate, then hands off to addSharedDevice or routeScannedCode. It always returns true.
     */
    private boolean handleScanResult(boolean isShareDev, String result) {
        noSpeaker = false;
        isThreeResolution = false;
        mBindType = 2;
        L.i(TAG, "onScanQRCodeSuccess: " + result+", length: "+result.length());
        mIsShareDev = isShareDev;
        // 播放提示音
        soundPool.play(soundId, 0.5f, 0.5f, 1, 0, 1.0f);
        if (isShareDev) {
            addSharedDevice(result);
        } else {
            routeScannedCode(result);
        }
        return true;
    }

    /**
     * Sets isFromQR, then routes by the form of the ID. Codes with an underscore are matched first
     * against model markers, which set mCurDevType and pass UID_admin, then against "admin" and
     * "_ysx". Codes without an underscore must be exactly 20 characters. Any code that matches
     * nothing reaches the error toast at the end.
     */
    private void routeScannedCode( String cameraId) {
        isFromQR = true;
        String deviceId;
        Bundle params = new Bundle();
        if (cameraId.contains("_")) {
            if (cameraId.contains("admin")) {
                // commit writes synchronously, so temp_uid is saved before the next screen starts.
                // A code containing admin is stored whole, and any other code as its first segment
                // plus "_admin".
                getSharedPreferences("DEV_TEMP_BIND_UID", MODE_PRIVATE).edit().putString("temp_uid", cameraId).commit();
            } else {
                getSharedPreferences("DEV_TEMP_BIND_UID", MODE_PRIVATE).edit().putString("temp_uid", cameraId.split("_")[0]+"_admin").commit();
            }
            // Markers are substring tests checked in order, so a code containing both M301 and
            // M101 is treated as type 6. "ABC_M301" becomes "ABC_admin" with type 6 and
            // isThreeResolution set, while a G208 code sets noSpeaker instead.
            if (cameraId.contains("M301")||cameraId.contains("M212")||cameraId.contains("G205")||cameraId.contains("G207")||cameraId.contains("G208")){
                deviceId = cameraId.split("_")[0] + "_admin";
                mCurDevType = 6;
                params.putString("QR_RESULT", deviceId);
                if (cameraId.contains("M301")){
                    isThreeResolution = true;
                }
                if (cameraId.contains("G208")){
                    noSpeaker = true;
                }
                startActivity(DanAddCamSelectBindingTypeActivity2.class, params);
                return;
            }else if (cameraId.contains("M101")||cameraId.contains("M203")||cameraId.contains("S212")){
                deviceId = cameraId.split("_")[0] + "_admin";
                mCurDevType = 1;
                params.putString("QR_RESULT", deviceId);
                startActivity(AddCamConfigResetActivity.class, params);
                return;
            }else if (cameraId.contains("M103")){
                deviceId = cameraId.split("_")[0] + "_admin";
                mCurDevType = 0;
                params.putString("QR_RESULT", deviceId);
                startActivity(DanAddCamSelectBindingTypeActivity2.class, params);
                return;
            }
            // A code with no known marker goes to manual type selection if it contains admin, or
            // straight to connecting if it contains _ysx in any letter case.
            if (cameraId.contains("admin")) {
                params.putString("QR_RESULT", cameraId);
                startActivity(AddCamSelectCamTypeActivity2.class, params);
                return;
            }else if (cameraId.toLowerCase().contains("_ysx")) {
                params.putString("QR_RESULT", cameraId);
                startActivity(AddCamWaitConnectActivity.class,params);
                return;
            }

        } else if (cameraId.length() == 20) {
            deviceId = cameraId + "_admin";
            params.putString("QR_RESULT", deviceId);
            getSharedPreferences("DEV_TEMP_BIND_UID", MODE_PRIVATE).edit().putString("temp_uid", deviceId).commit();
            startActivity(AddCamSelectCamTypeActivity2.class, params);
            return;
        }
        // 二维码信息不正确
        ToastUtils.showShort(this,getString(R.string.addcamera_into_the_qr_code_information_is_wrong));
    }
    /**
     * 分享设备添加处理
     */
    private void addSharedDevice(String message) {
        // The first segment is the UID and the second is passed to addDevByShare. Any further
        // segments are ignored, and fewer than two segments give the error toast.
        String[] split = message.split("_");
        if (split.length > 1) {
            DeviceManager deviceManager = DeviceManager.getDeviceManager();
            String deviceName = getString(R.string.addcamera_camera);
            // Custom versions 5 and 7 name the new device a battery camera; all others use the
            // generic camera name.
            if (AppConfig.APP_CUSTOM_VERSION == 5 || AppConfig.APP_CUSTOM_VERSION == 7){
                //添加蓄能摄像机
                deviceName = getString(R.string.addcamera_battery_camera);
            }
            boolean addDevByShare = deviceManager.addDevByShare(deviceName, split[0], split[1]);
            // Only a successful add initialises the device and records its UID as "share" in
            // DEVICE_BIND_UID.
            if (addDevByShare) {
                deviceManager.initDevByUid(split[0]);
                getSharedPreferences("DEVICE_BIND_UID", MODE_PRIVATE).edit().putString(split[0], "share").commit();
            }
            // The main screen starts whether or not the add succeeded, and add_cam_flag tells it
            // which. This activity's own extras are reused when present.
            Bundle newBundle = getIntent().getExtras();
            if (newBundle == null) {
                newBundle = new Bundle();
            }
            newBundle.putBoolean("add_cam_flag", addDevByShare);
            newBundle.putString("cam_uid", split[0]);
            startActivity(YsxMainActivity.class, newBundle);
            finish();
        } else {
            ToastUtils.showLong(this, R.string.addcamera_into_the_qr_code_information_is_wrong);
        }
    }

    /**
     * 从相册选择二维码图片
     */
    private void pickImageFromGallery() {
        Intent innerIntent = new Intent(Intent.ACTION_PICK);
        innerIntent.setType("image/*");
        // Request code 100 is the value onActivityResult checks for.
        Intent wrapperIntent = Intent.createChooser(innerIntent, this.getString(R.string.list_media_database));
        this.startActivityForResult(wrapperIntent, 100);
    }

    private void stopCamera() {
        qrCodeView.stopCamera();
    }

    private void showInputDialog() {
        // The dialog is built once and reused, so its listener is attached only on first use.
        if (inputDialog == null){
            inputDialog = InputFragmentDialog.newInstance(
                    getString(R.string.addcamera_inputuid),
                    getString(R.string.addcamera_uid_hint), "", 20);
            inputDialog.setOnInputListener(inputTextListener);
        }
        inputDialog.show(getFragmentManager(), "DialogFragment");
    }

    private void startScanningPreview() {
        qrCodeView.startSpotAndShowRect();
    }

}

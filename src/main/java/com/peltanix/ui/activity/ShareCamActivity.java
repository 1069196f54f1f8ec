/*
 * Lets the user share a device or revoke its sharing through the DeviceManager singleton. Sharing
 * starts directly from the OK button, and revoking starts from a confirm dialog; both show a
 * progress dialog with a 10-second timeout keyed 65570. The listener set in initAction turns a
 * share result into message 65609, which opens ShareQRCodeActivity with the share ID. It turns a
 * revoke result into 1049680, with arg1 set to 1 or 0. onDestroy clears the listener.
 */
package com.peltanix.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordavik.Library.callback.IShareDeviceListen;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.CamProgressDialog;

import io.zendavel.joylite.R;

/**
 * 分享摄像机
 *
 */
public class ShareCamActivity extends BaseActivity {

    /**
     * -1 when no "index" extra was passed; it is handed unchanged to shareDev and revokeShare.
     */
    private int deviceIndex;
    private ImageView backImage;
    private ImageView shareBgImage;
    private TextView okText;
    private TextView cancelText;

    private DeviceManager deviceManager;
    /**
     * Created in initAction and shared by the share and revoke requests.
     */
    private CamProgressDialog progressDialog;

    @Override
    public int bindLayout() {
        return R.layout.activity_share_cam;
    }

    @Override
    public void findViewById() {
        backImage = (ImageView) findViewById(R.id.img_title_back);
        shareBgImage = (ImageView) findViewById(R.id.img_share_bg);
        okText = (TextView) findViewById(R.id.txt_share_ok);
        cancelText = (TextView) findViewById(R.id.txt_share_cancel);
        backImage.setOnClickListener(this);
        okText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    @Override
    public void getParams(Bundle bundle) {
        if (bundle == null)
            return;
        deviceIndex = bundle.getInt("index", -1);
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            // The share ID from the listener travels as msg.obj and is passed on as the
            // "share_device" extra that ShareQRCodeActivity reads.
            case 65609:
                progressDialog.hideProgress();
                String shareId = msg.obj.toString();
                Bundle bundle = new Bundle();
                bundle.putString("share_device", shareId);
                startActivity(ShareQRCodeActivity.class, bundle);
                break;
            case 1049680:
                progressDialog.hideProgress();
                // arg1 is 1 when the revoke succeeded and 0 when it failed.
                if (msg.arg1 == 1) {
                    ToastUtils.showShort(this, getString(R.string.list_share_cancle_success));
                } else {
                    ToastUtils.showShort(this, getString(R.string.list_net_iswrong));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void initAction() {
        deviceManager=DeviceManager.getDeviceManager();
        deviceManager.setShareDeviceListen(new IShareDeviceListen() {

            @Override
            public void shareSuccess(String id) {
                Message msg = mHandler.obtainMessage(65609, id);
                mHandler.sendMessage(msg);
            }

            @Override
            public void revokeShare(boolean isOk) {
                // Removes any pending 65570 messages from mHandler, which is the same ID the
                // progress dialog's timeout is started with.
                mHandler.sendMessage(mHandler.obtainMessage(1049680, isOk ? 1 : 0, 0));
                mHandler.removeMessages(65570);
            }
        });



        // On timeout only a toast is shown; the listener stays set, so a late result is still
        // handled.
        progressDialog = CamProgressDialog.createProgressDialog(ShareCamActivity.this, 0, getString(R.string.list_is_responding_wait),
                new CamProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(CamProgressDialog dialog, int msgId) {
                        Toast.makeText(ShareCamActivity.this, R.string.list_connection_timeout, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (deviceManager != null) {
            // Cleared so that DeviceManager, which outlives this screen, stops posting results to
            // a destroyed activity's handler.
            deviceManager.setShareDeviceListen(null);
        }
        super.onDestroy();
        Log.i("XM ShareCamActivity", "onDestroy()");
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back: // 返回
                finish();
                break;
            case R.id.txt_share_ok: // 确定
                shareDevice();
                break;
            case R.id.txt_share_cancel: // 取消
                showCancelShareDialog(ShareCamActivity.this);
                break;
        }
    }

    private void shareDevice() {
        // false means the request could not be sent, so a network error toast is shown instead of
        // the progress dialog.
        if (deviceManager.shareDev(deviceIndex)) {
            progressDialog.showProgress(10 * 1000L, 65570);
        } else {
            ToastUtils.showShort(this, getString(R.string.list_net_iswrong));
        }
    }

    /**
     * 关闭分享。取消分享
     */
    private void showCancelShareDialog(final Context activityContext) {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setMessage(R.string.list_share_cancle_sure);
        builder.setPositiveButton(R.string.addcamera_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The same rule applies as for sharing, and the dialog is dismissed
                        // whether or not the request went out.
                        if (deviceManager.revokeShare(deviceIndex)) {
                            progressDialog
                                    .showProgress(
                                            10 * 1000L, 65570);
                        } else {
                            ToastUtils.showShort(activityContext, activityContext.getString(R.string.list_net_iswrong));
                        }
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(R.string.my_cancle,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }
}

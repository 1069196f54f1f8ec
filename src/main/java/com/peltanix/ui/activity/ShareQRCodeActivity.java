/*
 * Shows a QR code for the share ID passed as "share_device" and lets the user send it through the
 * system share chooser. generateQRCode waits for layout to know the view size, then QRUtils
 * encodes the ID and delivers the bitmap as message 21. handleMessage keeps that bitmap for
 * display and sharing, and onDestroy recycles it.
 */
package com.peltanix.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.nordavik.Library.util.QRUtils;

import io.zendavel.joylite.R;

/**
 * 分享二维码
 *
 */
public class ShareQRCodeActivity extends BaseActivity {

    private String shareDeviceId;
    private ImageView qrImageView;
    /**
     * Null until message 21 arrives, and null again after recycling; shareQRCode then sends plain
     * text with no image.
     */
    private Bitmap qrBitmap;

    @Override
    public int bindLayout() {
        return R.layout.activity_qr_code_share;
    }

    @Override
    public void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        findViewById(R.id.btn_share_qr_code).setOnClickListener(this);
        qrImageView = (ImageView) findViewById(R.id.img_share_qr_code);
    }

    @Override
    public void getParams(Bundle bundle) {
        if (bundle == null)
            return;
        // Reads from the activity's intent extras rather than from the bundle argument.
        shareDeviceId = getIntent().getExtras().getString("share_device");
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 21:
                qrBitmap = (Bitmap) msg.obj;
                qrImageView.setImageBitmap(qrBitmap);
                break;

            default:
                break;
        }
    }

    @Override
    public void initAction() {
        generateQRCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        recycleQRBitmap();
    }


    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.btn_share_qr_code: // 分享
                shareQRCode(getTitle().toString(), "Share", null, qrBitmap);
                break;
        }
    }

    // 系统分享
    // 分享设备二维码等到多个APP上去
    private void shareQRCode(String dialogTitle, String subject, String text,
                             Bitmap bitmap) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (null == bitmap) {
            intent.setType("text/plain");
        } else {
            // insertImage writes the bitmap into the media store and returns its URI as a string,
            // or null on failure, in which case the share falls back to text.
            String imagePath = MediaStore.Images.Media.insertImage(
                    getContentResolver(), bitmap, null, null);
            if (imagePath == null) {
                intent.setType("text/plain");
            } else {
                Uri imageUri = Uri.parse(imagePath);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Needed for the chooser to start from a non-task context; here it also places the chosen
        // app in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, dialogTitle));
    }

    /**
     * 回收二维码
     */
    private void recycleQRBitmap() {
        // The guard prevents recycling twice, and nulling the field makes a later share send text
        // instead of a recycled bitmap.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }


    /*生成二维码*/
    private void generateQRCode() {
        // The listener is never removed, so each layout pass encodes and posts a new bitmap.
        qrImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Uses the smaller side so that the square code fits; a 600 by 400 view gives 400.
                int QRsize = qrImageView.getHeight() < qrImageView.getWidth() ? qrImageView.getHeight() : qrImageView.getWidth();
                QRUtils.EncodeQRCode(shareDeviceId, QRsize, mHandler);
            }
        });
    }
}

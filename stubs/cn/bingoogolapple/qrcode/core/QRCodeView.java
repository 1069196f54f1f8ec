// Stand-in for the scanner view of the BGAQRCode-Android library (cn.bingoogolapple:bga-qrcode, old two-method Delegate), whose release is not served as a jar.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The phone camera is a device, so no preview runs here: the host hands camera frames to
 * onPreviewFrame (see ZXingView). startSpotAndShowRect opens the camera and starts scanning;
 * the first frame that holds a code ends the scan (until the next start) and is delivered to
 * the delegate on the main thread.
 */
public abstract class QRCodeView extends FrameLayout {

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    private final ScanBoxView scanBoxView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Delegate delegate;
    private boolean cameraFails;
    private volatile boolean cameraOpen;
    private volatile boolean spotting;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scanBoxView = new ScanBoxView(context);
        scanBoxView.setVisibility(View.GONE);
        addView(scanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return scanBoxView;
    }

    /** Opens the camera (or reports onScanQRCodeOpenCameraError), shows the box and scans. */
    public void startSpotAndShowRect() {
        if (!cameraOpen) {
            if (cameraFails) {
                if (delegate != null) {
                    delegate.onScanQRCodeOpenCameraError();
                }
                return;
            }
            cameraOpen = true;
        }
        scanBoxView.setVisibility(View.VISIBLE);
        spotting = true;
    }

    public void stopCamera() {
        spotting = false;
        cameraOpen = false;
        scanBoxView.setVisibility(View.GONE);
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    /** Host side: true makes the next camera open fail. */
    public void setCameraFails(boolean fails) {
        cameraFails = fails;
    }

    /**
     * Host side: one camera frame. Ignored unless scanning; returns true when a code was read
     * (the result then goes to the delegate on the main thread).
     */
    public boolean onPreviewFrame(Bitmap frame) {
        if (!spotting || frame == null) {
            return false;
        }
        final String result = processBitmapData(frame);
        if (result == null) {
            return false;
        }
        synchronized (this) {
            if (!spotting) {
                return false;
            }
            spotting = false;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(result);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(result);
                }
            });
        }
        return true;
    }

    private void deliver(String result) {
        if (delegate != null) {
            delegate.onScanQRCodeSuccess(result);
        }
    }

    /** The decoded text of the code in the frame, or null. */
    protected abstract String processBitmapData(Bitmap bitmap);
}

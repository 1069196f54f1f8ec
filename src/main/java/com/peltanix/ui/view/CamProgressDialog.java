package com.peltanix.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import io.zendavel.joylite.R;

/**
 * A waiting dialog with a message. showProgress arms a timeout; when it runs out first, the
 * dialog is hidden and the listener gets the tag given to showProgress.
 */
public class CamProgressDialog extends Dialog {

    public interface OnTimeOutListener {
        void onTimeOut(CamProgressDialog dialog, int tag);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView messageText;
    private final OnTimeOutListener listener;
    private int tag;

    private final Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            hideProgress();
            if (listener != null) {
                listener.onTimeOut(CamProgressDialog.this, tag);
            }
        }
    };

    private CamProgressDialog(Context context, int theme, String message, OnTimeOutListener listener) {
        super(context, theme);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cam_progress);
        setCanceledOnTouchOutside(false);
        messageText = (TextView) findViewById(R.id.txt_progress_message);
        messageText.setText(message);
    }

    /** theme 0 is the default dialog theme; listener may be null. */
    public static CamProgressDialog createProgressDialog(Context context, int theme, String message, OnTimeOutListener listener) {
        return new CamProgressDialog(context, theme, message, listener);
    }

    /** Shows the dialog; after timeoutMs the listener gets tag. */
    public void showProgress(long timeoutMs, int tag) {
        this.tag = tag;
        handler.removeCallbacks(timeOut);
        handler.postDelayed(timeOut, timeoutMs);
        if (!isShowing()) {
            show();
        }
    }

    public void showProgress(long timeoutMs, int tag, String message) {
        messageText.setText(message);
        showProgress(timeoutMs, tag);
    }

    public void hideProgress() {
        dismiss();
    }

    /** Also cancels the timeout, whichever way the dialog closes. */
    @Override
    public void dismiss() {
        handler.removeCallbacks(timeOut);
        if (isShowing()) {
            super.dismiss();
        }
    }
}

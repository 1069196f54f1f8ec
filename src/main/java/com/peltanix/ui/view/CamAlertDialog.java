package com.peltanix.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import io.zendavel.joylite.R;

/**
 * The app's message dialog, built and shown through Builder: a title, a message and up to two
 * buttons. A button closes the dialog after its listener has run. In the cloud-area mode
 * (Builder(context, true)) the dialog also offers overseas and China, and the positive listener
 * gets the chosen index, 0 overseas or 1 China, as which.
 */
public class CamAlertDialog extends Dialog {

    public CamAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private final boolean areaChooser;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private boolean cancelable = true;
        private boolean disableBackKey = false;
        private CamAlertDialog dialog;

        public Builder(Context context) {
            this(context, false);
        }

        public Builder(Context context, boolean areaChooser) {
            this.context = context;
            this.areaChooser = areaChooser;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getString(titleId));
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getString(messageId));
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getString(textId), listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            this.negativeText = context.getString(textId);
            this.negativeListener = listener;
            return this;
        }

        /** false: neither Back nor a touch outside closes the dialog. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** true: Back does nothing, so only a button closes the dialog. */
        public Builder setDisableBackKey(boolean disableBackKey) {
            this.disableBackKey = disableBackKey;
            return this;
        }

        public void show() {
            final CamAlertDialog alert = new CamAlertDialog(context);
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.setContentView(R.layout.dialog_cam_alert);
            setText((TextView) alert.findViewById(R.id.txt_alert_title), title);
            setText((TextView) alert.findViewById(R.id.txt_alert_message), message);
            alert.findViewById(R.id.rg_cloud_area).setVisibility(areaChooser ? View.VISIBLE : View.GONE);
            final RadioButton chinaButton = (RadioButton) alert.findViewById(R.id.rb_cloud_china);
            Button positiveButton = (Button) alert.findViewById(R.id.btn_alert_positive);
            setText(positiveButton, positiveText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int which = DialogInterface.BUTTON_POSITIVE;
                    if (areaChooser) {
                        which = chinaButton.isChecked() ? 1 : 0;
                    }
                    click(alert, positiveListener, which);
                }
            });
            Button negativeButton = (Button) alert.findViewById(R.id.btn_alert_negative);
            setText(negativeButton, negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    click(alert, negativeListener, DialogInterface.BUTTON_NEGATIVE);
                }
            });
            alert.setCancelable(cancelable);
            if (disableBackKey) {
                alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                });
            }
            dialog = alert;
            alert.show();
        }

        public boolean isShowing() {
            return dialog != null && dialog.isShowing();
        }

        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        private static void click(CamAlertDialog alert, DialogInterface.OnClickListener listener, int which) {
            if (listener != null) {
                listener.onClick(alert, which);
            }
            alert.dismiss();
        }

        /** Hides the view when there is no text for it. */
        private static void setText(TextView view, String text) {
            if (text == null || text.length() == 0) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(text);
                view.setVisibility(View.VISIBLE);
            }
        }
    }
}

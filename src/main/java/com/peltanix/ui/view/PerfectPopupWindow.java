package com.peltanix.ui.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A PopupWindow whose outside taps either close it (drop-downs) or are ignored (dialog-like
 * popups, which stay focusable so their text fields work).
 */
public class PerfectPopupWindow extends PopupWindow {

    /** Swallows the taps outside the popup before the popup's own handling would close it. */
    private final View.OnTouchListener ignoreOutside = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                return true;
            }
            float x = event.getX();
            float y = event.getY();
            return event.getAction() == MotionEvent.ACTION_DOWN
                    && (x < 0 || x >= v.getWidth() || y < 0 || y >= v.getHeight());
        }
    };

    public PerfectPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public PerfectPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    public void setTouchOutsideDismiss(boolean dismiss) {
        if (dismiss) {
            setTouchInterceptor(null);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            setFocusable(true);
            setOutsideTouchable(false);
            setTouchInterceptor(ignoreOutside);
        }
    }
}

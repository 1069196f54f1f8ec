package com.peltanix.ui.view.hardware;

import android.content.Context;
import android.util.AttributeSet;

import com.peltanix.ui.view.SurfaceMonitor;

/**
 * The blurred snapshot behind the hardware-decoded surface. It only shows the background that
 * setSurfaceBackground sets; no frames are handed to it.
 */
public class bgSurface extends SurfaceMonitor {

    public bgSurface(Context context) {
        super(context);
    }

    public bgSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public bgSurface(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

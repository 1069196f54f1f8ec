package com.peltanix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * Holds the video surface and turns touches on it into layer gestures: a tap, a pinch (the ratio
 * since the last reported step, 1.0 meaning no change) and, while the picture is zoomed, a drag.
 * With a listener set it takes all touches, so the surface below never sees them.
 */
public class TouchFrameLayout extends FrameLayout {

    public interface FloatingLayerTouchListener {
        boolean onLayerClickDone();

        boolean isScaleDisplayer();

        /** dx and dy are the previous finger position minus the new one, in pixels. */
        void onDisplayerOffset(int dx, int dy);

        void onScaleGesture(int focusX, int focusY, float scale);
    }

    private FloatingLayerTouchListener touchListener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private float pendingX;
    private float pendingY;

    public TouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                pendingX = 0;
                pendingY = 0;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return touchListener != null && touchListener.onLayerClickDone();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (touchListener == null || scaleDetector.isInProgress() || !touchListener.isScaleDisplayer()) {
                    return false;
                }
                // Whole pixels are passed on; the fractions are kept for the next move.
                pendingX += distanceX;
                pendingY += distanceY;
                int dx = (int) pendingX;
                int dy = (int) pendingY;
                pendingX -= dx;
                pendingY -= dy;
                if (dx != 0 || dy != 0) {
                    touchListener.onDisplayerOffset(dx, dy);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                // Returning false keeps the ratio growing from the last reported step, so slow
                // pinches still reach a whole percent.
                if (touchListener == null || Math.abs(scale - 1) < 0.01f) {
                    return false;
                }
                touchListener.onScaleGesture((int) detector.getFocusX(), (int) detector.getFocusY(), scale);
                return true;
            }
        });
        scaleDetector.setQuickScaleEnabled(false);
    }

    public void setTouchListener(FloatingLayerTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return touchListener != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}

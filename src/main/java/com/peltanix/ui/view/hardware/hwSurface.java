package com.peltanix.ui.view.hardware;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nordavik.Library.callback.IFrameDataListen;
import com.peltanix.ui.frame.ISurfaceView;

/**
 * Hardware (MediaCodec) decoding of a camera's raw frames onto this SurfaceView. The decoder is
 * set up on the first frame and again when the codec changes (80 is H.265, anything else H.264);
 * frames are dropped until it runs, and after that until a key frame. Message 49 goes to the
 * handler whenever the decoded picture size changes, so the host re-lays out the surface.
 * Pinch and drag (forwarded by the host through onTouchEvent) zoom the surface up to 4x and move
 * it inside the parent, always covering the place the host gave it.
 */
public class hwSurface extends ISurfaceView implements IFrameDataListen {

    private static final int MSG_REFRESH = 49;
    private static final int MAX_ZOOM = 4;

    private final Object lock = new Object();
    private Handler handler;
    private int playType = 0;
    private volatile boolean playing = true;
    private boolean waitIFrame = true;
    private boolean decoderRan = false;
    private int shownWidth = 0;
    private int shownHeight = 0;

    private FrameLayout parentView;
    private boolean zoomed = false;
    private int baseLeft;
    private int baseTop;
    private int baseWidth;
    private int baseHeight;
    private int baseGravity;
    private int baseLeftMargin;
    private int baseTopMargin;
    private int zoomLeft;
    private int zoomTop;
    private int zoomWidth;
    private int zoomHeight;
    private float lastDistance = 0;
    private float lastX = Float.NaN;
    private float lastY = Float.NaN;

    public hwSurface(Context context) {
        super(context);
    }

    public hwSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public hwSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** 36 live, 37 live with the pan-tilt panel, 40 playback. */
    public void setPlayType(int type) {
        playType = type;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * The container the surface is zoomed and moved in. Hosts call this just before they set the
     * surface's size again, so any zoom is dropped here.
     */
    public void setParentView(FrameLayout parent) {
        parentView = parent;
        if (zoomed) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) params;
                lp.gravity = baseGravity;
                lp.width = baseWidth;
                lp.height = baseHeight;
                lp.leftMargin = baseLeftMargin;
                lp.topMargin = baseTopMargin;
            }
            zoomed = false;
        }
    }

    /** While paused, frames are dropped; playing again waits for a key frame. */
    public void setPlayStatus(boolean playing) {
        synchronized (lock) {
            this.playing = playing;
            if (!playing) {
                waitIFrame = true;
            }
        }
    }

    @Override
    public void receiveData(byte[] frame, int length, int frameSize, byte[] frameInfo, boolean isIFrame, int codecId) {
        if (frame == null || length <= 0 || !playing) {
            return;
        }
        int size = Math.min(length, frame.length);
        synchronized (lock) {
            if (!playing || !surfaceReady) {
                return;
            }
            String mime = codecId == 80 ? "video/hevc" : "video/avc";
            if (!mime.equals(mMime)) {
                // The key frame carries the parameter sets; without one, those saved by the last
                // H.265 decoder are used.
                byte[] csd = isIFrame ? copyOf(frame, size) : getHeadData();
                if (TextUtils.isEmpty(mMime)) {
                    init(mime, csd);
                } else {
                    changeFrameFormat(mime, csd);
                }
                mMime = mime;
                decoderRan = false;
                waitIFrame = true;
            }
            if (isFail()) {
                // Not running yet, or stopped by a codec error after it ran: then it is set up
                // again from the next frame.
                if (decoderRan) {
                    close();
                    mMime = "";
                    decoderRan = false;
                }
                waitIFrame = true;
                return;
            }
            decoderRan = true;
            if (waitIFrame) {
                if (!isIFrame) {
                    return;
                }
                waitIFrame = false;
            }
            decoder(copyOf(frame, size));
            if (mWidth > 0 && mHeight > 0 && (mWidth != shownWidth || mHeight != shownHeight)) {
                shownWidth = mWidth;
                shownHeight = mHeight;
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_REFRESH);
                }
            }
        }
    }

    @Override
    public void receiveBitmap(Bitmap bitmap) {
    }

    @Override
    public void receiveImageInfo(long bitRate, int frameRate, int onlineNum, int frameCount) {
        if (frameRate > 0) {
            synchronized (lock) {
                setFrameRate(frameRate);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            super.surfaceCreated(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (lock) {
            super.surfaceDestroyed(holder);
            decoderRan = false;
            waitIFrame = true;
        }
    }

    private static byte[] copyOf(byte[] data, int size) {
        byte[] copy = new byte[size];
        System.arraycopy(data, 0, copy, 0, size);
        return copy;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastDistance = 0;
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastDistance = event.getPointerCount() >= 2 ? pointerDistance(event) : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float distance = pointerDistance(event);
                    if (lastDistance > 0 && distance > 0) {
                        // The focus in the parent's coordinates: rawX - x is where the touched
                        // view starts on the screen.
                        int[] parentOnScreen = new int[2];
                        if (parentView != null) {
                            parentView.getLocationOnScreen(parentOnScreen);
                        }
                        float focusX = (event.getX(0) + event.getX(1)) / 2 + event.getRawX() - event.getX() - parentOnScreen[0];
                        float focusY = (event.getY(0) + event.getY(1)) / 2 + event.getRawY() - event.getY() - parentOnScreen[1];
                        scaleBy(distance / lastDistance, focusX, focusY);
                    }
                    lastDistance = distance;
                    lastX = Float.NaN;
                } else {
                    float x = event.getRawX();
                    float y = event.getRawY();
                    // After a second finger lifts, the first move only sets the start point.
                    if (zoomed && !Float.isNaN(lastX)) {
                        moveBy(Math.round(x - lastX), Math.round(y - lastY));
                    }
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastDistance = 0;
                lastX = Float.NaN;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastDistance = 0;
                lastX = Float.NaN;
                break;
            default:
                break;
        }
        return true;
    }

    private static float pointerDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * In portrait, live view without the pan-tilt panel (36) zooms around the vertical centre
     * only, as SurfaceMonitor does.
     */
    private boolean verticalMoveAllowed() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || playType != 36;
    }

    private void scaleBy(float ratio, float focusX, float focusY) {
        if (parentView == null || !(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        if (!zoomed) {
            if (getWidth() <= 0 || getHeight() <= 0) {
                return;
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            baseGravity = lp.gravity;
            baseLeftMargin = lp.leftMargin;
            baseTopMargin = lp.topMargin;
            baseLeft = getLeft();
            baseTop = getTop();
            baseWidth = getWidth();
            baseHeight = getHeight();
            zoomLeft = baseLeft;
            zoomTop = baseTop;
            zoomWidth = baseWidth;
            zoomHeight = baseHeight;
        }
        int width = Math.round(zoomWidth * ratio);
        width = Math.max(baseWidth, Math.min(baseWidth * MAX_ZOOM, width));
        if (width == zoomWidth) {
            return;
        }
        if (width == baseWidth) {
            // Back at the original size: the host's own layout is restored.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            lp.gravity = baseGravity;
            lp.width = baseWidth;
            lp.height = baseHeight;
            lp.leftMargin = baseLeftMargin;
            lp.topMargin = baseTopMargin;
            zoomed = false;
            setLayoutParams(lp);
            return;
        }
        int height = (int) ((long) width * baseHeight / baseWidth);
        // The point of the picture under the focus stays under it.
        int left = Math.round(focusX - (focusX - zoomLeft) * width / (float) zoomWidth);
        int top = Math.round(focusY - (focusY - zoomTop) * height / (float) zoomHeight);
        if (!verticalMoveAllowed()) {
            top = baseTop - (height - baseHeight) / 2;
        }
        zoomed = true;
        applyZoom(left, top, width, height);
    }

    private void moveBy(int dx, int dy) {
        if (!zoomed || (dx == 0 && dy == 0)) {
            return;
        }
        applyZoom(zoomLeft + dx, verticalMoveAllowed() ? zoomTop + dy : zoomTop, zoomWidth, zoomHeight);
    }

    /** Keeps the zoomed surface over the whole of its original place. */
    private void applyZoom(int left, int top, int width, int height) {
        left = Math.min(baseLeft, Math.max(baseLeft + baseWidth - width, left));
        top = Math.min(baseTop, Math.max(baseTop + baseHeight - height, top));
        zoomLeft = left;
        zoomTop = top;
        zoomWidth = width;
        zoomHeight = height;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.width = width;
        lp.height = height;
        lp.leftMargin = left - parentView.getPaddingLeft();
        lp.topMargin = top - parentView.getPaddingTop();
        setLayoutParams(lp);
    }
}

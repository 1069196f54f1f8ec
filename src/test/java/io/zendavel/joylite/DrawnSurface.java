package io.zendavel.joylite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Test host part: a SurfaceView whose surface keeps what is drawn on it (Robolectric's own holder hands out no
 * canvas). Use with {@code @Config(shadows = DrawnSurface.class)} and {@code @GraphicsMode(NATIVE)}; the test plays
 * the window system with {@link #create} and {@link #destroy}, and reads the last posted picture with {@link #posted}.
 */
@Implements(SurfaceView.class)
public class DrawnSurface extends ShadowSurfaceView {

    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The window system's part: the surface comes up at the view's laid-out size. */
    public static void create(SurfaceView view) {
        Holder h = holderOf(view);
        int w = Math.max(1, view.getWidth());
        int ht = Math.max(1, view.getHeight());
        synchronized (h) {
            h.drawing = Bitmap.createBitmap(w, ht, Bitmap.Config.ARGB_8888);
            h.posted = null;
        }
        for (SurfaceHolder.Callback c : h.callbacks) {
            c.surfaceCreated(h);
            c.surfaceChanged(h, android.graphics.PixelFormat.RGBA_8888, w, ht);
        }
    }

    /** The window system's part: the surface goes away (the view's drawing thread stops). */
    public static void destroy(SurfaceView view) {
        Holder h = holderOf(view);
        for (SurfaceHolder.Callback c : h.callbacks) {
            c.surfaceDestroyed(h);
        }
        synchronized (h) {
            h.drawing = null;
        }
    }

    /** A copy of the picture last posted to the surface, or null. */
    public static Bitmap posted(SurfaceView view) {
        Holder h = holderOf(view);
        synchronized (h) {
            return h.posted == null ? null : h.posted.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    private static Holder holderOf(SurfaceView view) {
        return ((DrawnSurface) Shadow.extract(view)).holder;
    }

    private static final class Holder implements SurfaceHolder {
        final Set<Callback> callbacks = new CopyOnWriteArraySet<Callback>();
        Bitmap drawing;
        Bitmap posted;

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public synchronized Canvas lockCanvas() {
            return drawing == null ? null : new Canvas(drawing);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            if (drawing != null) {
                posted = drawing.copy(Bitmap.Config.ARGB_8888, false);
            }
        }

        @Override
        public synchronized Rect getSurfaceFrame() {
            return drawing == null ? new Rect() : new Rect(0, 0, drawing.getWidth(), drawing.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}

package io.zendavel.joylite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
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
 * Test host part: a SurfaceView whose surface hands out a canvas and keeps the last picture posted to it, as the
 * bitmap drawn last with its source and target rectangles (Robolectric's own holder hands out no canvas). Use with
 * {@code @Config(shadows = DrawnSurface.class)}; the test plays the window system with {@link #create} and
 * {@link #destroy}, and reads the picture with {@link #posted}.
 */
@Implements(SurfaceView.class)
public class DrawnSurface extends ShadowSurfaceView {

    /** A bitmap as drawn: the part {@code src} of {@code bitmap} scaled into {@code dst} of the surface. */
    public static final class Drawn {
        public final Bitmap bitmap;
        public final Rect src;
        public final Rect dst;

        Drawn(Bitmap bitmap, Rect src, Rect dst) {
            this.bitmap = bitmap;
            this.src = src;
            this.dst = dst;
        }
    }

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
            h.width = w;
            h.height = ht;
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
            h.width = 0;
        }
    }

    /** The bitmap drawn last in the picture last posted to the surface, or null. */
    public static Drawn posted(SurfaceView view) {
        Holder h = holderOf(view);
        synchronized (h) {
            return h.posted;
        }
    }

    /** The surface's width as created. */
    public static int width(SurfaceView view) {
        Holder h = holderOf(view);
        synchronized (h) {
            return h.width;
        }
    }

    private static Holder holderOf(SurfaceView view) {
        return ((DrawnSurface) Shadow.extract(view)).holder;
    }

    private static final class Holder implements SurfaceHolder {
        final Set<Callback> callbacks = new CopyOnWriteArraySet<Callback>();
        int width;
        int height;
        Drawn drawing;
        Drawn posted;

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
            if (width == 0) {
                return null;
            }
            drawing = null;
            return new Canvas() {
                @Override
                public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                    synchronized (Holder.this) {
                        drawing = new Drawn(bitmap.copy(Bitmap.Config.ARGB_8888, false),
                                src == null ? new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()) : new Rect(src),
                                new Rect(dst));
                    }
                }
            };
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            if (drawing != null) {
                posted = drawing;
            }
        }

        @Override
        public synchronized Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}

/*
 * Shows a live stream of bitmap frames delivered through receiveBitmap on a SurfaceView, over an
 * optional blurred background, with pinch zoom and drag panning. Incoming frames go to
 * frameBitmap, and a thread started in surfaceCreated draws the current one into the whole surface
 * about every 66 ms via displayView. surfaceDestroyed stops and joins that thread before it
 * recycles the bitmaps. frameRect picks the part of the frame that is stretched onto viewRect. It
 * is fitted by fitToView and updateFrameRect whenever the surface or frame size changes, then
 * resized or moved by touch gestures and clamped by the limit fields.
 */
package com.peltanix.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.nordavik.Library.callback.IFrameDataListen;
import com.nordavik.Library.util.FastBlurUtil;
import com.nordavik.Library.util.ImageUtils;
import com.peltanix.utils.PathUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 根据接口返回的图片，在canvas上显示，达到实时监控的效果
 */
public class SurfaceMonitor extends SurfaceView implements SurfaceHolder.Callback, IFrameDataListen {

    private Context context=null;
    private  SurfaceHolder holder=null;

    private Canvas canvas=null;
    /**
     * These sizes and rects belong to each SurfaceMonitor instance.
     */
    private float surfaceWidth;//surfaceview的宽度
    private float surfaceHeight;//surfaceview的高度
    private float bitmapWidth=0;//bitmap的宽度
    private float bitmapHeight=0;//bitmap的高度
    private float displayWidth;//实际图片显示宽度
    private float displayHeight;//实际图片显示高度
    private Rect frameRect=new Rect();//截取图片中显示部分的rect
    /**
     * Set when the frame size changes; setBitmapSize refits the frame and clears the flag, so each
     * new size gets exactly one refit.
     */
    private boolean layoutDirty=true;
    private float viewWidth;
    private float viewHeight;
    private float viewRatio;
    private float bitmapRatio;
    private Rect viewRect=new Rect();
    private Rect backgroundRect=new Rect();
    private Bitmap backgroundBitmap=null;
    private float backgroundDisplayWidth;
    private float backgroundDisplayHeight;
    private Bitmap frameBitmap=null;
    private boolean rectChanged=true;//记录surfaceview大小改变的变量
    private int playType=0;
    /**
     * The render loop keeps running while this field is non-null; surfaceDestroyed clears it to
     * end the loop.
     */
    private volatile Thread renderThread=null;
    /**
     * Stays false until the first valid frame arrives, so displayView draws only the background
     * before that.
     */
    private boolean hasFrame=false;
    /**
     * Bounds that clampFrameRect keeps frameRect inside; setLimits changes one axis at a time.
     */
    private float limitLeft;
    private float limitRight;
    private float limitTop;
    private float limitBottom;
    /**
     * The fitted rect and display size from the last updateFrameRect, kept as the reference for
     * re-centring during zoom.
     */
    private float savedLeft;
    private float savedRight;
    private float savedBottom;
    private float savedTop;
    private float savedDisplayHeight;
    private float savedDisplayWidth;
    Lock canvasLock=new ReentrantLock();
    /**
     * A value of 0 means no pinch baseline yet; finger lifts reset it.
     */
    private float lastPinchDistance;
    private float lastTouchX;
    private float lastTouchY;
    private float touchX0;
    private float touchX1;
    private float touchY0;
    private float touchY1;
    /**
     * When false, receiveBitmap drops incoming frames, so the last frame stays on screen.
     */
    private boolean playing=true;

    public SurfaceMonitor(Context context) {
        this(context,null);
    }

    public SurfaceMonitor(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public SurfaceMonitor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        holder=getHolder();
        holder.addCallback(this);
        // A translucent format lets displayView clear to transparent between draws.
        holder.setFormat(PixelFormat.TRANSLUCENT);

    }

    /**
     * 初始化viewrect
     */
    private void updateViewSize() {
        // viewRect always spans the whole surface and is the destination for both the background
        // and the frame.
        float tempWidth=surfaceWidth;
        this.viewWidth=tempWidth;
        float tempHeight=surfaceHeight;
        this.viewHeight=tempHeight;
        viewRect.left=0;
        viewRect.top=0;
        viewRect.right=(int)tempWidth;
        viewRect.bottom=(int)tempHeight;
    }

    /**
     * 初始化背景图rect
     */
    private void updateBackgroundRect() {
        if(backgroundBitmap!=null){
            // In portrait the crop keeps the background's full height and trims its width to the
            // view's aspect. Example: a 1000x600 background in a 1080x1920 view gives a width of
            // 337.5, so the rect runs from 331 to 668 horizontally. In landscape the whole
            // background is stretched to the view.
            if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
                backgroundDisplayWidth=backgroundBitmap.getHeight()*viewWidth/viewHeight;
                backgroundDisplayHeight=backgroundBitmap.getHeight();
            }else{
                backgroundDisplayWidth=backgroundBitmap.getWidth();
                backgroundDisplayHeight=backgroundBitmap.getHeight();
            }
            backgroundRect.left= (int) ((backgroundBitmap.getWidth()-backgroundDisplayWidth)/2);
            backgroundRect.top=(int) ((backgroundBitmap.getHeight()-backgroundDisplayHeight)/2);
            backgroundRect.right=backgroundRect.left+(int)backgroundDisplayWidth;
            backgroundRect.bottom=backgroundRect.top+(int)backgroundDisplayHeight;

        }
    }

    /**
     * 初始化图片大小，决定显示bitmap中的哪部分图片，和视频播放比例
     */
    private void fitToView() {

        viewRatio=viewWidth/viewHeight;
        bitmapRatio=bitmapWidth/bitmapHeight;

        // In portrait the full frame width is shown and the height follows the view's aspect.
        // Example: a 1280x720 frame in a 1080x1920 view gives a display height of about 2275, far
        // taller than the frame.
        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT){
            displayWidth=bitmapWidth;
            displayHeight=displayWidth*viewHeight/viewWidth;
        }else {

            // In landscape the display rect keeps the view's aspect and covers the whole frame
            // along one axis. Example: a 1920x1200 view (ratio 1.6) and a 1280x720 frame (ratio
            // 1.78) give a display of 1280x800.
            if(viewRatio<bitmapRatio){
                displayWidth=bitmapWidth;

                displayHeight=displayWidth/viewRatio;
            }else if(viewRatio>bitmapRatio){
                displayHeight=bitmapHeight;
                displayWidth=displayHeight*viewRatio;
            }else{
                displayWidth=bitmapWidth;
                displayHeight=bitmapHeight;
            }
        }
    }

    /**
     * bitmap初始大小下对应的可见bitmap rect
     */
    private void updateFrameRect() {
        // Centres the display rect on the frame; an 800-tall display over a 720-tall frame gives
        // top -40 and bottom 760. The saved values and the initial limits all equal this fitted
        // rect, so the view starts unzoomed.
        frameRect.left=(int) ((bitmapWidth-displayWidth)/2);
        frameRect.top=(int) ((bitmapHeight-displayHeight)/2);
        frameRect.right=frameRect.left+(int)displayWidth;
        frameRect.bottom=frameRect.top+(int)displayHeight;
        savedDisplayWidth=displayWidth;
        savedDisplayHeight=displayHeight;
	    savedLeft=frameRect.left;
        savedTop=frameRect.top;
        savedRight=frameRect.right;
        savedBottom=frameRect.bottom;
        limitLeft=savedLeft;
        limitTop=savedTop;
        limitRight=savedRight;
        limitBottom=savedBottom;
    }

    /**
     * 监控bitmap大小，如果改变，需要重新设计显示部分的rect
     * @param bitmap
     */
    private void setBitmapSize(Bitmap bitmap){
        // Zero-sized frames are ignored. A change of size discards any zoom or pan by refitting
        // frameRect.
        if(bitmap.getWidth()!=0&&bitmap.getHeight()!=0){
            if(bitmap.getWidth()!=bitmapWidth||bitmap.getHeight()!=bitmapHeight){
                rectChanged=true;
                layoutDirty=true;
                bitmapWidth=bitmap.getWidth();
                bitmapHeight=bitmap.getHeight();

            }

            if(layoutDirty&&bitmapWidth!=0&&bitmapHeight!=0){
                fitToView();
                updateFrameRect();
                layoutDirty=false;
            }
        }
    }

    public void displayView(Bitmap bitmap) {
        // canvasLock keeps two callers from locking the surface canvas at the same time.
        canvasLock.lock();
        try {
            // lockCanvas returns null when no surface is available, and then nothing is drawn.
            canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                if(backgroundBitmap!=null){
                    canvas.drawBitmap(backgroundBitmap, backgroundRect, viewRect, null);
                }
                if (bitmap != null && !bitmap.isRecycled()&&hasFrame) {
                    canvas.drawBitmap(bitmap, frameRect, viewRect, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Posting in finally keeps the surface from staying locked after a drawing exception.
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
        canvasLock.unlock();
    }

    /**
     * Reports rectChanged: true after a resize or a new frame size, and after a pinch that leaves
     * the display at least as large as the frame both ways.
     */
    public boolean getRectSize() {
        return rectChanged;
    }

    /**
     * 根据缩放比例调整显示区域的大小和位置
     * @param scale
     */
    private void setScaleImage(float scale){
        // scale is the previous pinch distance over the current one, so spreading the fingers
        // gives a value below 1 and a smaller source rect, which zooms in. Example: 200/250 = 0.8
        // turns a 1280-wide display into 1024.
        float width=displayWidth*scale;
        float height=displayHeight*scale;
        float ratio=width/height;

        if(context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
            // For play type 36 in portrait, the height is never smaller than the frame, the rect
            // stays vertically centred on the frame, and only the horizontal limits are updated.
            if(playType==36){

                if(width>bitmapWidth){
                    width=bitmapWidth;
                    height=width/ratio;
                }
                if(height<bitmapHeight){
                    height=bitmapHeight;
                    width=ratio*height;
                }

                frameRect.left= (int) (frameRect.left-(width-displayWidth)/2);
                frameRect.right=(int)(frameRect.left+width);
                frameRect.top=(int)(-(height-bitmapHeight)/2);
                frameRect.bottom=(int)(frameRect.top+height);

                setLimits(Const.X_AXIS,0,bitmapWidth);

            }else if(playType==40||playType==37
                    ||playType==38||playType==39){

                // The width is held between a quarter of the frame width and the full width, so
                // zoom ranges from the fitted view up to 4x. The height follows at the same
                // aspect.
                if(width>bitmapWidth){
                    width=bitmapWidth;
                    height=width/ratio;
                }
                if(width<bitmapWidth/4){
                    width=bitmapWidth/4;
                    height=width/ratio;

                }

                frameRect.left= (int) (frameRect.left-(width-displayWidth)/2);
                frameRect.right=(int)(frameRect.left+width);
                frameRect.top=(int) (frameRect.top-(height-displayHeight)/2);
                frameRect.bottom=(int)(frameRect.top+height);
                setLimits(Const.X_AXIS,0,bitmapWidth);
                setLimits(Const.Y_AXIS,0,bitmapHeight);
            }
        }else{
            if(width>bitmapWidth){
                width=bitmapWidth;
                height=width/ratio;
            }
            if(width<bitmapWidth/4){
                width=bitmapWidth/4;
                height=width/ratio;

            }

            // When the fitted display is taller than the frame, vertical zoom re-centres on the
            // saved rect and stays within it; otherwise it grows around the current rect within
            // the frame.
            if (displayHeight > bitmapHeight) {//左右方向不留白
                adjustRectForScale(Const.Y_AXIS, true, width, height);
                setLimits(Const.Y_AXIS, savedTop, savedBottom);
            } else if(displayHeight<=bitmapHeight){
                adjustRectForScale(Const.Y_AXIS,false,width,height);
                setLimits(Const.Y_AXIS,0,bitmapHeight);
            }else if (displayWidth > bitmapWidth) {//上下方向不留白
                adjustRectForScale(Const.X_AXIS, true, width, height);
                setLimits(Const.X_AXIS, savedLeft, savedRight);

            } else if(displayWidth<=bitmapWidth){
                adjustRectForScale(Const.X_AXIS,false,width,height);
                setLimits(Const.X_AXIS,0,bitmapWidth);


            }
        }

        // Clamping comes before the new size is stored, and the next pinch step scales from that
        // stored size.
        clampFrameRect(width,height);
        displayWidth=width;
        displayHeight=height;
    }

    /**
     * Grows or shrinks frameRect around its centre on both axes. On the axis marked inside, the
     * rect is re-centred on the saved rect instead. Example on Y: saved top -40, bottom 760 and
     * saved height 800 with a new height of 640 give top 40 and bottom 680.
     */
    private void adjustRectForScale(int directionType,boolean bitmapDisplayInside,float width,float height) {

        //上下
        if(directionType==Const.X_AXIS){
            frameRect.top= (int) (frameRect.top-(height-displayHeight)/2);
            frameRect.bottom=(int)(frameRect.bottom+(height-displayHeight)/2);
            if(bitmapDisplayInside){
                frameRect.left=(int) (savedLeft-(width-savedDisplayWidth)/2);
                frameRect.right=(int) (savedRight+(width-savedDisplayWidth)/2);
            }else{
                frameRect.left=(int) (frameRect.left-(width-displayWidth)/2);
                frameRect.right=(int)(frameRect.left+width);
            }
        }else if(directionType==Const.Y_AXIS){//左右
            frameRect.left= (int) (frameRect.left-(width-displayWidth)/2);
            frameRect.right=(int)(frameRect.left+width);
            if(bitmapDisplayInside){
                frameRect.top=(int) (savedTop-(height-savedDisplayHeight)/2);
                frameRect.bottom=(int)(savedBottom+(height-savedDisplayHeight)/2);
            }else{
                frameRect.top=(int)(frameRect.top-(height-displayHeight)/2);
                frameRect.bottom=(int)(frameRect.bottom+(height-displayHeight)/2);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Only one render thread is started per surface; a surface created again after destruction
        // starts a fresh one.
        if(renderThread==null){

            //surfaceview刷新图片线程
            renderThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    // The field is read on each pass, so clearing it from another thread ends the
                    // loop after the current draw. An interrupt during sleep is caught and the
                    // loop re-checks the field.
                    while(renderThread!=null){
                        long start=SystemClock.uptimeMillis();
                        displayView(frameBitmap);
                        long end=SystemClock.uptimeMillis();
                        // The target period is 66 ms, about 15 frames per second. The measured
                        // time is elapsed uptime.
                        long spareTime=66-(end-start);
                        if(spareTime>0){
                            try {
                                Thread.sleep(spareTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            renderThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A resize refits frameRect whenever a frame size is known, which discards any zoom or
        // pan.
        surfaceWidth=(float)width;
        surfaceHeight=(float)height;
        updateViewSize();
        updateBackgroundRect();

        if(bitmapWidth!=0&&bitmapHeight!=0){
            fitToView();
            updateFrameRect();

        }
        rectChanged=true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(renderThread!=null){
            Thread thread=renderThread;
            // The field is cleared before the interrupt so the loop exits instead of looping
            // again. The join waits for the last displayView before the bitmaps below are
            // recycled.
            renderThread=null;
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Both bitmaps end up null, so a recreated surface shows only new frames and no background
        // until setSurfaceBackground is called again.
        if(backgroundBitmap!=null&&!backgroundBitmap.isRecycled()){
            backgroundBitmap.recycle();
            backgroundBitmap=null;
        }
        if(frameBitmap!=null&&!frameBitmap.isRecycled()){
            frameBitmap.recycle();
            frameBitmap=null;
        }
        System.gc();
    }

    /**
     * This view only reacts to decoded bitmaps through receiveBitmap; the raw data callback does
     * nothing.
     */
    @Override
    public void receiveData(byte[] bytes, int i, int i1, byte[] bytes1, boolean b, int i2) {

    }

    @Override
    public void receiveBitmap(Bitmap bitmap) {

        // Null or zero-sized bitmaps are ignored, and paused playback drops the frame before any
        // size or layout change.
        if (bitmap != null  && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
            if(!playing){
                return;
            }
            // Sizing comes first so frameRect matches the new frame before the render thread sees
            // it. hasFrame is set last.
            setBitmapSize(bitmap);
            //桥接图片
            frameBitmap=Bitmap.createBitmap(bitmap);
            hasFrame=true;
        }
    }

    @Override
    public void receiveImageInfo(long time, int imageFormat, int width, int height) {

    }

    public void setPlayStatus(boolean playing){
        this.playing=playing;
    }

    /**
     * Returns this for chaining. The type changes how portrait zoom, pan and clamping treat the
     * vertical axis.
     */
    public SurfaceMonitor setPlayType(int type) {
        playType = type;
        return this;
    }

    /**
     * This overload does not recompute backgroundRect, so the crop for this bitmap is set on the
     * next surfaceChanged.
     */
    public SurfaceMonitor setSurfaceBackground(int resId) {
        Bitmap bitmap=BitmapFactory.decodeResource(getResources(),resId);
        backgroundBitmap=Bitmap.createBitmap(FastBlurUtil.fastBlur(context,bitmap));
        return this;
    }

    /**
     * 使用截图作为模糊背景，截图不存在时使用默认资源图
     */
    public SurfaceMonitor setSurfaceBackground(String id,int defaultResId) {
        Bitmap snapshot=ImageUtils.getBitmapFromPath(PathUtil.getSnapshotPath(context,id));
        // A snapshot that fails to load (null) falls back to the given resource. The rect is
        // recomputed right away from the current view size.
        Bitmap bitmap=snapshot==null?BitmapFactory.decodeResource(getResources(),defaultResId):snapshot;
        backgroundBitmap=Bitmap.createBitmap(FastBlurUtil.fastBlur(context,bitmap));
        updateBackgroundRect();
        return this;
    }

    public SurfaceMonitor setSurfaceBackground(String id,int defaultResId,int index) {
        Bitmap snapshot=ImageUtils.getBitmapFromPath(PathUtil.getSnapshotPath(context,id,index));
        Bitmap bitmap=snapshot==null?BitmapFactory.decodeResource(getResources(),defaultResId):snapshot;
        backgroundBitmap=Bitmap.createBitmap(FastBlurUtil.fastBlur(context,bitmap));
        updateBackgroundRect();
        return this;
    }

    //两点间距离
    private float pointDistance(float x1, float y1, float x2, float y2) {
        // Euclidean distance: points (0,0) and (30,40) give 50.
        return (float) Math.sqrt(Math.abs((x1 - x2) * (x1 - x2)) + Math.abs((y1 - y2) * (y1 - y2)));
    }

    private void scrollFrameRect(float xdistance, float ydistance) {
        // Horizontal limits are reset to the full frame width before every move.
        setLimits(Const.X_AXIS, 0, bitmapWidth);
        // Subtracting the finger movement moves the rect opposite to the finger, so the image
        // follows the drag. The distances are screen pixels applied directly to frame coordinates.
        frameRect.left = frameRect.left - (int) xdistance;
        frameRect.right = frameRect.right - (int) xdistance;
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (displayHeight > bitmapHeight) {//左右方向不留白
                setLimits(Const.Y_AXIS, savedTop, savedBottom);
            } else if(displayHeight<=bitmapHeight){
                setLimits(Const.Y_AXIS, 0, bitmapHeight);
            }else if (displayWidth > bitmapWidth) {//上下方向不留白
                setLimits(Const.X_AXIS, savedLeft, savedRight);

            } else if(displayWidth<=bitmapWidth){

                setLimits(Const.X_AXIS,0,bitmapWidth);
            }
            // In landscape, vertical movement applies only when zoomed in beyond the frame's
            // height; in portrait only play types 37 to 40 move vertically.
            if(displayHeight<bitmapHeight){
                frameRect.top = frameRect.top - (int) ydistance;
                frameRect.bottom = frameRect.bottom - (int) ydistance;
            }

        }else{
            if(playType==40||playType==37
                    ||playType==38||playType==39){
                frameRect.top = frameRect.top - (int) ydistance;
                frameRect.bottom = frameRect.bottom - (int) ydistance;
            }

        }

        clampFrameRect(displayWidth,displayHeight);


    }

    /**
     * 移动或缩放时，防止bitmap白边出现到视野中，所设置的frameRect范围极限值
     * @param axisType
     * @param min
     * @param max
     */
    private void setLimits(int axisType,float min,float max){
        if(axisType==Const.X_AXIS){
            limitLeft=min;
            limitRight=max;
        }else if(axisType==Const.Y_AXIS){
            limitTop=min;
            limitBottom=max;
        }
    }

    /**
     * Each edge is pushed back inside its limit while the width or height is kept. Example:
     * limitRight 1280, left 400 and width 1024 give right 1424, which becomes left 256, right
     * 1280. If the size exceeds the limit span, the right or bottom check runs last and wins.
     */
    private void clampFrameRect(float width,float height){
        if(frameRect.left<limitLeft){
            frameRect.left=(int) limitLeft;
            frameRect.right=(int)(limitLeft+width);
        }

        if(frameRect.right>limitRight){
            frameRect.left=(int) (limitRight-width);
            frameRect.right=(int) limitRight;
        }
        // Vertical clamping applies only in landscape, or in portrait for play types 37 to 40,
        // matching where vertical movement is allowed.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(frameRect.top<limitTop){
                frameRect.top=(int)limitTop;
                frameRect.bottom=(int)(limitTop+height);
            }

            if(frameRect.bottom>limitBottom){
                frameRect.top=(int)(limitBottom-height);
                frameRect.bottom=(int)limitBottom;
            }
        }else{
            if(playType==40||playType==37
                    ||playType==38||playType==39){
                if(frameRect.top<limitTop){
                    frameRect.top=(int)limitTop;
                    frameRect.bottom=(int)(limitTop+height);
                }

                if(frameRect.bottom>limitBottom){
                    frameRect.top=(int)(limitBottom-height);
                    frameRect.bottom=(int)limitBottom;
                }
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP||event.getActionMasked() == MotionEvent.ACTION_POINTER_UP||event.getActionMasked() == MotionEvent.ACTION_POINTER_2_UP) {//多点触控手指数量减少到一个
            // Any finger lift clears every baseline, so the next move starts a fresh pinch or drag
            // instead of jumping.
            touchX0 = 0;
            touchX1 = 0;
            touchY0 = 0;
            touchY1 = 0;
            lastPinchDistance =0;
            lastTouchX = 0;
            lastTouchY = 0;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() == 2) {//两点触摸，进行缩放

                touchX0 = event.getX(0);
                touchX1 = event.getX(1);
                touchY0 = event.getY(0);
                touchY1 = event.getY(1);
                float dist = pointDistance(touchX0, touchY0, touchX1,touchY1);
                // The first two-finger move only records the distance; scaling starts with the
                // next one.
                if (lastPinchDistance == 0) {
                    lastPinchDistance = dist;
                    return true;
                }

                setScaleImage(lastPinchDistance / dist);

                // rectChanged becomes true only when the whole frame fits inside the display on
                // both axes.
                if (displayWidth >= bitmapWidth && displayHeight>=bitmapHeight) {
                    rectChanged = true;
                } else {
                    rectChanged = false;
                }
                lastPinchDistance = dist;
            } else if (event.getPointerCount() == 1) {

                // A drag baseline takes two move events, X on the first and Y on the second. A
                // coordinate of exactly 0 counts as unset and restarts the baseline.
                if (lastTouchX == 0) {
                    lastTouchX = event.getX();
                    return true;
                }
                if (lastTouchY == 0) {
                    lastTouchY = event.getY();
                    return true;
                }
                float touchdistanceX = event.getX() - lastTouchX;
                float touchdistanceY = event.getY() - lastTouchY;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                scrollFrameRect(touchdistanceX, touchdistanceY);
            }
        }
        // Returning true for every event keeps the whole gesture coming to this view.
        return true;
    }
    /**
     * Axis selectors shared by setLimits and adjustRectForScale.
     */
    private static class Const {
        private static final int X_AXIS = 1;
        private static final int Y_AXIS = 2;
    }
}

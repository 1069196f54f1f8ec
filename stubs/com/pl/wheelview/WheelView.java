// Stand-in for the WheelView of the small "com.pl.wheelview" picker library (its R is com.pl.whellview.R), which no registry serves.
package com.pl.wheelview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.pl.whellview.R;

import java.util.ArrayList;

/**
 * A vertical wheel of text items. The item at the centre is the selected one. A drag moves the
 * wheel; on release it flings and settles on the nearest item, and isScrolling() is true from the
 * first touch until it has settled.
 */
public class WheelView extends View {

    private final ArrayList<String> items = new ArrayList<String>();
    /** Scroll position in pixels: index * unitHeight puts that item at the centre. */
    private float offset;
    private boolean scrolling;
    private float lastY;
    private VelocityTracker velocityTracker;
    private final Scroller scroller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int minFling;
    private final int maxFling;

    private boolean isCyclic;
    private boolean isEnable = true;
    private int itemNumber = 5;
    private int unitHeight;
    private int lineColor = 0xFFCCCCCC;
    private float lineHeight;
    private int normalTextColor = 0xFF999999;
    private int selectedTextColor = Color.BLACK;
    private float normalTextSize;
    private float selectedTextSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                offset = scroller.getCurrY();
                invalidate();
                handler.postDelayed(this, 16);
            } else {
                offset = normalize(scroller.getFinalY());
                scrolling = false;
                invalidate();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        unitHeight = (int) (40 * density);
        lineHeight = density;
        normalTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
        selectedTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, context.getResources().getDisplayMetrics());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WheelView);
            isCyclic = a.getBoolean(R.styleable.WheelView_isCyclic, isCyclic);
            isEnable = a.getBoolean(R.styleable.WheelView_isEnable, isEnable);
            itemNumber = Math.max(1, a.getInt(R.styleable.WheelView_itemNumber, itemNumber));
            unitHeight = Math.max(1, a.getDimensionPixelSize(R.styleable.WheelView_unitHeight, unitHeight));
            lineColor = a.getColor(R.styleable.WheelView_lineColor, lineColor);
            lineHeight = a.getDimension(R.styleable.WheelView_lineHeight, lineHeight);
            normalTextColor = a.getColor(R.styleable.WheelView_normalTextColor, normalTextColor);
            normalTextSize = a.getDimension(R.styleable.WheelView_normalTextSize, normalTextSize);
            selectedTextColor = a.getColor(R.styleable.WheelView_selectedTextColor, selectedTextColor);
            selectedTextSize = a.getDimension(R.styleable.WheelView_selectedTextSize, selectedTextSize);
            a.recycle();
        }
        scroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(ArrayList<String> data) {
        stopScrolling();
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        offset = normalize(offset);
        requestLayout();
        invalidate();
    }

    /** Puts the item at index in the centre; an index outside the data is ignored. */
    public void setDefault(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        stopScrolling();
        offset = index * unitHeight;
        invalidate();
    }

    /** The index of the item at the centre, or -1 without data. */
    public int getSelected() {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        int index = Math.round(offset / unitHeight);
        if (isCyclic) {
            return ((index % n) + n) % n;
        }
        return Math.max(0, Math.min(n - 1, index));
    }

    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnable || items.isEmpty()) {
            return true;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopScrolling();
                scrolling = true;
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                scrolling = true;
                offset = clamp(offset - (event.getY() - lastY));
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maxFling);
                float vy = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                settle(event.getActionMasked() == MotionEvent.ACTION_UP ? vy : 0);
                break;
        }
        return true;
    }

    /** Flings with the finger's speed (if fast enough), then ends on the nearest item. */
    private void settle(float vy) {
        int start = Math.round(offset);
        int n = items.size();
        int min = isCyclic ? Integer.MIN_VALUE / 2 : 0;
        int max = isCyclic ? Integer.MAX_VALUE / 2 : (n - 1) * unitHeight;
        if (Math.abs(vy) >= minFling) {
            scroller.fling(0, start, 0, (int) -vy, 0, 0, min, max);
            scroller.setFinalY(snap(scroller.getFinalY()));
        } else {
            scroller.startScroll(0, start, 0, snap(start) - start, 200);
        }
        scrolling = true;
        handler.removeCallbacks(step);
        handler.post(step);
    }

    private int snap(int y) {
        return Math.round((float) y / unitHeight) * unitHeight;
    }

    private void stopScrolling() {
        handler.removeCallbacks(step);
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        scrolling = false;
    }

    private float clamp(float y) {
        if (isCyclic) {
            return y;
        }
        return Math.max(0, Math.min((items.size() - 1) * unitHeight, y));
    }

    /** Brings a position back into the range of the data. */
    private float normalize(float y) {
        int n = items.size();
        if (n == 0) {
            return 0;
        }
        if (isCyclic) {
            float total = n * unitHeight;
            return ((y % total) + total) % total;
        }
        return clamp(y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize(unitHeight * itemNumber + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = items.size();
        float centreY = getHeight() / 2f;
        float centreX = getWidth() / 2f;
        paint.setColor(lineColor);
        paint.setStrokeWidth(lineHeight);
        canvas.drawLine(0, centreY - unitHeight / 2f, getWidth(), centreY - unitHeight / 2f, paint);
        canvas.drawLine(0, centreY + unitHeight / 2f, getWidth(), centreY + unitHeight / 2f, paint);
        if (n == 0) {
            return;
        }
        int centre = Math.round(offset / unitHeight);
        int half = itemNumber / 2 + 1;
        for (int i = centre - half; i <= centre + half; i++) {
            int index = i;
            if (isCyclic) {
                index = ((i % n) + n) % n;
            } else if (i < 0 || i >= n) {
                continue;
            }
            boolean selected = i == centre;
            paint.setColor(selected ? selectedTextColor : normalTextColor);
            paint.setTextSize(selected ? selectedTextSize : normalTextSize);
            float y = centreY + (i * unitHeight - offset);
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(items.get(index), centreX, y - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScrolling();
    }
}

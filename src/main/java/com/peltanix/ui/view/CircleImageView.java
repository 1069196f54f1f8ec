/*
 * Draws a colored stroke ring centered on the view, on top of the image, whose radius follows the
 * value pushed in through setAddRadius. onLayout caches the view size and onDraw paints the image
 * first and the ring after it. setSendButtonWidth sets the ring's base offset but does not redraw,
 * so it takes effect at the next radius update.
 */
package com.peltanix.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import io.zendavel.joylite.R;

public class CircleImageView extends ImageView {

    private Context context;

    private int addRadius;

    private Paint strokePaint = new Paint();

    private int viewWidth;
    private int viewHeight;

    private int sendButtonWidth;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    private void drawSoundRing(Canvas canvas) {
        strokePaint.setStrokeWidth(4);
        strokePaint.setStyle(Paint.Style.STROKE);

        int colorId = R.color.circle_sound_color_6;
        // Color bands step by 30: 1 to 30 picks color 1, 31 to 60 color 2, and so on up to 150;
        // zero, negative values and anything above 150 fall through to color 6.
        if (addRadius > 0 && addRadius <= 30)   colorId = R.color.circle_sound_color_1;
        else if (addRadius > 30 && addRadius <= 60)   colorId = R.color.circle_sound_color_2;
        else if (addRadius > 60 && addRadius <= 90)   colorId = R.color.circle_sound_color_3;
        else if (addRadius > 90 && addRadius <= 120)   colorId = R.color.circle_sound_color_4;
        else if (addRadius > 120 && addRadius <= 150)   colorId = R.color.circle_sound_color_5;
        else colorId = R.color.circle_sound_color_6;


        // The getColor overload that takes a theme exists only from API 23 (M), so older devices
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            strokePaint.setColor(context.getResources().getColor(colorId, null));
        } else{
            strokePaint.setColor(context.getResources().getColor(colorId));
        }
        // A zero radius draws a zero-size circle; otherwise the ring sits addRadius pixels beyond
        // half the button width, e.g. addRadius 40 with a 120 px button gives radius 100.
        int extendRld = addRadius == 0 ? 0 : addRadius + sendButtonWidth/2;
        canvas.drawCircle(viewWidth/2,viewHeight/2, extendRld, strokePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSoundRing(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
    }

    /**
     * Invalidating here makes the ring track each new value without the caller redrawing.
     */
    public void setAddRadius(int addRadius) {
        this.addRadius = addRadius;
        invalidate();
    }

    public void setSendButtonWidth(int sendButtonWidth) {
        this.sendButtonWidth = sendButtonWidth;
    }
}

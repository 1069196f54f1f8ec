package com.peltanix.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the snapshot (as its background) with the alarm line drawn over it, from the start point
 * to the end point in view pixels, with an arrow head at the end.
 */
public class CrossLineImageView extends ImageView {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float arrowLength;
    private boolean hasLine;
    private float startX;
    private float startY;
    private float endX;
    private float endY;

    public CrossLineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.RED);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        arrowLength = 12 * density;
    }

    public void setSelectedPoint(float startX, float startY, float endX, float endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        hasLine = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasLine) {
            return;
        }
        canvas.drawLine(startX, startY, endX, endY, linePaint);
        float dx = endX - startX;
        float dy = endY - startY;
        if (dx == 0 && dy == 0) {
            return;
        }
        // Two strokes at 30 degrees either side of the line, pointing back from the end.
        double angle = Math.atan2(dy, dx);
        for (int side = -1; side <= 1; side += 2) {
            double a = angle + Math.PI - side * Math.PI / 6;
            canvas.drawLine(endX, endY, endX + (float) (arrowLength * Math.cos(a)),
                    endY + (float) (arrowLength * Math.sin(a)), linePaint);
        }
    }
}

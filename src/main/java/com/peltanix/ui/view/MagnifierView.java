/*
 * Animates a magnifier icon travelling around a circle of radius 50 centred in the view. Each
 * onDraw moves the progress fraction on by 0.02 and wraps it to 0 once it reaches 1, so one lap
 * takes about 50 frames. The frame ends with invalidate, so the animation redraws for as long as
 * the view is drawn.
 */
package com.peltanix.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import io.zendavel.joylite.R;

public class MagnifierView extends View{

	private float [] position;
	private float [] tangent;
	private Bitmap icon;
    private Matrix matrix;
    private float progress = 0;
    public Paint mPaint;
	public MagnifierView(Context context) {
		super(context);
        initBuffers(context);
	}

	private void initBuffers(Context context) {
        position = new float[2];
        tangent = new float[2];
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bind_magnifier);
        matrix = new Matrix();
        mPaint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        // Moving the origin to the view centre lets the circle be built around 0,0.
        canvas.translate(getWidth()/2,getHeight()/2);
        Path path = new Path();
        path.addCircle(0, 0, 50, Path.Direction.CW);
        PathMeasure measure = new PathMeasure(path, false);

        progress += 0.02;
        if (progress >= 1) progress = 0;

        // getPosTan fills position with the point at that fraction of the circle's circumference.
        measure.getPosTan(measure.getLength() * progress, position, tangent);
        matrix.reset();
        // Shifting by half the icon's size centres the bitmap on the path point rather than
        // hanging it from its top-left corner.
        matrix.postTranslate(position[0]-icon.getWidth()/2, position[1]- icon.getHeight()/2);
        canvas.drawBitmap(icon, matrix, mPaint);

        invalidate(); 
    }
    
    public MagnifierView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
        initBuffers(context);
    }

    public MagnifierView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
        initBuffers(context);
    }
}

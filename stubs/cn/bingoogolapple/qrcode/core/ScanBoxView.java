// Stand-in for the scan-box overlay of the BGAQRCode-Android library (cn.bingoogolapple:bga-qrcode), whose release is not served as a jar.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Draws the frame of the scan box, centred horizontally and topOffset pixels from the top. */
public class ScanBoxView extends View {

    private int rectWidth;
    private int rectHeight;
    private int topOffset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScanBoxView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        rectWidth = (int) (200 * density);
        rectHeight = (int) (200 * density);
        topOffset = (int) (90 * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0xFFFFFFFF);
    }

    public void setRectWidth(int rectWidth) {
        this.rectWidth = rectWidth;
        invalidate();
    }

    public void setRectHeight(int rectHeight) {
        this.rectHeight = rectHeight;
        invalidate();
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = (getWidth() - rectWidth) / 2f;
        canvas.drawRect(left, topOffset, left + rectWidth, topOffset + rectHeight, paint);
    }
}

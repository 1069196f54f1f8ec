/*
 * An EditText that draws a line along its bottom edge in the app's main colour, optionally with
 * short upright ticks at both ends, and that refuses clipboard pastes longer than 80 characters.
 * The constructor reads the tick option and builds the paint. onDraw then uses that paint to draw
 * the line as wide as the view or the measured text, whichever is wider.
 */
package com.peltanix.ui.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.nordavik.Library.util.L;

import io.zendavel.joylite.R;

public class LineEditText extends AppCompatEditText {
    private Paint linePaint;
    private Context context;
    private boolean noEndTicks=false;


    public LineEditText(Context context) {
        this(context, null);
    }

    public LineEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor ends here, which sets context and linePaint for paste handling and
        // onDraw.
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LineEditText);
        if (typedArray != null) {
            // Index 0 is the first attribute in the LineEditText styleable; when it is absent the
            // default false keeps the end ticks on.
            noEndTicks = typedArray.getBoolean(0, false);
        }
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The getColor overload that takes a Theme exists only from API 23, so older releases fall
        // back to the one-argument form.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            linePaint.setColor(getResources().getColor(R.color.main_app_color,null));
        }else {
            linePaint.setColor(getResources().getColor(R.color.main_app_color));
        }

        linePaint.setStrokeWidth(6f);

    }
    public LineEditText(Context context, AttributeSet attrs) {
        // Passing editTextStyle as the default style keeps the normal EditText styling when the
        // view is inflated from XML.
        this(context, attrs, R.attr.editTextStyle);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Only paste is intercepted; every other menu action goes straight to the base class.
        if(id == android.R.id.paste){
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData abc = clipboard.getPrimaryClip();
            if (abc != null) {

                // Only the first clip item is checked, coerced to text. A clip of 81 characters
                // returns false and nothing is inserted, while 80 passes through. An empty
                // clipboard (null clip) is also refused.
                ClipData.Item item = abc.getItemAt(0);
                String str = item.coerceToText(context).toString();
                if(str.length()>80){

                    return false;
                }
            } else {
                return false;
            }
        }
        return super.onTextContextMenuItem(id);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

       int width = getWidth();

        if (getText().toString().length() > 0) {
            float textPaintWidth = getPaint().measureText(getText().toString());
            // Example: with a view width of 300, text measuring 320 and paddings of 10 each, the
            // total is 340, so the line is drawn 340 long.
            int totalTextWidth = Math.round(textPaintWidth + getPaddingLeft()) + getPaddingRight();

            width = totalTextWidth > width ? totalTextWidth : width;

            L.i("LineEditText","textPaintWidth = "+textPaintWidth);
        }

        if (!noEndTicks) {
            // Each tick is 10 pixels tall and rises from the bottom edge, one at x 0 and one at
            // the line's end.
            canvas.drawLine(0, getHeight() - 10, 0, getHeight(), linePaint);
            canvas.drawLine(width, getHeight(), width, getHeight() - 10, linePaint);
        }
        canvas.drawLine(0, getHeight(), width, getHeight(), linePaint);

        L.i("LineEditText","Width = "+width);
    }

}

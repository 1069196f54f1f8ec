/*
 * Draws one month as a 6-by-7 grid of day numbers, lets the user pick a current or past day by
 * tapping, and moves between months with onLeftClick and onRightClick. onDraw recomputes cell
 * sizes, fills dayNumbers with each day's row and column, and paints rings, event dots and
 * coloured numbers; onDayTapped reads that same grid to map a touch to a day, so taps rely on a
 * prior draw. The selected year, 0-based month and day live in the mSel fields, while the last
 * tapped date is also saved in default shared preferences under "selectedDate" and read back at
 * construction and on every draw. Optional TextViews receive month and week labels during drawing,
 * and a DateClick listener is told after each accepted tap.
 */
package com.peltanix.ui.dataPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MonthDateView extends View {
    /**
     * Row is the week line (0 to 5), column the position in the week (0 to 6); 0 marks an empty
     * cell. Rebuilt on each onDraw and read by onDayTapped.
     */
    private int[][] dayNumbers;
    private int mSelYear;
    /**
     * 0-based, as Calendar.MONTH, so 0 is January.
     */
    private int mSelMonth;
    private int mSelDay;
    private int mDayWidth;
    private int mDayHeight;
    private int dayColor = Color.parseColor("#FF000000");
    private int futureDayColor = Color.parseColor("#FF7A7A7A");
    private int todayColor = Color.parseColor("#FFFF0000");
    private int selectColor = Color.parseColor("#FFFF0000");
    private int daySize = 18;
    /**
     * Shared by drawDayMark and drawCircleAt; each sets it just before drawing, so its value
     * depends on the last draw call.
     */
    private int circleRadius = 0;
    private int downX = 0;
    private int downY = 0;
    private Paint textPaint;
    private Paint circlePaint;
    private int curYear;
    private int curMonth;
    private int curDay;
    private Context context;
    private DateClick dateClickListener;
    private TextView monthTextView;
    private TextView weekTextView;
    private DisplayMetrics displayMetrics;
    private List<Integer> daysWithEvents;
    private int selectedWeek;

    public MonthDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        displayMetrics = getResources().getDisplayMetrics();
        Calendar c = Calendar.getInstance();
        textPaint = new Paint();
        circlePaint = new Paint();
        curYear = c.get(Calendar.YEAR);
        curMonth = c.get(Calendar.MONTH);
        curDay = c.get(Calendar.DATE);
        
        // Must run after the cur fields are set, since the preference default is built from them.
        loadSelectedDate();
    }

    private void drawDayMark(int week, int day, int i, int flags, Paint cPaint,
            Canvas canvas) {
        
        // i is the day number, matched against the event list by value after autoboxing; days not
        // in the list get no dot.
        if (!daysWithEvents.contains(i))
            return ;
        
        String str_day = String.valueOf(dayNumbers[week][day]);
        Rect bound = new Rect();
        textPaint.getTextBounds(str_day, 0, str_day.length(), bound);
        int tspWidth = bound.width();
        int tspHeight = bound.height();
        int spaceWidth = (mDayWidth - tspWidth) / 2;
        // Places an 8-pixel dot up and to the right of the number: x moves one text width past the
        // text's centred start, and y sits 8 pixels above the centred text's top edge.
        int x = day * mDayWidth + tspWidth + spaceWidth + 8;
        int y = week * mDayHeight + (mDayHeight - tspHeight) / 2 - 8;
        cPaint.setColor(flags);
        setmCircleRadius(8);
        canvas.drawCircle(x, y, circleRadius, cPaint);
    }

    
    
    private String selectedDateKey;
    // Stored as "year-month-day"
    private void loadSelectedDate() {
        // Today's values serve as default when no tap has been stored yet; the middle part has one
        // subtracted before it becomes the selected month.
        selectedDateKey  = PreferenceManager.getDefaultSharedPreferences(context).getString("selectedDate", curYear + "-" +  curMonth + "-" +  curDay);
        String[] split = selectedDateKey.split("-");
        setSelectedDate(Integer.parseInt(split[0]), Integer.parseInt(split[1])-1, Integer.parseInt(split[2]));
    }
    
    public int getCurDay() {
        return curDay;
    }

    public int getCurMonth() {
        return curMonth;
    }

    public int getCurYear() {
        return curYear;
    }

    

    public int getmSelDay() {
        return mSelDay;
    }

    public int getmSelMonth() {
        return mSelMonth;
    }

    public int getmSelYear() {
        return mSelYear;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateCellSize();
        // Shadows the field and is reread every frame, so the stroked ring follows the most
        // recently persisted tap; the empty default matches no key, so no ring is drawn.
        String selectedDateKey = PreferenceManager.getDefaultSharedPreferences(context).getString("selectedDate", "");
        dayNumbers = new int[6][7];
        textPaint.setTextSize(daySize * displayMetrics.scaledDensity);

        int monthDay = DateUtils.getMonthDays(mSelYear, mSelMonth);//number of days in the selected month
        int currentMonthFirstDayWeek = DateUtils.getFirstDayWeek(mSelYear, mSelMonth);

        for (int i = 0; i < monthDay; i++) {
            String date = "" + (i + 1);
            int xpos;
            int ypos;
            int week;
            // Converts the day index to a grid slot: if getFirstDayWeek returns 3, day 1 gives j =
            // 2 (row 0, column 2) and day 6 gives j = 7 (row 1, column 0).
            int j = i + currentMonthFirstDayWeek - 1;
            int day = j % 7;
            week = j / 7;
            dayNumbers[week][day] = i + 1;
            xpos = (int) ((mDayWidth * day) + (mDayWidth - textPaint.measureText(date)) / 2);
            // Centres the text vertically: ascent is negative, so subtracting half of ascent plus
            // descent puts the glyphs' middle on the cell's middle.
            ypos = (int) ((mDayHeight * week) + mDayHeight / 2 - (textPaint.ascent() + textPaint.descent()) / 2);


            boolean isSelected = (date.equals("" + mSelDay) ? true : false);

            // A filled circle appears only when the selected day is also today; otherwise a
            // stroked ring marks the day whose key equals the stored preference. Both record the
            // 1-based row for the week label.
            if (isSelected && curYear == mSelYear && curMonth == mSelMonth && curDay == mSelDay) {
                circlePaint.setStyle(Paint.Style.FILL);
                drawCircleAt(week, day, selectColor, circlePaint, canvas);
                selectedWeek = week + 1; 
            } else {
                if ((mSelYear+"-" + mSelMonth + "-" + date).equals(selectedDateKey)) {
                    circlePaint.setStyle(Paint.Style.STROKE);
                    circlePaint.setStrokeWidth(2f);
                    drawCircleAt(week, day, selectColor, circlePaint, canvas);
                    selectedWeek = week + 1; 
                }  
            }

            if (daysWithEvents != null && daysWithEvents.size() > 0) {
                circlePaint.setStyle(Paint.Style.FILL);
                drawDayMark(week, day, dayNumbers[week][day], Color.RED, circlePaint, canvas);
            }

            if (date.equals("" + mSelDay)) {
                textPaint.setColor(dayColor);
            } else if (date.equals("" + curDay) && curDay != mSelDay && curMonth == mSelMonth) {
                textPaint.setColor(todayColor);
            } else {
                textPaint.setColor(dayColor);
            }
            
            //no future
            if (curYear == mSelYear && curMonth==mSelMonth&& (i+1) > curDay ) {
                // Applied after the other colour choices, so days later than today in the current
                // month show grey even when selected.
                textPaint.setColor(futureDayColor);
            }
            
            canvas.drawText(date, xpos, ypos, textPaint);
            // Labels are refreshed inside the loop; the month shows as year-MM via
            // formatTwoDigits, e.g. 2024-03 for mSelMonth 2.
            if (monthTextView != null)
                monthTextView.setText(mSelYear + "-" + formatTwoDigits(mSelMonth));
            // selectedWeek keeps its value from an earlier draw if no day in this month was
            // circled.
            if (weekTextView != null)
                weekTextView.setText("\u7b2c" + selectedWeek + "\u5468");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = (int) event.getX();
            downY = (int) event.getY();
            break;
        case MotionEvent.ACTION_UP:
            int upX = (int) event.getX();
            int upY = (int) event.getY();
            // A touch counts as a tap only if it moved under 10 pixels on each axis; the midpoint
            // of the down and up positions picks the cell.
            if (Math.abs(upX - downX) < 10 && Math.abs(upY - downY) < 10) {
                // Calling performClick lets any OnClickListener and accessibility click handling
                // run before onDayTapped does its own work.
                performClick();
                onDayTapped((upX + downX) / 2,(upY + downY) / 2);
            }
            break;
        }
        // Returning true for ACTION_DOWN is what makes Android deliver the later ACTION_UP to this
        // view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Left shift
     */
    public void onLeftClick() {
        // Keeps the day valid in the previous month: January goes to December of the previous year
        // with the same day; from March a day above 28 becomes February's length; from February,
        // April, June, September or November the previous month has 31 days, so the day stays;
        // from any other month the last day snaps to the previous month's last day, e.g. May 31 to
        // April 30, while other days stay.
        int newYear = mSelYear;
        int newMonth = mSelMonth;
        int newDay = mSelDay;
        if (mSelMonth == 0) {
            newYear = mSelYear - 1;
            newMonth = 11;
        } else {
            if (mSelMonth == 2) {//coming back to Feb, check special day
                if (mSelDay > 28) {                    
                    newDay = DateUtils.getMonthDays(newYear, newMonth - 1);
                }
                newMonth = mSelMonth - 1;
            } else if (mSelMonth == 1 || mSelMonth == 3 || mSelMonth == 5
                    || mSelMonth == 8 || mSelMonth == 10) {
                newMonth = mSelMonth - 1;
                newDay = mSelDay;
            } else {
                if (DateUtils.getMonthDays(mSelYear, mSelMonth) == mSelDay) {
                    newMonth = mSelMonth - 1;
                    newDay = DateUtils.getMonthDays(mSelYear, newMonth);
                } else {
                    newMonth = mSelMonth - 1;
                }
            }
        }
        setSelectedDate(newYear, newMonth, newDay);
        // Only the in-memory selection changes; the stored preference is not written and no
        // future-date check is made here.
        invalidate();
    }

    /**
     * Right shift
     */
    public void onRightClick() {
        // December goes to January of the next year with the same day; from January a day above 28
        // becomes February's length in that year; from February, April, June, September or
        // November the next month has 31 days, so the day stays; from any other month the last day
        // snaps to the next month's last day, e.g. March 31 to April 30 or July 31 to August 31.
        int newYear = mSelYear;
        int newMonth = mSelMonth;
        int newDay = mSelDay;
        if (mSelMonth == 11) {
            newYear = mSelYear + 1;
            newMonth = 0;
        } else {
            if (mSelMonth == 0) {
                newMonth = mSelMonth + 1;
                if (mSelDay > 28) {
                    newDay = DateUtils.getMonthDays(newYear, newMonth);
                }
            } else if (mSelMonth == 1 || mSelMonth == 3 || mSelMonth == 5
                    || mSelMonth == 8 || mSelMonth == 10) {
                newMonth = mSelMonth + 1;
                newDay = mSelDay;
            } else {
                if (DateUtils.getMonthDays(mSelYear, mSelMonth) == mSelDay) {
                    newMonth = mSelMonth + 1;
                    newDay = DateUtils.getMonthDays(mSelYear, newMonth);
                } else {
                    newMonth = mSelMonth + 1;
                }
            }
        }
        setSelectedDate(newYear, newMonth, newDay);
        invalidate();
    }

    /**
     * Set colour
     */
    public void setmCurrentColor(int mCurrentColor) {
        this.todayColor = mCurrentColor;
    }

    public void setmDayColor(int mDayColor) {
        this.dayColor = mDayColor;
    }

    public void setmSelectDayColor(int mSelectDayColor) {
        this.selectColor = mSelectDayColor;
    }

    public void setmSelectBGColor(int mSelectBGColor) {
        // This and setmSelectDayColor write the same field, so whichever is called last sets the
        // colour of both the filled circle and the ring.
        this.selectColor = mSelectBGColor;
    }

    public void setmCircleColor(int mCircleColor) {
    }

    public void setDateClick(DateClick dateClick) {
        this.dateClickListener = dateClick;
    }

    /**
     * Set circle size
     */
    public void setmCircleRadius(int mCircleRadius) {
        this.circleRadius = mCircleRadius;
    }

    /**
     * Set font size
     */
    public void setmDaySize(int mDaySize) {
        this.daySize = mDaySize;
    }

    /**
     * Set the days that have events
     */
    public void setDaysHasThingList(List<Integer> daysWithEvents) {
        // Holds the caller's list itself, with day numbers of the shown month; later changes to
        // that list appear on the next draw.
        this.daysWithEvents = daysWithEvents;
    }

    /**
     * Call back method
     */
    public interface DateClick {
        public void onClickOnDate();
    }

    /**
     * Draw the circle in layout
     */
    private void drawCircleAt(int week, int day, int color, Paint paint,
            Canvas canvas) {
        int xpos = day * mDayWidth;
        int ypos = week * mDayHeight;
        paint.setColor(color);
        // Math.abs(mDayWidth + xpos - xpos) reduces to mDayWidth, so this is the cell's horizontal
        // centre.
        int centerX = xpos + Math.abs(mDayWidth + xpos - xpos) / 2;
        int centerY = ypos + Math.abs(mDayHeight + ypos - ypos) / 2;
        // Radius is half the shorter cell side: a 100 by 80 cell gives 40, so the circle fits
        // inside the cell.
        if (mDayWidth >= mDayHeight) {
            setmCircleRadius(mDayHeight/2);
        } else {
            //divide by 2 because we just want radius
            setmCircleRadius(mDayWidth/2);
        }
        canvas.drawCircle(centerX, centerY, circleRadius, paint);
    }

    /**
     * Needed to update cell size 
     */
    private void updateCellSize() {
        // Integer division, so a 700 by 485 view gives 100 by 80 cells and the leftover pixels at
        // the bottom belong to no cell.
        int rawDayWidth = getWidth() / 7;
        int rawDayHeight = getHeight() / 6;
        mDayWidth = rawDayWidth;
        mDayHeight = rawDayHeight;
    }

    private void setSelectedDate(int selectedYear, int selectedMonth,int selectedDay) {
        mSelYear = selectedYear;
        mSelMonth = selectedMonth;
        mSelDay = selectedDay;
    }

    /**
     * Handle click date key
     */
    private void onDayTapped(int x, int y) {
        // Clamps to the grid so a touch on the last pixel row or column, e.g. y = 480 with
        // 80-pixel rows, maps to row 5 instead of index 6.
        int row = Math.min(y / mDayHeight, 5);
        int column = Math.min(x / mDayWidth, 6);
        
        // Cells left at 0 are padding before day 1 or after the last day; the following check then
        // rejects days after today, building both dates with month plus one for the yyyy-MM-dd
        // pattern.
        if (dayNumbers[row][column] <= 0)
            return ;
        //disable future day
        if (!isNotEarlier(curYear+"-"+(curMonth+1)+"-"+curDay, mSelYear + "-" +  (mSelMonth+1) + "-" + dayNumbers[row][column]))
            return;
        
        setSelectedDate(mSelYear, mSelMonth, dayNumbers[row][column]);

        // Persists the key with the 0-based month, the same form onDraw compares against to draw
        // the ring.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("selectedDate", mSelYear + "-" +  mSelMonth + "-" + dayNumbers[row][column]).apply();
        invalidate();
        if (this.dateClickListener != null) {
            this.dateClickListener.onClickOnDate();
        }
    }
    
    
    // True if the first date is not before the second one
    private boolean isNotEarlier(String first, String second){
        // Returns false when either string fails to parse, and true when both dates are equal, so
        // today itself is selectable.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        Date dt1 = null;
        Date dt2 = null;
        try {
            dt1 = sdf.parse(first); 
            dt2 = sdf.parse(second);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (dt1 != null && dt2 != null) {
            if(dt1.getTime()<dt2.getTime()){
                return false;
            }else{
                return true;
            }
        }else{
        return false;
        }
    
    }

    /**
     * Change layout to today
     */
    public void setTodayToView() {
        // Moves the view back to today in memory only; the stored selection key is left as it was.
        setSelectedDate(curYear, curMonth, curDay);
        invalidate();
    }

    public void setTextView(TextView mTextView,TextView weekTextView) {
        this.monthTextView = mTextView;
        this.weekTextView = weekTextView;
        // Redraws because the labels are only filled during onDraw.
        invalidate();
    }

    /**
     * Turns a 0-based month into a two-digit month number
     */
    private String formatTwoDigits(int digit) {
        String strDigit;
        // Shifts the 0-based month to calendar numbering and pads it: 0 gives 01, 11 gives 12.
        digit += 1;
        if (digit > 9) {
            strDigit = digit + "";
        } else {
            strDigit = "0" + digit;
        }
        return strDigit;
    }
}

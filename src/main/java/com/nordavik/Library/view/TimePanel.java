/*
 * Draws a horizontal ruler for one day and lets the user drag it to pick a minute. Each minute
 * gets a tick spaced pixelsPerMinute apart, with longer ticks every ten minutes and on the hour,
 * and start and end minutes are marked with coloured lines. Drags arrive from the ImageView passed
 * to intentParameter, so that method must run first. The drag moves this view with setX, and the
 * minute lying under the parent's horizontal centre becomes the selection. A background thread
 * waits until touches have stopped for over a second, then posts the selection to the handler as
 * "time@minutes@millis".
 */
package com.nordavik.Library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavik.Library.util.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class TimePanel extends View implements View.OnTouchListener
{
	private int panelWidth; /* 父view的宽度 */
	private int panelHeight; /* 控件自身的高度 */
	private int totalWidth = 0; /* 控件宽度 */
	private int pixelsPerMinute = 0; /* 每分钟占的长度 */
	/**
	 * Minute-of-day values. drawPanelLines compares them against the running tick index, so a
	 * value outside the drawn range never shows.
	 */
	private List<Integer> startMinutes = new ArrayList<Integer>();
	private List<Integer> endMinutes = new ArrayList<Integer>();
	private int textColor = 0xffffffff;
	private int tickColor = 0x66ffffff;
	private int startColor = 0x590251de;
	private int endColor = 0xffff0000;
	private String timeZoneId;
	/**
	 * Built as year-month-day without zero padding, from the first timestamp given to
	 * setTimeMillisList. SimpleDateFormat parsing accepts single-digit fields, so date2TimeMillis
	 * still reads it.
	 */
	private String dateText = "";
	private boolean dateInitialized = false;
	private ImageView imageView;
	private Handler handler;
	private TextView textLabel;
	private Context context;
	private int messageWhat;
	private OnActionListen actionListener;
	private float lastX;
	private float currentX;
	private long lastTouchTime = 0;
	private Thread watcherThread;
	private String timeText; /* 时间文本 */
	private long selectedMillis; /* 时间毫秒 */
	private int selectedMinutes; /* 时间分钟 */

	public interface OnActionListen
	{
		void onMoving();
	}

	public TimePanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Parses in timeZoneId when one is set, otherwise in the default zone. On any parse failure it
	 * prints the trace and returns 0.
	 */
	public long date2TimeMillis(String str)
	{
		long timeMillis = 0;
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// set TimeZone
		if (this.timeZoneId != null)
			format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		try
		{
			timeMillis = format.parse(str).getTime();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return timeMillis;
	}

	/**
	 * Keeps only the hour, so 90 gives "01:00" and 1380 gives "23:00". A hour value of three or
	 * more digits yields "".
	 */
	public String int2TimeStr(int minutes)
	{
		String s1 = String.valueOf(minutes / 60);
		if (s1.length() == 1)
		{
			return "0" + s1 + ":00";
		}
		else if (s1.length() == 2)
		{
			return s1 + ":00";
		}
		return "";
	}

	public void intentParameter(int panelWidth, int totalWidth,
			int pixelsPerMinute, ImageView imageView)
	{
		this.panelWidth = panelWidth;
		this.totalWidth = totalWidth;
		this.pixelsPerMinute = pixelsPerMinute;
		this.imageView = imageView;
		// The listener goes on the ImageView, not on this view, so dragging does nothing until
		// this call has run.
		this.imageView.setOnTouchListener(this);
	}

	/**
	 * Minutes are zero-padded on both parts, so 605 gives "10:05:00".
	 */
	public String minutes2Time(int minutes)
	{
		String s1 = String.valueOf(minutes % 60);
		String s2 = String.valueOf(minutes / 60);
		if (Integer.parseInt(s2) < 10)
		{
			s2 = "0" + s2;
		}
		if (Integer.parseInt(s1) < 10)
		{
			s1 = "0" + s1;
		}
		String time = s2 + ":" + s1 + ":00";

		return time;
	}

	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.save();
		drawPanelLines(canvas);
		canvas.restore();
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		int w = this.getWidth();
		int h = this.getHeight();
		// Every line length in drawPanelLines derives from this height, so nothing is sized
		// correctly before the first layout.
		panelHeight = h;
		super.onLayout(changed, left, top, right, bottom);
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		this.lastTouchTime = System.currentTimeMillis();
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// A new drag drops any queued result of an earlier one before the label is shown
			// again.
			lastX = event.getX();
			// 滑动
			if (handler != null)
				handler.removeMessages(messageWhat);
			if (textLabel != null)
			{
				textLabel.setText("");
				textLabel.setVisibility(View.VISIBLE);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 滑动
			if (handler != null)
				handler.removeMessages(messageWhat);
			currentX = event.getX();
			moveBy(currentX - lastX);
			// The parent's centre maps to content x = panelWidth/2 - getX(). With panelWidth 1080,
			// getX -3060 and 6 px per minute, this gives (3060 + 540) / 6 = 600, which is 10:00.
			selectedMinutes = Math.round((-(int) this.getX() + panelWidth / 2)
					/ (1.0f * pixelsPerMinute));
			updateLabel(selectedMinutes);
			lastX = currentX;
			// Only one watcher runs at a time. It clears itself after sending, so the next move
			// after that starts a new one.
			if (watcherThread == null)
				startDelayedSend();
			if (actionListener != null)
				actionListener.onMoving();
			break;
		case MotionEvent.ACTION_UP:
			lastX = 0;
			currentX = 0;
			// ACTION_UP also refreshes lastTouchTime, so these fields are set before the watcher's
			// one-second wait runs out.
			timeText = minutes2Time(selectedMinutes);
			selectedMillis = date2TimeMillis(dateText + " " + timeText);
			break;
		}
		return true;
	}

	public void setColor(int textColor, int tickColor, int colorStart)
	{
		this.textColor = textColor;
		this.tickColor = tickColor;
		this.startColor = colorStart;
	}

	public void setHandler(Handler handler, int messageWhat)
	{
		this.handler = handler;
		this.messageWhat = messageWhat;
	}

	public void setOnActionListen(final OnActionListen listener)
	{
		actionListener = listener;
	}

	public void setTextLabel(TextView textView)
	{
		this.textLabel = textView;
	}

	public void setTimeMillisList(List<Long> startData, List<Long> endData,
			String timeZoneId)
	{
		this.timeZoneId = timeZoneId;
		// Resetting the flag makes dateText come from the first element of startData, or from
		// endData if startData is empty.
		dateInitialized = false;
		this.startMinutes = timeMillis2MinutesList(startData);
		this.endMinutes = timeMillis2MinutesList(endData);
		invalidate();
	}

	public int timeMillis2Minutes(long timeMillis)
	{
		int minutes = 0;
		Calendar calendar;
		if (this.timeZoneId != null)
			calendar = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
		else
			calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);
		// Seconds are dropped, so 14:35:59 gives 875.
		minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60
				+ calendar.get(Calendar.MINUTE);
		return minutes;
	}

	public List<Integer> timeMillis2MinutesList(List<Long> timeMillisList)
	{
		Calendar calendar;
		// One Calendar is reused for every element, and each one gets its own minute-of-day value.
		if (this.timeZoneId != null)
			calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
		else
			calendar = Calendar.getInstance();
		List<Integer> minuteList = new ArrayList<Integer>();
		minuteList.clear();
		for (long timeMillis : timeMillisList)
		{
			calendar.setTimeInMillis(timeMillis);
			if (!this.dateInitialized)
			{
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int month = calendar.get(Calendar.MONTH) + 1;
				int year = calendar.get(Calendar.YEAR);
				this.dateText = year + "-" + month + "-" + day;
				this.dateInitialized = true;
			}
			minuteList.add(calendar.get(Calendar.HOUR_OF_DAY) * 60
					+ calendar.get(Calendar.MINUTE));
		}
		return minuteList;
	}

	public void toTargetPosition(int minutes)
	{
		// Inverse of the selection formula in onTouch. Minute 600 with panelWidth 1080 and 6 px
		// per minute gives 540 - 3600 = -3060.
		int target = panelWidth / 2 - minutes * pixelsPerMinute;
		this.animate().setDuration(700).translationX(target);
		if (textLabel != null)
		{
			textLabel.setText("");
			textLabel.setVisibility(View.GONE);
		}
	}

	private void drawEndLine(int x, int startY, int stopY, Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(endColor);
		paint.setStrokeWidth(1);
		canvas.drawLine(x, startY, x, stopY, paint);
	}

	private void drawPanelLines(Canvas canvas)
	{
		Log.i("WL","drawPanelLine start");
		int lineHeight = 0;
		int startYPos = 0;
		int stopYPos = panelHeight;
		int xPos1 = 0;
		int xPos2 = 0;
		// The loop advances pixelsPerMinute per tick until totalWidth is reached. Each tick is
		// split into a top and a bottom segment with the middle left clear. With a height of 210,
		// the segments are 70 on the hour, 42 every ten minutes and 30 otherwise.
		for (int minutePos = 0; xPos1 < totalWidth; minutePos++)
		{
			lineHeight = panelHeight / 7; // 分线长度
			int minute = minutePos % 60;
			if (minute == 0)
			{
				lineHeight = panelHeight / 3; // 整点线长度
			}
			else if (minute % 10 == 0)
			{
				lineHeight = panelHeight / 5; // 10分线长度
			}
			startYPos = 0 + lineHeight; // 线条顶部y坐标
			stopYPos = panelHeight - lineHeight; // 线条底部y坐标
			// 遍历list判断当前为开始分钟
			int m = startMinutes.indexOf(minutePos);
			// indexOf returns -1 when the minute is absent. Start and end lines are drawn before
			// the tick, so the tick and label paint over them.
			if (m > -1 && m < startMinutes.size())
			{
				drawStartLine(xPos1, 0, panelHeight, canvas);
			}
			// 遍历list判断当前为结束分钟
			int n = endMinutes.indexOf(minutePos);
			if (n > -1 && n < endMinutes.size())
			{
				drawEndLine(xPos1, 0, panelHeight, canvas);
			}
			drawTickLine(xPos1, 0, startYPos, stopYPos, panelHeight, canvas);
			if (minute == 0)
				drawLabel(xPos1, startYPos, int2TimeStr(minutePos), canvas);
			xPos2 = pixelsPerMinute;// 分线间隔
			xPos1 = xPos1 + xPos2;
		}
		Log.i("WL","drawPanelLine stop");
	}

	private void drawStartLine(int x, int startY, int stopY, Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(startColor);
		paint.setStrokeWidth(pixelsPerMinute);
		// A stroke as wide as one minute, centred half a minute right of x, fills the band from x
		// to the next tick.
		canvas.drawLine(x + pixelsPerMinute / 2, startY, x + pixelsPerMinute
				/ 2, stopY, paint);
	}

	private void drawTickLine(int x, int startY1, int stopY1, int startY2,
			int stopY2, Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(tickColor);
		paint.setStrokeWidth(1);
		int fontSize = (ScreenUtils.sp2px(context,
				10));
		paint.setTextSize(fontSize);
		canvas.drawLine(x, startY1, x, stopY1, paint);
		canvas.drawLine(x, startY2, x, stopY2, paint);
	}

	private void drawLabel(int x, int y, String text, Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(textColor);
		int fontSize = (ScreenUtils.sp2px(context,
				10));
		paint.setTextSize(fontSize);
		// The label sits 5 px right of the hour tick, with its baseline at the bottom of the upper
		// segment.
		canvas.drawText(text, x + 5, y, paint);
	}

	private void startDelayedSend()
	{
		// Polls every 600 ms. The message therefore goes out roughly 1000 to 1600 ms after the
		// last touch event.
		watcherThread = new Thread(new Runnable()
		{
			public void run()
			{
				while (watcherThread != null)
				{
					long currentTime = System.currentTimeMillis();
					try
					{
						if ((currentTime - lastTouchTime) > 1000)
						{
							if (handler != null)
							{
								Message msg = handler.obtainMessage();
								msg.what = messageWhat;
								msg.obj = timeText + "@" + selectedMinutes + "@"
										+ selectedMillis;
								handler.sendMessage(msg);
							}
							watcherThread = null;
							break;
						}
						else
						{
							Thread.sleep(600);
						}
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		watcherThread.start();
	}

	private void moveBy(float incrementInPixels)
	{
		// The clamp keeps minute 0 able to reach the centre at most, and minute totalWidth/ppm - 1
		// at least. For example, 8640 / 6 - 1 = 1439. setX is called only when the whole-pixel
		// position changes.
		int max = panelWidth / 2;
		int x1 = (int) this.getX();
		int x = (int) (this.getX() + incrementInPixels);
		if (x > max)
			x = max;
		if (x < (max - totalWidth) + pixelsPerMinute)
			x = (max - totalWidth) + pixelsPerMinute;
		if (x != x1)
			this.setX(x);
	}

	private void updateLabel(int minutePos)
	{
		if (textLabel != null)
		{
			int h = minutePos/60;
			int minute = minutePos%60;
			// Zero-padded hours and minutes, so 605 shows "10:05".
			String label = String.format("%02d:%02d", h,minute);
			textLabel.setText(label);
		}
	}
}

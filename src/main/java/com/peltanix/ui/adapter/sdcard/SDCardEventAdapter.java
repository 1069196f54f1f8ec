/*
 * Backs a list of days of SD card recordings, one row per SDayRecordInfo showing its date and its
 * clip count. Rows are reused through a view holder, and new rows are resized to a 16:9 box after
 * their first layout, writing shared size fields. setSDCardDayList swaps in the data. getStrDate
 * maps a yyyy-MM-dd date near the current time to a localized today, yesterday or
 * day-before-yesterday label.
 */
package com.peltanix.ui.adapter.sdcard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordavik.Library.model.SDayRecordInfo;

import io.zendavel.joylite.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 录像类型,天 adapter
 *
 */

public class SDCardEventAdapter extends BaseAdapter {
    /**
     * Shared by all rows and overwritten by each new row's layout listener.
     */
    private int itemHeight;
    private int itemWidth;
    private int parentWidth;
    /*** 监听器 */
    private View.OnClickListener onClickListener;
    /*** 上下文对象 */
    private Context context;
    /** 录像天列表*/
    private List<SDayRecordInfo> dayRecordList = new ArrayList<>();

    /**
     * The list starts empty, so getCount returns 0 until setSDCardDayList is called.
     */
    public SDCardEventAdapter(Context context, View.OnClickListener onClickListener) {
    this.context = context;
    this.onClickListener=onClickListener;

}
    @Override
    public int getCount() {
    return dayRecordList.size();
}

    @Override
    public Object getItem(int position) {
    return dayRecordList.get(position);
}

    @Override
    public long getItemId(int position) {
    return position;
}

    /**
     * Builds the dates for now, now minus 86400 seconds and now minus 172800 seconds in the
     * device's default time zone and compares the input to each; a date two days back becomes the
     * before-yesterday label, and anything else is returned unchanged. A null input throws.
     */
    public String getStrDate(String strDate) {
        long timestampNow = System.currentTimeMillis() / 1000;
        long timestampYeserday = timestampNow-(3600*24);
        long timestampDayBeforeYeserday = timestampNow-(3600*24*2);
        // The seconds value is turned into a string here only to be parsed back to an int in
        // formatTimestamp.
        String strDateNow = formatTimestamp(timestampNow+"");
        String strDateYesterday= formatTimestamp(timestampYeserday+"");
        String strDateDayBeferYesterday= formatTimestamp(timestampDayBeforeYeserday+"");
        if (strDate.equals(strDateNow)) {
            strDate=context.getString(R.string.list_today);
        } else if (strDate.equals(strDateYesterday)) {
            strDate=context.getString(R.string.list_yesterday);
        } else if (strDate.equals(strDateDayBeferYesterday)) {
            strDate=context.getString(R.string.list_before_yesterday);
        }
        return strDate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    SDCardEventViewHolder holder;
    View view;
    if (convertView == null) {
        holder = new SDCardEventViewHolder();
        view = inflateItemView(holder, parent);
        view.setTag(holder);
    } else {
        holder = (SDCardEventViewHolder) convertView.getTag();
        view = convertView;
    }
        // Hiding with INVISIBLE keeps the first row's head-line space, so rows stay aligned.
        if (position == 0) {
        holder.headLine.setVisibility(View.INVISIBLE);
    } else {
        holder.headLine.setVisibility(View.VISIBLE);
    }
        // The position tag on the inner content tells the shared click listener which day was
        // tapped.
        holder.rlInnerContent.setTag(position);
        // The count is followed directly by the unit string, so 5 becomes "5" plus the unit text.
        holder.tvCount.setText(dayRecordList.get(position).getNumber()+context.getString(R.string.setting_cloud_cell));
        holder.tvDate.setText(dayRecordList.get(position).getDate());
        holder.rlInnerContent.setTag(position);
        holder.tvDate.setTag(position);
    return view;
}

    /**
     * Replaces the reference without copying or notifying observers, so the caller must call
     * notifyDataSetChanged.
     */
    public void setSDCardDayList(List<SDayRecordInfo> sDayRecordList) {
        dayRecordList = sDayRecordList;
    }

    /** 初始化视图 */
    private View inflateItemView(final SDCardEventViewHolder holder, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_sdcard_event,
                parent, false);
        // Read before the parent may have been measured, in which case it is 0 and the row below
        // gets a width of 0.
        parentWidth=parent.getWidth();
        int parentHeight=parent.getHeight();
        holder.llItem=(LinearLayout)view.findViewById(R.id.ll_item);
        holder.llDate=(LinearLayout)view.findViewById(R.id.ll_date);
        holder.llLine=(LinearLayout)view.findViewById(R.id.ll_line);
        holder.rlInnerContent=(RelativeLayout)view.findViewById(R.id.rl_inner_content);
        holder.llTransparent=(LinearLayout)view.findViewById(R.id.ll_transparent);
        holder.headLine=view.findViewById(R.id.head_line);
        holder.tvDate=(TextView)view.findViewById(R.id.tv_date);
        holder.tvCount=(TextView)view.findViewById(R.id.tv_count);
        holder.ivImage=(ImageView)view.findViewById(R.id.iv_image);

        // Sizing waits for the first global layout, when getWidth returns the measured width.
        holder.rlInnerContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps it to one run, since the layout-param changes
                // below trigger another layout pass.
                holder.rlInnerContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // 根据宽高比   设置视图高度
                itemWidth=holder.rlInnerContent.getWidth();
                // A measured width of 720 gives 720 * 9 / 16 = 405.
                itemHeight = itemWidth * 9 / 16;
                holder.llItem.setLayoutParams(new LinearLayout.LayoutParams(parentWidth, itemHeight));
                holder.rlInnerContent.setLayoutParams(new LinearLayout.LayoutParams(
                        itemWidth, itemHeight));
                holder.llTransparent.setLayoutParams(new RelativeLayout.LayoutParams(
                        itemWidth / 4,itemHeight));
                holder.rlInnerContent.setPadding(20, 0, 0, 20);
            }

        });

        holder.rlInnerContent.setOnClickListener(onClickListener);
        return view;
    }

    /**
     * 时间戳格式化为日期
     * @param timestampString
     * @return
     */
    private String formatTimestamp(String timestampString){
        // Uses the default locale and time zone; a new formatter per call avoids sharing
        // SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The string must be a decimal that fits in an int, or parseInt throws
        // NumberFormatException.
        int timestamp = Integer.parseInt(timestampString);
        // The 1000L literal makes the product a long, so seconds become milliseconds without int
        // overflow.
        String date = format.format(new Date(timestamp * 1000L));
        return date;
    }

        /** 封装 Item View */
        private final static class SDCardEventViewHolder {
            LinearLayout llItem;
            LinearLayout  llDate;
            LinearLayout  llLine;
            LinearLayout  llTransparent;
            RelativeLayout rlInnerContent;
            View headLine;
            TextView tvDate;
            TextView tvCount;
            ImageView ivImage;

        }
    }

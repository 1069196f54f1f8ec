/*
 * Fills a grid with one day of SD card recordings, one cell per SDayEventInfo showing its time.
 * Cells are reused through a view holder, and a new cell is sized to half the parent width less a
 * margin. updateList swaps in a new list and refreshes the grid.
 */
package com.peltanix.ui.adapter.sdcard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavik.Library.model.SDayEventInfo;
import com.nordavik.Library.util.ScreenUtils;

import io.zendavel.joylite.R;

import java.util.List;

/**
 * SD卡一天的视频文件信息 adapter
 *
 */
public class SDCardEventInfoAdapter extends BaseAdapter {
    /*** 上下文对象 */
    private Context context;

    /**
     * 录像时间列表
     */
    private List<SDayEventInfo> dayEventList;

    /**
     * The raw list is stored by reference; its elements must be SDayEventInfo, or getView fails
     * with a ClassCastException.
     */
    public SDCardEventInfoAdapter(List eventInfoList, Context context) {
        this.context = context;
        dayEventList=eventInfoList;
    }

    @Override
    public int getCount()
    {
        return dayEventList.size();
    }

    @Override
    public Object getItem(int position) {
        return dayEventList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SDCardEventInfoViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new SDCardEventInfoViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.adapter_sdcard_event_info,
                    parent, false);
            holder.ivImage=(ImageView)view.findViewById(R.id.image_item);
            holder.tvTime=(TextView) view.findViewById(R.id.tv_time);
            // The computed width is applied only when the inflated view has no layout params;
            // otherwise the existing params are kept.
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
            if (layoutParams == null) {
                // 两列显示,减去边距后平分宽度
                int itemWidth = (parent.getWidth() - (ScreenUtils.getScreenDensity(context)*30)) / 2;
                view.setLayoutParams(new AbsListView.LayoutParams(
                        itemWidth,AbsListView.LayoutParams.WRAP_CONTENT));
            }

            view.setTag(holder);
        } else {
            holder = (SDCardEventInfoViewHolder) convertView.getTag();
            view = convertView;
        }
        holder.tvTime.setText(dayEventList.get(position).getTime());
        // Only the position is tagged on the image; no preview is loaded into it here.
        holder.ivImage.setTag(position);
        return view;
    }

    /** 封装 Item View */
    private final static class SDCardEventInfoViewHolder {
        /** 预览图像 */
        ImageView ivImage;
        TextView tvTime;
    }

    /**
     * 更新列表
     *
     * @param list 时间列表
     */
    public void updateList(List<SDayEventInfo> list) {
        // Unlike the other setters, this one notifies observers, so the grid redraws with the new
        // list.
        dayEventList = list;
        notifyDataSetChanged();
    }
}

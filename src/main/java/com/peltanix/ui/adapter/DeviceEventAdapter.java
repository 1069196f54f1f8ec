package com.peltanix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.peltanix.ui.bean.EventInfo;

import io.zendavel.joylite.R;

import java.util.HashMap;
import java.util.List;

/**
 * Grid of the snapshots and recordings kept on the phone. A cell shows the picture (a recording
 * shows its thumbnail and a video marker) and the event time. In edit mode every cell shows its
 * check mark, selected or not, from a map keyed by position.
 */
public class DeviceEventAdapter extends BaseAdapter
{
    private Context context;

    private int layoutRes;

    private List<EventInfo> eventList;

    /**
     * getView unboxes the entry for each position it draws, so every shown position needs an entry
     * here.
     */
    private HashMap<Integer, Boolean> isSelected;

    private boolean selectMode = false;

    public DeviceEventAdapter(Context context, int layoutRes, List<EventInfo> eventList)
    {
        this.context = context;

        this.layoutRes = layoutRes;

        this.eventList = eventList;

        isSelected = new HashMap<Integer, Boolean>();

        initSelectState();
    }

    /**
     * 功能：将所有条目设置为选中
     */
    public void allSelectState()
    {
        for (int i = 0; i < eventList.size(); i++)
        {
            this.getIsSelected().put(i, true);
        }
    }

    @Override
    public int getCount()
    {

        return eventList.size();
    }

    public HashMap<Integer, Boolean> getIsSelected()
    {
        return isSelected;
    }

    @Override
    public Object getItem(int position)
    {

        return eventList.get(position);
    }

    @Override
    public long getItemId(int position)
    {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DeviceEventViewHolder deviceEventViewHolder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);

            deviceEventViewHolder = new DeviceEventViewHolder();

            deviceEventViewHolder.thumbView = (ImageView) convertView.findViewById(R.id.img_event_thumb);

            deviceEventViewHolder.videoIcon = (ImageView) convertView.findViewById(R.id.img_event_video);

            deviceEventViewHolder.timeText = (TextView) convertView.findViewById(R.id.txt_event_time);

            deviceEventViewHolder.checkBox = (ImageView) convertView.findViewById(R.id.img_event_select);

            convertView.setTag(deviceEventViewHolder);
        }
        else
        {
            deviceEventViewHolder = (DeviceEventViewHolder) convertView.getTag();
        }

        EventInfo eventInfo = eventList.get(position);

        // 65555 is a recording, shown by its thumbnail file; anything else is a snapshot, shown by
        // the picture itself. A recording without a thumbnail gets the default picture.
        boolean isRecord = eventInfo.getmType() == 65555;
        String path = isRecord ? eventInfo.getRecordThumbPath() : eventInfo.getmPath();

        Glide.with(context)
                .load(path)
                .dontAnimate()
                .centerCrop()
                .placeholder(R.drawable.img_event_default)
                .error(R.drawable.img_event_default)
                .into(deviceEventViewHolder.thumbView);

        deviceEventViewHolder.videoIcon.setVisibility(isRecord ? View.VISIBLE : View.GONE);

        deviceEventViewHolder.timeText.setText(eventInfo.getmTime());

        deviceEventViewHolder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);

        deviceEventViewHolder.checkBox.setSelected(getIsSelected().get(position));

        return convertView;
    }

    /**
     * 功能：将所有条目初始化为未选中
     */
    public void initSelectState()
    {
        for (int i = 0; i < eventList.size(); i++)
        {
            this.getIsSelected().put(i, false);
        }
    }

    /**
     * Swaps the list, clears the selection for its positions and redraws.
     */
    public void setEventInfoList(List<EventInfo> eventList)
    {
        this.eventList = eventList;

        initSelectState();

        notifyDataSetChanged();
    }

    /**
     * 功能：设置当前编辑模式,是否可以选择
     */
    public void setIsSelectedMode(boolean selectMode)
    {
        this.selectMode = selectMode;

        notifyDataSetChanged();
    }

    private class DeviceEventViewHolder
    {
        ImageView thumbView;

        ImageView videoIcon;

        TextView timeText;

        ImageView checkBox;
    }
}

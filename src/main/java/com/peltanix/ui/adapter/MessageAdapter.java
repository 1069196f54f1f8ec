/*
 * Binds a list of EventMsg records to rows for one device. Each row shows a name, an event time
 * formatted in the device's time zone and, when devType is 4, an event icon and label. A
 * position-to-Boolean map tracks which rows are selected in select mode. The constructor fills the
 * map with false for each current index, allSelectState, initSelectState and setSelectState
 * rewrite it, and getView reads it for every row, so the map must hold a key for each position
 * shown. For devType 4 the row name comes from the stored battery list, filtered by the channel
 * passed to intentData.
 */
package com.peltanix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.EventMsg;
import com.peltanix.ui.bean.BatteryLocalInfo;
import com.peltanix.utils.BatteryUtil;
import com.peltanix.utils.Util;

import io.zendavel.joylite.R;

import java.util.HashMap;
import java.util.List;

public class MessageAdapter extends BaseAdapter
{
    private Context context;

    private int layoutRes;

    private List<EventMsg> eventList;

    private DevBasicInfo devInfo;

    /**
     * Keys are list positions, not event ids, so the map has to be rewritten whenever items move;
     * setSelectState does this for a shift by one.
     */
    private HashMap<Integer, Boolean> isSelected;

    /**
     * When true, getView shows the checkbox image on every row; it changes only through
     * setIsSelectedMode, which also redraws.
     */
    private boolean selectMode = false;

    /**
     * Channel whose battery entry gives the row name for devType 4; it stays 0 until intentData is
     * called.
     */
    private int channel;

    public MessageAdapter(Context context, int layoutRes, List<EventMsg> eventList, DevBasicInfo devInfo)
    {
        this.context = context;

        this.layoutRes = layoutRes;

        this.eventList = eventList;

        this.devInfo = devInfo;

        // 构建一个默认的选择信息
        isSelected = new HashMap<Integer, Boolean>();

        // Must run after isSelected is created and eventList is assigned, because it loops over
        // eventList and writes into the map.
        initSelectState();
    }

    /**
     * Calls BatteryUtil.loadBatteryList on every call, once per bound devType 4 row, and returns
     * the name of the matching entry, or the empty string if no entry has this channel.
     */
    private static String getDeviceName(Context context, String uid, int channel)
    {
        String deviceName = "";

        List<BatteryLocalInfo> batteryList = BatteryUtil.loadBatteryList(context, uid);

        // There is no break, so if two entries share the channel the later one wins.
        for (BatteryLocalInfo batteryInfo : batteryList)
        {
            if (batteryInfo.getChannel() == channel)
            {
                deviceName = batteryInfo.getDevName();
            }
        }

        return deviceName;
    }

    /**
     * 功能：将所有条目设置为选中
     */
    public void allSelectState()
    {
        // 将数据都初始化选中状态
        for (int i = 0; i < eventList.size(); i++)
        {
            // 将状态设置为选中
            this.getIsSelected().put(i, true);
        }
    }

    @Override
    public int getCount()
    {

        return eventList.size();
    }

    /**
     * Returns the live map itself, so a caller that changes it must call notifyDataSetChanged to
     * see the change on screen.
     */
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
        MessageViewHolder messageViewHolder;

        // Child views are looked up only for a newly inflated row; a recycled row carries its
        // holder in its tag.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);

            messageViewHolder = new MessageViewHolder();

            messageViewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_device_name);

            messageViewHolder.timeText = (TextView) convertView.findViewById(R.id.txt_message_time);

            messageViewHolder.checkBox = (ImageView) convertView.findViewById(R.id.img_checkbox_delete);

            messageViewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.img_event_type);

            messageViewHolder.typeText = (TextView) convertView.findViewById(R.id.txt_message_type);

            convertView.setTag(messageViewHolder);
        }
        else
        {
            messageViewHolder = (MessageViewHolder) convertView.getTag();
        }

        // Only this branch sets the type icon, its visibility and the type label; other device
        // types show the device's own name.
        if(devInfo.devType == 4)
        {
            messageViewHolder.typeIcon.setVisibility(View.VISIBLE);
            setEventIcon(messageViewHolder.typeIcon, eventList.get(position).getmEventType());
            setEventText(messageViewHolder.typeText, eventList.get(position).getmEventType());

            messageViewHolder.nameText.setText(getDeviceName(context, devInfo.uid, channel));

        }
        else
        {
            messageViewHolder.nameText.setText(devInfo.devName);
        }

        // The event time is read as seconds and multiplied by 1000 to get milliseconds, e.g.
        // 1700000000 becomes 1700000000000, before it is formatted with the device's timeZone.
        long eventTime = Long.valueOf(eventList.get(position).getmEventTime()) * 1000;
        String eventTimeStr = Util.getFormatDateWithTimezone(Long.valueOf(eventTime), "yyyy-MM-dd HH:mm:ss",
            devInfo.timeZone);

        messageViewHolder.timeText.setText(eventTimeStr);


        if (selectMode)
        {
            messageViewHolder.checkBox.setVisibility(View.VISIBLE);
        }
        else
        {
            messageViewHolder.checkBox.setVisibility(View.GONE);
        }

        // Unboxing the Boolean needs an entry for this position; the checkbox's selected state
        // lets its drawable reflect the choice.
        if (getIsSelected().get(position))
        {
            messageViewHolder.checkBox.setSelected(true);
        }
        else
        {
            messageViewHolder.checkBox.setSelected(false);
        }

        return convertView;
    }

    /**
     * 功能：将所有条目初始化为未选中
     */
    public void initSelectState()
    {
        // 将数据都初始化选中状态
        for (int i = 0; i < eventList.size(); i++)
        {
            // 将状态设置为未选中
            this.getIsSelected().put(i, false);
        }
    }

    /**
     * Stores the channel read by getDeviceName; rows bound before this call use channel 0.
     */
    public void intentData(int channel)
    {
        this.channel = channel;
    }

    /**
     * Replaces only the list reference; it does not redraw, and the selection map still holds keys
     * for the old size.
     */
    public void resetEventMessageListSize(List<EventMsg> evenList)
    {
        this.eventList = evenList;
    }

    /**
     * 功能：设置当前编辑模式,是否可以选择
     */
    public void setIsSelectedMode(boolean selectMode)
    {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    /**
     * 功能：将选择状态依次后移一位，并将指定位置设置为未选中
     */
    public void setSelectState(int position)
    {
        // Shifts every flag up by one position, starting from the end. With size 3 and
        // {0:T,1:F,2:T}, key 3 is set to F, then 3←2 (T), 2←1 (F) and 1←0 (T), giving
        // {0:T,1:T,2:F,3:T}; after that, position is set to false.
        int start = eventList.size();
        getIsSelected().put(start, false);

        for (; start > 0; start--)
        {
            getIsSelected().put(start, getIsSelected().get(start - 1));
        }

        getIsSelected().put(position, false);
    }
	
	// 213: 门铃, 214: 低电量, 其他: 移动侦测
	private void setEventIcon(ImageView imageView,int type){
		// Any code other than the two listed cases falls to the default icon.
		switch (type){
			case 213:
				imageView.setImageResource(R.drawable.icon_alert_ring);
				break;
			case 214:
				imageView.setImageResource(R.drawable.icon_alert_low_battery);
				break;
			default:
				imageView.setImageResource(R.drawable.icon_alert_motion);
				break;
		}
	}
	
	private void setEventText(TextView textView,int type){
		// Uses the same type codes as setEventIcon, so the icon and the label stay in step.
		switch (type){
			case 213:
				textView.setText(R.string.list_has_visitor);
				break;
			case 214:
				textView.setText(R.string.list_low_battery);
				break;
			default:
				textView.setText(R.string.list_motion_detection);
				break;
		}
	}

    /**
     * Cached child views of one inflated row, stored in the row's tag for reuse.
     */
    private class MessageViewHolder
    {
        TextView nameText;

        TextView timeText;

        ImageView checkBox;
		
		ImageView typeIcon;
		
		TextView typeText;
    }
}

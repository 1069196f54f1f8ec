/*
 * Shows a list of event names. A selected row shows its tick icon with blue text; an unselected
 * row hides the icon and uses gray text. Selection is kept in a position-to-Boolean map; the
 * constructor sets every position false and then position 0 true, so the first event starts
 * selected. Callers change the selection by writing to the map from getIsSelected, or by replacing
 * it with setIsSelected, and then refreshing the list.
 */
package com.peltanix.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.zendavel.joylite.R;

import java.util.HashMap;
import java.util.List;

public class SelectEventAdapter extends BaseAdapter
{
    private Context context;

    private int layoutRes;

    private List<String> events;

    private HashMap<Integer, Boolean> isSelected;

    public SelectEventAdapter(Context context, int layoutRes, List<String> events)
    {
        this.context = context;

        this.layoutRes = layoutRes;

        this.events = events;

        // 构建一个默认的选择信息
        isSelected = new HashMap<Integer, Boolean>();

        initSelectState();

        // Overrides the false that initSelectState set; with an empty list it still adds key 0.
        this.getIsSelected().put(0, true);
    }

    @Override
    public int getCount()
    {
        return events.size();
    }

    public HashMap<Integer, Boolean> getIsSelected()
    {
        return isSelected;
    }

    @Override
    public Object getItem(int position)
    {
        return events.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SelectEventViewHolder selectEventViewHolder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);

            selectEventViewHolder = new SelectEventViewHolder();

            selectEventViewHolder.icon = (ImageView) convertView.findViewById(R.id.img_selected);

            selectEventViewHolder.textView = (TextView) convertView.findViewById(R.id.txt_device_name);

            convertView.setTag(selectEventViewHolder);
        }
        else
        {
            selectEventViewHolder = (SelectEventViewHolder) convertView.getTag();
        }

        // INVISIBLE rather than GONE keeps the icon's space, so the text stays in the same place
        // whether or not the row is selected.
        if (!getIsSelected().get(position))
        {
            selectEventViewHolder.icon.setVisibility(View.INVISIBLE);
            // From API 23, getColor takes a theme and null resolves the color without one; older
            // versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                selectEventViewHolder.textView.setTextColor(context.getResources().getColor(R.color.text_gray,null));
            }else{
                selectEventViewHolder.textView.setTextColor(context.getResources().getColor(R.color.text_gray));
            }
        }
        else
        {
            selectEventViewHolder.icon.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                selectEventViewHolder.textView.setTextColor(context.getResources().getColor(R.color.text_blue,null));
            }else{
                selectEventViewHolder.textView.setTextColor(context.getResources().getColor(R.color.text_blue));
            }
        }

        // The row text is the event string itself, set after the colour so every bind refreshes
        // both.
        selectEventViewHolder.textView.setText(events.get(position));

        return convertView;
    }

    /**
     * 功能：将所有条目初始化为未选中
     */
    public void initSelectState()
    {
        // 将数据都初始化选中状态
        for (int i = 0; i < events.size(); i++)
        {
            // 将状态设置为未选中
            this.getIsSelected().put(i, false);
        }
    }

    /**
     * Swaps in a new map; rows already shown change only after the caller refreshes.
     */
    public void setIsSelected(HashMap<Integer, Boolean> isSelected)
    {
        this.isSelected = isSelected;
    }

    private class SelectEventViewHolder
    {
        ImageView icon;

        TextView textView;
    }

}

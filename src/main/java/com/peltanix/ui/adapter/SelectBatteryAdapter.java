/*
 * Presents battery entries as radio-button rows, with the selection tracked in a
 * position-to-Boolean map. The constructor marks every position false and then position 0 true, so
 * the first entry starts checked. getView tags each row's layout and radio button with its
 * position and attaches the caller's single click listener to the layout. That listener can read
 * the tag to learn which row was tapped, then update the map or pass a new one to setIsSelected,
 * and refresh. onItemClick is empty, so row clicks reach the code only through the layout
 * listener.
 */
package com.peltanix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.peltanix.ui.bean.BatteryLocalInfo;

import io.zendavel.joylite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectBatteryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
    private Context context;

    private int layoutRes;

    /**
     * This empty list is replaced in the constructor by the list passed in.
     */
    private List<BatteryLocalInfo> batteryList = new ArrayList<BatteryLocalInfo>();

    private HashMap<Integer, Boolean> isSelected;

    private View.OnClickListener clickListener;

    public SelectBatteryAdapter(Context context, int layoutRes, List<BatteryLocalInfo> batteryList,
                                View.OnClickListener clickListener)
    {
        this.context = context;

        this.layoutRes = layoutRes;

        this.batteryList = batteryList;

        this.clickListener = clickListener;

        // 构建一个默认的选择信息
        isSelected = new HashMap<Integer, Boolean>();
        initSelectState();

        // 默认是选择第一个
        this.getIsSelected().put(0, true);
    }

    @Override
    public int getCount()
    {

        return batteryList.size();
    }

    public HashMap<Integer, Boolean> getIsSelected()
    {
        return isSelected;
    }

    @Override
    public Object getItem(int position)
    {

        return batteryList.get(position);
    }

    @Override
    public long getItemId(int position)
    {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SelectBatteryViewHolder selectBatteryViewHolder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent,
                                                               false);

            selectBatteryViewHolder = new SelectBatteryViewHolder();

            selectBatteryViewHolder.radioButton = (RadioButton) convertView.findViewById(R.id
                                                                                             .rb_select_tx);

            selectBatteryViewHolder.layout = (LinearLayout) convertView.findViewById(R.id
                                                                                         .ly_select_tx);

            convertView.setTag(selectBatteryViewHolder);
        }
        else
        {
            selectBatteryViewHolder = (SelectBatteryViewHolder) convertView.getTag();
        }

        // The tags are reset on every bind because a recycled row may have shown another position.
        selectBatteryViewHolder.radioButton.setTag(position);// 设置每个ItemRadioButton的Tag为position;

        selectBatteryViewHolder.layout.setTag(position);// 设置每个Item布局的Tag为position;

        // Unboxing needs a map entry for this position; the constructor creates entries only for
        // the positions present at construction.
        if (getIsSelected().get(position))
        {
            selectBatteryViewHolder.radioButton.setChecked(true);
        }
        else
        {
            selectBatteryViewHolder.radioButton.setChecked(false);
        }

        selectBatteryViewHolder.radioButton.setText(batteryList.get(position).getDevName());

        // 绑定监听器，在每个Item对象上;
        selectBatteryViewHolder.layout.setOnClickListener(clickListener);

        return convertView;
    }

    /**
     * 功能：将所有条目初始化为未选中
     */
    public void initSelectState()
    {
        // 将数据都初始化选中状态
        for (int i = 0; i < batteryList.size(); i++)
        {
            // 将状态设置为未选中
            this.getIsSelected().put(i, false);
        }
    }

    /**
     * Replaces the whole map; the rows show it only after the caller calls notifyDataSetChanged.
     */
    public void setIsSelected(HashMap<Integer, Boolean> isSelected)
    {
        this.isSelected = isSelected;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }

    private class SelectBatteryViewHolder
    {
        RadioButton radioButton;

        LinearLayout layout;
    }

}

package com.peltanix.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltanix.ui.bean.BindDeviceInfo;

import io.zendavel.joylite.R;

import java.util.HashMap;
import java.util.List;

/**
 * Single-choice list of camera names. The selected row shows the check icon and blue text,
 * the others a hidden icon and gray text.
 */
public class SelectDeviceAdapter extends BaseAdapter
{
    private Context context;

    private int layoutRes;

    private List<BindDeviceInfo> deviceList;

    private HashMap<Integer, Boolean> isSelected;

    public SelectDeviceAdapter(Context context, int layoutRes, List<BindDeviceInfo> deviceList)
    {
        this.context = context;

        this.layoutRes = layoutRes;

        this.deviceList = deviceList;

        // 构建一个默认的选择信息
        isSelected = new HashMap<Integer, Boolean>();

        initSelectState();

        // Position 0 starts selected. The entry is added even when the list is empty.
        this.getIsSelected().put(0, true);
    }

    @Override
    public int getCount()
    {
        return deviceList.size();
    }

    public HashMap<Integer, Boolean> getIsSelected()
    {
        return isSelected;
    }

    @Override
    public Object getItem(int position)
    {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SelectDeviceViewHolder selectDeviceViewHolder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);

            selectDeviceViewHolder = new SelectDeviceViewHolder();

            selectDeviceViewHolder.icon = (ImageView) convertView.findViewById(R.id.img_selected);

            selectDeviceViewHolder.textView = (TextView) convertView.findViewById(R.id.txt_device_name);

            convertView.setTag(selectDeviceViewHolder);
        }
        else
        {
            selectDeviceViewHolder = (SelectDeviceViewHolder) convertView.getTag();
        }

        // Unboxing needs a map entry for this position, or it throws a NullPointerException.
        if (!getIsSelected().get(position))
        {
            // INVISIBLE keeps the icon's space, so the name does not shift between states.
            selectDeviceViewHolder.icon.setVisibility(View.INVISIBLE);
            // getColor with a theme argument exists only from API 23. Older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                selectDeviceViewHolder.textView.setTextColor(context.getResources().getColor(R.color.text_gray,null));
            }else{
                selectDeviceViewHolder.textView.setTextColor(context.getResources().getColor(R.color.text_gray));
            }
        }
        else
        {
            selectDeviceViewHolder.icon.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                selectDeviceViewHolder.textView.setTextColor(context.getResources().getColor(R.color.text_blue,null));
            }else{
                selectDeviceViewHolder.textView.setTextColor(context.getResources().getColor(R.color.text_blue));
            }
        }

        selectDeviceViewHolder.textView.setText(deviceList.get(position).getmName());

        return convertView;
    }

    /**
     * 功能：将所有条目初始化为未选中
     */
    public void initSelectState()
    {
        // 将数据都初始化选中状态
        for (int i = 0; i < deviceList.size(); i++)
        {
            // 将状态设置为未选中
            this.getIsSelected().put(i, false);
        }
    }

    /**
     * Swaps the list without redrawing and without adding selection entries. New positions need
     * entries, for example from initSelectState, before the next getView.
     */
    public void resetDeviceNameList(List<BindDeviceInfo> deviceList)
    {
        this.deviceList = deviceList;
    }

    private class SelectDeviceViewHolder
    {
        ImageView icon;

        TextView textView;
    }

}

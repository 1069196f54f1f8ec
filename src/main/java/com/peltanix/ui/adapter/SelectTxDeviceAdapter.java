/*
 * Lists battery entries by device name, with selected rows showing a tick icon and blue text and
 * the others a hidden icon and gray text. Selection lives in a position-to-Boolean map. The
 * constructor sets every position false and then position 0 true, so the first entry starts
 * selected. getView reads the map for each position, so the map must hold an entry for every row
 * shown. resetDeviceNameList swaps the list without changing the map or redrawing.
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

import com.peltanix.ui.bean.BatteryLocalInfo;

import io.zendavel.joylite.R;

import java.util.HashMap;
import java.util.List;

public class SelectTxDeviceAdapter extends BaseAdapter
{
    private Context context;

    private int layoutRes;

    private List<BatteryLocalInfo> batteryList;

    private HashMap<Integer, Boolean> isSelected;

    public SelectTxDeviceAdapter(Context context, int layoutRes, List<BatteryLocalInfo> batteryList)
    {
        this.context = context;

        this.layoutRes = layoutRes;

        this.batteryList = batteryList;

        // 构建一个默认的选择信息
        isSelected = new HashMap<Integer, Boolean>();

        initSelectState();

        // Overrides the false that initSelectState set; with an empty list it still adds key 0.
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
        SelectTxDeviceViewHolder selectTxDeviceViewHolder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);

            selectTxDeviceViewHolder = new SelectTxDeviceViewHolder();

            selectTxDeviceViewHolder.icon = (ImageView) convertView.findViewById(R.id.img_selected);

            selectTxDeviceViewHolder.textView = (TextView) convertView.findViewById(R.id.txt_device_name);

            convertView.setTag(selectTxDeviceViewHolder);
        }
        else
        {
            selectTxDeviceViewHolder = (SelectTxDeviceViewHolder) convertView.getTag();
        }

        // Unboxing needs a map entry for this position; INVISIBLE keeps the icon's space so text
        // stays aligned across rows.
        if (!getIsSelected().get(position))
        {
            selectTxDeviceViewHolder.icon.setVisibility(View.INVISIBLE);
            // From API 23, getColor takes a theme and null resolves the color without one; older
            // versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                selectTxDeviceViewHolder.textView.setTextColor(context.getResources().getColor(R.color.text_gray,null));
            }else{
                selectTxDeviceViewHolder.textView.setTextColor(context.getResources().getColor(R.color.text_gray));
            }
        }
        else
        {
            selectTxDeviceViewHolder.icon.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                selectTxDeviceViewHolder.textView.setTextColor(context.getResources().getColor(R.color.text_blue,null));
            }else{
                selectTxDeviceViewHolder.textView.setTextColor(context.getResources().getColor(R.color.text_blue));
            }
        }

        // Shows the entry's device name, as returned by getDevName.
        selectTxDeviceViewHolder.textView.setText(batteryList.get(position).getDevName());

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
     * Replaces only the list reference. Positions beyond the old size have no map entry until
     * initSelectState or setIsSelected adds one, and the caller must redraw.
     */
    public void resetDeviceNameList(List<BatteryLocalInfo> batteryList)
    {
        this.batteryList = batteryList;
    }

    public void setIsSelected(HashMap<Integer, Boolean> isSelected)
    {
        // Swaps in a new map; rows change only after the caller calls notifyDataSetChanged.
        this.isSelected = isSelected;
    }

    private class SelectTxDeviceViewHolder
    {
        ImageView icon;

        TextView textView;
    }

}

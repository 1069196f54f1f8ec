/*
 * Supplies one button per string resource id to a grid and keeps each position's selected state in
 * a position-to-Boolean map. Callers read and write that map directly through getIsSelected and
 * then call notifyDataSetChanged. getView reuses rows through a ViewHolder tag and marks each
 * button selected from the map.
 */
package com.peltanix.ui.adapter.io360;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import io.zendavel.joylite.R;

import java.util.HashMap;

public class WeekdayAdapter extends BaseAdapter {
    private Context context;
    /**
     * String resource ids, which getView passes to setText(int).
     */
    private int[] items;
    //条目布局
    private int layoutRes;
    //各项选中状态
    private HashMap<Integer, Boolean> isSelected;

    public WeekdayAdapter(Context context, int[] items, int layoutRes) {
        this.context = context;
        this.items = items;
        this.layoutRes = layoutRes;

        isSelected = new HashMap<Integer, Boolean>();
        //初始化数据
        initSelectState();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            mHolder = new ViewHolder();
            mHolder.button = (Button) convertView.findViewById(R.id.btn_week_day);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        mHolder.button.setText(items[position]);

        // A missing key would unbox null and throw, but initSelectState fills every index from 0
        // to items.length-1 when the adapter is built.
        if (getIsSelected().get(position)) {
            mHolder.button.setSelected(true);
        } else {
            mHolder.button.setSelected(false);
        }

        return convertView;
    }

    public HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    //初始化isSelected的数据
    public void initSelectState() {
        // Resets every position to false. A caller reusing this afterwards must still call
        // notifyDataSetChanged.
        for (int i = 0; i < items.length; i++) {
            getIsSelected().put(i, false);
        }
    }

    private class ViewHolder {
        Button button;
    }
}

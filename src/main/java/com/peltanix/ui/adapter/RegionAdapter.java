package com.peltanix.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import io.zendavel.joylite.R;

import java.util.List;

/**
 * The twelve cells of the detection-region grid, laid over the camera's snapshot in three rows.
 * Each entry of the shared list is 0 or 1, and a cell whose entry is 1 is tinted as selected.
 */
public class RegionAdapter extends BaseAdapter
{
    private Context context;

    private int layoutRes;

    private List<Integer> regions;

    public RegionAdapter(Context context, int layoutRes, List<Integer> regions)
    {
        this.context = context;

        this.layoutRes = layoutRes;

        this.regions = regions;
    }

    @Override
    public int getCount()
    {

        return regions.size();
    }

    @Override
    public Object getItem(int position)
    {

        return regions.get(position);
    }

    @Override
    public long getItemId(int position)
    {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        RegionViewHolder regionViewHolder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);

            regionViewHolder = new RegionViewHolder();

            regionViewHolder.regionView = convertView.findViewById(R.id.view_region);

            convertView.setTag(regionViewHolder);
        }
        else
        {
            regionViewHolder = (RegionViewHolder) convertView.getTag();
        }

        // Three rows share the grid's height, so each cell is a third of it once the grid has a
        // size.
        if (parent.getHeight() > 0)
        {
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getHeight() / 3));
        }

        // An unselected cell stays clear, so the snapshot shows through it.
        if (regions.get(position) == 1)
        {
            regionViewHolder.regionView.setBackgroundColor(ContextCompat.getColor(context, R.color.region_selected));
        }
        else
        {
            regionViewHolder.regionView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    private class RegionViewHolder
    {
        View regionView;
    }
}

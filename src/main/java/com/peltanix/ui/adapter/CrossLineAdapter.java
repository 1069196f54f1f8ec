package com.peltanix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import io.zendavel.joylite.R;

import java.util.List;

/**
 * The nine cells of the 3×3 cross-line grid. Each entry of the shared list is 0 or 1, and a cell
 * whose entry is 1 shows the point marker. The list belongs to the caller, which writes the
 * picked cells into it.
 */
public class CrossLineAdapter extends BaseAdapter
{
    private Context context;

    private int layoutRes;

    private List<Integer> points;

    public CrossLineAdapter(Context context, int layoutRes, List<Integer> points)
    {
        this.context = context;

        this.layoutRes = layoutRes;

        this.points = points;
    }

    @Override
    public int getCount()
    {

        return points.size();
    }

    @Override
    public Object getItem(int position)
    {

        return points.get(position);
    }

    @Override
    public long getItemId(int position)
    {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CrossLineViewHolder crossLineViewHolder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);

            crossLineViewHolder = new CrossLineViewHolder();

            crossLineViewHolder.pointIcon = (ImageView) convertView.findViewById(R.id.img_cross_point);

            convertView.setTag(crossLineViewHolder);
        }
        else
        {
            crossLineViewHolder = (CrossLineViewHolder) convertView.getTag();
        }

        // Three rows share the grid's height, so each cell is a third of it once the grid has a
        // size.
        if (parent.getHeight() > 0)
        {
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getHeight() / 3));
        }

        // INVISIBLE keeps the cell's size whether or not the point shows.
        crossLineViewHolder.pointIcon.setVisibility(points.get(position) == 1 ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    /**
     * Clears every cell of the shared list to 0, so the caller can mark a new start cell. It does
     * not redraw.
     */
    public void initSelectState()
    {
        for (int i = 0; i < points.size(); i++)
        {
            points.set(i, 0);
        }
    }

    private class CrossLineViewHolder
    {
        ImageView pointIcon;
    }
}

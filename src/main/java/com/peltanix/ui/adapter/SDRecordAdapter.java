/*
 * Lists SDRecordInfo entries as single text rows, reusing rows through a holder kept in each
 * view's tag. setSDRecordList swaps in a new list and redraws at once.
 */
package com.peltanix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordavik.Library.model.SDRecordInfo;

import io.zendavel.joylite.R;

import java.util.List;

public class SDRecordAdapter extends BaseAdapter
{
    private Context context;

    private int layoutRes;

    private List<SDRecordInfo> recordList;

    public SDRecordAdapter(Context context, int layoutRes, List<SDRecordInfo> recordList)
    {
        this.context = context;

        this.layoutRes = layoutRes;

        this.recordList = recordList;
    }

    @Override
    public int getCount()
    {

        return recordList.size();
    }

    @Override
    public Object getItem(int position)
    {

        return recordList.get(position);
    }

    @Override
    public long getItemId(int position)
    {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        SDRecordViewHolder sDRecordviewHolder;

        if (convertView == null)
        {
            // Inflates without attaching, because the list view adds the row itself.
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);

            sDRecordviewHolder = new SDRecordViewHolder();

            sDRecordviewHolder.nameText = (TextView) convertView.findViewById(R.id
                                                                              .txt_record_name);

            convertView.setTag(sDRecordviewHolder);
        }
        else
        {
            sDRecordviewHolder = (SDRecordViewHolder) convertView.getTag();
        }

        // The row text is the record's getmTimeName value as given, with no formatting.
        String recordName = recordList.get(position).getmTimeName();

        sDRecordviewHolder.nameText.setText(recordName);

        return convertView;
    }

    /**
     * Replaces the list reference and calls notifyDataSetChanged so the rows are rebuilt from the
     * new list; an empty list shows no rows.
     */
    public void setSDRecordList(List<SDRecordInfo> recordList)
    {
        this.recordList = recordList;

        notifyDataSetChanged();
    }

    private class SDRecordViewHolder
    {
        TextView nameText;
    }
}

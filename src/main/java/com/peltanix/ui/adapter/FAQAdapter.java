package com.peltanix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.zendavel.joylite.R;

import java.util.List;

/**
 * One text row per help question. Clicks are handled by the list's owner.
 */
public class FAQAdapter extends BaseAdapter
{
    private Context context;

    private int layoutRes;

    private List<String> questions;

    public FAQAdapter(Context context, int layoutRes, List<String> questions)
    {
        this.context = context;

        this.layoutRes = layoutRes;

        this.questions = questions;
    }

    @Override
    public int getCount()
    {

        return questions.size();
    }

    @Override
    public Object getItem(int position)
    {

        return questions.get(position);
    }

    @Override
    public long getItemId(int position)
    {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FAQViewHolder faqViewHolder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);

            faqViewHolder = new FAQViewHolder();

            faqViewHolder.questionText = (TextView) convertView.findViewById(R.id.txt_faq_question);

            convertView.setTag(faqViewHolder);
        }
        else
        {
            faqViewHolder = (FAQViewHolder) convertView.getTag();
        }

        faqViewHolder.questionText.setText(questions.get(position));

        return convertView;
    }

    private class FAQViewHolder
    {
        TextView questionText;
    }
}

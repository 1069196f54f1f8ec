package com.peltanix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavik.Library.model.MyCamera;

import io.zendavel.joylite.R;

import java.util.List;

/**
 * Lists every camera with its name and connection state. Row positions are the indexes in the
 * camera list the adapter was given, so a click can pass the position on as the camera index.
 */
public class AllCamSelectAdapter extends BaseAdapter
{
    private Context context;

    private int layoutRes;

    private List<MyCamera> cameras;

    public AllCamSelectAdapter(Context context, int layoutRes, List<MyCamera> cameras)
    {
        this.context = context;

        this.layoutRes = layoutRes;

        this.cameras = cameras;
    }

    @Override
    public int getCount()
    {
        // A null list shows as zero rows.
        return (cameras == null) ? 0 : cameras.size();
    }

    @Override
    public Object getItem(int position)
    {

        return cameras.get(position);
    }

    @Override
    public long getItemId(int position)
    {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CamSelectViewHolder camSelectViewHolder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);

            camSelectViewHolder = new CamSelectViewHolder();

            camSelectViewHolder.camNameText = (TextView) convertView.findViewById(R.id.txt_cam_name);

            camSelectViewHolder.lineStateIcon = (ImageView) convertView.findViewById(R.id.img_line_state);

            camSelectViewHolder.lineStateText = (TextView) convertView.findViewById(R.id.txt_line_state);

            convertView.setTag(camSelectViewHolder);
        }
        else
        {
            camSelectViewHolder = (CamSelectViewHolder) convertView.getTag();
        }

        MyCamera camera = cameras.get(position);

        camSelectViewHolder.camNameText.setText(camera.getDeviceName());

        // The same states as the device list: a camera switched off shows closed whatever its
        // connection, and status 0 to 3 is connecting, offline, online and wrong password.
        if (camera.isCamToggle() == 0)
        {
            setLineState(camSelectViewHolder, R.drawable.line_state_red_dot, R.string.list_close);
        }
        else
        {
            switch (camera.getCameraStatus())
            {
                case 0:
                    setLineState(camSelectViewHolder, R.drawable.line_state_red_dot, R.string.list_onconnecting);
                    break;
                case 2:
                    setLineState(camSelectViewHolder, R.drawable.line_state_green_dot, R.string.list_online);
                    break;
                case 3:
                    setLineState(camSelectViewHolder, R.drawable.line_state_red_dot, R.string.list_wrong_password);
                    break;
                default:
                    setLineState(camSelectViewHolder, R.drawable.line_state_red_dot, R.string.list_offline);
                    break;
            }
        }

        return convertView;
    }

    private void setLineState(CamSelectViewHolder camSelectViewHolder, int iconRes, int textRes)
    {
        camSelectViewHolder.lineStateIcon.setImageResource(iconRes);

        camSelectViewHolder.lineStateText.setText(textRes);
    }

    private class CamSelectViewHolder
    {
        TextView camNameText;

        ImageView lineStateIcon;

        TextView lineStateText;
    }
}

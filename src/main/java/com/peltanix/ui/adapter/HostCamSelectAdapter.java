package com.peltanix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavik.Library.model.DevBasicInfo;

import io.zendavel.joylite.R;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists the cameras this account added as host, with their name and connection state. A camera
 * whose own access point the phone is joined to is shown online, with the AP marker.
 */
public class HostCamSelectAdapter extends BaseAdapter
{
    private Context context;

    private int layoutRes;

    private List<DevBasicInfo> devices;

    /**
     * UIDs of the cameras reached through the access point the phone is on. Empty until setData
     * runs.
     */
    private Set<String> apDirectUids = new HashSet<String>();

    public HostCamSelectAdapter(Context context, int layoutRes, List<DevBasicInfo> devices)
    {
        this.context = context;

        this.layoutRes = layoutRes;

        this.devices = devices;
    }

    @Override
    public int getCount()
    {

        return devices.size();
    }

    @Override
    public Object getItem(int position)
    {

        return devices.get(position);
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

            camSelectViewHolder.lineStateApText = (TextView) convertView.findViewById(R.id.txt_line_state_ap);

            convertView.setTag(camSelectViewHolder);
        }
        else
        {
            camSelectViewHolder = (CamSelectViewHolder) convertView.getTag();
        }

        DevBasicInfo devInfo = devices.get(position);

        boolean apDirect = apDirectUids.contains(devInfo.uid);

        camSelectViewHolder.camNameText.setText(devInfo.devName);

        // devStatu false is a camera switched off, shown closed whatever its connection.
        if (!devInfo.devStatu)
        {
            camSelectViewHolder.lineStateIcon.setImageResource(R.drawable.line_state_red_dot);
            camSelectViewHolder.lineStateText.setText(R.string.list_close);
        }
        else if (devInfo.isOnLine || apDirect)
        {
            camSelectViewHolder.lineStateIcon.setImageResource(R.drawable.line_state_green_dot);
            camSelectViewHolder.lineStateText.setText(R.string.list_online);
        }
        else
        {
            camSelectViewHolder.lineStateIcon.setImageResource(R.drawable.line_state_red_dot);
            camSelectViewHolder.lineStateText.setText(R.string.list_offline);
        }

        camSelectViewHolder.lineStateApText.setVisibility(apDirect ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Takes the saved UID-to-SSID map of cameras added over their own access point and the SSID
     * the phone is on; the cameras saved with that SSID count as reachable. Takes effect on the
     * next redraw.
     */
    public void setData(Map<String, ?> apDirectWifi, String currentSsid)
    {
        apDirectUids.clear();

        for (Map.Entry<String, ?> entry : apDirectWifi.entrySet())
        {
            if (currentSsid != null && currentSsid.equals(entry.getValue()))
            {
                apDirectUids.add(entry.getKey());
            }
        }
    }

    private class CamSelectViewHolder
    {
        TextView camNameText;

        ImageView lineStateIcon;

        TextView lineStateText;

        TextView lineStateApText;
    }
}

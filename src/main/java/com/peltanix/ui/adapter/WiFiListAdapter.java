package com.peltanix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltanix.utils.Util;
import com.tutk.IOTC.AVIOCTRLDEFs;

import io.zendavel.joylite.R;

import java.util.List;

/**
 * Lists the Wi-Fi networks the camera found, with a signal icon that also shows whether the
 * network is locked. The list comes from the camera already sorted and deduplicated.
 */
public class WiFiListAdapter extends BaseAdapter
{
    private Context context;

    private int layoutRes;

    private List<AVIOCTRLDEFs.SWifiAp> wifiList;

    public WiFiListAdapter(Context context, List<AVIOCTRLDEFs.SWifiAp> wifiList, int layoutRes)
    {
        this.context = context;

        this.wifiList = wifiList;

        this.layoutRes = layoutRes;
    }

    /**
     * The camera reports the signal as a percentage, 0..100. It is cut into four buckets of 25:
     * 75 and up gives the four-bar icon, 50 three bars, 25 two bars and below that one bar. open
     * picks the unlocked icon set.
     */
    private int getSignalIcon(int signal, boolean open)
    {
        if (signal >= 75)
        {
            return open ? R.drawable.ic_wifi_signal_4_light : R.drawable.ic_wifi_lock_signal_4_light;
        }
        else if (signal >= 50)
        {
            return open ? R.drawable.ic_wifi_signal_3_light : R.drawable.ic_wifi_lock_signal_3_light;
        }
        else if (signal >= 25)
        {
            return open ? R.drawable.ic_wifi_signal_2_light : R.drawable.ic_wifi_lock_signal_2_light;
        }
        else
        {
            return open ? R.drawable.ic_wifi_signal_1_light : R.drawable.ic_wifi_lock_signal_1_light;
        }
    }

    @Override
    public int getCount()
    {

        return wifiList.size();
    }

    @Override
    public Object getItem(int position)
    {

        return wifiList.get(position);
    }

    @Override
    public long getItemId(int position)
    {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        WiFiListViewHolder wifiListViewHolder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);

            wifiListViewHolder = new WiFiListViewHolder();

            wifiListViewHolder.ssidText = (TextView) convertView.findViewById(R.id.text_network_ssid);

            wifiListViewHolder.levelIcon = (ImageView) convertView.findViewById(R.id.img_wifi_level);

            convertView.setTag(wifiListViewHolder);
        }
        else
        {
            wifiListViewHolder = (WiFiListViewHolder) convertView.getTag();
        }

        AVIOCTRLDEFs.SWifiAp wifiAp = wifiList.get(position);

        wifiListViewHolder.ssidText.setText(Util.byteToString(wifiAp.ssid));

        // enctype 1 is an open network, as NetworkChangeActivity.isOpenNetwork reads it.
        wifiListViewHolder.levelIcon.setImageResource(getSignalIcon(wifiAp.signal, wifiAp.enctype == 1));

        return convertView;
    }

    private class WiFiListViewHolder
    {
        TextView ssidText;

        ImageView levelIcon;
    }
}

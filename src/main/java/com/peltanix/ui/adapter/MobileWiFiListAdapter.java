/*
 * Shows Wi-Fi scan results as rows, each with an SSID and a signal icon. The icon depends on
 * signal strength and on whether the network needs authentication. getView reads the ScanResult at
 * each position, passes its capabilities string to NetUtils.getAuth, and gives the level and an
 * open flag (auth equal to 0) to getSignalIcon. The list is held by reference, so changes made by
 * its owner appear on the next redraw.
 */
package com.peltanix.ui.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavik.Library.util.NetUtils;

import io.zendavel.joylite.R;

import java.util.List;

public class MobileWiFiListAdapter extends BaseAdapter
{
    private Context context;

    private int layoutRes;

    private List<ScanResult> scanResults;

    public MobileWiFiListAdapter(Context context, List<ScanResult> scanResults, int layoutRes)
    {
        this.context = context;

        this.scanResults = scanResults;

        this.layoutRes = layoutRes;
    }

    /**
     * WifiManager.calculateSignalLevel maps the RSSI reading to a bucket from 0 to 3. Bucket 3
     * picks the fullest icon, 2 and 1 pick the middle icons and 0 the weakest; open networks get
     * the plain icons and all others the lock icons.
     */
    private int getSignalIcon(int level, boolean open)
    {
        level = WifiManager.calculateSignalLevel(level, 4);

        // Using >= here means any bucket of 3 or more maps to the top icon.
        if (level >= 4 - 1)
        {
            return open ? R.drawable.ic_wifi_signal_4_light : R.drawable.ic_wifi_lock_signal_4_light;
        }
        else if (level == 4 - 2)
        {
            return open ? R.drawable.ic_wifi_signal_3_light : R.drawable.ic_wifi_lock_signal_3_light;
        }
        else if (level == 4 - 3)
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

        return scanResults.size();
    }

    @Override
    public Object getItem(int position)
    {

        return scanResults.get(position);
    }

    @Override
    public long getItemId(int position)
    {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MobileWiFiViewHolder mobileWiFiViewHolder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);

            mobileWiFiViewHolder = new MobileWiFiViewHolder();

            mobileWiFiViewHolder.ssidText = (TextView) convertView.findViewById(R.id
                                                                               .text_network_ssid);

            mobileWiFiViewHolder.levelIcon = (ImageView) convertView.findViewById(R.id
                                                                                  .img_wifi_level);

            convertView.setTag(mobileWiFiViewHolder);
        }
        else
        {
            mobileWiFiViewHolder = (MobileWiFiViewHolder) convertView.getTag();
        }

        // Guards against a position past the end of the list. The row is returned unchanged and
        // keeps whatever it showed before.
        if (position >= scanResults.size())
        {
            return convertView;
        }

        String SSIDName;

        SSIDName = scanResults.get(position).SSID;

        mobileWiFiViewHolder.ssidText.setText(SSIDName);

        int level = scanResults.get(position).level;
        // A getAuth result of 0 is treated as an open network in the call below.
        int auth = NetUtils.getAuth(scanResults.get(position).capabilities);

        mobileWiFiViewHolder.levelIcon.setImageResource(getSignalIcon(level, (auth == 0)));

        return convertView;
    }

    /**
     * Holds the two child views of one row, kept in the row's tag for reuse.
     */
    private class MobileWiFiViewHolder
    {
        TextView ssidText;

        ImageView levelIcon;
    }
}

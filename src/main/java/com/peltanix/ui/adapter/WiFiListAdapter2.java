/*
 * Shows Wi-Fi scan results as rows, each with an SSID and a signal icon. The icon depends on
 * signal strength and on whether NetUtils.getAuth reports the network as open (0). getView binds
 * one ScanResult per position, logs its SSID and asks getSignalIcon for the drawable. The scan
 * list is held by reference, so its owner's changes appear on the next redraw.
 */
package com.peltanix.ui.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavik.Library.util.NetUtils;

import io.zendavel.joylite.R;

import java.util.List;

public class WiFiListAdapter2 extends BaseAdapter
{
    private Context context;

    private int layoutRes;

    private List<ScanResult> scanResults;

    public WiFiListAdapter2(Context context, List<ScanResult> scanResults, int layoutRes)
    {
        this.context = context;

        this.scanResults = scanResults;

        this.layoutRes = layoutRes;
    }

    /**
     * calculateSignalLevel reduces the RSSI reading to a bucket from 0 to 3. Bucket 3 picks the
     * fullest icon and 0 the weakest; open networks get plain icons, all others lock icons.
     */
    private int getSignalIcon(int level, boolean open)
    {
        level = WifiManager.calculateSignalLevel(level, 4);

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

        // Guards against a position past the end of the list; the row is returned with whatever it
        // showed before.
        if (position >= scanResults.size())
        {
            return convertView;
        }

        String SSIDName;

        SSIDName = scanResults.get(position).SSID;

        wifiListViewHolder.ssidText.setText(SSIDName);

        // A getAuth result of 0 marks the network as open for the icon choice below.
        int auth = NetUtils.getAuth(scanResults.get(position).capabilities);

        int level = scanResults.get(position).level;

        // Logs each bound SSID at info level, once for every row bind, so scrolling logs
        // repeatedly.
        Log.i("WiFiListAdapter2", "mTextNetworkSsid: " + scanResults.get(position).SSID);

        wifiListViewHolder.levelIcon.setImageResource(getSignalIcon(level, (auth == 0)));

        return convertView;
    }

    /**
     * Holds the two child views of one row, kept in the row's tag for reuse.
     */
    private class WiFiListViewHolder
    {
        TextView ssidText;

        ImageView levelIcon;
    }
}

/*
 * Searches the local network for cameras on a worker thread, lists each distinct UID/IP/port it
 * finds, and passes a tapped camera's UID to the connect screen. initAction attaches the adapter
 * and starts the first search, and the refresh button starts another. startSearch shows the
 * searching panel and runs searchLanDevices in the background. The worker stores the list in
 * foundDevices and foundCount, then posts message 200 so that handleMessage calls switchUI on the
 * handler's thread. The adapter reads foundDevices directly, so the screen only changes after
 * notifyDataSetChanged.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;

import io.zendavel.joylite.R;

import java.util.ArrayList;
import java.util.List;

public class AddCamLanSearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private List<SearchResult> foundDevices = new ArrayList<>();
    private RelativeLayout searchingLayout;
    private ListView deviceListView;
    private ImageView backButton;
    private SearchResultListAdapter resultAdapter;
    /**
     * Caps the Camera.SearchLAN attempts in one search; remainingSearchRetries is reset to this
     * value at the start of each search and drops by one after each empty attempt.
     */
    private int maxSearchRetries = 5;

    private int remainingSearchRetries = 5;
    private int foundCount = 0;
    private int disabledPosition = -1;  // 记录不可用的位置

    // 用于存储 UID, IP 和端口号
    private class SearchResult {
        public String uid;
        public String ip;
        public int port;

        public SearchResult(String uid, String ip, int port) {
            this.uid = uid;
            this.ip = ip;
            this.port = port;
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_lan_serch;
    }

    @Override
    public void findViewById() {
        searchingLayout = findViewById(R.id.rl_searching);
        deviceListView = findViewById(R.id.lv);
        backButton = findViewById(R.id.img_title_back);
        backButton.setOnClickListener(this);
        deviceListView.setOnItemClickListener(this);
        findViewById(R.id.img_title_fresh).setOnClickListener(this);
    }

    @Override
    protected void handleMessage(Message msg) {
        // What 200 is sent by startSearch's worker once foundDevices and foundCount hold the new
        // result.
        if (msg.what == 200) {
            switchUI();
        }
    }

    @Override
    public void initAction() {
        resultAdapter = new SearchResultListAdapter();
        deviceListView.setAdapter(resultAdapter);
        startSearch();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Appending "_admin" gives the same form the QR flow puts under QR_RESULT; UID "ABC"
        // becomes "ABC_admin".
        openWaitConnect(foundDevices.get(position).uid+"_admin");
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.img_title_fresh:
                startSearch();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopSearch();
    }

    /**
     * The searching panel is always hidden here. The list is shown only when foundCount is
     * positive, so with zero results both the panel and the list are hidden.
     */
    public void switchUI() {
        searchingLayout.setVisibility(View.GONE);
        if (foundCount <= 0) {
            deviceListView.setVisibility(View.GONE);
        } else {
            deviceListView.setVisibility(View.VISIBLE);
            resultAdapter.notifyDataSetChanged();
        }
    }

    private void startSearch() {
        searchingLayout.setVisibility(View.VISIBLE);
        deviceListView.setVisibility(View.GONE);
        // Clearing and notifying before the thread starts keeps rows from the previous search off
        // screen while the new search runs.
        foundDevices.clear();
        resultAdapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                foundDevices = searchLanDevices();
                foundCount = foundDevices.size();
                mHandler.sendEmptyMessage(200);
            }
        }).start();
    }

    /**
     * Calls Camera.SearchLAN up to maxSearchRetries times and sleeps one second after each null
     * reply, so with 5 retries and no answer the search takes at least five seconds. Any non-null
     * array, even an empty one, ends the loop. An entry is kept only if no entry already kept has
     * the same UID, IP and port, so replies A, A, B give A, B.
     */
    private List<SearchResult> searchLanDevices() {
        foundCount = 0;
        List<SearchResult> result = new ArrayList<>();
        remainingSearchRetries = maxSearchRetries;
        st_LanSearchInfo[] searchInfo = null;

        while (remainingSearchRetries > 0) {
            if ((searchInfo = Camera.SearchLAN()) != null) {
                remainingSearchRetries = 0;
                break;
            } else {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                remainingSearchRetries--;
            }
        }

        if (searchInfo != null) {
            int length = searchInfo.length;
            boolean isUniqueDevice = true;

            for (int i = 0; i < length; i++) {
                st_LanSearchInfo info = searchInfo[i];
                // trim removes leading and trailing characters up to U+0020, which covers NUL
                // padding as well as spaces.
                String uid = new String(info.UID).trim();
                String ip = new String(info.IP).trim();

                if (result.size() > 0) {
                    for (int j = 0; j < result.size(); j++) {
                        if (result.get(j).uid.equals(uid) &&
                                result.get(j).ip.equals(ip) &&
                                result.get(j).port == info.port) {
                            isUniqueDevice = false;
                            break;
                        }
                        isUniqueDevice = true;
                    }
                }

                if (isUniqueDevice) {
                    result.add(new SearchResult(uid, ip, info.port));
                }
            }
        }
        return result;
    }

    private void stopSearch() {
        // Zeroes the counter that searchLanDevices' loop tests before each attempt, then resets
        // the panels through switchUI.
        remainingSearchRetries = 0;
        switchUI();
    }

    private void openWaitConnect(String result) {
        Bundle bundle = new Bundle();
        // QR_RESULT is the key that AddCamScanQrActivity fills and AddCamSelectBindingTypeActivity
        // reads.
        bundle.putString("QR_RESULT", result);
        startActivity(AddCamWaitConnectActivity.class, bundle);
    }

    private class SearchResultListAdapter extends BaseAdapter {

        public SearchResultListAdapter() {
        }

        @Override
        public int getCount() {
            return foundDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return foundDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // disabledPosition starts at -1, which matches no row, so while it keeps that value
            // every row uses BaseAdapter's default.
            if (position == disabledPosition) {
                // 如果当前位置是不可用的位置，则设置为不可点击
                return false;
            } else {
                // 其他位置正常处理
                return super.isEnabled(position);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchResult item = (SearchResult) getItem(position);
            ViewHolder holder;
            // Rows are inflated once and then recycled; the ViewHolder stored as the tag saves the
            // findViewById lookups when a row is reused.
            if (convertView == null) {
                convertView = View.inflate(AddCamLanSearchActivity.this.getApplicationContext(),
                        R.layout.adapter_search_device_result,
                        null);
                holder = new ViewHolder();
                holder.uid = convertView.findViewById(R.id.uid);
                holder.ip = convertView.findViewById(R.id.ip);
                // 存入缓存区
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.uid.setText(item.uid);
            holder.ip.setText(item.ip);
            holder.uid.setEnabled(true);
            holder.ip.setEnabled(true);
            return convertView;
        }

        public final class ViewHolder {
            public TextView uid;
            public TextView ip;
        }
    }
}

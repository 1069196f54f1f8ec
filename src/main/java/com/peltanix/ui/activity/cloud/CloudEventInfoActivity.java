/*
 * Lists one day's cloud events for a camera as thumbnails and pages backwards through that day.
 * loadEvents turns the TIME_STAMP date into a window in seconds and asks for pageSize events. Each
 * reply appends detail beans to the static eventDetailList, starts thumbnail downloads and moves
 * endTime to one second before the last event. LoadMoreScrollListener asks for the next page when
 * the grid is scrolled to its end. A tap on a thumbnail that has video opens playback, which can
 * send back a position to drop from the list.
 */
package com.peltanix.ui.activity.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.nordavik.Library.cloud.api.CloudEventManager;
import com.nordavik.Library.cloud.bean.CloudEventBean;
import com.nordavik.Library.cloud.bean.CloudEventInfo;
import com.nordavik.Library.cloud.bean.CloudEventResource;
import com.nordavik.Library.cloud.bean.CloudResourceInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.adapter.cloud.CloudEventInfoAdapter;
import com.peltanix.ui.bean.CloudEventDetailBean;
import com.peltanix.ui.view.CamProgressDialog;

import io.zendavel.joylite.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述：云录像回放事件信息
 */
public class CloudEventInfoActivity extends BaseActivity {
    /**
     * beginTime and endTime are epoch seconds. beginTime stays at the day's start, while endTime
     * moves earlier after each page that has events.
     */
    private long beginTime;
    private long endTime;
    /**
     * Equals endTime from the moment a page is requested until its reply moves endTime; the scroll
     * listener uses this to send one request per window.
     */
    private long lastRequestEnd;// 上次请求的结束时间
    private GridView gridView;
    private String uid;// 摄像机的UID
    /**
     * Event count for the day, taken from the caller's TOTAL. Paging stops once the grid holds
     * this many items.
     */
    private int total = 0;
    private CloudEventManager eventManager;
    private CloudEventInfoAdapter adapter;
    private CamProgressDialog progressDialog;
    private String timeStamp;// 当天的日期
    //每次获取的事件条数
    private int pageSize = 20;
    /**
     * Static, so it outlives this instance and is readable through getCloudEventDetailBeanList;
     * onDestroy empties it.
     */
    private static List<CloudEventDetailBean> eventDetailList = new ArrayList<>();
    private EventInfoResponseHandler responseHandler;
    private LoadMoreScrollListener scrollListener; // 滑动监听
    /**
     * Set in onDestroy and checked in cloudEventOnResponse, so a reply arriving after the screen
     * closes does not refill the cleared list.
     */
    private boolean destroyed = false;

    public static List<CloudEventDetailBean> getCloudEventDetailBeanList(){
        return eventDetailList;
    }

    public CloudEventInfoActivity() {
        this.total = 0;
        this.lastRequestEnd = 0l;
        this.pageSize = 20;
        this.responseHandler = new EventInfoResponseHandler();
        this.scrollListener = new LoadMoreScrollListener();
    }

    @Override
    protected void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.gv_event);
        gridView.setOnScrollListener(scrollListener);
    }

    @Override
    protected void getParams(Bundle bundle) {
        if (null == bundle) {
            return;
        }
        bundle.getInt("INDEX");
        uid = bundle.getString("UID");
        timeStamp = bundle.getString("TIME_STAMP");
        total = bundle.getInt("TOTAL");
    }

    @Override
    protected int bindLayout() {
        return R.layout.activity_cloud_event_info;
    }

    @Override
    protected void initAction() {
        progressDialog = CamProgressDialog.createProgressDialog(this, 0, getString(R.string.list_is_responding_wait),
                new CamProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(CamProgressDialog progressDialog, int collectNumbers) {
                        ToastUtils.showShort(CloudEventInfoActivity.this, R.string.list_connection_timeout);
                    }
                });

        // Closed by cancel() once a reply arrives. A date parse failure leaves it open until the
        // timeout toast.
        progressDialog.showProgress(100 * 1000, 65570);

        adapter = new CloudEventInfoAdapter(eventDetailList, this, this);
        gridView.setAdapter(adapter);

        eventManager = new CloudEventManager(this, responseHandler);

        // 首次加载数据
        loadEvents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one onSingleClick uses for playback. Result code 2 with a
        // non-negative POSITION removes that event from the list; any other result leaves the list
        // unchanged.
        if (requestCode == 1 && resultCode == 2 && data != null) {
            int position = data.getIntExtra("POSITION", -1);
            if (position >= 0) {
                eventDetailList.remove(position);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Clearing the static list keeps the next visit from starting with this day's events.
        eventDetailList.clear();
    }

    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.image_item:
                int index = (int) view.getTag();
                // Events without a video resource open nothing.
                if (!TextUtils.isEmpty(eventDetailList.get(index).videoResourceID)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("POSITION", index);
                    bundle.putString("UID", uid);
                    startActivityForResult(CloudEventPlaybackActivity.class, bundle, 1);
                }
                break;
        }
    }

    /**
     * With no image id it does nothing, and with the thumbnail already on disk it only redraws.
     * Otherwise it downloads to the bean's image path, and cloudResourceOnResponse redraws when
     * the file arrives.
     */
    public void requestEventImage(CloudEventDetailBean eventDetailBean) {
        if (TextUtils.isEmpty(eventDetailBean.imageResourceID)) {
            return;
        }
        if (eventDetailBean.getImagePath().exists()) {
            adapter.notifyDataSetChanged();
        } else {
            eventManager.getCloudDeviceEventResource(uid, eventDetailBean.eventID, eventDetailBean.imageResourceID, eventDetailBean.getImagePath());
        }
    }

    private class LoadMoreScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            Log.i("CloudEventInfoActivity", "onScrollStateChanged");
            // Once the grid holds total items, no more pages are requested.
            if (view.getCount() >= total) {
                return;
            }
            if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                // 判断滑动到底部后，做出响应
                if (lastRequestEnd != endTime) {
                    progressDialog.showProgress(100 * 1000, 65570);
                    eventManager.getCloudDeviceEventList(uid, beginTime, endTime, pageSize);
                    lastRequestEnd = endTime;
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    /**
     * 按日期请求当天的事件列表
     */
    private void loadEvents() {
        long timeStamp = 0l;
        try {
            // Parsed in the default time zone; the caller's TIME_STAMP must fit the two-digit-year
            // pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
            timeStamp = sdf.parse(this.timeStamp).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        //默认支持一天的事件
        this.beginTime = timeStamp / 1000;
        // With the day starting at T ms, (T + 86,400,000 − 1,000) / 1000 = T / 1000 + 86,399, the
        // day's last whole second.
        this.endTime = (timeStamp + 60 * 60 * 24 * 1000 - 1000) / 1000;
        Log.i("CloudService", "begin = " + beginTime + ", end = " + endTime);
        eventManager.getCloudDeviceEventList(uid, beginTime, endTime, pageSize);
    }

    /**
     * 请求信息的Response回调
     */
    private class EventInfoResponseHandler extends CloudServiceResponseDelegate {
        @Override
        public void cloudEventOnResponse(CloudEventBean bean, int requestType, int responseCode) {
            L.i("CloudEventInfoActivity", "获取云录像列表: ");
            if (destroyed) {
                return;
            }
            List<CloudEventInfo> infos = bean.events;
            if (null == infos || infos.size() == 0) {
                progressDialog.cancel();
                return;
            }
            for (int i = 0; i < infos.size(); i++) {
                CloudEventInfo info = infos.get(i);

                L.i(BaseActivity.TAG, "cloudEventOnResponse>>>resource: " + info.resource + ", eventId: " + info.event_id);
                // Events without resources or an id are skipped, but a skipped last entry still
                // sets endTime below.
                if (info.resource != null && !TextUtils.isEmpty(info.event_id)) {
                    CloudEventDetailBean eventDetailBean = new CloudEventDetailBean(uid, info.timestamp, info.event_id);

                    // 按资源ID区分图片和视频
                    for (int j = 0; j < info.resource.size(); j++) {
                        CloudEventResource resource = info.resource.get(j);
                        // A resource id containing "image" fills the image slot and one containing
                        // "video" fills the video slot. If several ids are of the same kind the
                        // last one wins, and ids with neither word are dropped.
                        if (resource.resource_id.contains("image")) {
                            eventDetailBean.imageResourceID = resource.resource_id;
                        } else if (resource.resource_id.contains("video")) {
                            eventDetailBean.videoResourceID = resource.resource_id;
                        }
                    }

                    // 数据添加
                    eventDetailList.add(eventDetailBean);
                    requestEventImage(eventDetailBean);
                }

                // For example, if the last event's timestamp is 5000, endTime becomes 4999, so the
                // next page ends just before that event.
                if (i == infos.size() - 1) {
                    // 下次加载从最后一个事件的时间戳之前开始
                    endTime = Long.valueOf(info.timestamp) - 1;
                }
            }
            adapter.notifyDataSetChanged();
            progressDialog.cancel();

        }

        @Override
        public void cloudEventResourceOnResponse(CloudResourceInfo resourceInfo, int requestType, int responseCode) {
            L.i("CloudEventInfoActivity", "获取ImageID = " + resourceInfo.imageResourceID);
            // Replies without an event id are dropped. Otherwise only the first bean with that id
            // gets both resource ids overwritten, even with empty values, and its thumbnail is
            // requested.
            if (TextUtils.isEmpty(resourceInfo.eventID)) {
                return;
            }
            for (int i = 0; i < eventDetailList.size(); i++) {
                CloudEventDetailBean item = eventDetailList.get(i);
                if (item.eventID.equals(resourceInfo.eventID)) {
                    item.imageResourceID = resourceInfo.imageResourceID;
                    item.videoResourceID = resourceInfo.videoResourceID;
                    requestEventImage(item);
                    break;
                }
            }

        }

        @Override
        public void cloudResourceOnResponse(File resource, int requestType, int responseCode) {
            // Any finished download just redraws the grid.
            L.i("CloudEventInfoActivity", "获取图片路径 = " + resource.toString());
            adapter.notifyDataSetChanged();
        }
    }
}

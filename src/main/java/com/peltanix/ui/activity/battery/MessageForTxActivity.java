/*
 * Lists the event messages of one camera and lets the user open a recording or multi-select and
 * delete entries. The messages come either from a cloud event service or from a local message
 * store. initAction shows a refresh dialog and picks the source. Cloud loading starts with a
 * device-list request; the inner CloudResponseHandler handles the reply and either asks for
 * today's cloud events or falls back to initLocalMessages. Both paths fill the shared
 * eventMessages list, filtered by camera channel, and bind a MessageAdapter to it. Edit mode
 * tracks marks through the adapter's selection map and selectedCount, gathers them into
 * pendingDeleteList on confirmation, and deletes locally on a worker thread or through the cloud
 * event manager.
 */
package com.peltanix.ui.activity.battery;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.api.CloudEventManager;
import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.bean.CloudDeviceInfo;
import com.nordavik.Library.cloud.bean.CloudEventBean;
import com.nordavik.Library.cloud.bean.CloudEventInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.manager.MessageManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.EventMsg;
import com.nordavik.Library.util.NetUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.activity.MessageCloudRecordActivity;
import com.peltanix.ui.activity.MessageRecordActivity;
import com.peltanix.ui.activity.cloud.CloudLoginActivity;
import com.peltanix.ui.adapter.MessageAdapter;
import com.peltanix.ui.bean.NewNotificationEvent;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.CamProgressDialog;

import io.zendavel.joylite.R;
import io.zendavel.joylite.YsxCamApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * Receives list taps directly as the item click listener, while button clicks arrive through
 * onSingleClick.
 */
public class MessageForTxActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private MessageAdapter messageAdapter;
    private TextView editMessageView;
    private TextView selectAllView;
    private View deleteLayout;
    private CamProgressDialog refreshDialog;
    private ListView messageListView;
    /**
     * One delegate is shared by the cloud device manager and the cloud event manager, so
     * device-list, event-list and delete replies all land in the same handler.
     */
    private CloudResponseHandler responseHandler = new CloudResponseHandler();
    private CloudDeviceManager cloudDeviceManager;
    private CloudEventManager cloudEventManager;
    private DevBasicInfo deviceInfo;
    private String deviceUid;
    private static final String TAG = MessageForTxActivity.class.getSimpleName();
    private int batteryCamChannel;

    /**
     * Indexed by getDeviceStatus: 0 is online, 1 offline, 2 closed; playRecord compares against
     * these entries to choose between opening a recording and showing a toast.
     */
    private String[] statusNames = {"online", "offline", "closed"};
    /**
     * Outcome of the last refresh; it starts at entry 0 and becomes entry 1 when the refresh
     * dialog times out, which playRecord uses to pick the not-connected toast.
     */
    private String[] resultNames = { "noResult", "timeout", "success" };
    private String searchResult = resultNames[0];

    private DeviceManager deviceManager;
    private int deviceIndex;
    /**
     * Rows currently shown; filterByChannel either refills this list or replaces the reference
     * with the queried list itself when no channel filter applies.
     */
    private List<EventMsg> eventMessages = new ArrayList<>();

    /**
     * Number of rows marked in the adapter's selection map, adjusted by each toggle, selectAll,
     * resetSelection and exitEditMode and compared with the list size to decide the select-all
     * state.
     */
    private int selectedCount = 0;

    private boolean editMode = false;
    private boolean allSelected = false;
    /**
     * Elapsed-realtime of the last accepted tap outside edit mode, used to drop taps less than one
     * second apart.
     */
    private long lastClickTime = 0L;
    private TextView deleteSelectView;
    private TextView emptyHintView;

    private MessageManager messageManager;
    /**
     * True once the list comes from the local store; in cloud mode taps open cloud playback and
     * deletes go through the cloud service instead.
     */
    private boolean localMode = false;
    /**
     * Set 500 ms after a local load, so onResume re-queries the store only once that delay has
     * passed.
     */
    private boolean loadReady = false;

    /**
     * Rows chosen for deletion; cleared and refilled by each confirm dialog, then read by the
     * local delete thread, the DELETE_FINISH handler and the cloud delete reply.
     */
    final List<EventMsg> pendingDeleteList = new ArrayList<EventMsg>();
    private CamProgressDialog deleteDialog;

    @Override
    public int bindLayout() {
        return R.layout.activity_message;
    }

    @Override
    public void getParams(Bundle data) {
        // Without a bundle no device is looked up, leaving deviceInfo and deviceUid null.
        if (data == null) {
            return;
        }
        // 摄像机在列表中的下标
        deviceIndex = data.getInt("index", -1);
        batteryCamChannel = data.getInt("battery_cam_channel", 0);
        deviceManager = DeviceManager.getDeviceManager();
        // The index refers to the host device list of the shared DeviceManager; the uid read here
        // keys every later store query and cloud request.
        deviceInfo = deviceManager.getHostDeviceBasicInfo().get(deviceIndex);
        deviceUid = deviceInfo.uid;
    }

    @Override
    public void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        messageListView = findViewById(R.id.lv_event_message);
        emptyHintView = findViewById(R.id.txt_list_hint);
        // The ListView shows this hint by itself whenever the adapter is empty; its text is set
        // later depending on local or cloud mode.
        messageListView.setEmptyView(emptyHintView);
        editMessageView = findViewById(R.id.edit_message);
        deleteSelectView = findViewById(R.id.img_delete_select);
        selectAllView = findViewById(R.id.img_select_all);
        deleteLayout = findViewById(R.id.delete_layout);

        editMessageView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        deleteSelectView.setOnClickListener(this);
        messageListView.setOnItemClickListener(this);
    }

    @Override
    public void initAction() {
        messageManager = new MessageManager(this);
        EventBus.getDefault().register(this);

        // 弹出等待提示框，30秒之后消失
        String message = getString(R.string.list_refreshingtext);
        refreshDialog = CamProgressDialog.createProgressDialog(this, 0, message,
                new CamProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(CamProgressDialog dialog, int nTimeType) {
                        // The timeout is routed through mHandler so handleMessage records the
                        // timeout result and hides the dialog.
                        mHandler.sendEmptyMessage(SEARCH_TIMEOUT);
                    }
                });
        refreshDialog.showProgress(30 * 1000L, HIDE_PROGRESS);

        // With cloud service disabled, a failed login check or an unsuitable network status, local
        // messages are loaded synchronously and the refresh dialog is closed at once.
        if (!YsxCamApplication.enableCloudService) {
            initLocalMessages();
            hideRefreshProgress();
            return;
        }

        if (!new CloudLoginRegister(this).checkBeforeLogin()) {
            initLocalMessages();
            hideRefreshProgress();
            return;
        }
        // Cloud loading starts only for network status 0 or 1; any other status loads the local
        // messages.
        if (NetUtils.getNetworkStatus(MessageForTxActivity.this) == 1 || NetUtils.getNetworkStatus(MessageForTxActivity.this) == 0) {
            // Only the device-list request is sent here; the event list is requested from the
            // device-list reply once this uid is found in the cloud account.
            cloudDeviceManager = new CloudDeviceManager(this, responseHandler);
            cloudDeviceManager.getCloudDeviceList();

            // Used later for the event-list request and for cloud deletes.
            cloudEventManager = new CloudEventManager(this, responseHandler);
        } else {
            initLocalMessages();
            hideRefreshProgress();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the cloud playback screen started from onItemClick with the row position as
        // INDEX; result 2 with that index drops the row from the list.
        if (requestCode == 1 && resultCode == 2 && data != null) {
            int index = data.getIntExtra("INDEX", -1);
            if (index >= 0) {
                eventMessages.remove(index);
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The one-second debounce applies only outside edit mode, so toggling marks is never
        // throttled.
        if (!editMode) {
            long nowTime = SystemClock.elapsedRealtime();
            if (nowTime - lastClickTime < 1000L) {
                return;
            } else {
                lastClickTime = nowTime;
            }
        }
        // 该类型事件没有录像
        if (!editMode && String.valueOf(eventMessages.get(position).getmEventType()).equals("214")) {
            // Type 214 events are reported as having no recording and open nothing; in edit mode
            // they can still be marked.
            ToastUtils.showShort(MessageForTxActivity.this, R.string.list_message_no_recodervoider);
            return;
        }
        // 云录播
        if (!editMode && !localMode) {
            // The cloud screen receives uid, event id, time and the row position, and is started
            // for result so a deletion there can remove the row here.
            Bundle bundle = new Bundle();
            bundle.putString("UID", eventMessages.get(position).getmUID());
            bundle.putString("EVENT_ID", eventMessages.get(position).getEventID());
            bundle.putString("TIME", eventMessages.get(position).getmEventTime());
            bundle.putInt("INDEX", position);
            Intent intent = new Intent();
            intent.setClass(this, MessageCloudRecordActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
        } else {
            // 本地录播
            if (!editMode) {
                playRecord(position);
            }else{
                // 如果指定位置的项当前已经被选中
                if (messageAdapter.getIsSelected().get(position)) {
                    //设置指定位置的项的选择状态为false
                    messageAdapter.getIsSelected().put(position, false);
                    // Unmarking always clears allSelected, and the delete button is disabled again
                    // when the count falls to 0.
                    allSelected = false;
                    selectedCount--;
                    updateDeleteButtonState();
                    updateSelectAllState();

                } else {
                    //设置指定位置的项的选择状态为true
                    messageAdapter.getIsSelected().put(position, true);
                    // Reaching the list size marks everything selected, e.g. with 3 rows and 2
                    // marked, marking the third gives selectedCount 3 and sets allSelected.
                    selectedCount++;
                    if (selectedCount < eventMessages.size()) {
                        allSelected = false;
                        updateSelectAllState();
                    } else {
                        allSelected = true;//全部选中
                        updateSelectAllState();
                    }
                    updateDeleteButtonState();
                }
                notifyAdapter();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-query only for local lists, and only after the 500 ms delay set in initLocalMessages.
        if(localMode && loadReady){
            refreshMessages();
        }
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.edit_message:
                // The edit button toggles: leaving edit mode clears all marks, entering shows the
                // delete bar and switches the adapter into selection mode.
                if (editMode) {
                    exitEditMode();
                } else {
                    editMode = true;
                    editMessageView.setText(getString(R.string.my_cancle));
                    showDeleteLayout();
                    updateSelectAllState();
                    messageAdapter.setIsSelectedMode(editMode);
                }
                break;
            case R.id.img_select_all:
                // The select-all button toggles between marking every row and clearing all marks.
                if (allSelected == false) {
                    selectAll();
                } else {
                    resetSelection();
                }
                break;
            case R.id.img_delete_select:
                showDeleteConfirm();
                break;
        }
    }

    /**
     * Runs on the main thread for each new-notification event; cloud lists and notifications for
     * other uids are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateEventMessageList(NewNotificationEvent event) {
        if(localMode) {
            String uid = event.getUid();
            if (deviceUid.equals(uid)) {
                // Re-reads the store for this uid and refilters by channel before the adapter is
                // told about the new list.
                List<EventMsg> messages = messageManager.queryMessagesByUid(deviceUid);
                filterByChannel(messages, batteryCamChannel);
                messageAdapter.resetEventMessageListSize(eventMessages);
                // Selection state is reset to fit the new list; the edit button is only ever made
                // visible here, never hidden.
                messageAdapter.setSelectState(0);
                messageAdapter.notifyDataSetChanged();
                updateSelectAllState();
                allSelected = false;
                if (eventMessages.size() >0 ) {
                    editMessageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    //重选操作
    private void resetSelection() {
        // 把adapter里面的状态设置成初始化值
        messageAdapter.initSelectState();
        // Edit mode stays on; only the marks and counters return to their initial values.
        selectedCount=0;
        allSelected = false;
        updateSelectAllState();
        updateDeleteButtonState();
        notifyAdapter();
    }
    /**
     * Leaves edit mode and clears every mark and counter; the edit button is hidden when the list
     * has become empty, for example after deleting all rows.
     */
    private void exitEditMode(){
        editMode = false;
        selectedCount=0;
        allSelected = false;
        editMessageView.setText(getString(R.string.my_edit));
        messageAdapter.setIsSelectedMode(editMode);
        messageAdapter.initSelectState();
        hideDeleteLayout();

        if (eventMessages.size() == 0) {
            editMessageView.setVisibility(View.GONE);
        }
    }

    /**
     * Re-reads the device entry on each call: devStatu false gives closed, otherwise isOnLine
     * chooses online or offline.
     */
    private String getDeviceStatus() {
        String str = statusNames[1];
        deviceInfo = deviceManager.getHostDeviceBasicInfo().get(deviceIndex);
        if (deviceInfo.devStatu == false) {
            str = statusNames[2];
        } else {
            if (deviceInfo.isOnLine) {
                str = statusNames[0];
            }
        }
        return str;
    }

    // 搜索录像文件后隐藏搜索进度条
    private final int HIDE_PROGRESS = 65570;
    /**
     * Message codes handled by handleMessage through mHandler; HIDE_PROGRESS is also passed to the
     * progress dialogs.
     */
    private final int SEARCH_TIMEOUT = 65569;
    private final int SEARCH_NO_RESULT = 65560;
    private final int SEARCH_SUCCESS = 65561;
    private final int SD_CARD_NO_EXIST = 65568;
    private final int MESSAGE_UPDATE = 65618;
    private final int DELETE_FINISH = 65652;

    @Override
    public void handleMessage(Message msg) {
        // Search outcomes only record searchResult and close the refresh dialog, while
        // MESSAGE_UPDATE and DELETE_FINISH push list changes to the adapter.
        switch (msg.what) {
            case SEARCH_TIMEOUT:
                Log.i(TAG, "SEARCH_TIMEOUT");
                searchResult = resultNames[1];
                hideRefreshProgress();
                break;
            case SEARCH_NO_RESULT:
                Log.i(TAG, "SEARCH_NO_RESULT");
                searchResult = resultNames[0];
                hideRefreshProgress();
                break;
            case SEARCH_SUCCESS:
                searchResult = resultNames[2];
                hideRefreshProgress();
                break;
            case SD_CARD_NO_EXIST:
                Log.i(TAG, "SD_CARD_NO_EXIST");
                hideRefreshProgress();
                break;
            case MESSAGE_UPDATE:
                messageAdapter.resetEventMessageListSize(eventMessages);
                messageAdapter.notifyDataSetChanged();
                break;
            case DELETE_FINISH:
                // Deleted rows leave the shown list only here, after the store delete has finished
                // on the worker thread; edit mode is then left and the delete dialog closed.
                eventMessages.removeAll(pendingDeleteList);
                exitEditMode();
                messageAdapter.resetEventMessageListSize(eventMessages);
                messageAdapter.notifyDataSetChanged();
                if(deleteDialog != null && deleteDialog.isShowing()){
                    deleteDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    private void hideRefreshProgress() {
        // Does nothing when the dialog was never created or is already hidden, so callers may call
        // it repeatedly.
        if (refreshDialog != null && refreshDialog.isShowing()) {
            refreshDialog.hideProgress();
        }
    }

    private void hideDeleteLayout(){
        deleteLayout.setVisibility(View.GONE);
    }

    private void initLocalMessages(){
        // The empty hint differs by mode; the cloud device-list reply sets its own text.
        emptyHintView.setText(R.string.my_message_none_warning);

        localMode = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadReady = true;
            }
        }, 500);
        // Replaces any earlier adapter with one bound to the filtered list and passes the channel
        // to it.
        List<EventMsg> messages = messageManager.queryMessagesByUid(deviceUid);
        filterByChannel(messages, batteryCamChannel);
        messageAdapter = new MessageAdapter(this, R.layout.adapter_message_list, eventMessages, deviceInfo);
        messageAdapter.intentData(batteryCamChannel);
        messageListView.setAdapter(messageAdapter);

        // The edit button appears only when there is something to mark.
        if(eventMessages.size() > 0) {
            editMessageView.setVisibility(View.VISIBLE);
        }else{
            editMessageView.setVisibility(View.GONE);
            hideRefreshProgress();
        }
    }

    private void refreshMessages(){
        // Unlike initLocalMessages this keeps the existing adapter and posts MESSAGE_UPDATE, which
        // hands the refilled list to it.
        final List<EventMsg> messages = messageManager.queryMessagesByUid(deviceUid);
        filterByChannel(messages, batteryCamChannel);
        mHandler.sendEmptyMessage(MESSAGE_UPDATE);
    }

    private String getSearchResult() {
        return searchResult;
    }
    private void updateSelectAllState(){
        // Select-all shows as selected once selectedCount reaches the list size; with an empty
        // list and no marks it also shows selected, since 0 is not less than 0.
        if (selectedCount < eventMessages.size()) {
            selectAllView.setSelected(false);
        } else {
            selectAllView.setSelected(true);
        }
    }
    private void updateDeleteButtonState(){
        // Delete is enabled only while at least one row is marked.
        if (selectedCount == 0) {
            deleteSelectView.setEnabled(false);
        } else {
            deleteSelectView.setEnabled(true);
        }
    }
    private void showDeleteConfirm(){
        // 丢弃上次未确认删除时收集的内容
        pendingDeleteList.clear();
        // Outside edit mode nothing is collected and the dialog text stays empty.
        String message = "";
        if (editMode) {
            // 编辑状态下，先收集要删除的内容。
            for (int i = 0; i < eventMessages.size(); i++) {
                // Each position up to the list size is read from the adapter's selection map, and
                // marked rows are copied in list order.
                Boolean status = messageAdapter.getIsSelected().get(i);
                if (status) {
                    pendingDeleteList.add(eventMessages.get(i));
                }
            }
            message = getString(R.string.list_sure_to_delete_selected_record);
        }
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(MessageForTxActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.addcamera_ok,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Local deletes leave edit mode from DELETE_FINISH after the store work,
                        // while cloud deletes leave it right away, before the service replies.
                        if(localMode) {
                            deleteLocalMessages(pendingDeleteList);
                        }else {
                            deleteCloudEvents(pendingDeleteList);
                            exitEditMode();
                        }
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(R.string.my_cancle,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }
    private void showDeleteLayout() {
        updateDeleteButtonState();
        deleteLayout.setVisibility(View.VISIBLE);
    }

    private void notifyAdapter(){
        messageAdapter.notifyDataSetChanged();
    }
    //全选操作
    private void selectAll() {
        messageAdapter.allSelectState();
        selectedCount = eventMessages.size();
        allSelected = true;

        updateSelectAllState();
        updateDeleteButtonState();
        notifyAdapter();
    }
    /**
     * 删除所有指定的对象ID的云录像.
     */
    private void deleteCloudEvents(List<EventMsg> pendingDeleteList) {
        // The 60-second progress is shown first; an empty list then returns without sending any
        // request.
        refreshDialog.showProgress(60 * 1000L, HIDE_PROGRESS);
        if (pendingDeleteList.size() == 0) {
            return;
        }
        // One row uses the single-event call; several rows send their ids in one JSONArray under
        // the first row's uid, e.g. three marked rows become one request with three ids.
        if (pendingDeleteList.size() == 1) {
            cloudEventManager.deleteCloudDeviceEvent(pendingDeleteList.get(0).getmUID(),
                    pendingDeleteList.get(0).getEventID());
        } else {
            JSONArray eventIds = new JSONArray();
            for (int i = 0; i < pendingDeleteList.size(); i++) {
                eventIds.put(pendingDeleteList.get(i).getEventID());
            }
            cloudEventManager.deleteCloudDeviceEventsByEventIDs(pendingDeleteList.get(0).getmUID(), eventIds);
        }
    }

    private void deleteLocalMessages(final List<EventMsg> pendingDeleteList){
        // Nothing happens, not even a dialog, when no row is pending.
        if(pendingDeleteList.size() >0){
            String message = getString(R.string.setting_is_deleting_wait);
            deleteDialog = CamProgressDialog.createProgressDialog(this, 0, message, null);
            deleteDialog.showProgress(120 * 1000L, 0);
            // Row count at confirmation time, compared on the worker thread to tell whether every
            // shown row is being deleted.
            final int shownCount = eventMessages.size();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // For device types other than 4, deleting every shown row becomes one
                    // delete-by-uid call on the store; otherwise each message is deleted on its
                    // own.
                    if(deviceInfo.devType != 4 && pendingDeleteList.size() == shownCount){
                        messageManager.deleteMessagesByUid(deviceUid);
                    }else{
                        for (EventMsg msg : pendingDeleteList) {
                            messageManager.deleteMessage(msg);
                        }
                    }
                    Log.i(TAG, "deleteMessage: " + shownCount);
                    // The shown list is changed only on the handler side, not from this thread.
                    mHandler.sendEmptyMessage(DELETE_FINISH);
                }
            }).start();
        }
    }

    /**
     * The current list is cleared first; a channel from 1 to 4 keeps only rows whose message text
     * contains "CH" plus the channel, e.g. channel 2 keeps text containing CH2, while any other
     * channel makes the queried list itself the new eventMessages.
     */
    private void filterByChannel(List<EventMsg> msg, int channel){
        eventMessages.clear();
        if(channel <= 0 || channel > 4){
            eventMessages = msg;
        } else{
            for(EventMsg row: msg){
                if(row.getmEventMessage().contains("CH" + String.valueOf(channel))){
                    eventMessages.add(row);
                }
            }
        }
    }
    /**
     * 播放录像
     *
     * @param position 点击的列表位置
     */
    private void playRecord(int position) {

        // Only an online device opens the recording screen; otherwise the toast depends first on a
        // timed-out refresh and then on offline versus closed.
        String deviceStatus = getDeviceStatus();
        if (deviceStatus.equals(statusNames[0])) {
            if (refreshDialog != null) {
                String hintText = getString(R.string.list_message_download_video);
                refreshDialog.showProgress(15 * 1000L, HIDE_PROGRESS,hintText);
            }
            // 传递数据到录像播放界面
            long clickItemTimestamp = Long.parseLong(eventMessages.get(position).getmEventTime() + "000");
            // The event time is stored in seconds as text, and appending three zeros above turns
            // it into milliseconds, e.g. "1500" becomes 1500000; it is sent along with the device
            // index, uid, channel and the row itself.
            Bundle data = new Bundle();
            data.putInt("index", deviceIndex);
            data.putString("cam_uid", deviceUid);
            data.putInt("battery_cam_channel", batteryCamChannel);
            data.putLong("clickItemTimestamp", clickItemTimestamp);
            data.putSerializable("eventMessage", eventMessages.get(position));
            // The download hint is hidden again as soon as the screen has been started.
            startActivity(MessageRecordActivity.class, data);
            hideRefreshProgress();
        } else {
            if (getSearchResult().equals(resultNames[1])) {
                ToastUtils.showShort(MessageForTxActivity.this, R.string.list_message_not_connect_video);
            } else {
                if (deviceStatus.equals(statusNames[1])) {
                    ToastUtils.showShort(MessageForTxActivity.this, R.string.list_device_offline_tips);
                } else {
                    ToastUtils.showShort(MessageForTxActivity.this, R.string.list_device_closed_tips);
                }
            }
        }
    }

    /**
     * Receives every reply from the cloud managers created in initAction; its methods change the
     * activity's list, adapter and dialogs directly.
     */
    private class CloudResponseHandler extends CloudServiceResponseDelegate {
        @Override
        public void onResponse(int type, int resultStatus) {
            // Types 5 and 6 are treated as delete replies: on success the pending rows are dropped
            // from the list, on any other status edit mode is left and the rows remain.
            refreshDialog.hideProgress();
            //resultStatus==202:删除成功
            if(type == 5 || type == 6){
                if (resultStatus == 202) {
                    // 删除之前所选项
                    eventMessages.removeAll(pendingDeleteList);
                    pendingDeleteList.clear();
                } else {
                    exitEditMode();
                }
                messageAdapter.notifyDataSetChanged();
            }
    }

    @Override
    public void onResponse(List<CloudDeviceInfo> infoList, int type, int resultStatus) {
        // A successful non-empty device list is searched for this camera's uid; only a match
        // switches the screen to cloud mode.
        if (resultStatus == 200 && infoList != null && infoList.size() != 0) {
            for (int i = 0; i < infoList.size(); i++) {
                CloudDeviceInfo info = infoList.get(i);
                if (deviceUid.equals(info.uid)) {
                    emptyHintView.setText(R.string.setting_to_open_cloud_functions_tips);
                    localMode = false;
                    long currentTime = 0;
                    // Formatting today's date and parsing it back drops the time of day, giving
                    // local midnight in milliseconds.
                    try {
                        // 得到当前天的时间戳
                        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
                        Date day = sdf.parse(sdf.format(new Date()));
                        currentTime = day.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return;
                    }

                    // begin and end are in seconds; end adds 86399000 ms, so a midnight of M ms
                    // gives begin M/1000 and end M/1000 + 86399, the last second of the same day.
                    long begin = currentTime / 1000;
                    long end = (currentTime + 86399000L) / 1000;
                    Log.i("CloudService", "begin = " + begin + ", end = " + end);
                    // The refresh dialog is reopened for up to 100 seconds while the event list
                    // loads.
                    cloudEventManager.getCloudDeviceEventList(deviceUid, begin, end, 0);
                    refreshDialog.showProgress(100L * 1000L, HIDE_PROGRESS);
                    return;
                }
            }
        } else if (resultStatus == 401002) {
            // Status 401002 signs out of the cloud account, sends the user to the login screen and
            // closes this one.
            new CloudLoginRegister(MessageForTxActivity.this).exitLogin();
            ToastUtils.showLong(MessageForTxActivity.this, R.string.setting_cloud_refresh_login_info);
            startActivity(new Intent(MessageForTxActivity.this, CloudLoginActivity.class));
            finish();
            return;
        }

        // 加载本地消息
        refreshDialog.hideProgress();
        // Any other outcome, including an account without this camera or an empty list, falls back
        // to the local store.
        initLocalMessages();
    }

    @Override
    public void cloudEventOnResponse(CloudEventBean bean, int resultStatus, int type) {
        refreshDialog.hideProgress();
        List<CloudEventInfo> infoList = bean.events;
        // Empty replies only close the dialog and leave the list and adapter as they are.
        if (infoList == null || infoList.size() == 0) {
            refreshDialog.hideProgress();
            return;
        }

        // Each cloud event becomes an EventMsg carrying this camera's uid, and rows are appended
        // to eventMessages without clearing it first.
        for (int i = 0; i < infoList.size(); i++) {
            CloudEventInfo info = infoList.get(i);
            EventMsg msg = new EventMsg();
            msg.setmUID(deviceUid);
            msg.setmEventTime(info.timestamp);
            msg.setEventID(info.event_id);
            msg.setmEventType(info.event_level);
            msg.setmEventMessage(info.title);

            // 按通道过滤事件
            if (batteryCamChannel > 0 && batteryCamChannel <= 4) {
                // Same channel rule as filterByChannel: channels 1 to 4 keep only titles
                // containing CH and the channel number, any other channel keeps every event.
                if (info.title.contains("CH" + batteryCamChannel)) {
                    eventMessages.add(msg);
                }
            } else {
                eventMessages.add(msg);
            }
        }

        // 判空处理
        if (eventMessages.size() > 0 ) {
            editMessageView.setVisibility(View.VISIBLE);
        }
        // A new adapter is bound on every non-empty reply, replacing any earlier one.
        messageAdapter = new MessageAdapter(MessageForTxActivity.this, R.layout.adapter_message_list, eventMessages, deviceInfo);
         messageListView.setAdapter(messageAdapter);
         refreshDialog.hideProgress();
       }
     }
}

/*
 * Shows the event messages of one host device in a list and lets the user open, select and delete
 * them. initAction picks the source: when cloud service is enabled, the login check passes and the
 * network status is 0 or 1, it asks the cloud for the device list, and CloudResponseHandler loads
 * today's cloud events if this uid is listed; otherwise loadLocalMessages reads them from
 * MessageManager and sets cloudMode. Opening a local event depends on an SD-card record search
 * whose results arrive as handler messages that set sdCardReady and searchState. A Timer repeats
 * that search every 20 s while local messages are shown. Selection is tracked both by the counters
 * here and by the adapter's per-position map, and each select path updates both.
 */
package com.peltanix.ui.activity;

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
import android.widget.Toast;

import com.nordavik.Library.cloud.api.CloudDeviceManager;
import com.nordavik.Library.cloud.api.CloudEventManager;
import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.bean.CloudDeviceInfo;
import com.nordavik.Library.cloud.bean.CloudEventBean;
import com.nordavik.Library.cloud.bean.CloudEventInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.manager.MessageManager;
import com.nordavik.Library.manager.SDRecordManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.EventMsg;
import com.nordavik.Library.model.SDRecordInfo;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.NetUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.cloud.CloudLoginActivity;
import com.peltanix.ui.adapter.MessageAdapter;
import com.peltanix.ui.bean.NewNotificationEvent;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.utils.Util;

import io.zendavel.joylite.R;
import io.zendavel.joylite.YsxCamApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class MessageActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = MessageActivity.class.getSimpleName();

	private ListView listView;
	private TextView editMessageButton,selectAllButton;
	private TextView deleteSelectButton;
	private TextView hintView;
	/**
	 * Number of positions marked true in the adapter's selection map. onItemClick, selectAll,
	 * deselectAll and exitSelectMode keep it in step, and it is compared with eventMessages.size()
	 * to set the select-all button.
	 */
	private int selectedCount = 0;

	private boolean selectMode = false,allSelected = false;
	private View deleteLayout;
	/**
	 * Null until openEventRecord or a timer tick creates it. The SDRecordManager search fills it,
	 * and SEARCH_TIMEOUT sets it back to null so the next open starts a new list.
	 */
	private List<SDRecordInfo> sdRecords = null;
	private MessageAdapter adapter;
	private SDRecordManager sdRecordManager;
	/**
	 * needSearch gates loadRecordList: it is cleared when a search starts and set again by each
	 * search-result message, so a second search does not start while one is pending.
	 */
	private boolean sdCardReady = false,needSearch = true;
	private DeviceManager deviceManager;
	/**
	 * deviceStatuses and searchResults are compared by index: status 0 online, 1 offline, 2
	 * closed. searchState starts at index 0 and moves to 1 on timeout or 2 on success.
	 */
	private String deviceUid, deviceStatuses[] = { "online", "offline", "closed" }, searchResults[] = { "noResult", "timeout", "success" }, searchState = searchResults[0];
	private CamProgressDialog refreshDialog,deleteDialog;
	private DevBasicInfo deviceInfo;
	private List<EventMsg> eventMessages = new ArrayList<EventMsg>();
	private int deviceIndex,channel;
	private CloudDeviceManager cloudDeviceManager;
	private CloudEventManager cloudEventManager;
	private CloudResponseHandler cloudCallback = new CloudResponseHandler();
	/**
	 * cloudMode is set by loadLocalMessages and cleared when the cloud device list contains this
	 * uid. It chooses the click, delete, notification and timer behaviour. ready turns true 500 ms
	 * after the local load, so onResume reloads only once that first load has run.
	 */
	private boolean cloudMode = false,ready = false;
	private MessageManager messageManager;
	private Timer refreshTimer;

	@Override
	public int bindLayout() {
		return R.layout.activity_message;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the MessageCloudRecordActivity launch in onItemClick. Result code 2
		// with an INDEX extra removes that row; for example, INDEX 3 drops the fourth event.
		if (requestCode == 1 && resultCode == 2 && data != null) {
			int index = data.getIntExtra("INDEX", -1);
			if (index>=0) {
				eventMessages.remove(index);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The button shows selected only when no shown event is left unselected. An empty list with
	 * zero selected also counts as all selected, since 0 < 0 is false.
	 */
	private void updateSelectAllState() {
		if(selectedCount < eventMessages.size()){
			selectAllButton.setSelected(false);
		}else{
			selectAllButton.setSelected(true);
		}
	}

	private void updateDeleteState(){
		if(selectedCount == 0){
			deleteSelectButton.setEnabled(false);
		}else{
			deleteSelectButton.setEnabled(true);
		}
	}

	/**
	 * Clears the adapter map before the counters are reset, so the button updates read the reset
	 * count.
	 */
	private void deselectAll(){
		adapter.initSelectState();
		selectedCount = 0;
		allSelected = false;
		updateSelectAllState();
		updateDeleteState();
		refreshAdapter();
	}

	/**
	 * Time of the last accepted click outside select mode. It comes from elapsedRealtime, so
	 * wall-clock changes do not affect the one-second gap.
	 */
	private long lastClickTime = 0L;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if(!selectMode){
			// ignore clicks closer than one second apart
			long now = SystemClock.elapsedRealtime();
			if (now - lastClickTime < 1000L) {
				return;
			}
			lastClickTime = now;
		}
		// Outside select mode, an event of type 214 only shows the no-record toast and opens
		// nothing.
		if(!selectMode && String.valueOf(eventMessages.get(position).getmEventType()).equals("214")){
			ToastUtils.showShort(this,R.string.list_message_no_recodervoider);
			return;
		}
		// There are three outcomes. In select mode the tap toggles the row. With cloudMode set it
		// opens the SD-card record. Otherwise it opens MessageCloudRecordActivity, whose result
		// onActivityResult handles.
		if(selectMode||cloudMode){
			if(!selectMode){
				openEventRecord(position);
			}else{
				// Toggling keeps selectedCount equal to the number of true entries. For example,
				// with 5 events and 4 selected, selecting the fifth gives 5, which is not below 5,
				// so allSelected becomes true.
				if(adapter.getIsSelected().get(position)){
					adapter.getIsSelected().put(position, false);
					allSelected = false;
					selectedCount--;
					updateDeleteState();
					updateSelectAllState();
				}else {
					adapter.getIsSelected().put(position, true);
					selectedCount++;
					if(selectedCount < eventMessages.size()){
						allSelected = false;
						updateSelectAllState();
					}else{
						allSelected = true;
						updateSelectAllState();
					}
					updateDeleteState();
				}
				refreshAdapter();
			}
		}else {
			Bundle bundle = new Bundle();
			bundle.putString("UID", eventMessages.get(position).getmUID());
			bundle.putString("EVENT_ID", eventMessages.get(position).getEventID());
			bundle.putString("TIME", eventMessages.get(position).getmEventTime());
			bundle.putInt("INDEX", position);
			Intent intent = new Intent();
			intent.setClass(this, MessageCloudRecordActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
		}
	}

	private void showDeleteLayout(){
		updateDeleteState();
		deleteLayout.setVisibility(View.VISIBLE);
	}

	private void hideDeleteLayout(){
		deleteLayout.setVisibility(View.GONE);
	}

	private void refreshAdapter(){
		adapter.notifyDataSetChanged();
	}

	/**
	 * Cleared and filled from the selection each time the delete dialog opens. On the cloud path,
	 * errorCode 202 removes its events from the list.
	 */
	final List<EventMsg> pendingDeleteList = new ArrayList<EventMsg>();
    /**
     * Fills pendingDeleteList from the adapter's map when the dialog opens. MESSAGE_DELETED and
     * the cloud callback later read that same list to remove the events from eventMessages.
     */
    private void showDeleteDialog(){
		pendingDeleteList.clear();
		String message = "";
		if(selectMode){
			for (int i = 0; i < eventMessages.size(); i++) {
				if(adapter.getIsSelected().get(i)) {
					pendingDeleteList.add(eventMessages.get(i));
				}
			}
			message = getString(R.string.list_sure_to_delete_selected_record);
		}
    	CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.addcamera_ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// With cloudMode set, deletion runs on the local store and select mode ends in
					// MESSAGE_DELETED. Otherwise the cloud request is sent and select mode ends at
					// once, before any reply.
					if(cloudMode){
						deleteLocalMessages(pendingDeleteList);
					}else{
						deleteCloudEvents(pendingDeleteList);
						exitSelectMode();
					}
					dialog.dismiss();
				}
			});
		builder.setNegativeButton(R.string.my_cancle,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private void selectAll(){
		adapter.allSelectState();
		selectedCount = eventMessages.size();
		allSelected = true;
		updateSelectAllState();
		updateDeleteState();
		refreshAdapter();
	}

	/**
	 * Runs the store deletes on a worker thread under a progress dialog of up to two minutes. It
	 * then posts MESSAGE_DELETED so the list and adapter change on the main thread. An empty list
	 * does nothing.
	 */
	private void deleteLocalMessages(final List<EventMsg> messages) {
		if(messages.size()>0) {
			deleteDialog = CamProgressDialog.createProgressDialog(this, 0, getString(R.string.setting_is_deleting_wait), null);
			deleteDialog.showProgress(1000 * 60 * 2, 0);
			final int shownCount = eventMessages.size();
			new Thread(new Runnable() {
				@Override
				public void run() {
					//先判断是否直接删除整组视频，还是反向删除视频内容。
					if (deviceInfo.devType == 4 || messages.size() != shownCount) {
						for (EventMsg event : messages) {
							messageManager.deleteMessage(event);
						}
					} else {
						//删除整组
						messageManager.deleteMessagesByUid(deviceUid);
					}
					Log.i(TAG, "deleteMessage: " + shownCount);
					mHandler.sendEmptyMessage(MESSAGE_DELETED);
				}
			}).start();
		}
	}

	/**
	 * Shows the progress dialog for up to 60 s. One event uses the single-ID call. More events are
	 * sent as a JSON array of event IDs under the first event's uid, and the reply comes back
	 * through cloudCallback.
	 */
	private void deleteCloudEvents(List<EventMsg> messages) {
		refreshDialog.showProgress(1000 * 60, PROGRESS_TIMEOUT_TAG);
		if(messages.size()==0){
			return;
		}
		if(messages.size()==1) {
			cloudEventManager.deleteCloudDeviceEvent(messages.get(0).getmUID(), messages.get(0).getEventID());
		}else {
			JSONArray eventJsonArray = new JSONArray();
			for (int i = 0; i < messages.size(); i++) {
				eventJsonArray.put(messages.get(i).getEventID());
			}
			cloudEventManager.deleteCloudDeviceEventsByEventIDs(messages.get(0).getmUID(),eventJsonArray);
		}

	}

    /**
     * Channels 1 to 4 keep only events whose message contains CH plus the channel, such as CH2 for
     * channel 2, copied into the current list. Any other channel makes eventMessages the given
     * list itself. Callers therefore hand the list to the adapter again through
     * resetEventMessageListSize.
     */
    private void loadMessages(List<EventMsg> messages,int device_channel){
		eventMessages.clear();
		if(device_channel>0 && device_channel<= 4){
			for(EventMsg event:messages){
				if (event.getmEventMessage().contains("CH"+String.valueOf(device_channel))){
					eventMessages.add(event);
				}
			}
		}else {
			eventMessages = messages;
		}
	}
    
    /**
     * Re-reads deviceInfo from DeviceManager at deviceIndex on each call, so the status is
     * current. If devStatu is false the result is closed before isOnLine is checked; otherwise it
     * is online or offline.
     */
    private String getDeviceStatus() {
        String status = deviceStatuses[1];
        deviceInfo = deviceManager.getHostDeviceBasicInfo().get(deviceIndex);
        if (!deviceInfo.devStatu) {
            status = deviceStatuses[2];
        } else if (deviceInfo.isOnLine) {
            status = deviceStatuses[0];
        }
        return status;
    }
    
    /**
     * Sorts ascending by the time-name string. A null list is left as it is.
     */
    private void sortSdRecords() {
        if (sdRecords == null)
            return;
        Collections.sort(sdRecords, new Comparator<SDRecordInfo>() {
            public int compare(SDRecordInfo sdcard1, SDRecordInfo sdcard2) {
                return sdcard1.getmTimeName().compareTo(sdcard2.getmTimeName());
            }
        });
    }

	@Override
	public void getParams(Bundle extras) {
		if(extras == null){
			return;
		}
		// index picks the device in the host list. battery_cam_channel is the channel filter, and
		// 0 means no filter.
		deviceIndex = extras.getInt("index",-1);
		channel = extras.getInt("battery_cam_channel",0);

		deviceManager = DeviceManager.getDeviceManager();
		deviceInfo = deviceManager.getHostDeviceBasicInfo().get(deviceIndex);
		deviceUid = deviceInfo.uid;
	}

	@Override
	public void findViewById() {
		findViewById(R.id.img_title_back).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lv_event_message);
		hintView = (TextView) findViewById(R.id.txt_list_hint);
		listView.setEmptyView(hintView);

		editMessageButton = (TextView) findViewById(R.id.edit_message);
		deleteSelectButton = (TextView) findViewById(R.id.img_delete_select);
		selectAllButton = (TextView) findViewById(R.id.img_select_all);

		deleteLayout = findViewById(R.id.delete_layout);

		editMessageButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		deleteSelectButton.setOnClickListener(this);

		listView.setOnItemClickListener(this);
	}

	@Override
	public void initAction() {
		messageManager = new MessageManager(this);
		// Registering here is matched by unregister in onDestroy.
		EventBus.getDefault().register(this);
		sdRecordManager = new SDRecordManager(deviceUid, mHandler, this, false);

		// On timeout the dialog posts SEARCH_TIMEOUT, which sets the search state to timeout and
		// hides the dialog. The first showing lasts up to 100 s.
		refreshDialog = CamProgressDialog.createProgressDialog(this,0, getString(R.string.list_refreshingtext),new CamProgressDialog.OnTimeOutListener() {
			@Override
			public void onTimeOut(CamProgressDialog dialog,int timeOutTag) {
				mHandler.sendEmptyMessage(SEARCH_TIMEOUT);
			}
		});
		refreshDialog.showProgress(1000*100,PROGRESS_TIMEOUT_TAG);

		//如果开启了云服务，并且当前设备已经登录到云，那么则从服务器加载设备信息
		if(YsxCamApplication.enableCloudService && new CloudLoginRegister(this).checkBeforeLogin()){
			//如果网络可用，就取服务器的
			if(NetUtils.getNetworkStatus(this) == 1 || NetUtils.getNetworkStatus(this) == 0){
				// The device-list reply decides between loading cloud events and falling back to
				// loadLocalMessages. The event manager created next shares the same callback.
				cloudDeviceManager = new CloudDeviceManager(this,cloudCallback);
				cloudDeviceManager.getCloudDeviceList();
				cloudEventManager = new CloudEventManager(this,cloudCallback);
			}else {
				loadLocalMessages();
			}
		}else {
			loadLocalMessages();
		}

	}

	/**
	 * Sets cloudMode and builds the adapter over eventMessages. It starts the 20 s SD search timer
	 * only when there are messages. With no messages it hides the edit button and the refresh
	 * dialog, which otherwise stays up until a search result or timeout.
	 */
	private void loadLocalMessages() {
		hintView.setText(R.string.list_has_no_message);
		cloudMode = true;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ready = true;
			}
		},500);
		loadMessages(messageManager.queryMessagesByUid(deviceUid),channel);
		adapter = new MessageAdapter(this, R.layout.adapter_message_list, eventMessages,deviceInfo);
		adapter.intentData(channel);
		listView.setAdapter(adapter);
		if(eventMessages.size()>0){
			startRefreshTimer();
			editMessageButton.setVisibility(View.VISIBLE);
		}else {
			editMessageButton.setVisibility(View.GONE);
			hideProgress();
		}
	}


	private void reloadLocalMessages() {
		loadMessages(messageManager.queryMessagesByUid(deviceUid),channel);
		mHandler.sendEmptyMessage(UPDATE_MESSAGES);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void updateEventMessageList(NewNotificationEvent event) {
		// Runs on the main thread. Only when cloudMode is set and the event's uid matches does it
		// reload from the store and clear the adapter's selection.
		if(cloudMode) {
			String uid = event.getUid();
			if (deviceUid.equals(uid)) {
				loadMessages(messageManager.queryMessagesByUid(deviceUid), channel);
				adapter.resetEventMessageListSize(eventMessages);
				adapter.setSelectState(0);
				adapter.notifyDataSetChanged();
				updateSelectAllState();
				allSelected = false;
				if (eventMessages.size() > 0) {
					editMessageButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// Each search outcome sets needSearch again so the next timer tick or open can search.
		// Only success sorts the records.
		switch (msg.what) {
		case SEARCH_TIMEOUT:
			Log.i(TAG, "SEARCH_TIMEOUT");
			// Dropping the list makes the next openEventRecord allocate a new one and search
			// again.
			sdRecords = null;
			needSearch = true;
			searchState = searchResults[1];
			hideProgress();
			break;
		case SEARCH_SUCCESS:
			if(sdRecords != null){
				Log.i(TAG, "SEARCH_SUCCESS:"+sdRecords.size());
			}
			sdCardReady = true;
			searchState = searchResults[2];
			needSearch = true;
			sortSdRecords();
			hideProgress();
			break;

		case SEARCH_NO_RESULT:
			Log.i(TAG, "SEARCH_NO_RESULT");
			sdCardReady = true;
			needSearch = true;
			searchState = searchResults[0];
			hideProgress();
			break;

		case SD_CARD_NO_EXIST:
			Log.i(TAG, "SD_CARD_NO_EXIST");
			sdCardReady = false;
			needSearch = true;
			hideProgress();
			break;

		case UPDATE_MESSAGES:
			adapter.resetEventMessageListSize(eventMessages);
			adapter.notifyDataSetChanged();
			break;
		// Runs after the worker thread finishes. It removes the captured events, leaves select
		// mode and gives the adapter the shorter list before closing the delete dialog.
		case MESSAGE_DELETED:
			eventMessages.removeAll(pendingDeleteList);
			exitSelectMode();
			adapter.resetEventMessageListSize(eventMessages);
			adapter.notifyDataSetChanged();
			if (deleteDialog != null && deleteDialog.isShowing()) {
				deleteDialog.dismiss();
			}
			break;

		}
	}

	private void hideProgress() {
		if(refreshDialog!=null && refreshDialog.isShowing()){
			refreshDialog.hideProgress();
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        sdRecordManager.unInitRecordManager();
        EventBus.getDefault().unregister(this);
    }
	
    /**
     * Codes that handleMessage switches on. PROGRESS_TIMEOUT_TAG is the tag passed to
     * showProgress.
     */
    private static final int SEARCH_NO_RESULT = 0x10018;
    private static final int SEARCH_SUCCESS = 0x10019;
    private static final int SD_CARD_NO_EXIST = 0x10020;
    private static final int SEARCH_TIMEOUT = 0x10021;
    private static final int PROGRESS_TIMEOUT_TAG = 0x10022;
	private static final int UPDATE_MESSAGES = 0x10052;
	private static final int MESSAGE_DELETED = 0x10074;


	@Override
	public void onSingleClick(View view) {
		switch (view.getId()) {
			case R.id.img_title_back:
				finish();
				break;
			// The edit button toggles select mode. Entering it relabels the button as cancel,
			// shows the delete bar and tells the adapter.
			case R.id.edit_message:
				if(selectMode){
					exitSelectMode();
				}else{
					selectMode = true;
					editMessageButton.setText(getString(R.string.my_cancle));
					showDeleteLayout();
					updateSelectAllState();
					adapter.setIsSelectedMode(selectMode);
				}
				break;

			case R.id.img_select_all:
				if(allSelected){
					deselectAll();
				}else {
					selectAll();
				}
				break;
			case R.id.img_delete_select:
				showDeleteDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * Resets the counters and the adapter's selection. The edit button is hidden if the list has
	 * become empty.
	 */
	private void exitSelectMode() {
		selectMode = false;
		allSelected = false;
		selectedCount = 0;
		editMessageButton.setText(getString(R.string.my_edit));
		adapter.setIsSelectedMode(selectMode);
		adapter.initSelectState();
		hideDeleteLayout();
		if(eventMessages.size()==0){
			editMessageButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Only an online device can open a record. The first call starts the SD search; each tap then
	 * acts on the state earlier handler messages left, which may be timeout, no SD card, or
	 * success with a matching record.
	 */
	private void openEventRecord(int position) {
        String status = getDeviceStatus();
        if (status.equals(deviceStatuses[0])) {
            if (refreshDialog!=null) {
				refreshDialog.showProgress(1000 * 15,PROGRESS_TIMEOUT_TAG, getString(R.string.list_message_download_video));
			}
            if (sdRecords == null) {
                sdRecords = new ArrayList<SDRecordInfo>();
                loadRecordList();
            }
            if (getSearchState().equals(searchResults[1])) {
            	hideProgress();
                Toast.makeText(this, getString(R.string.list_message_not_connect_video), Toast.LENGTH_SHORT).show();
            } else {
                if (!isSdCardReady()) {
                    ToastUtils.showShort(this,R.string.list_insert_sd_card);
                } else {
                    if (getSearchState().equals(searchResults[2])) {
						//事件发生的时间戳
						long eventTimestamp = Long.parseLong(eventMessages.get(position).getmEventTime()+"000");
						// Formats the minute in the device's time zone with seconds fixed at :00,
						// so only a record whose time name equals that exact minute matches.
						String eventTime = Util.getFormatDateWithTimezone(eventTimestamp,"yyyy-MM-dd HH:mm",deviceInfo.timeZone) + ":00";;//录像文件的格式统一转化为秒
						List<SDRecordInfo> sdRecordTemp = new ArrayList<>(sdRecords);

                    	// Channels 1 to 4 skip the minute match and pass the event timestamp
                    	// itself.
                    	boolean onBattery = (channel > 0 && channel <= 4);
                    	if(onBattery){
							Bundle bundle = new Bundle();
							bundle.putInt("index", deviceIndex);
							bundle.putString("cam_uid", deviceUid);
							bundle.putInt("battery_cam_channel", channel);
							bundle.putLong("clickItemTimestamp", eventTimestamp);
							bundle.putSerializable("eventMessage", eventMessages.get(position));
							startActivity(MessageRecordActivity.class, bundle);
							hideProgress();
							return;
						}

                        // Otherwise the matching record is opened with the record's own timestamp.
                        // With no match, or a no-result search, the no-record toast follows.
                        for (SDRecordInfo record: sdRecordTemp) {
                            if (record.getmTimeName().equals(eventTime)) {
                                Bundle bundle = new Bundle();
								bundle.putInt("index", deviceIndex);
								bundle.putString("cam_uid", deviceUid);
								bundle.putInt("battery_cam_channel", channel);
								bundle.putSerializable("eventMessage", eventMessages.get(position));
								bundle.putLong("clickItemTimestamp", record.getmTimeStamp());
                                startActivity(MessageRecordActivity.class, bundle);
								hideProgress();
								return;
                            }
                        }
                    }
					ToastUtils.showShort(this,R.string.list_message_no_recodervoider);

                }
            }
            hideProgress();
        } else {
            // For a device that is not online, a timeout state takes priority over the offline or
            // closed message.
            if (getSearchState().equals(searchResults[1])) {
				ToastUtils.showShort(this,R.string.list_message_not_connect_video);
            } else {
                if (status.equals(deviceStatuses[1])) {
					ToastUtils.showShort(this,R.string.list_device_offline_tips);
                } else {
					ToastUtils.showShort(this,R.string.list_device_closed_tips);
                }
            }
        }
    }

    private boolean isSdCardReady() {
        return sdCardReady;
    }

    private String getSearchState() {
        return searchState;
    }

    private void loadRecordList() {
        // The default window runs from getTimesOneDay(-14) to getTimesOneDay(0). With messages,
        // the last entry minus one minute becomes the start and the first entry plus one minute
        // the end. For example, last 1000 s and first 2000 s give 940000 to 2060000 ms.
        long startTime = Util.getTimesOneDay(-14);
        long endTime = Util.getTimesOneDay(0);
		if(needSearch) {
			needSearch = false;
			Log.i("WL","starTime "+startTime+", endTime "+endTime);
			//若有本地消息，则根据消息时间 与 sdRecords 匹配
			if (eventMessages != null && eventMessages.size()>0) {
				startTime = Long.parseLong(eventMessages.get(eventMessages.size()-1).getmEventTime() + "000")-60*1000;
				endTime = Long.parseLong(eventMessages.get(0).getmEventTime() + "000")+60*1000;
				Log.i("WL","-> starTime "+startTime+", endTime "+endTime);
			}
			sdRecordManager.getRecordList(sdRecords, startTime, endTime, 18);
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		// ready keeps this from running before the first local load. The timer restarts only for
		// an online device with messages.
		if(cloudMode && ready){
			reloadLocalMessages();
			if(eventMessages.size()>0 && getDeviceStatus().equals(deviceStatuses[0])) {
				startRefreshTimer();
			}
		}
	}

	@Override
	protected void onStop() {
		// Cancelling the Timer drops every task scheduled on it. Clearing the field lets
		// startRefreshTimer create a new one.
		super.onStop();
		if(cloudMode) {
			stopRefreshTimer();
		}
	}

	private void startRefreshTimer() {
		if(refreshTimer == null){
			refreshTimer = new Timer();
		}
		// Each call schedules another task on the same Timer, every 20 s starting at once. The
		// task fires on the timer thread, so the record list and the search are left to the main
		// thread through runOnUiThread.
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// getDeviceStatus runs on the timer thread, and only its result is passed to the
				// main-thread part.
				final boolean online = getDeviceStatus().equals(deviceStatuses[0]);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (sdRecords == null) {
							sdRecords = new ArrayList<>();
						}
						if(online){
							loadRecordList();
						}else {
							hideProgress();
						}
					}
				});
			}
		};
		refreshTimer.scheduleAtFixedRate(timerTask, 0, 20000);

	}

	private void stopRefreshTimer() {
		if(refreshTimer!=null){
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/**
	 * Receives the replies of both cloud managers, since each was created with this handler.
	 */
	private class CloudResponseHandler extends CloudServiceResponseDelegate {

		@Override
		public void onResponse(int method, int errorCode) {
			refreshDialog.hideProgress();
			// For method 5 or 6, errorCode 202 removes the captured events and clears the list.
			// Any other code leaves select mode without removing anything.
			if (method == 5 || method == 6) {
				if(errorCode == 202) {
					eventMessages.removeAll(pendingDeleteList);
					pendingDeleteList.clear();
				}else {
					exitSelectMode();
				}
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onResponse(List<CloudDeviceInfo> deviceList, int method, int errorCode) {
			// If the uid is listed, cloudMode is cleared and today's events are requested in
			// seconds. Any other reply except 401002 falls back to local messages.
			if(errorCode == 200 && deviceList!=null && deviceList.size()!=0) {
				for (int i = 0; i < deviceList.size(); i++) {
					CloudDeviceInfo device = deviceList.get(i);
					if (deviceUid.equals(device.uid)) {
						hintView.setText(R.string.list_has_no_message);
						cloudMode = false;
						//  1493692799 这样的形式, 代表从1970年1月1日0时0分0秒到现在已经流逝的秒数
						long begin, end;
						try {
							// Formatting and then parsing with yy-MM-dd drops the time of day. end
							// adds 86399 s, so a begin of 1493654400 gives an end of 1493740799.
							SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
							long today = sdf.parse(sdf.format(new Date())).getTime();
							begin = today/1000;
							end = (today + (24*60*60*1000-1000))/1000;;
							Log.i("CloudService", "begin = " + begin+", end = "+end);
							cloudEventManager.getCloudDeviceEventList(deviceUid,begin, end, 0);
							refreshDialog.showProgress(1000*100,PROGRESS_TIMEOUT_TAG);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						return;
					}
				}
			}
			// 401002 logs out, shows a toast, sends the user to CloudLoginActivity and finishes
			// this screen.
			if (errorCode == 401002) {
				new CloudLoginRegister(MessageActivity.this).exitLogin();
				ToastUtils.showLong(MessageActivity.this, R.string.setting_cloud_refresh_login_info);
				startActivity(new Intent(MessageActivity.this, CloudLoginActivity.class));
				finish();
				return;
			}
			L.i(TAG,"onResponse: 没有归户设备，加载本地消息");
			loadLocalMessages();
		}

		@Override
		public void cloudEventOnResponse(CloudEventBean eventBean, int method, int errorCode) {
			// Builds EventMsg rows from the cloud events with the same CH filter as loadMessages.
			// It appends them to eventMessages and replaces the adapter. An empty reply only hides
			// the dialog.
			refreshDialog.hideProgress();
			List<CloudEventInfo> eventList = eventBean.events;
			if(eventList!=null && eventList.size()!=0){
				for(int i=0;i<eventList.size();i++){
					CloudEventInfo eventInfo = eventList.get(i);
					EventMsg event = new EventMsg();
					event.setmUID(deviceUid);
					event.setmEventTime(eventInfo.timestamp);
					event.setEventID(eventInfo.event_id);
					event.setmEventType(eventInfo.event_level);
					event.setmEventMessage(eventInfo.title);
					if(channel>0 && channel<=4){
						if (eventInfo.title.contains("CH"+channel)){
							eventMessages.add(event);
						}
					}else {
						eventMessages.add(event);
					}
				}
				if(eventMessages.size()>0){
					editMessageButton.setVisibility(View.VISIBLE);
				}
				adapter = new MessageAdapter(MessageActivity.this, R.layout.adapter_message_list, eventMessages, deviceInfo);
				listView.setAdapter(adapter);
				refreshDialog.hideProgress();
			}else{
				refreshDialog.hideProgress();
			}
		}
	}
}

/*
 * Lists the snapshot and recording files stored on the SD card as events in a grid, and lets the
 * user filter them by camera, event type and day and delete the ones they select. loadEvents scans
 * three folders on a background thread and posts the result to the handler, which drops results
 * from older scans, sorts the events newest first and calls refreshEvents. refreshEvents fills
 * filteredEvents, which match the camera and type filters, and visibleEvents, which also match the
 * chosen day and feed the grid. The camera, type and date popups change the shared filter indices
 * and labels, then filter again. Edit mode tracks choices in the adapter's position map plus
 * selectedCount, and confirmDelete removes the chosen files from disk and from all three event
 * lists.
 */
package com.peltanix.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.util.ScreenUtils;
import com.nordavik.Library.util.Utils;
import com.peltanix.ui.activity.EventShowRecordActivity;
import com.peltanix.ui.activity.EventShowSnapshotActivity;
import com.peltanix.ui.adapter.DeviceEventAdapter;
import com.peltanix.ui.adapter.SelectDeviceAdapter;
import com.peltanix.ui.adapter.SelectEventAdapter;
import com.peltanix.ui.bean.BindDeviceInfo;
import com.peltanix.ui.bean.EventInfo;
import com.peltanix.ui.dataPicker.DateUtils;
import com.peltanix.ui.dataPicker.MonthDateView;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.utils.PathUtil;
import com.peltanix.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import io.zendavel.joylite.R;

/**
 * Taps on grid items arrive in onItemClick. Taps on the filter bars, the edit text, the select-all
 * and delete icons and the date popup buttons are registered with this fragment and handled in
 * onSingleClick.
 */
public class ManageFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ImageView selectAllIcon, deleteIcon;
    private View divBar, camFilterContainer, eventFilterContainer, dateFilterContainer;
    private TextView camFilterText, eventFilterText, dateFilterText, editText;
    private ImageView cameraTab, eventTab, dateTab;
    private GridView eventGrid;
    private RelativeLayout deleteBar;
    private ListView camListView, eventListView;
    private PerfectPopupWindow camPopup, eventPopup, datePopup;
    private View camPopupView, eventPopupView, datePopupView;
    private SelectDeviceAdapter deviceAdapter;
    private SelectEventAdapter eventSelectAdapter;
    private DeviceEventAdapter eventAdapter;
    private ImageView prevMonthButton;
    private ImageView nextMonthButton;
    private MonthDateView monthView;
    private TextView dateLabel;
    private TextView weekLabel;
    private TextView todayButton;
    /**
     * Index into deviceInfos, where 0 is the all-cameras entry; selectedTypeIndex indexes
     * typeNames and eventTypes, where 0 means any type.
     */
    private int selectedCamIndex = 0;
    private int selectedTypeIndex = 0;
    /**
     * Order must match eventTypes, so the index picked from the type popup selects the type value
     * at the same position.
     */
    private int[] typeNameIds = new int[]{
            R.string.my_all_dynamic, R.string.my_mobile_phone_snapshot,
            R.string.my_cell_phone_video};
    /**
     * Entry 0 is an all-cameras placeholder with an empty UID, followed by one entry per camera in
     * cameras order, so camera i sits at position i + 1.
     */
    private List<BindDeviceInfo> deviceInfos = new ArrayList<BindDeviceInfo>();
    private List<String> typeNames = new ArrayList<String>();
    /**
     * Full scan result, sorted newest first; the grid adapter is built on this list before
     * refreshEvents hands it visibleEvents.
     */
    private List<EventInfo> allEvents = new ArrayList<EventInfo>();
    /**
     * Bumped by every loadEvents call; each scan carries the value it started with, so the handler
     * can ignore results from a scan that has been superseded.
     */
    private int loadGeneration = 0;
    /**
     * filteredEvents ignores the date and feeds the calendar day markers; visibleEvents adds the
     * date match, and grid positions and selection indices refer to it.
     */
    private List<EventInfo> visibleEvents = new ArrayList<EventInfo>(), filteredEvents = new ArrayList<EventInfo>();
    /**
     * Filled in initAction; all three sit under the same SD card path and are both scanned and
     * deleted from.
     */
    private String snapshotDir = "", recordDir = "", thumbDir = "";
    /**
     * Count of positions marked in the adapter's selection map; compared with visibleEvents.size()
     * to decide whether everything is selected.
     */
    private int selectedCount = 0;
    private boolean editMode = false, allSelected = false;
    private List<MyCamera> cameras = new ArrayList<MyCamera>();
    // 全部、抓拍、录像 对应的事件类型
    private int[] eventTypes = new int[]{65553, 65554, 65555};
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so scan
     * results from the worker thread touch the lists and views only on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // 事件扫描完成
                case 65544:
                    // Example: loadEvents runs twice quickly, giving generations 3 and 4; if scan
                    // 3 finishes after scan 4 started, arg1 is 3, which is not 4, and its list is
                    // dropped.
                    if (msg.arg1 != loadGeneration) {
                        break;
                    }
                    // Contents are replaced in place, not the reference, because the adapter and
                    // the filtering code read this same list object.
                    allEvents.clear();
                    allEvents.addAll((List<EventInfo>) msg.obj);
                    // Sorting before filtering keeps visibleEvents and filteredEvents in
                    // newest-first order.
                    sortEvents();
                    refreshEvents();
                    break;
            }
        }
    };
    /**
     * Time of the last accepted tap that opened a viewer, used to debounce grid taps.
     */
    private long lastClickTime = 0;

    public ManageFragment() {
        Log.i("XM ManageFragment", "is Init ...");
    }
    @Override
    public int bindLayout() {
        return R.layout.fragment_manage;
    }

    @Override
    public void findViewById() {
        divBar = mContextView.findViewById(R.id.view_div_bar);
        camFilterContainer = mContextView.findViewById(R.id.ly_select_cam);
        eventFilterContainer = mContextView.findViewById(R.id.ly_select_event);
        dateFilterContainer = mContextView.findViewById(R.id.ly_select_date);
        camFilterText = (TextView) mContextView.findViewById(R.id.txt_select_cam);
        eventFilterText = (TextView) mContextView.findViewById(R.id.txt_select_event);
        dateFilterText = (TextView) mContextView.findViewById(R.id.txt_select_date);
        eventGrid = (GridView) mContextView.findViewById(R.id.gv_event);
        eventGrid.setEmptyView(mContextView.findViewById(R.id.txt_list_hint));
        deleteBar = (RelativeLayout) mContextView.findViewById(R.id.rl_delete);
        editText = (TextView) mContextView.findViewById(R.id.txt_edit_event);
        selectAllIcon = (ImageView) mContextView.findViewById(R.id.img_select_all);
        deleteIcon = (ImageView) mContextView.findViewById(R.id.img_delete_select);
        cameraTab = (ImageView) mContextView.findViewById(R.id.local_camera);
        eventTab = (ImageView) mContextView.findViewById(R.id.local_dynamic);
        dateTab = (ImageView) mContextView.findViewById(R.id.local_date);
        camFilterContainer.setOnClickListener(this);
        eventFilterContainer.setOnClickListener(this);
        dateFilterContainer.setOnClickListener(this);
        editText.setOnClickListener(this);
        selectAllIcon.setOnClickListener(this);
        deleteIcon.setOnClickListener(this);
    }

    @Override
    public void initAction() {
        snapshotDir = PathUtil.getSDFilePath(mContext) + "/Snapshot/";
        recordDir = PathUtil.getSDFilePath(mContext) + "/Record/";
        thumbDir = PathUtil.getSDFilePath(mContext) + "/RecThumb/";
        // Padding and spacing scale with screen density; at a density of 3, each becomes 30 px.
        eventGrid.setPadding(10 * ScreenUtils.getScreenDensity(mContext), 10 * ScreenUtils.getScreenDensity(mContext), 10 * ScreenUtils.getScreenDensity(mContext), 0);
        eventGrid.setHorizontalSpacing(10 * ScreenUtils.getScreenDensity(mContext));
        eventGrid.setVerticalSpacing(10 * ScreenUtils.getScreenDensity(mContext));
        eventAdapter = new DeviceEventAdapter(mContext, R.layout.adapter_event_list, allEvents);
        eventGrid.setAdapter(eventAdapter);
        eventGrid.setOnItemClickListener(this);
        // Devices must be read before refreshFilters builds deviceInfos. loadEvents clears
        // allEvents and its result arrives later, so the grid starts empty until the handler fills
        // it.
        cameras = DeviceManager.getDeviceManager().getDevices();
        loadEvents();
        refreshFilters();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("XM ManageFragment", "onDestroy()");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on both showing and hiding: it leaves edit mode, re-reads the device list and
        // rescans, so a camera added elsewhere appears in the filter.
        exitEditMode();
        cameras = DeviceManager.getDeviceManager().getDevices();
        loadEvents();
        refreshFilters();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("XM ManageFragment", "onResume()");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Debounce applies only outside edit mode: a second tap within 1000 ms of the last
        // accepted one is ignored, while selection taps in edit mode are never throttled.
        long curClick = SystemClock.elapsedRealtime();
        if (editMode == false) {
            if (curClick - lastClickTime < 1000) {
                return;
            }
            lastClickTime = curClick;
        }
        if (!editMode) {
            // position indexes visibleEvents, the list the adapter currently shows.
            int eventType = visibleEvents.get(position).getmType();
            Bundle bundle = new Bundle();
            // For a snapshot, every snapshot event on the visible day goes to the viewer along
            // with the tapped path. A type other than these two opens nothing.
            if (eventType == 65554) {
                ArrayList<EventInfo> searchEventInfoList = new ArrayList<EventInfo>();
                for (EventInfo eventInfo : visibleEvents) {
                    if (eventInfo.getmType() == 65554) {
                        searchEventInfoList.add(eventInfo);
                    }
                }
                bundle.putString("SnapshotPath", visibleEvents.get(position).getmPath());
                bundle.putSerializable("SearchEventInfoList", searchEventInfoList);
                startActivity(EventShowSnapshotActivity.class, bundle);
            } else if (eventType == 65555) {
                bundle.putString("RecordPath", visibleEvents.get(position).getmPath());
                bundle.putString("RecordTime", visibleEvents.get(position).getmTime());
                startActivity(EventShowRecordActivity.class, bundle);
            }
        } else {
            // Selection is kept in the adapter's map keyed by grid position; clearing any one item
            // always clears allSelected.
            if (eventAdapter.getIsSelected().get(position)) {
                eventAdapter.getIsSelected().put(position, false);
                allSelected = false;
                selectedCount--;
                updateDeleteState();
                updateSelectAllState();
            } else {
                eventAdapter.getIsSelected().put(position, true);
                selectedCount++;
                // Example: with 5 visible events and 4 selected, selecting the fifth makes the
                // count 5, which is not below 5, so allSelected becomes true and the icon shows
                // selected.
                if (selectedCount < visibleEvents.size()) {
                    allSelected = false;
                    updateSelectAllState();
                } else {
                    allSelected = true;
                    updateSelectAllState();
                }
                updateDeleteState();
            }
            refreshAdapter();
        }
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            //选择摄像头
            case R.id.ly_select_cam:
                highlightTab(R.id.ly_select_cam);
                showCamPopup();
                break;
            //选择事件类型
            case R.id.ly_select_event:
                highlightTab(R.id.ly_select_event);
                showEventPopup();
                break;
            //选择日期
            case R.id.ly_select_date:
                highlightTab(R.id.ly_select_date);
                showDatePopup();
                break;
            //编辑
            case R.id.txt_edit_event:
                // The same text acts as Edit and Cancel; a second tap while in edit mode leaves
                // it.
                if (editMode) {
                    exitEditMode();
                    return;
                }
                // Entering edit mode shows the delete bar with delete disabled, since
                // selectedCount is 0 here, and switches the adapter to selection display.
                editMode = true;
                editText.setText(getString(R.string.my_cancle));
                showDeleteBar();
                updateSelectAllState();
                eventAdapter.setIsSelectedMode(editMode);
                break;
            //点击全选
            case R.id.img_select_all:
                if (allSelected) {
                    deselectAll();
                } else {
                    selectAll();
                }
                break;
            //删除
            case R.id.img_delete_select:
                confirmDelete();
                break;
            //左箭头 上一月
            case R.id.iv_left:
                monthView.onLeftClick();
                // After stepping back a month, the next-month arrow is shown again when the shown
                // year or month is earlier than the current one.
                if (monthView.getmSelYear() < monthView.getCurYear() || monthView.getmSelMonth() < monthView.getCurMonth()){
                    nextMonthButton.setVisibility(View.VISIBLE);
                }
                // Day markers are rebuilt for the newly shown month from filteredEvents.
                markDaysWithEvents();
                break;
            //右箭头  下一月 ，到当前月时隐藏下一月按钮
            case R.id.iv_right:
                monthView.onRightClick();
                // Hides the next-month arrow once the shown month reaches the current month, so
                // the calendar cannot page into future months.
                if (monthView.getmSelYear() >= monthView.getCurYear() && monthView.getmSelMonth() >= monthView.getCurMonth()){
                    nextMonthButton.setVisibility(View.GONE);
                }
                markDaysWithEvents();
                break;
            case R.id.tv_today:
                monthView.setTodayToView();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("XM ManageFragment", "onStop()");
        clearGlideCache(mContext);
    }

    /**
     * Linear search of deviceInfos; with the all-cameras filter, this limits events to UIDs of
     * currently bound cameras.
     */
    private boolean hasDevice(String uid) {
        for (int i = 0; i < deviceInfos.size(); i++) {
            if (uid.equals(deviceInfos.get(i).getmUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps exactly one tab icon selected for the three known ids; any other id leaves all three
     * unselected.
     */
    private void highlightTab(int targetId) {
        cameraTab.setSelected(false);
        eventTab.setSelected(false);
        dateTab.setSelected(false);
        switch (targetId) {
            case R.id.ly_select_cam:
                cameraTab.setSelected(true);
                break;
            case R.id.ly_select_event:
                eventTab.setSelected(true);
                break;
            case R.id.ly_select_date:
                dateTab.setSelected(true);
                break;
        }
    }

    /**
     * Shared by both popups: clears the adapter's highlight, marks the picked row, then updates
     * the stored index and the filter label.
     */
    private void selectItem(int index, boolean isCam) {
        if (isCam) {
            deviceAdapter.initSelectState();
            deviceAdapter.getIsSelected().put(index, true);
            //判断越界
            if (cameras.size() >= index) {
                selectedCamIndex = index;
            } else {
                selectedCamIndex = 0;
            }
            camFilterText.setText(deviceInfos.get(selectedCamIndex).getmName());
        } else {
            eventSelectAdapter.initSelectState();
            eventSelectAdapter.getIsSelected().put(index, true);
            selectedTypeIndex = index;
            eventFilterText.setText(typeNames.get(index));
        }
    }

    /**
     * Rebuilds both filtered lists from allEvents on each call. The day filter compares each
     * event's date string with the date label text, so both must use the same format.
     */
    private void refreshEvents() {
        visibleEvents.clear();
        filteredEvents.clear();
        try {
            for (EventInfo item : allEvents) {
                boolean camMatched;
                // Index 0 means any bound camera; otherwise the event UID must equal the chosen
                // entry's UID.
                if (selectedCamIndex == 0) {
                    camMatched = hasDevice(item.getmUID());
                } else {
                    camMatched = deviceInfos.get(selectedCamIndex).getmUID().equals(item.getmUID());
                }
                // Example: with selectedTypeIndex 2, an event passes only when its type equals
                // eventTypes[2].
                if (camMatched && (selectedTypeIndex == 0 || item.getmType() == eventTypes[selectedTypeIndex])) {
                    filteredEvents.add(item);
                    if (item.getmDate().equals(dateFilterText.getText())) {
                        visibleEvents.add(item);
                    }
                }
            }
        } catch (Exception ex) {
            Log.i("XM ManageFragment", "mEventInfoList 异常");
            ex.printStackTrace();
        }
        eventAdapter.setEventInfoList(visibleEvents);
        // With nothing visible there is nothing to edit, so the edit text is hidden but keeps its
        // space.
        if (visibleEvents.size() == 0) {
            editText.setVisibility(View.INVISIBLE);
        } else {
            editText.setVisibility(View.VISIBLE);
        }
    }

    private void hideDeleteBar() {
        deleteBar.setVisibility(View.GONE);
    }

    /**
     * Type names are reloaded from resources on each call. Before a popup has been built, only the
     * label is set; afterwards selectItem also syncs that popup's highlight.
     */
    private void refreshFilters() {
        typeNames.clear();
        for (int nameResId : typeNameIds) {
            typeNames.add(getString(nameResId));
        }
        if (eventSelectAdapter == null) {
            eventFilterText.setText(typeNames.get(selectedTypeIndex));
        } else {
            selectItem(selectedTypeIndex, false);
        }
        // deviceInfos is rebuilt in place because the camera popup adapter holds this same list.
        deviceInfos.clear();
        deviceInfos.add(new BindDeviceInfo(getString(R.string.my_all_camera), ""));
        for (int i = 0; i < cameras.size(); i++) {
            BindDeviceInfo deviceInfo = new BindDeviceInfo(cameras.get(i).getDeviceName(), cameras.get(i).getUID());
            deviceInfos.add(deviceInfo);
        }
        if (deviceAdapter == null) {
            camFilterText.setText(deviceInfos.get(selectedCamIndex).getmName());
        } else {
            selectItem(selectedCamIndex, true);
        }
        // Until the date popup has been opened once, the day resets to today on every refresh and
        // is stored in default preferences under "selectedDate". After that, the calendar's chosen
        // day is used.
        if (monthView == null) {
            dateFilterText.setText(Util.getFormatDate(System.currentTimeMillis(), "yyyy-MM-dd"));
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("selectedDate", Util.getFormatDate(System.currentTimeMillis(), "yyyy-MM-dd")).commit();
        } else {
            dateFilterText.setText(Util.getRealDate(monthView.getmSelYear(), monthView.getmSelMonth(), monthView.getmSelDay()));
        }
        refreshEvents();
    }

    //查询所有事件
    private void loadEvents() {
        // The grid data is cleared at once, and the generation is bumped even when the SD card
        // check fails, so a scan still running is discarded.
        allEvents.clear();
        final int generation = ++loadGeneration;
        if (!Utils.isSDCardValid()) {
            return;
        }
        Thread loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<EventInfo> found = new ArrayList<EventInfo>();
                scanDirectory(new File(recordDir), ".mp4", found);
                scanDirectory(new File(snapshotDir), ".jpeg", found);
                // Thumbnails are scanned last because they are attached to events already found
                // by this scan; scanning this folder before the record and snapshot folders would
                // leave every event without a thumbnail path.
                scanDirectory(new File(thumbDir), ".thumb", found);
                // arg1 carries this scan's generation and obj the list; sendToTarget delivers both
                // on the handler's thread.
                handler.obtainMessage(65544, generation, 0, found).sendToTarget();
            }
        });
        loadThread.start();
    }


    /**
     * The popup and adapter are built only once; because the adapter shares deviceInfos, later
     * rebuilds show up in it. The item listener is set again on every show.
     */
    private void showCamPopup() {
        if (camPopup == null) {
            camPopupView = LayoutInflater.from(mContext).inflate(R.layout.popup_select_event_list, null);
            camListView = (ListView) camPopupView.findViewById(R.id.lv_select_event);
            deviceAdapter = new SelectDeviceAdapter(mContext, R.layout.adapter_select_event_list, deviceInfos);
            camListView.setAdapter(deviceAdapter);
            camPopup = new PerfectPopupWindow(camPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        camPopup.setTouchOutsideDismiss(true);
        camPopup.showAsDropDown(divBar);
        camListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Edit mode is left first because the selection map refers to positions in the
                // visible list that the new filter replaces.
                exitEditMode();
                selectItem(position, true);
                refreshEvents();
                camPopup.dismiss();
            }
        });
    }

    /**
     * Same lazy build as the camera popup, with the adapter sharing typeNames.
     */
    private void showEventPopup() {
        if (eventPopup == null) {
            eventPopupView = LayoutInflater.from(mContext).inflate(R.layout.popup_select_event_list, null);
            eventListView = (ListView) eventPopupView.findViewById(R.id.lv_select_event);
            eventSelectAdapter = new SelectEventAdapter(mContext, R.layout.adapter_select_event_list, typeNames);
            eventListView.setAdapter(eventSelectAdapter);
            eventPopup = new PerfectPopupWindow(eventPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        eventPopup.setTouchOutsideDismiss(true);
        eventPopup.showAsDropDown(divBar);
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                exitEditMode();
                selectItem(position, false);
                refreshEvents();
                eventPopup.dismiss();
            }
        });
    }

    /**
     * Built once; from then on monthView is non-null, which makes refreshFilters keep the
     * calendar's chosen day instead of today.
     */
    private void showDatePopup() {
        if (datePopup == null) {
            datePopupView = LayoutInflater.from(mContext).inflate(R.layout.popup_date_picker, null);
            prevMonthButton = (ImageView) datePopupView.findViewById(R.id.iv_left);
            nextMonthButton = (ImageView) datePopupView.findViewById(R.id.iv_right);
            monthView = (MonthDateView) datePopupView.findViewById(R.id.monthDateView);
            dateLabel = (TextView) datePopupView.findViewById(R.id.date_text);
            weekLabel = (TextView) datePopupView.findViewById(R.id.week_text);
            todayButton = (TextView) datePopupView.findViewById(R.id.tv_today);
            datePopup = new PerfectPopupWindow(datePopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
        datePopup.setTouchOutsideDismiss(true);
        datePopup.showAsDropDown(divBar);
        markDaysWithEvents();
        bindDateListeners();
        monthView.setTextView(dateLabel, weekLabel);
        // Picking a day applies it as the filter: it sets the label, clears Glide's cached images,
        // filters again and closes the popup.
        monthView.setDateClick(new MonthDateView.DateClick() {
            @Override
            public void onClickOnDate() {
                exitEditMode();
                dateFilterText.setText(Util.getRealDate(monthView.getmSelYear(), monthView.getmSelMonth(), monthView.getmSelDay()));
                clearGlideCache(mContext);
                refreshEvents();
                datePopup.dismiss();
            }
        });
        // Same arrow rule as in onSingleClick, applied each time the popup opens.
        if (monthView.getmSelYear() >= monthView.getCurYear() && monthView.getmSelMonth() >= monthView.getCurMonth()) {
            nextMonthButton.setVisibility(View.GONE);
        } else {
            nextMonthButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collects the day numbers of the shown month that have a filtered event by comparing each
     * event's date with every formatted day. A day is added once per event on it, so three events
     * on day 5 add 5 three times.
     */
    private void markDaysWithEvents() {
        List<Integer> daysWithEvents = new ArrayList<Integer>();
        daysWithEvents.clear();
        int daysInMonth = DateUtils.getMonthDays(monthView.getmSelYear(), monthView.getmSelMonth());
        for (int i = 0; i < filteredEvents.size(); i++) {
            for (int day = 1; day <= daysInMonth; day++) {
                if (filteredEvents.get(i).getmDate().equals(Util.getRealDate(monthView.getmSelYear(), monthView.getmSelMonth(), day))) {
                    daysWithEvents.add(day);
                }
            }
        }
        monthView.setDaysHasThingList(daysWithEvents);
    }

    /**
     * Called on every popup show; listeners are simply reassigned.
     */
    private void bindDateListeners() {
        prevMonthButton.setOnClickListener(this);
        nextMonthButton.setOnClickListener(this);
        todayButton.setOnClickListener(this);
    }

    /**
     * The adapter marks every position, and the count is set to the visible size so the state
     * helpers agree with it.
     */
    private void selectAll() {
        eventAdapter.allSelectState();
        selectedCount = visibleEvents.size();
        allSelected = true;
        updateSelectAllState();
        updateDeleteState();
        refreshAdapter();
    }

    private void deselectAll() {
        eventAdapter.initSelectState();
        selectedCount = 0;
        allSelected = false;
        updateSelectAllState();
        updateDeleteState();
        refreshAdapter();
    }

    /**
     * Shows the icon as selected once the count reaches the visible size; with no visible events,
     * a count of 0 also counts as all selected.
     */
    private void updateSelectAllState() {
        if (selectedCount < visibleEvents.size()) {
            selectAllIcon.setSelected(false);
        } else {
            selectAllIcon.setSelected(true);
        }
    }

    private void updateDeleteState() {
        if (selectedCount == 0) {
            deleteIcon.setEnabled(false);
        } else {
            deleteIcon.setEnabled(true);
        }
    }

    /**
     * Resets every selection field and the adapter map. It only hides the edit text when nothing
     * is visible and never shows it again; refreshEvents does that.
     */
    private void exitEditMode() {
        editMode = false;
        selectedCount = 0;
        allSelected = false;
        editText.setText(getString(R.string.my_edit));
        eventAdapter.setIsSelectedMode(editMode);
        eventAdapter.initSelectState();
        hideDeleteBar();
        if (visibleEvents.size() == 0) {
            editText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The selected events are collected by position before the dialog opens, so the set to delete
     * is fixed at that point. Outside edit mode the list and the message stay empty.
     */
    private void confirmDelete() {
        final List<EventInfo> deletedEvents = new ArrayList<>();
        String message = "";
        //编辑模式
        if (editMode) {
            for (int i = 0; i < visibleEvents.size(); i++) {
                if (eventAdapter.getIsSelected().get(i)) {
                    deletedEvents.add(visibleEvents.get(i));
                }
            }
            message = getString(R.string.list_sure_to_delete_selected_record);
        }
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(mContext);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.addcamera_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion happens before exitEditMode resets the selection map.
                deleteEvents(deletedEvents);
                dialog.dismiss();
                exitEditMode();
            }
        });
        builder.setNegativeButton(R.string.my_cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showDeleteBar() {
        updateDeleteState();
        deleteBar.setVisibility(View.VISIBLE);
    }

    private void refreshAdapter() {
        eventAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the text between the first str1 and the first str2, or "" when either is absent.
     * Example: "a_b.thumb" with "_" and ".thumb" gives "b".
     */
    public String getInsideString(String str, String str1, String str2) {
        if (str.indexOf(str1) < 0) {
            return "";
        }
        if (str.indexOf(str2) < 0) {
            return "";
        }
        return str.substring(str.indexOf(str1) + str1.length(), str.indexOf(str2));
    }

    /**
     * Orders by the event timestamps' own compareTo, with arguments swapped so the newest comes
     * first.
     */
    private void sortEvents() {
        Collections.sort(allEvents, new Comparator<EventInfo>() {
            @Override
            public int compare(EventInfo eventInfo, EventInfo eventInfo2) {
                //按时间戳降序排列
                return eventInfo2.getmTimeStamp().compareTo(eventInfo.getmTimeStamp());
            }
        });
    }

    /**
     * Walks a folder recursively and adds an event for each file matching fileExt. It also deletes
     * empty child folders and files that fail the name test, so scanning changes the disk.
     */
    private void scanDirectory(File dir, String fileExt, List<EventInfo> found) {
        if (!dir.exists()) {
            handler.sendEmptyMessage(65545);
            return;
        }
        // 如果是目录，递归查找
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            //先删除没有文件的空目录
            if (files != null) {
                // Only children that are empty at listing time are removed; they are still visited
                // below and simply no longer exist.
                deleteEmptyDirs(files);
            }
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    scanDirectory(files[i], fileExt, found);
                }
            }
        } else {
            String name = dir.getName();
            // A file counts only if it ends with this pass's extension and has an underscore, e.g.
            // "x_y.mp4" in the ".mp4" pass.
            if (name.endsWith(fileExt) && name.indexOf("_") != -1) {
                // 录像或抓拍文件
                if (!name.endsWith(".thumb")) {
                    // UID, times and type come from the file name and extension via Util; the
                    // thumbnail path starts empty until the thumbnail pass; the last flag is
                    // whether the name contains "_c".
                    EventInfo eventInfo = new EventInfo(Util.getEventUid(name), Util.getEventType(fileExt),
                            Util.getEventTime(name, 2), Util.getEventTime(name, 3), Util.getEventTime(name, 1),
                            dir.getPath(), "", name.contains("_c"));
                    found.add(eventInfo);
                } else {
                    // 缩略图：关联到路径匹配的事件
                    String dirPath = dir.getPath();
                    // The full path is split on underscores. With 3 parts the middle one is the
                    // key; with 2 parts the key is the text between the first underscore and
                    // ".thumb". Example: "/sd/RecThumb/cam_123.thumb" gives "123".
                    String[] strArray = dirPath.split("_");
                    String path = "";
                    if (strArray.length == 3) {
                        path = strArray[1];
                    } else if (strArray.length == 2) {
                        path = getInsideString(dirPath, "_", ".thumb");
                    }
                    // Matching is by substring of the event path, so every event whose path
                    // contains the key gets this thumbnail, and a later match overwrites an
                    // earlier one.
                    for (int i = 0; i < found.size(); i++) {
                        if (found.get(i).getmPath().contains(path)) {
                            found.get(i).setRecordThumbPath(dirPath);
                        }
                    }
                }
            } // 删除不规范的文件，带下划线的.jpeg除外
            else if ((!name.endsWith(".jpeg") || name.indexOf("_") == -1) && dir.isFile() && dir.exists()) {
                dir.delete();
            }
        }
    }

    /**
     * Removes only directories that are empty right now, one level deep; a folder holding only
     * empty folders survives this pass.
     */
    private void deleteEmptyDirs(File[] dirs) {
        for (int i = 0; i < dirs.length; i++) {
            File file = dirs[i];
            if (file.exists() && file.isDirectory()) {
                if (file.list().length <= 0) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Glide's memory cache is cleared on the calling thread, while its disk cache is cleared on a
     * new thread, since Glide requires clearDiskCache off the main thread.
     */
    private void clearGlideCache(final Context context) {
        Glide.get(context).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
            }
        }).start();
    }

    /**
     * For each event, the media file and its thumbnail are deleted if they are regular files, the
     * media scanner is told about each deleted path, and the event is removed from all three
     * lists. An empty list does nothing.
     */
    private void deleteEvents(List<EventInfo> eventInfos) {
        if (eventInfos.size() > 0) {
            for (EventInfo eventInfo : eventInfos) {
                String path = eventInfo.getmPath();
                String thumbPath = eventInfo.getRecordThumbPath();
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (file.isFile() && file.exists()) {
                        file.delete();
                        // 通知媒体库扫描已删除的文件
                        Util.scanFileAsync(mContext, path);
                    }
                }
                // Entries leave the lists even when the file was already missing, so the grid
                // drops them either way; removal uses EventInfo equality through
                // List.remove(Object).
                visibleEvents.remove(eventInfo);
                allEvents.remove(eventInfo);
                filteredEvents.remove(eventInfo);
                if (!TextUtils.isEmpty(thumbPath)) {
                    File thumbFile = new File(thumbPath);
                    if (thumbFile.isFile() && thumbFile.exists()) {
                        thumbFile.delete();
                        Util.scanFileAsync(mContext, thumbPath);
                    }
                }
            }
        }
    }
}

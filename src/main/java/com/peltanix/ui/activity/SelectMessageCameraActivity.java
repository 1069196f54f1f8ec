/*
 * Lists the host cameras and opens the message screen for the one tapped. For a camera with
 * devType 4 it first loads that camera's saved battery list and shows a popup to pick a channel,
 * then opens MessageForTxActivity with the channel and the list position. The list position is
 * passed as the device index, and for devType 4 the camera is also looked up in
 * getHostDeviceBasicInfo at that position. On each resume, if the current Wi-Fi SSID has a set
 * prefix, the stored AP_DIRECT_WIFI preferences are handed to the adapter before the list redraws.
 */
package com.peltanix.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.manager.MyWiFiManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.battery.MessageForTxActivity;
import com.peltanix.ui.adapter.HostCamSelectAdapter;
import com.peltanix.ui.adapter.SelectBatteryAdapter;
import com.peltanix.ui.bean.BatteryLocalInfo;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.utils.BatteryUtil;
import com.peltanix.utils.Constants;

import io.zendavel.joylite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectMessageCameraActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private HostCamSelectAdapter camAdapter;
    private SelectBatteryAdapter batteryAdapter;
    private MyWiFiManager wifiManager;

    private PerfectPopupWindow selectPopup;
    private Button sureButton;
    private Button cancelButton;

    /**
     * Channel sent by the confirm button; set to the first battery entry when the popup opens and
     * changed by row taps.
     */
    private int channel = 0;
    /**
     * Position of the last devType 4 camera tapped; it is stored even when no battery list was
     * found.
     */
    private int selectedIndex;
    private List<BatteryLocalInfo> batteryList = new ArrayList<>();
    /**
     * Time of the last accepted tap, on the elapsedRealtime clock, which wall-clock changes do not
     * affect.
     */
    private long  lastClickTime;

    @Override
    public int bindLayout() {
        return R.layout.activity_select_message_camera;
    }

    @Override
    public void findViewById() {
        findViewById(R.id.img_title_back).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lv_cam_select);
        listView.setEmptyView(findViewById(R.id.txt_list_hint));
        listView.setOnItemClickListener(this);

    }

    @Override
    public void getParams(Bundle bundle) {

    }

    public HostCamSelectAdapter getAdapter() {
        return camAdapter;
    }

    @Override
    public void initAction() {

        wifiManager = new MyWiFiManager(this);

        // The adapter shows the host device list, so a row position is also an index into that
        // list.
        camAdapter = new HostCamSelectAdapter(this, R.layout.adapter_select_cam_list, DeviceManager.getDeviceManager().getHostDeviceBasicInfo());
        listView.setAdapter(camAdapter);
    }

    @Override
    public void onBackPressed() {
        // Leaving this screen clears the global new-message flag.
        Constants.hasNewMessage = false;
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long currentTime = SystemClock.elapsedRealtime();
        // ignore repeated clicks within one second
        if ((currentTime - lastClickTime) < 1000L) {
            return;
        }
        lastClickTime = currentTime;
        DeviceManager deviceManager = DeviceManager.getDeviceManager();
        // If the DeviceManager is null, the code falls through and opens MessageActivity for the
        // position.
        if (deviceManager != null) {
            DevBasicInfo devBasicInfo = deviceManager.getHostDeviceBasicInfo().get(position);

            if (devBasicInfo.devType == 4) {
                batteryList = BatteryUtil.loadBatteryList(this, devBasicInfo.uid);
                // A null or empty list shows a toast and no popup.
                if (batteryList == null || batteryList.size() == 0) {
                    ToastUtils.showShort(this, R.string.list_not_find_tx);
                } else {
                    // Preselecting the first channel means confirming without tapping a row uses
                    // the first entry.
                    channel = batteryList.get(0).getChannel();
                    showSelectPopup();
                }
                selectedIndex = position;
                return;
            }
        }

        // Every camera not of devType 4 opens MessageActivity with its position as "index".
        Bundle bd = new Bundle();
        bd.putInt("index", position);
        startActivity(MessageActivity.class, bd);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Device data is refreshed first, then the adapter is invalidated so the list redraws with
        // it.
        loadApDirectWifi(this);
        camAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.btn_select_sure:
                Bundle bd = new Bundle();
                bd.putInt("battery_cam_channel", channel);
                bd.putInt("index", selectedIndex);
                // The popup is dismissed after the next screen is started.
                startActivity(MessageForTxActivity.class, bd);
                if (selectPopup != null && selectPopup.isShowing())
                    selectPopup.dismiss();
                break;
            case R.id.btn_select_cancel:
                if (selectPopup != null && selectPopup.isShowing()) {
                    selectPopup.dismiss();
                }
                break;
            case R.id.ly_select_tx:
                // The row's tag holds its position; all flags are cleared before this one is set,
                // so one row stays selected, and its channel comes from batteryList at the same
                // position.
                int position = (Integer) view.getTag();
                batteryAdapter.initSelectState();
                batteryAdapter.getIsSelected().put(position, true);
                batteryAdapter.notifyDataSetChanged();
                channel = batteryList.get(position).getChannel();
                break;
            default:
                break;
        }

    }

    private void showSelectPopup() {
        // Each call builds a new popup, adapter and button fields, replacing those from the
        // previous showing.
        View popView = LayoutInflater.from(this).inflate(R.layout.popup_select_tx_camera, null);
        ListView listView = (ListView) popView.findViewById(R.id.list_select_tx);
        sureButton = (Button) popView.findViewById(R.id.btn_select_sure);
        cancelButton = (Button) popView.findViewById(R.id.btn_select_cancel);
        // The activity itself is passed to the adapter; onSingleClick handles ly_select_tx clicks
        // whose tag is a row position.
        batteryAdapter = new SelectBatteryAdapter(this, R.layout.adapter_select_tx_camera, batteryList, this);
        listView.setAdapter(batteryAdapter);
        // The popup is four fifths of the screen width and as tall as its content.
        selectPopup = new PerfectPopupWindow(popView, mScreenRealWidth * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectPopup.setTouchOutsideDismiss(false);
        View parentView = LayoutInflater.from(this).inflate(R.layout.activity_select_message_camera, null);
        selectPopup.showAtLocation(parentView, Gravity.CENTER, 0, 0);

        // Dims the window to 0.6 while the popup is open; the dismiss listener sets it back to 1.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.alpha = 0.6f;
        getWindow().setAttributes(attributes);
        selectPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    private void loadApDirectWifi(Context context) {
        // Wi-Fi info is refreshed before the SSID is read.
        wifiManager.getWifiInfo();
        String wifiName = wifiManager.getSSID();

        // An empty SSID or one without this prefix leaves the adapter data untouched.
        if (!TextUtils.isEmpty(wifiName) && wifiName.startsWith("YSX-888888")) {
            SharedPreferences preferences = context.getSharedPreferences("AP_DIRECT_WIFI", Context.MODE_PRIVATE);
            Map<String, ?> map = preferences.getAll();
            getAdapter().setData(map, wifiName);
        }
    }
}

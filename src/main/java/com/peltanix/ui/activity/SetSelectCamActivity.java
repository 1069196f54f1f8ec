/*
 * Lists every device known to DeviceManager and opens SetCamActivity for the tapped row, passing
 * its list position as "index". Each time the screen becomes visible, it releases any shared
 * ControlManager left by an earlier settings screen and invalidates the list. Repeated taps that
 * come too close together are dropped.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.manager.DeviceManager;
import com.peltanix.ui.adapter.AllCamSelectAdapter;

import io.zendavel.joylite.R;

/**
 * Camera selection Activity
 */
public class SetSelectCamActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ImageView backButton;
    private ListView camListView;
    private AllCamSelectAdapter camAdapter;
    /**
     * Time of the last tap, in SystemClock.elapsedRealtime milliseconds, used to drop taps that
     * come too fast.
     */
    private long lastClickTime = 0;

    @Override
    public int bindLayout() {
        return R.layout.activity_select_cam;
    }

    /**
     * Releases the current control manager, if any.
     */
    private void releaseControlManager() {
        ControlManager controlManager= ControlManager.getControlManager();
        if(controlManager!=null){
            controlManager.releaseManager();
        }
    }


    @Override
    public void getParams(Bundle bundle) {
    }

    @Override
    public void findViewById() {
        backButton = (ImageView) findViewById(R.id.img_title_back);
        camListView = (ListView) findViewById(R.id.lv_cam_select);
        camListView.setEmptyView(findViewById(R.id.txt_list_hint));
        backButton.setOnClickListener(this);
        camListView.setOnItemClickListener(this);
    }

    @Override
    public void initAction() {
        // The adapter is built once, over the list that DeviceManager returns at this point.
        camAdapter = new AllCamSelectAdapter(this, R.layout.adapter_select_cam_list, DeviceManager.getDeviceManager().getDevices());
        camListView.setAdapter(camAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens the settings of the selected camera.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        long curClickTime = SystemClock.elapsedRealtime();
        // A tap within 1000 ms of the previous one is dropped but still updates lastClickTime. So
        // with taps at t, t+800 and t+1500, the last two are both dropped, because their gaps are
        // 800 and 700 ms.
        if (curClickTime - lastClickTime < 1000L) {
            lastClickTime = curClickTime;
            return;
        }
        lastClickTime = curClickTime;
        Bundle bundle = new Bundle();
        // The list position serves as the camera index that settings screens pass to new
        // ControlManager(index, ...).
        bundle.putInt("index", i);
        startActivity(SetCamActivity.class, bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this list, so the next camera opened does not pick up the
        // previous camera's manager.
        releaseControlManager();
        camAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                finish();
                break;
        }
    }
}

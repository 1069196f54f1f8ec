/*
 * Network settings menu: two rows open NetworkInfoActivity and NetworkChangeActivity, each given
 * the camera index this screen received, and the back icon leaves the screen.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import io.zendavel.joylite.R;

public class SetNetworkActivity extends BaseActivity {

    private LinearLayout networkInfoLayout, networkChangeLayout;

    @Override
    protected int bindLayout() {
        return R.layout.activity_set_network;
    }

    private int cameraIndex;

    @Override
    protected void findViewById() {
        this.findViewById(R.id.img_title_back).setOnClickListener(this);
        networkInfoLayout = (LinearLayout) this.findViewById(R.id.ly_network_info);
        networkChangeLayout = (LinearLayout) this.findViewById(R.id.ly_network_change);
        networkInfoLayout.setOnClickListener(this);
        networkChangeLayout.setOnClickListener(this);
    }


    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // -1 when the key is absent; stays 0 when there is no bundle at all.
        cameraIndex = bundle.getInt("index", -1);
    }

    @Override
    public void onSingleClick(View view) {
        // The same index bundle is built on every click and passed to whichever screen the row
        // opens.
        Bundle bundle = new Bundle();
        bundle.putInt("index", cameraIndex);
        switch (view.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.ly_network_info:
                startActivity(NetworkInfoActivity.class, bundle);
                break;
            case R.id.ly_network_change:
                startActivity(NetworkChangeActivity.class, bundle);
                break;
            default:
                break;
        }
    }
}

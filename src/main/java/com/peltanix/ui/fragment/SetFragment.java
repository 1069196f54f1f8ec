/*
 * Settings tab: it finds its rows in the inflated layout, hides the cloud, feedback and camera
 * rows according to the cloud-service flag and the custom version number, and opens one activity
 * for each row clicked. It also shows a new-version marker based on the shared AppInfo check. All
 * setup runs from BaseFragment's onActivityCreated hooks, so the view and screen width already
 * exist when findViewById and initAction run.
 */
package com.peltanix.ui.fragment;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutk.TPNS.AppConfig;
import com.peltanix.utils.AppInfo;
import com.peltanix.ui.activity.FeedbackActivity;
import com.peltanix.ui.activity.SetAboutActivity;
import com.peltanix.ui.activity.SetAppActivity;
import com.peltanix.ui.activity.SetHelpActivity;
import com.peltanix.ui.activity.SetSelectCamActivity;
import com.peltanix.ui.activity.cloud.CloudMainActivity;
import com.peltanix.ui.activity.cloud.CloudPersionalInfoActivity;

import io.zendavel.joylite.R;
import io.zendavel.joylite.YsxCamApplication;

public class SetFragment extends BaseFragment {

    private LinearLayout camSetLayout;
    private LinearLayout appSetLayout;
    private LinearLayout helpLayout;
    private LinearLayout aboutLayout;
    private LinearLayout backgroundLayout;
    private LinearLayout myCloudLayout;
    private LinearLayout feedbackLayout;
    /**
     * 有新版本提示
     */
    private TextView     newVersionText;
    /**
     * 版本信息
     */
    private AppInfo      appInfo                 = null;

    /**
     * Only logs; views and listeners are set up later by the base-class lifecycle hooks.
     */
    public SetFragment() {
        Log.i("XM SetFragment", "is Init ...");
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_set;
    }

    @Override
    public void findViewById() {
        // mContextView is the view inflated in onCreateView, which runs before this hook.
        camSetLayout = (LinearLayout) mContextView.findViewById(R.id.ly_cam_set);
        appSetLayout = (LinearLayout) mContextView.findViewById(R.id.ly_app_set);
        helpLayout = (LinearLayout) mContextView.findViewById(R.id.ly_help);
        aboutLayout = (LinearLayout) mContextView.findViewById(R.id.ly_about);
        backgroundLayout = (LinearLayout) mContextView.findViewById(R.id.ly_background);
        myCloudLayout = (LinearLayout) mContextView.findViewById(R.id.ly_my_cloud);
        feedbackLayout = (LinearLayout) mContextView.findViewById(R.id.ll_feedback);

        // Either condition can hide cloud and feedback: cloud service off, or custom version 5 or
        // 7; version 5 also hides the camera-settings row.
        if (!YsxCamApplication.enableCloudService) {
            myCloudLayout.setVisibility(View.GONE);
            feedbackLayout.setVisibility(View.GONE);
        }

        // 部分定制版本隐藏云存储和意见反馈
        if (AppConfig.APP_CUSTOM_VERSION == 5 ||
            AppConfig.APP_CUSTOM_VERSION == 7) {
            myCloudLayout.setVisibility(View.GONE);
            feedbackLayout.setVisibility(View.GONE);
        }

        if (AppConfig.APP_CUSTOM_VERSION == 5) {
            camSetLayout.setVisibility(View.GONE);
        }

        // Must be found here because initAction sets its visibility.
        newVersionText = (TextView) mContextView.findViewById(R.id.txt_new);
        // 设置监听
        camSetLayout.setOnClickListener(this);
        // Each row passes this fragment, so clicks go through BaseFragment.onClick's 500 ms gate
        // before onSingleClick; backgroundLayout gets no listener.
        appSetLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        myCloudLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
    }

    @Override
    public void initAction() {
        // Gives the background a 16:9 box across the screen width with integer division: width
        // 1080 gives height 9720/16 = 607.
        backgroundLayout.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth, mScreenWidth * 9 / 16));

        // 版本信息
        appInfo = AppInfo.getAppInfo();
        // Reuses the shared instance; when none exists, constructing one starts the server version
        // check and becomes the shared instance.
        if (appInfo == null) {
            appInfo = new AppInfo(mContext);
        }

        // 是否有新版本
        if (appInfo.HaveNew() == AppInfo.CHECH_STATE_YES) {
            newVersionText.setVisibility(View.VISIBLE);
        } else {
            // Reached for both CHECH_STATE_NO and CHECH_STATE_NONE, so the marker stays hidden
            // while the check has not finished.
            newVersionText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSingleClick(View v) {
        // Ids not listed fall to default and do nothing.
        switch (v.getId()) {
            case R.id.img_profile_photo:
                // [我的帐号]
                startActivity(CloudPersionalInfoActivity.class);
                break;
            case R.id.ly_cam_set:
                // [摄像头设置]
                startActivity(SetSelectCamActivity.class);
                break;
            case R.id.ly_app_set:
                // [软件设置]
                startActivity(SetAppActivity.class);
                break;
            case R.id.ly_my_cloud:
                // [我的云存储]
                startActivity(CloudMainActivity.class);
                break;
            case R.id.ly_help:
                // [帮助]
                startActivity(SetHelpActivity.class);
                break;
            case R.id.ly_about:
                // [关于]
                startActivity(SetAboutActivity.class);
                break;
            case R.id.ll_feedback:
                // [意见反馈]
                startActivity(FeedbackActivity.class);
                break;

            default:
                break;
        }
    }
}

/*
 * Builds one row per camera for a list. Each row shows a 16:9 snapshot, the camera name with an
 * online or offline icon, a connection-state dot with text, and a strip of actions. Which actions
 * are visible and enabled depends on the camera's status, whether the view account is "admin",
 * saved cloud-binding data, and whether the UID is listed in the AP-direct preferences. getView
 * reads the MyCamera at each position and writes all of this into a reused view holder, giving
 * every clickable view its row index as tag and the single click listener passed to the
 * constructor. A position-to-Boolean map records which rows have their function panel expanded.
 */
package com.peltanix.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.TPNS.AppConfig;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.util.ImageUtils;
import com.nordavik.Library.util.ScreenUtils;
import com.peltanix.utils.PathUtil;

import io.zendavel.joylite.R;
import io.zendavel.joylite.YsxCamApplication;

import java.util.HashMap;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private Context context;
    private List<MyCamera> cameras;
    /**
     * Preferences named "AP_DIRECT_WIFI". They stay null until setDanjiData runs, and until then
     * isApDirectDevice returns false for every UID. Only the presence of a UID as a key is ever
     * checked.
     */
    SharedPreferences apDirectPrefs;

    /**
     * Holds a row's child views after the first inflate, so rebinding a recycled row skips the
     * findViewById lookups. It is stored as the row root's tag.
     */
    private static class DeviceListViewHolder {
        RelativeLayout rootLayout;
        LinearLayout deviceTypeLayout;
        LinearLayout controlLayout;

        /**
         * 视频，主界面两个对齐用
         */
        FrameLayout deviceFrame;
        LinearLayout funcLayout;
        ImageView lineStateIcon;
        TextView lineStateText;
        TextView lineStateApText;
        ImageView liveVideoView;
        TextView camNameText;
        LinearLayout onekeyArmingLayout;
        ImageView cameraShareLayout;
        TextView cameraCloudText;
        TextView sdPlaybackText;
        TextView camSetText;
        LinearLayout funcCtrlLayout;

        ImageButton onekeyArmingButton;
        ImageButton cameraShareButton;
        ImageButton sdPlaybackButton;
        ImageButton funcCtrlButton;

        TextView onekeyArmingLabel;
        TextView cameraShareLabel;
        TextView cameraCloudLabel;
        TextView sdPlaybackLabel;
        TextView camSetLabel;
        TextView funcCtrlLabel;

    }

    /**
     * Maps a row index to whether that row's function panel is expanded. initSelectState fills it
     * with false for each camera, and getIsSelected exposes the map itself. getView reads it only
     * when it has at least as many entries as there are cameras.
     */
    private HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
    private View.OnClickListener itemClickListener;
    /**
     * "CloudUidBindInfo" preferences keyed by camera UID. A row shows its cloud entry only when
     * its UID is stored there with the int value 200.
     */
    private SharedPreferences cloudPrefs;

    /**
     * cameras must be non-null here, because initSelectState iterates it before any row is drawn.
     * getCount alone tolerates null.
     */
    public DeviceListAdapter(Context context, View.OnClickListener onClickListener, List<MyCamera> cameras) {
        this.context = context;
        this.itemClickListener = onClickListener;
        this.cameras = cameras;
        initSelectState();
        cloudPrefs = context.getSharedPreferences("CloudUidBindInfo", Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return (cameras == null) ? 0 : cameras.size();
    }

    @Override
    public Object getItem(int position) {
        return cameras.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DeviceListViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.adapter_device_list, parent, false);
            viewHolder = new DeviceListViewHolder();

            viewHolder.deviceTypeLayout = (LinearLayout) convertView.findViewById(R.id.ll_device_type);
            viewHolder.controlLayout = (LinearLayout) convertView.findViewById(R.id.ly_new_control);

            viewHolder.funcLayout = (LinearLayout) convertView.findViewById(R.id.ly_list_func);

            viewHolder.deviceFrame = (FrameLayout) convertView.findViewById(R.id.fl_device);
            viewHolder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rl_device);
            viewHolder.lineStateIcon = (ImageView) convertView.findViewById(R.id.img_line_state);
            viewHolder.lineStateText = (TextView) convertView.findViewById(R.id.txt_line_state);
            viewHolder.lineStateApText = (TextView) convertView.findViewById(R.id.txt_line_state_ap);
            viewHolder.liveVideoView = (ImageView) convertView.findViewById(R.id.img_live_video);
            viewHolder.camNameText = (TextView) convertView.findViewById(R.id.txt_cam_name);
            viewHolder.cameraShareButton = (ImageButton) convertView.findViewById(R.id.img_camera_share);
            viewHolder.sdPlaybackButton = (ImageButton) convertView.findViewById(R.id.img_sd_playback);
            ImageButton cam_set_Button = (ImageButton) convertView.findViewById(R.id.img_cam_set);
            ImageButton cam_cloud_Button = (ImageButton) convertView.findViewById(R.id.img_camera_cloud);
            viewHolder.onekeyArmingButton = (ImageButton) convertView.findViewById(R.id.img_onekey_arming);
            viewHolder.funcCtrlButton = (ImageButton) convertView.findViewById(R.id.img_func_ctrl);

            viewHolder.onekeyArmingLayout = (LinearLayout) convertView.findViewById(R.id.ly_onekey_arming);
            viewHolder.cameraShareLayout = (ImageView) convertView.findViewById(R.id.ly_camera_share);
            viewHolder.cameraCloudText = (TextView) convertView.findViewById(R.id.ly_camera_cloud);
            viewHolder.sdPlaybackText = (TextView) convertView.findViewById(R.id.ly_sd_playback);
            viewHolder.camSetText = (TextView) convertView.findViewById(R.id.ly_cam_set);
            viewHolder.funcCtrlLayout = (LinearLayout) convertView.findViewById(R.id.ly_func_ctrl);

            viewHolder.onekeyArmingLabel = (TextView) convertView.findViewById(R.id.text_onekey_arming);
            viewHolder.cameraShareLabel = (TextView) convertView.findViewById(R.id.text_camera_share);
            viewHolder.cameraCloudLabel = (TextView) convertView.findViewById(R.id.text_camera_cloud);
            viewHolder.sdPlaybackLabel = (TextView) convertView.findViewById(R.id.text_sd_playback);
            viewHolder.camSetLabel = (TextView) convertView.findViewById(R.id.text_cam_set);
            viewHolder.funcCtrlLabel = (TextView) convertView.findViewById(R.id.text_func_ctrl);

            // The row width is the parent's width less 30 density-scaled units, and the video
            // frame is 16:9 of that. For example, a 1080 px parent at density 3 gives 1080 − 90 =
            // 990 wide and 990 × 9 / 16 = 556 high (integer division). These sizes are set only
            // when a row is inflated, so a recycled row keeps the size computed from the parent
            // width at that time.
            int deviceWidth = parent.getWidth() - 30 * ScreenUtils.getScreenDensity(this.context);
            int deviceHeight = deviceWidth * 9 / 16;

            // Fresh LayoutParams replace those from the layout file. The rules are re-added so the
            // type bar (45 density units tall, 135 px at density 3) is centred, the video frame
            // sits below it, and the control strip sits below view_div_bar.
            viewHolder.deviceTypeLayout.setLayoutParams(new RelativeLayout.LayoutParams(deviceWidth, 45 * ScreenUtils.getScreenDensity(this.context)));
            ((RelativeLayout.LayoutParams) viewHolder.deviceTypeLayout.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);

            viewHolder.deviceFrame.setLayoutParams(new RelativeLayout.LayoutParams(deviceWidth, deviceHeight));
            ((RelativeLayout.LayoutParams) viewHolder.deviceFrame.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.ll_device_type);
            ((RelativeLayout.LayoutParams) viewHolder.deviceFrame.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);

            viewHolder.controlLayout.setLayoutParams(new RelativeLayout.LayoutParams(deviceWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) viewHolder.controlLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.view_div_bar);
            ((RelativeLayout.LayoutParams) viewHolder.controlLayout.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);

            viewHolder.liveVideoView.setLayoutParams(new FrameLayout.LayoutParams(deviceWidth, deviceHeight));
            // The root takes AbsListView params because it is the direct child of the list.
            viewHolder.rootLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DeviceListViewHolder) convertView.getTag();
        }

        // Views move between positions when rows are recycled, so the row index is rewritten into
        // each clickable view's tag on every bind.
        viewHolder.liveVideoView.setTag(Integer.valueOf(position));
        viewHolder.onekeyArmingLayout.setTag(Integer.valueOf(position));
        viewHolder.cameraShareLayout.setTag(Integer.valueOf(position));
        viewHolder.cameraCloudText.setTag(Integer.valueOf(position));
        viewHolder.sdPlaybackText.setTag(Integer.valueOf(position));
        viewHolder.camSetText.setTag(Integer.valueOf(position));
        viewHolder.funcCtrlLayout.setTag(Integer.valueOf(position));

        int isNewDevice = 0;
        // Admin is a case-insensitive match of the camera's view account against "admin";
        // getViewAccount must not return null here.
        boolean isAdminAccount = this.cameras.get(position).getViewAccount().equalsIgnoreCase("admin");
        // Cloud and playback are made visible again on every bind, so a recycled row does not keep
        // a hidden state from its previous camera. The checks below can only hide them again.
        viewHolder.cameraCloudText.setVisibility(View.VISIBLE);
        viewHolder.sdPlaybackText.setVisibility(View.VISIBLE);

        // The share entry appears and playback is enabled only for admin on status 2, the status
        // the switch below treats as online. Otherwise share is INVISIBLE and the playback text is
        // greyed and disabled.
        if (isAdminAccount && this.cameras.get(position).getCameraStatus() == 2) {
            viewHolder.cameraShareLayout.setVisibility(View.VISIBLE);
            viewHolder.sdPlaybackText.setEnabled(true);
            viewHolder.sdPlaybackText.setTextColor(ContextCompat.getColor(context, R.color.color_333333));
        } else {
            viewHolder.cameraShareLayout.setVisibility(View.INVISIBLE);
            viewHolder.sdPlaybackText.setEnabled(false);
            viewHolder.sdPlaybackText.setTextColor(ContextCompat.getColor(context, R.color.color_999999));
        }

        //子账号的sd卡回放为空
        if (!isAdminAccount) {
            viewHolder.sdPlaybackText.setVisibility(View.INVISIBLE);
        }

        viewHolder.onekeyArmingLayout.setVisibility(isAdminAccount ? View.VISIBLE : View.INVISIBLE);

        String uid = this.cameras.get(position).getUID();
        // The contains check matters because getInt returns the default 200 for a missing key,
        // which would otherwise pass the comparison.
        if (isAdminAccount && cloudPrefs.contains(uid) && cloudPrefs.getInt(uid, 200) == 200) {
            viewHolder.cameraCloudText.setVisibility(View.VISIBLE);
            viewHolder.cameraCloudText.setEnabled(true);
            viewHolder.cameraCloudText.setTextColor(ContextCompat.getColor(context, R.color.color_333333));
        } else {
            viewHolder.cameraCloudText.setVisibility(View.INVISIBLE);
        }

        // These checks run after the admin check and only hide. The cloud entry therefore stays
        // hidden whenever the cloud service is off, the UID is AP-direct, or the custom version is
        // 5 or 7, whatever the binding data says.
        if (!YsxCamApplication.enableCloudService || isApDirectDevice(cameras.get(position).getUID())) {
            viewHolder.cameraCloudText.setVisibility(View.INVISIBLE);
        }

        if (AppConfig.APP_CUSTOM_VERSION == 5 || AppConfig.APP_CUSTOM_VERSION == 7) {
            viewHolder.cameraCloudText.setVisibility(View.INVISIBLE);
        }

        viewHolder.onekeyArmingLabel.setVisibility(View.GONE);//一键布撤防
        viewHolder.cameraShareLabel.setVisibility(View.GONE);//分享
        viewHolder.cameraCloudLabel.setVisibility(View.GONE);//cloud
        viewHolder.sdPlaybackLabel.setVisibility(View.GONE);//回放
        viewHolder.camSetLabel.setVisibility(View.GONE);//设置
        viewHolder.funcCtrlLabel.setVisibility(View.GONE);//功能

        // The AP marker shows only for a camera on status 2 whose UID is AP-direct; otherwise it
        // is GONE and takes no space.
        viewHolder.lineStateApText.setVisibility(cameras.get(position).getCameraStatus() == 2 && isApDirectDevice(cameras.get(position).getUID()) ? View.VISIBLE : View.GONE);
        // Used below for panel visibility: a flag of 4 combined with a non-admin account changes
        // which panels show.
        isNewDevice = this.cameras.get(position).getDevTypeFlag();

        // The name's leading icon is the online drawable for status 2 and the offline drawable for
        // any other status.
        int deviceStatusImageRes = R.drawable.list_icon_home_camera_offline;

        if (this.cameras.get(position).getCameraStatus() == 2) {
            deviceStatusImageRes = R.drawable.list_icon_home_camera_online;
        } else {
            deviceStatusImageRes = R.drawable.list_icon_home_camera_offline;
        }

        viewHolder.camNameText.setCompoundDrawablesWithIntrinsicBounds(deviceStatusImageRes, 0, 0, 0);
        viewHolder.camNameText.setText(this.cameras.get(position).getDeviceName());

        // Reads the saved snapshot on every bind, inside getView.
        loadSnapshot(viewHolder, this.cameras.get(position));

        // When isCamToggle is 0, the row shows the closed state whatever its status. Otherwise
        // statuses 0, 1 and 3 set their state text and disable share, playback and arming. Status
        // 2 enables share, arming and the playback button, but leaves sdPlaybackText as the admin
        // check above set it. Any other status matches no case and leaves these views unchanged.
        if (this.cameras.get(position).isCamToggle() != 0) {
            switch (this.cameras.get(position).getCameraStatus()) {
                case 0://连接中...
                    setConnectingState(viewHolder.lineStateIcon, viewHolder.lineStateText);
                    viewHolder.cameraShareLayout.setEnabled(false);//分享
                    viewHolder.sdPlaybackText.setEnabled(false);
                    viewHolder.onekeyArmingLayout.setEnabled(false);//一键报警，布防
                    viewHolder.cameraShareButton.setEnabled(false);//分享
                    viewHolder.sdPlaybackButton.setEnabled(false);
                    viewHolder.onekeyArmingButton.setEnabled(false);//一键报警，布防
                    break;
                case 1://掉线/未连接
                    setOfflineState(viewHolder.lineStateIcon, viewHolder.lineStateText);
                    viewHolder.cameraShareLayout.setEnabled(false);//分享
                    viewHolder.sdPlaybackText.setEnabled(false);
                    viewHolder.onekeyArmingLayout.setEnabled(false);//一键报警，布防
                    viewHolder.cameraShareButton.setEnabled(false);//分享
                    viewHolder.sdPlaybackButton.setEnabled(false);
                    viewHolder.onekeyArmingButton.setEnabled(false);//一键报警，布防
                    break;
                case 2://在线
                    setOnlineState(viewHolder.lineStateIcon, viewHolder.lineStateText);
                    viewHolder.cameraShareLayout.setEnabled(true);//分享
                    viewHolder.onekeyArmingLayout.setEnabled(true);//一键报警，布防

                    viewHolder.cameraShareButton.setEnabled(true);//分享
                    viewHolder.sdPlaybackButton.setEnabled(true);
                    viewHolder.onekeyArmingButton.setEnabled(true);//一键报警，布防
                    break;
                case 3://错误的密码
                    setWrongPasswordState(viewHolder.lineStateIcon, viewHolder.lineStateText);
                    viewHolder.cameraShareLayout.setEnabled(false);//分享
                    viewHolder.sdPlaybackText.setEnabled(false);
                    viewHolder.onekeyArmingLayout.setEnabled(false);//一键报警，布防

                    viewHolder.cameraShareButton.setEnabled(false);//分享
                    viewHolder.sdPlaybackButton.setEnabled(false);
                    viewHolder.onekeyArmingButton.setEnabled(false);//一键报警，布防
                    break;
            }
        } else {
            setCloseState(viewHolder.lineStateIcon, viewHolder.lineStateText);
            viewHolder.cameraShareLayout.setEnabled(false);//分享
            viewHolder.sdPlaybackText.setEnabled(false);
            viewHolder.onekeyArmingLayout.setEnabled(false);//一键报警，布防

            viewHolder.cameraShareButton.setEnabled(false);//分享
            viewHolder.sdPlaybackButton.setEnabled(false);
            viewHolder.onekeyArmingButton.setEnabled(false);//一键报警，布防
        }

        boolean isFunCtrlSelected = false;
        // Reading only when the map has an entry per camera covers a list that grew through
        // refreshDeviceList, which does not resize the map. With fewer entries, every row draws
        // collapsed.
        if (getIsSelected().size() >= getCount()) {
            isFunCtrlSelected = getIsSelected().get(position).booleanValue();
        }
        // The arming button shows as selected whenever the leave-home toggle is non-zero.
        viewHolder.onekeyArmingButton.setSelected(cameras.get(position).isLeaveHomeModeToggle() == 0 ? false : true);//一键布防

        // This runs after the status switch, so an AP-direct camera has share and arming disabled
        // even while online.
        if (isApDirectDevice(cameras.get(position).getUID())) {
            viewHolder.cameraShareLayout.setEnabled(false);
            viewHolder.cameraShareButton.setEnabled(false);
            viewHolder.onekeyArmingLayout.setEnabled(false);
            viewHolder.onekeyArmingButton.setEnabled(false);
        }

        viewHolder.funcCtrlButton.setSelected(isFunCtrlSelected);//功能控制
        viewHolder.camNameText.setVisibility(isFunCtrlSelected == true ? View.INVISIBLE : View.VISIBLE);
        // The function panel shows when the row is expanded, and always for a non-admin account on
        // device flag 4. In that second case the toggle itself is GONE, so the panel cannot be
        // collapsed. The name is hidden while the panel is expanded.
        viewHolder.funcLayout.setVisibility((isNewDevice == 4 && isAdminAccount == false)
                || isFunCtrlSelected ? View.VISIBLE : View.GONE);
        viewHolder.funcCtrlLayout.setVisibility((isNewDevice == 4 && isAdminAccount == false)
                ? View.GONE : View.VISIBLE);

        // The same listener goes on all seven clickable views; each click passes it the view,
        // whose tag holds the row index.
        viewHolder.liveVideoView.setOnClickListener(itemClickListener);
        viewHolder.cameraShareLayout.setOnClickListener(itemClickListener);
        viewHolder.sdPlaybackText.setOnClickListener(itemClickListener);
        viewHolder.camSetText.setOnClickListener(itemClickListener);
        viewHolder.cameraCloudText.setOnClickListener(itemClickListener);
        viewHolder.onekeyArmingLayout.setOnClickListener(itemClickListener);
        viewHolder.funcCtrlLayout.setOnClickListener(itemClickListener);

        return convertView;
    }

    public HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    /**
     * Writes false for indices 0 to size−1, then redraws. Keys beyond the current size are not
     * removed, so after the list shrinks, the size check in getView can still pass.
     */
    public void initSelectState() {
        for (int i = 0; i < cameras.size(); i++) {
            getIsSelected().put(i, false);
        }
        notifyDataSetChanged();
    }

    /**
     * Only swaps the list. The selection map is not reset and no redraw is requested, so
     * initSelectState or notifyDataSetChanged must follow for the rows to reflect it.
     */
    public void refreshDeviceList(List<MyCamera> cameras) {
        this.cameras = cameras;
    }

    /**
     * Must run before rows are bound for AP-direct handling to apply anywhere in getView.
     */
    public void setDanjiData() {
        apDirectPrefs = context.getSharedPreferences("AP_DIRECT_WIFI", Context.MODE_PRIVATE);
    }

    /**
     * Of the state helpers, only the online one uses the green dot. Connecting, offline, wrong
     * password and closed all use the red dot with their own string.
     */
    private void setOnlineState(ImageView stateImageView, TextView stateTextView) {
        stateImageView.setImageResource(R.drawable.line_state_green_dot);
        stateTextView.setText(R.string.list_online);
    }

    private void setOfflineState(ImageView stateImageView, TextView stateTextView) {
        stateImageView.setImageResource(R.drawable.line_state_red_dot);
        stateTextView.setText(R.string.list_offline);
    }

    private void setConnectingState(ImageView stateImageView, TextView stateTextView) {
        stateImageView.setImageResource(R.drawable.line_state_red_dot);
        stateTextView.setText(R.string.list_onconnecting);
    }

    private void setWrongPasswordState(ImageView stateImageView, TextView stateTextView) {
        stateImageView.setImageResource(R.drawable.line_state_red_dot);
        stateTextView.setText(R.string.list_wrong_password);
    }

    private void setCloseState(ImageView stateImageView, TextView stateTextView) {
        stateImageView.setImageResource(R.drawable.line_state_red_dot);
        stateTextView.setText(R.string.list_close);
    }

    /**
     * The snapshot path comes from the camera UID. When no bitmap comes back, the default camera
     * drawable is shown. The image is set as the view's background, not its source.
     */
    private void loadSnapshot(DeviceListViewHolder viewHolder, MyCamera mCam) {
        String mImagePath = PathUtil.getSnapshotPath(context, mCam.getUID());
        Bitmap mLocation = ImageUtils.getBitmapFromPathForMain(mImagePath);
        if (mLocation == null) {
            viewHolder.liveVideoView.setBackgroundResource(R.drawable.my_camera_default);
        } else {
            viewHolder.liveVideoView.setBackground(new BitmapDrawable(context.getResources(), mLocation));
        }
    }

    private boolean isApDirectDevice(String uid) {
        return apDirectPrefs != null ? apDirectPrefs.contains(uid) : false;
    }
}

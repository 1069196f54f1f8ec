package com.peltanix.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordavik.Library.util.ImageUtils;
import com.peltanix.ui.bean.BatteryLocalInfo;
import com.peltanix.utils.PathUtil;

import io.zendavel.joylite.R;

import java.util.HashMap;
import java.util.List;

/**
 * Lists the battery cameras paired with one hub. Every clickable child in a row shares one click
 * listener and carries its row position as its tag, so the listener can find the camera.
 */
public class BatteryListAdapter extends BaseAdapter
{
    private Context context;

    private List<BatteryLocalInfo> batteryList;

    private View.OnClickListener itemClickListener;

    /**
     * Maps a row position to whether that row's function panel is expanded.
     */
    private HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

    private boolean hasCloudService = false;

    public BatteryListAdapter(Context context, List<BatteryLocalInfo> batteryList, View.OnClickListener onClickListener)
    {
        this.context = context;

        this.batteryList = batteryList;

        this.itemClickListener = onClickListener;

        initSelectState();
    }

    @Override
    public int getCount()
    {

        return batteryList.size();
    }

    public HashMap<Integer, Boolean> getIsSelected()
    {
        return isSelected;
    }

    @Override
    public Object getItem(int position)
    {

        return batteryList.get(position);
    }

    @Override
    public long getItemId(int position)
    {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        BatteryListViewHolder viewHolder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_battery_list, parent, false);

            viewHolder = new BatteryListViewHolder();

            viewHolder.deviceFrame = (FrameLayout) convertView.findViewById(R.id.fl_device);

            viewHolder.liveVideoView = (ImageView) convertView.findViewById(R.id.img_live_video);

            viewHolder.camNameText = (TextView) convertView.findViewById(R.id.txt_cam_name);

            viewHolder.lineStateIcon = (ImageView) convertView.findViewById(R.id.img_line_state);

            viewHolder.lineStateText = (TextView) convertView.findViewById(R.id.txt_line_state);

            viewHolder.batteryLevelText = (TextView) convertView.findViewById(R.id.txt_battery_level);

            viewHolder.supplyTypeIcon = (ImageView) convertView.findViewById(R.id.img_supply_type);

            viewHolder.funcLayout = (LinearLayout) convertView.findViewById(R.id.ly_list_func);

            viewHolder.funcCtrlLayout = (LinearLayout) convertView.findViewById(R.id.ly_func_ctrl);

            viewHolder.camSetText = (TextView) convertView.findViewById(R.id.ly_cam_set);

            viewHolder.cameraCloudButton = (ImageButton) convertView.findViewById(R.id.img_camera_cloud);

            viewHolder.sdPlaybackText = (TextView) convertView.findViewById(R.id.ly_sd_playback);

            viewHolder.onekeyArmingLayout = (LinearLayout) convertView.findViewById(R.id.ly_onekey_arming);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (BatteryListViewHolder) convertView.getTag();
        }

        BatteryLocalInfo batteryInfo = batteryList.get(position);

        // Tags are reset on every bind because recycled rows still hold the position they showed
        // before.
        viewHolder.deviceFrame.setTag(position);
        viewHolder.funcCtrlLayout.setTag(position);
        viewHolder.camSetText.setTag(position);
        viewHolder.cameraCloudButton.setTag(position);
        viewHolder.sdPlaybackText.setTag(position);
        viewHolder.onekeyArmingLayout.setTag(position);

        viewHolder.camNameText.setText(batteryInfo.getDevName());

        loadSnapshot(viewHolder, batteryInfo);

        // Online status 0 is offline; playback and arming need the camera online.
        boolean online = batteryInfo.getOnlineStatus() != 0;
        if (online)
        {
            viewHolder.lineStateIcon.setImageResource(R.drawable.line_state_green_dot);
            viewHolder.lineStateText.setText(R.string.list_online);
        }
        else
        {
            viewHolder.lineStateIcon.setImageResource(R.drawable.line_state_red_dot);
            viewHolder.lineStateText.setText(R.string.list_offline);
        }
        viewHolder.sdPlaybackText.setEnabled(online);
        viewHolder.onekeyArmingLayout.setEnabled(online);

        // The level is a percentage; supply type 1 runs on the battery, any other value on
        // external power.
        viewHolder.batteryLevelText.setText(batteryInfo.getBatteryLevel() + "%");
        viewHolder.supplyTypeIcon.setImageResource(batteryInfo.getSupplyType() == 1 ? R.drawable.icon_supply_battery : R.drawable.icon_supply_power);

        // inOutDoor 1 is the armed state.
        viewHolder.onekeyArmingLayout.setSelected(batteryInfo.getInOutDoor() == 1);

        viewHolder.cameraCloudButton.setVisibility(hasCloudService ? View.VISIBLE : View.GONE);

        // A row without an entry, such as one added by a list the caller swapped in, is drawn
        // collapsed.
        Boolean expanded = getIsSelected().get(position);
        boolean isFunCtrlSelected = expanded != null && expanded;
        viewHolder.funcCtrlLayout.setSelected(isFunCtrlSelected);
        viewHolder.funcLayout.setVisibility(isFunCtrlSelected ? View.VISIBLE : View.GONE);

        viewHolder.deviceFrame.setOnClickListener(itemClickListener);
        viewHolder.funcCtrlLayout.setOnClickListener(itemClickListener);
        viewHolder.camSetText.setOnClickListener(itemClickListener);
        viewHolder.cameraCloudButton.setOnClickListener(itemClickListener);
        viewHolder.sdPlaybackText.setOnClickListener(itemClickListener);
        viewHolder.onekeyArmingLayout.setOnClickListener(itemClickListener);

        return convertView;
    }

    /**
     * 功能：将所有条目初始化为未选中 (collapses every row's function panel)
     */
    public void initSelectState()
    {
        for (int i = 0; i < batteryList.size(); i++)
        {
            getIsSelected().put(i, false);
        }
    }

    public void refreshAdapter()
    {
        notifyDataSetChanged();
    }

    /**
     * Shows or hides every row's cloud button from the next redraw.
     */
    public void setHasCloudService(boolean hasCloudService)
    {
        this.hasCloudService = hasCloudService;
    }

    /**
     * Swaps the list without redrawing. Positions new to the selection map get a collapsed entry,
     * so the caller can read the entry of any row; entries already there are kept.
     */
    public void updateList(List<BatteryLocalInfo> batteryList)
    {
        this.batteryList = batteryList;

        for (int i = 0; i < batteryList.size(); i++)
        {
            if (!getIsSelected().containsKey(i))
            {
                getIsSelected().put(i, false);
            }
        }
    }

    /**
     * Reads the camera's snapshot file on every bind. Both branches replace the background, so a
     * recycled row never keeps the previous camera's picture.
     */
    private void loadSnapshot(BatteryListViewHolder viewHolder, BatteryLocalInfo batteryInfo)
    {
        String imagePath = PathUtil.getSnapshotPath(context, batteryInfo.getUid(), batteryInfo.getChannel());
        Bitmap snapshot = ImageUtils.getBitmapFromPathForMain(imagePath);
        if (snapshot == null)
        {
            viewHolder.liveVideoView.setBackgroundResource(R.drawable.my_camera_default);
        }
        else
        {
            viewHolder.liveVideoView.setBackground(new BitmapDrawable(context.getResources(), snapshot));
        }
    }

    private static class BatteryListViewHolder
    {
        FrameLayout deviceFrame;

        ImageView liveVideoView;

        TextView camNameText;

        ImageView lineStateIcon;

        TextView lineStateText;

        TextView batteryLevelText;

        ImageView supplyTypeIcon;

        LinearLayout funcLayout;

        LinearLayout funcCtrlLayout;

        TextView camSetText;

        ImageButton cameraCloudButton;

        TextView sdPlaybackText;

        LinearLayout onekeyArmingLayout;
    }
}

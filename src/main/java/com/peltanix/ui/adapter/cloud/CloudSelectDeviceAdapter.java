package com.peltanix.ui.adapter.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavik.Library.cloud.bean.CloudDeviceInfo;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.MyCamera;

import io.zendavel.joylite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The admin cameras with their cloud state, for CloudSelectDevicesActivity. Every camera starts
 * unknown until its binding is reported (setDeviceState) or it is in the account's cloud device
 * list (updateData). In select mode one camera that is bound to no account can be chosen to join
 * the cloud service.
 */
public class CloudSelectDeviceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_UNBOUND = 1;
    private static final int STATE_OPENED = 2;
    private static final int STATE_OTHER = 3;

    private Context context;
    private List<DeviceRow> rows = new ArrayList<>();
    private boolean selectMode = false;
    /** Position of the camera chosen to join, -1 when none. */
    private int joinPosition = -1;

    public CloudSelectDeviceAdapter(Context context) {
        this.context = context;
        List<MyCamera> cameras = DeviceManager.getDeviceManager().getDevices();
        for (int i = 0; i < cameras.size(); i++) {
            MyCamera camera = cameras.get(i);
            // Only the cameras added with the admin account can be bound to the cloud.
            if (camera.getViewAccount().equalsIgnoreCase("admin")) {
                DeviceRow row = new DeviceRow();
                row.uid = camera.getUID();
                row.name = camera.getDeviceName();
                rows.add(row);
            }
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_cloud_select_device, parent, false);
            holder = new ViewHolder();
            holder.selectedImage = (ImageView) convertView.findViewById(R.id.img_selected);
            holder.nameText = (TextView) convertView.findViewById(R.id.txt_device_name);
            holder.stateText = (TextView) convertView.findViewById(R.id.txt_cloud_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DeviceRow row = rows.get(position);
        holder.nameText.setText(row.name);
        switch (row.state) {
            case STATE_UNBOUND:
                holder.stateText.setText(R.string.setting_cloud_state_not_open);
                break;
            case STATE_OPENED:
                holder.stateText.setText(R.string.setting_cloud_state_opened);
                break;
            case STATE_OTHER:
                holder.stateText.setText(context.getString(R.string.setting_cloud_state_other_account) + " " + row.email);
                break;
            default:
                holder.stateText.setText(R.string.setting_cloud_state_querying);
                break;
        }
        // The check mark is offered only in select mode, on the cameras that can join.
        holder.selectedImage.setVisibility(selectMode && row.state == STATE_UNBOUND ? View.VISIBLE : View.INVISIBLE);
        holder.selectedImage.setSelected(position == joinPosition);
        return convertView;
    }

    /** Single choice: a tap on a camera that can join chooses it, a second tap lets it go. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!selectMode || position >= rows.size() || rows.get(position).state != STATE_UNBOUND) {
            return;
        }
        joinPosition = (joinPosition == position) ? -1 : position;
        notifyDataSetChanged();
    }

    /** The network is gone: no state is known any longer and nothing stays chosen. */
    public void deviceOffLine() {
        for (DeviceRow row : rows) {
            row.state = STATE_UNKNOWN;
        }
        joinPosition = -1;
        notifyDataSetChanged();
    }

    /** True when some camera can join the cloud service, or one is being chosen. */
    public boolean checkDeviceCloudService() {
        if (selectMode) {
            return true;
        }
        for (DeviceRow row : rows) {
            if (row.state == STATE_UNBOUND) {
                return true;
            }
        }
        return false;
    }

    /** UID of the camera chosen to join, "" when none. */
    public String getJoinCloudServiceDevices() {
        return joinPosition < 0 ? "" : rows.get(joinPosition).uid;
    }

    public String getJoinCloudServiceDevicesName() {
        return joinPosition < 0 ? "" : rows.get(joinPosition).name;
    }

    /** Leaving select mode drops the choice. */
    public void setModel(boolean selectMode) {
        this.selectMode = selectMode;
        if (!selectMode) {
            joinPosition = -1;
        }
    }

    public List<String> getUnkonwStateDevices() {
        List<String> uids = new ArrayList<>();
        for (DeviceRow row : rows) {
            if (row.state == STATE_UNKNOWN) {
                uids.add(row.uid);
            }
        }
        return uids;
    }

    /**
     * The account's cloud devices: those cameras have the service; a camera that had it and is no
     * longer listed is unknown again, so that it is asked about once more.
     */
    public void updateData(List<CloudDeviceInfo> devices) {
        for (DeviceRow row : rows) {
            boolean listed = false;
            for (CloudDeviceInfo device : devices) {
                if (row.uid.equals(device.uid)) {
                    listed = true;
                    break;
                }
            }
            if (listed) {
                row.state = STATE_OPENED;
            } else if (row.state == STATE_OPENED) {
                row.state = STATE_UNKNOWN;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The binding of one camera. isOther is what the activity passes: true when the binding
     * account contains this account's ACCOUNT_ID, so a bound camera with isOther true has the
     * service on this account, and with isOther false belongs to the account of email. binderUid
     * and code are not needed for the row.
     */
    public void setDeviceState(String uid, boolean isBind, boolean isOther, String binderUid, int code, String email) {
        for (DeviceRow row : rows) {
            if (row.uid.equals(uid)) {
                if (!isBind) {
                    row.state = STATE_UNBOUND;
                } else if (isOther) {
                    row.state = STATE_OPENED;
                } else {
                    row.state = STATE_OTHER;
                }
                row.email = email == null ? "" : email;
            }
        }
        notifyDataSetChanged();
    }

    /** The chosen camera now has the cloud service. */
    public void updateCloudServiceState() {
        if (joinPosition >= 0) {
            rows.get(joinPosition).state = STATE_OPENED;
        }
        notifyDataSetChanged();
    }

    private static class DeviceRow {
        String uid;
        String name;
        int state = STATE_UNKNOWN;
        String email = "";
    }

    private static class ViewHolder {
        ImageView selectedImage;
        TextView nameText;
        TextView stateText;
    }
}

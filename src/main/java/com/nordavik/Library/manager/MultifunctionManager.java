package com.nordavik.Library.manager;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.nordavik.Library.callback.IOTCDelegate;
import com.nordavik.Library.config.Constants;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.MyCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * 多功能设备、离家模式、电量
 *Class Name:MultifunctionManager.java
 */
public class MultifunctionManager {
    /** 设置离家模式, */
    public static final int FLAG_DEV_ONEKEY_ARMING = 1;
    /** Search for BatteryList,  */
    public static final int FLAG_DEV_BATTERY_GET_LIST = 2;

    private DevBasicInfo devBasicInfo;
    private DeviceManager deviceManager;
    private MyCamera camera;
    private ISetDeviceListen setDeviceListener;
    private IOCtrlDelegate ioctrlDelegate;

    /**
     * Get Currently selected device, and monitor the ioctrl messages of the device camera.
     * 
     * @param position Currently selected device position.
     */
    public MultifunctionManager(int position) {
        devBasicInfo = new DevBasicInfo();
        deviceManager = DeviceManager.getDeviceManager();
        camera = deviceManager.getDevices().get(position);

        init(camera);
    }

    /**
     * Modify the status of the device.
     * 
     * @param FLAG The data type to be modified.
     * @param data Data to be modified.
     */
    public void adjustParameter(int FLAG, boolean data) {
        if (camera == null) {
            return;
        }

        switch (FLAG) {
        case FLAG_DEV_ONEKEY_ARMING:
        	// Changes only the cached toggle; no command is sent. Returns silently when camera is
        	// null.
        	camera.setLeaveHomeModeToggle(data?1:0);
        	break;
        default:
            break;
        }

        prepareDevice();
    }

    /**
     * Set the function of the device.
     * 
     * @param FLAG Function item to be modified
     * @param data Function item to be modified
     * @return true or false
     */
    public boolean controlFunction(int FLAG, boolean data) {
        // camera must be non-null. Returns false only when channel 0 is disconnected; an unknown
        // FLAG still returns true.
        boolean flag = true;
        if (!camera.isChannelConnected(0)) {
            flag = false;
        } else {
            switch (FLAG) {
            case FLAG_DEV_ONEKEY_ARMING:
                oNOffCameraPush(data);
                break;
            }
        }
        return flag;
    }

    /**
     * Monitor the status information of the monitoring device.
     * 
     */
    public void init(MyCamera camera) {
    	ioctrlDelegate = new IOCtrlDelegate();
    	camera.registerIOTCListener(ioctrlDelegate);
    }

    /**
     * Turn device push on or off.
     * 
     * @param pushOn Whether to turn on device push.
     */
    public void oNOffCameraPush(boolean pushOn) {
    	if (pushOn) {
    		camera.sendIOCtrl(0, 1618, AVIOCTRLDEFs.SMsgAVIoctrlSetCameraInOutReq.parseContent(0, 1));
    	} else {
    		camera.sendIOCtrl(0, 1618, AVIOCTRLDEFs.SMsgAVIoctrlSetCameraInOutReq.parseContent(0, 0));
    	}
    }

    /**
     * Return the latest device information.
     * 
     * @return Returns the current important information about the equipment.
     */
    public DevBasicInfo prepareDevice() {
        // Refills the same DevBasicInfo object, so callers holding it see later updates.
        devBasicInfo.uid = camera.getUID();
        devBasicInfo.devPush = camera.isLeaveHomeModeToggle()==0?false:true;
        devBasicInfo.mBatteryList = camera.getBatteryList();
        devBasicInfo.devType = camera.getDevTypeFlag();
        return devBasicInfo;
    }

    /**
     * Release device device information listener.
     */
    public void releaseManager() {
    	camera.unregisterIOTCListener(ioctrlDelegate);
    }

    /**
     * Set up listeners for devices.
     */
    public interface ISetDeviceListen {
    	/**
    	 * Set device parameters.
    	 */
        void setDevice(int FLAG, boolean data);
    }

    public void setSetDeviceListen(ISetDeviceListen iListen) {
        this.setDeviceListener = iListen;
    }

    private class IOCtrlDelegate extends IOTCDelegate {
    	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	    	switch(avIOCtrlMsgType){
	    	case 1619:
	    		if (data == null || data.length < 4) {
	    			break;
	    		}
	    		// The first 4 bytes are a little-endian int. Only 1 means on. Shorter payloads are
	    		// ignored.
	    		int isOpen = Packet.byteArrayToInt_Little(data, 0);
				if(setDeviceListener!=null){
					setDeviceListener.setDevice(FLAG_DEV_ONEKEY_ARMING, isOpen==1?true:false);
					}
	    		break;
	    	case 1799:
				if (data == null || data.length < 5) {
					break;
				}
				// Bytes 0-3 are per-slot flags and byte 4 is the status, where 0 means success.
				byte[] byData = new byte[4];
				System.arraycopy(data, 0, byData, 0, 4);
				boolean currentStatus=false;
				if(data[4] == 0){
					currentStatus=true;
				}
				if(currentStatus){
					List<Integer> teleControl = new ArrayList<Integer>();
					for(int i=0;i<byData.length;i++){
						// Slots equal to 1 are stored as 1-based indices: {1,0,1,0,0} gives [1,3].
						if(byData[i] == 1){
							teleControl.add(i+1);
						}
					}
					MultifunctionManager.this.camera.setBatteryList(teleControl);
					prepareDevice();
				}
				// On a nonzero status the listener gets false and the stored list is left
				// unchanged.
				if(setDeviceListener != null){
					setDeviceListener.setDevice(FLAG_DEV_BATTERY_GET_LIST,currentStatus);   
				}
	    		break;
	    	}
    	}
    }

    private void requestPairedStatus() {
        if (camera == null) {
            return;
        }
        // The reply arrives as message type 1799 in IOCtrlDelegate.
        camera.sendIOCtrl(0, 1798, Constants.SMsgAVIoctrlPairedStatusReq.parseContent());
    }

    /**
     * Set the device class function.
     * 
     * @param FLAG Function to be set.
     * @return Returns true or false to indicate the result of the settings.
     */
    public boolean controlFunction(int FLAG) {
        // camera must be non-null. The result is false only when channel 0 is disconnected.
        boolean flag = true;
        if (!camera.isChannelConnected(0)) {
            flag = false;
        } else {
            switch (FLAG) {
            case FLAG_DEV_BATTERY_GET_LIST:
                requestPairedStatus();
                break;
            }
        }
        return flag;
    }
}

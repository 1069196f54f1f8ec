package com.nordavik.Library.model;

import com.nordavik.Library.util.SDateTime;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.List;

/**
 * Snapshot of one device's state, filled by the managers from MyCamera and read by the screens.
 */
public class DevBasicInfo {
    public String uid;
    /** The decrypted device password. */
    public String deviceCode;
    public String devName;
    public String timeZone;
    public String fwVersion;
    public String devModel;

    public boolean isHost;
    public boolean isOnLine;
    public boolean devStatu;
    public boolean devPush;
    public boolean haveInfraredMode;
    public boolean rotate;
    public boolean micStatu;
    public boolean voicePrompt;
    public boolean light;
    public boolean haveLight;
    public boolean volumeEnable;
    public boolean isHD_VGA;
    public boolean isFHD_VGA;
    public boolean isFHD_HD;
    public boolean isUHD_VGA;
    public boolean crossLineEnable;
    public boolean frequencyModeEnable;

    public int infraredMode;
    public int autoCruise;
    public int voiceNum;
    public int devType;
    public int platformFlag;
    public int mDRegionFlag;
    public int location;
    public int autoTrack;
    public int pointTrack;
    public int flagSDCard;
    public int m_sd_total;
    public int m_sd_free;
    public int moveTrack;
    public int pTrackTimes;
    public int pTrackStatus;
    public int switchWiFiResult;
    public int resolutionLevel;
    public int sensitivity;
    public int alertPromptEnable;
    public int wakeUpResult;
    public int fileNum;
    public int dayNum;
    public int hdrMode;
    public int sdRecordResolution;
    public int aiFaceDrawBox;
    public int autoBitrate;
    public int cryDetectionEnable;
    public int frequencyMode;

    public int[] mDtime;
    public int[] pTrackTimeRange;
    public int[] times;
    public int[] slNightMode;
    public int[] motionTimeRangeNew;

    /** Per-channel values of the battery or TX sub-cameras. */
    public byte[] batteryLevel;
    public byte[] onlineStatus;
    public byte[] supplyType;

    public List<AVIOCTRLDEFs.SWifiAp> wifiList;
    public DevWiFiInfo devWiFiInfo;
    public List<Integer> mBatteryList;
    public BatteryCamInfo batteryCamInfo;
    /** Start and end of the SD event range: index 0 start, 1 end. */
    public SDateTime[] startEndTime;
    public List<SDayEventInfo> sDayEventList;
    public List<SDayRecordInfo> sDayRecordList;
    public List<CrossLineInfo> crossLineList;

    public DevBasicInfo() {
    }
}

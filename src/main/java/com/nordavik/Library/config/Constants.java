package com.nordavik.Library.config;

import com.nordavik.Library.util.SDateTime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Request builders of the camera IO-control protocol (payloads of Camera.sendIOCtrl).
 * <p>
 * Conventions, shared with any device or simulator that decodes them:
 * <ul>
 * <li>All numbers little-endian: int = 4 bytes, long = 8 bytes (int64, value as passed), short = 2 bytes.
 * Reserved and unused bytes are 0.</li>
 * <li>Requests with at most two int arguments are 8 bytes: two int slots @0 and @4.
 * Larger ones are laid out in the comment of each class.</li>
 * <li>"Tx" requests (battery sub-camera 1..4) are the same 8-byte head followed by
 * <b>byte channel @8</b> and 3 reserved bytes: 12 bytes. A request shorter than 9 bytes means the main camera.</li>
 * </ul>
 */
public interface Constants {

    /** 794 record play control: int recordMode @0, int command @4 (16 start, 0 pause/resume, 1 stop), int param @8, int64 timeMs @12, byte channel @20, 3 reserved. 24 bytes. */
    public static class SMsgAVIoctrlSDRecordRep {
        public static byte[] parseContent(int recordMode, int command, int param, long timeMs, byte channel) {
            ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(recordMode).putInt(command).putInt(param).putLong(timeMs).put(channel);
            return b.array();
        }
    }

    /** 1632 SD record list: int recordMode @0, int64 startMs @4, int64 endMs @12, byte type @20, byte channel @21, 2 reserved. 24 bytes. */
    public static class SMsgAVIoctrlGetSDRecordListReq {
        public static byte[] parseContent(int recordMode, long startMs, long endMs, byte type, byte channel) {
            ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(recordMode).putLong(startMs).putLong(endMs).put(type).put(channel);
            return b.array();
        }
    }

    /** 2064 events of a day: int channel @0, SDateTime @4 (year u16 @4, month @6, day @7, wday @8, hour @9, minute @10, second @11), byte eventType @12, 3 reserved. 16 bytes. */
    public static class SMsgAVIoCtrlPartRecordListReq {
        public static byte[] parseContent(int channel, SDateTime time, byte eventType) {
            ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(channel);
            if (time != null) {
                b.putShort(time.year).put(time.month).put(time.day).put(time.wday)
                        .put(time.hour).put(time.minute).put(time.second);
            }
            b.put(12, eventType);
            return b.array();
        }
    }

    /** 2066 days with recordings: int channel @0. 8 bytes. */
    public static class SMsgAVIoCtrlAllRecordListReq {
        public static byte[] parseContent(int channel) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(channel);
            return b.array();
        }
    }

    /** 896 format SD card: 8 bytes, all 0. */
    public static class SMsgAVIoctrlFormatSDCardReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 2068 get storage resolution: int channel @0. 8 bytes. */
    public static class SMsgAVIoctrlGetStorageResolutionReq {
        public static byte[] parseContent(int channel) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(channel);
            return b.array();
        }
    }

    /** 2070 set storage resolution: int channel @0, int resolution @4. 8 bytes. */
    public static class SMsgAVIoctrlSetStorageResolutionReq {
        public static byte[] parseContent(int channel, int resolution) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(channel);
            b.putInt(resolution);
            return b.array();
        }
    }

    /** 800 set stream quality (Tx): int ch @0, byte quality @4; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlSetTxStreamCtrlReq {
        public static byte[] parseContent(int ch, byte quality, byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0, ch);
            b.put(4, quality);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 802 get stream quality (Tx): int streamType @0; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlGetTxStreamCtrlReq {
        public static byte[] parseContent(int streamType, byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0, streamType);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 880 flip (Tx): int ch @0, byte mode @4; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlSetTxVideoModeReq {
        public static byte[] parseContent(int ch, byte mode, byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0, ch);
            b.put(4, mode);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 1630 get all settings (Tx): bytes 0..7 are 0; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlGetTxInfoReq {
        public static byte[] parseContent(byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 840 switch-Wi-Fi result: 8 bytes, all 0. */
    public static class SMsgAVIoctrlGetSwitchWifiReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1538 add share: 8 bytes, all 0. */
    public static class SMsgAVIoctrlAddShareReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1540 delete share: 8 bytes, all 0. */
    public static class SMsgAVIoctrlDelShareReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1542 set time: int64 epoch seconds @0. 8 bytes. */
    public static class SMsgAVIoctrlTimeReq {
        public static byte[] parseContent(long seconds) {
            return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(seconds).array();
        }
    }

    /** 1664 device type: 8 bytes, all 0. */
    public static class SMsgAVIoctrlDevTypeReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1687 TCP login server: int type @0. 8 bytes. */
    public static class SMsgAVIoctrlSetTcpLoginReq {
        public static byte[] parseContent(int type) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(type);
            return b.array();
        }
    }

    /** 1618 leave-home (Tx): int ch @0, int value @4; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlSetTxInOutReq {
        public static byte[] parseContent(int ch, int value, byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0, ch);
            b.putInt(4, value);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 1620 IR mode (Tx): int ch @0, int value @4; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlSetTxIrReq {
        public static byte[] parseContent(int ch, int value, byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0, ch);
            b.putInt(4, value);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 1622 microphone (Tx): int ch @0, int value @4; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlSetTxMicReq {
        public static byte[] parseContent(int ch, int value, byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0, ch);
            b.putInt(4, value);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 1624 voice prompt (Tx): int ch @0, int value @4; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlSetTxVoiceReq {
        public static byte[] parseContent(int ch, int value, byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0, ch);
            b.putInt(4, value);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 1628 volume (Tx): int ch @0, int value @4; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlSetTxVolReq {
        public static byte[] parseContent(int ch, int value, byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0, ch);
            b.putInt(4, value);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 1634 add/delete preset: int type @0, int index @4. 8 bytes. */
    public static class SMsgAVIoctrlLocationFuncReq {
        public static byte[] parseContent(int type, int index) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(type);
            b.putInt(index);
            return b.array();
        }
    }

    /** 1635 get presets: 8 bytes, all 0. */
    public static class SMsgAVIoctrlLocationsReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1637 set auto-track: int onOff @0. 8 bytes. */
    public static class SMsgAVIoctrlSetAutoTrackReq {
        public static byte[] parseContent(int onOff) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(onOff);
            return b.array();
        }
    }

    /** 1638 get auto-track: 8 bytes, all 0. */
    public static class SMsgAVIoctrlGetAutoTrackStateReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1640 set point cruise: int trackPoints[0..3] @0, @4, @8, @12 (missing entries 0). 16 bytes. */
    public static class SMsgAVIoctrlSetPointTrackReq {
        public static byte[] parseContent(int[] trackPoints) {
            ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; trackPoints != null && i < trackPoints.length && i < 4; i++) {
                b.putInt(4 * i, trackPoints[i]);
            }
            return b.array();
        }
    }

    /** 1641 get point cruise: 8 bytes, all 0. */
    public static class SMsgAVIoctrlGetPointTrackStateReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1651 set doll tracking: int onOff @0. 8 bytes. */
    public static class SMsgAVIoctrlSetMoveTrackReq {
        public static byte[] parseContent(int onOff) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(onOff);
            return b.array();
        }
    }

    /** 1652 get doll tracking: 8 bytes, all 0. */
    public static class SMsgAVIoctrlGetMoveTrackStateReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1666 set auto-cruise: int onOff @0. 8 bytes. */
    public static class SMsgAVIoctrlSetAutoCruiseReq {
        public static byte[] parseContent(int onOff) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(onOff);
            return b.array();
        }
    }

    /** 1643 set motion region: int region @0. 8 bytes. */
    public static class SMsgAVIoctrlSetMDRegionReq {
        public static byte[] parseContent(int region) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(region);
            return b.array();
        }
    }

    /** 1643 set motion region (Tx): int region @0; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlSetTxMDRegionReq {
        public static byte[] parseContent(int region, byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0, region);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 1644 get motion region: 8 bytes, all 0. */
    public static class SMsgAVIoctrlGetMDRegionReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1644 get motion region (Tx): bytes 0..7 are 0; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlGetTxMDRegionReq {
        public static byte[] parseContent(byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 1648 set arming time (hours): int start @0, int end @4. 8 bytes. */
    public static class SMsgAVIoctrlSetMDTimeReq {
        public static byte[] parseContent(int start, int end) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(start);
            b.putInt(end);
            return b.array();
        }
    }

    /** 1648 set arming time (hours) (Tx): int start @0, int end @4; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlSetTxMDTimeReq {
        public static byte[] parseContent(int start, int end, byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0, start);
            b.putInt(4, end);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 1649 get arming time: 8 bytes, all 0. */
    public static class SMsgAVIoctrlGetMDTimeReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1649 get arming time (Tx): bytes 0..7 are 0; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlGetTxMDTimeReq {
        public static byte[] parseContent(byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 1657 set motion sensitivity: int level @0. 8 bytes. */
    public static class SMsgAVIoctrlSetMDLevelReq {
        public static byte[] parseContent(int level) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(level);
            return b.array();
        }
    }

    /** 1657 set PIR sensitivity (Tx): int level @0; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlSetTxPirLevelReq {
        public static byte[] parseContent(int level, byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0, level);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 1658 get motion sensitivity: 8 bytes, all 0. */
    public static class SMsgAVIoctrlGetMDLevelReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1658 get PIR sensitivity (Tx): bytes 0..7 are 0; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoCtrlGetTxPirLevelReq {
        public static byte[] parseContent(byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 1865 set motion time ranges: int range[0..3] @0, @4, @8, @12 (missing entries 0). 16 bytes. */
    public static class SMsgAVIoCtrlSetMotionTimeRangeReq {
        public static byte[] parseContent(int[] range) {
            ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; range != null && i < range.length && i < 4; i++) {
                b.putInt(4 * i, range[i]);
            }
            return b.array();
        }
    }

    /** 1872 get motion time ranges: 8 bytes, all 0. */
    public static class SMsgAVIoCtrlGetMotionTimeRangeReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1654 set timer switch: int onOff[0..2] @0 (weekday mask), @4 (start minute), @8 (end minute); missing entries 0. 12 bytes. */
    public static class SMsgAVIoctrlSetTimeSwitchReq {
        public static byte[] parseContent(int[] onOff) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; onOff != null && i < onOff.length && i < 3; i++) {
                b.putInt(4 * i, onOff[i]);
            }
            return b.array();
        }
    }

    /** 1655 get timer switch: 8 bytes, all 0. */
    public static class SMsgAVIoctrlGetTimeSwitchReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1670 set alarm voice prompt: int onOff @0. 8 bytes. */
    public static class SMsgAVIoctrlSetAlertPromptReq {
        public static byte[] parseContent(int onOff) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(onOff);
            return b.array();
        }
    }

    /** 1672 get alarm voice prompt: 8 bytes, all 0. */
    public static class SMsgAVIoctrlGetAlertPromptReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 2054 set alarm voice prompt (Tx): byte onOff @0; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoctrlSetTxAlertPromptReq {
        public static byte[] parseContent(byte onOff, byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.put(0, onOff);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 2056 get alarm voice prompt (Tx): bytes 0..7 are 0; byte channel @8, 3 reserved. 12 bytes. */
    public static class SMsgAVIoctrlGetTxAlertPromptReq {
        public static byte[] parseContent(byte channel) {
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            b.put(8, channel);
            return b.array();
        }
    }

    /** 1792 wake battery camera: int channel @0. 8 bytes. */
    public static class SMsgAVIoctrlWakeUpCameraReq {
        public static byte[] parseContent(int channel) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(channel);
            return b.array();
        }
    }

    /** 1794 battery levels: 8 bytes, all 0. */
    public static class SMsgAVIoctrlBatteryLevelReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1796 start pairing: 8 bytes, all 0. */
    public static class SMsgAVIoctrlPairingDeviceReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1798 paired slots: 8 bytes, all 0. */
    public static class SMsgAVIoctrlPairedStatusReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1800 unpair slot: int channel @0. 8 bytes. */
    public static class SMsgAVIoctrlunPairedReq {
        public static byte[] parseContent(int channel) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(channel);
            return b.array();
        }
    }

    /** 2049 supply type: 8 bytes, all 0. */
    public static class SMsgAVIoctrlGetSupplyTypeReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 2051 online status: 8 bytes, all 0. */
    public static class SMsgAVIoctrlGetOnlineStatusReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 1827 set HDR: int channel @0, int onOff @4. 8 bytes. */
    public static class SMsgAVIoctrlSetCameraHdrModeReq {
        public static byte[] parseContent(int channel, int onOff) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(channel);
            b.putInt(onOff);
            return b.array();
        }
    }

    /** 1828 get HDR: int channel @0. 8 bytes. */
    public static class SMsgAVIoctrlGetCameraHdrModeReq {
        public static byte[] parseContent(int channel) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(channel);
            return b.array();
        }
    }

    /** 1832 set AI face box: int channel @0, int onOff @4. 8 bytes. */
    public static class SMsgAVIoctrlSetAIDrawBoxReq {
        public static byte[] parseContent(int channel, int onOff) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(channel);
            b.putInt(onOff);
            return b.array();
        }
    }

    /** 1833 get AI face box: int channel @0. 8 bytes. */
    public static class SMsgAVIoctrlGetAIDrawBoxReq {
        public static byte[] parseContent(int channel) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(channel);
            return b.array();
        }
    }

    /** 1856 set starlight night mode: int channel @0, int value1 @4, int value2 @8, int value3 @12, int value4 @16, int value5 @20. 24 bytes. */
    public static class SMsgAVIoctrlSetSLNightModeReq {
        public static byte[] parseContent(int channel, int value1, int value2, int value3, int value4, int value5) {
            ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(channel);
            b.putInt(value1);
            b.putInt(value2);
            b.putInt(value3);
            b.putInt(value4);
            b.putInt(value5);
            return b.array();
        }
    }

    /** 1857 get starlight night mode: int channel @0. 8 bytes. */
    public static class SMsgAVIoctrlGetSLNightModeReq {
        public static byte[] parseContent(int channel) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(channel);
            return b.array();
        }
    }

    /** 1859 set auto bitrate: int channel @0, int onOff @4. 8 bytes. */
    public static class SMsgAVIoctrlSetAutoBitrateReq {
        public static byte[] parseContent(int channel, int onOff) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(channel);
            b.putInt(onOff);
            return b.array();
        }
    }

    /** 1860 get auto bitrate: int channel @0. 8 bytes. */
    public static class SMsgAVIoctrlGetAutoBitrateReq {
        public static byte[] parseContent(int channel) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(channel);
            return b.array();
        }
    }

    /** 1862 set mains frequency: int mode @0. 8 bytes. */
    public static class SMsgAVIoctrlSetMainsFrequencyReq {
        public static byte[] parseContent(int mode) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(mode);
            return b.array();
        }
    }

    /** 1863 get mains frequency: 8 bytes, all 0. */
    public static class SMsgAVIoctrlGetMainsFrequencyReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 2073 set line-crossing alarm: int onOff @0. 8 bytes. */
    public static class SMsgAVIoCtrlSetCrossLineAlertReq {
        public static byte[] parseContent(int onOff) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(onOff);
            return b.array();
        }
    }

    /** 2071 get line-crossing alarm: 8 bytes, all 0. */
    public static class SMsgAVIoCtrlGetCrossLineAlertReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 2077 set crossing lines: int lineCount @0, 4 reserved, then short points[] from @8 (x1, y1, x2, y2 per line). 8 + 2 * points.length bytes. */
    public static class SMsgAVIoCtrlSetCrossLineAlertValueReq {
        public static byte[] parseContent(int lineCount, short[] points) {
            int n = points == null ? 0 : points.length;
            ByteBuffer b = ByteBuffer.allocate(8 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(lineCount).putInt(0);
            for (int i = 0; i < n; i++) {
                b.putShort(points[i]);
            }
            return b.array();
        }
    }

    /** 2075 get crossing lines: 8 bytes, all 0. */
    public static class SMsgAVIoCtrlGetCrossLineAlertValueReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 69905 set cry detection (same io type as the get): int command 1 @0 (set), int onOff @4. 8 bytes. */
    public static class SMsgAVIoCtrlSetCryDetectionReq {
        public static byte[] parseContent(int onOff) {
            return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(onOff).array();
        }
    }

    /** 69905 get cry detection (same io type as the set): int command 0 @0 (get), 4 reserved. 8 bytes. */
    public static class SMsgAVIoCtrlGetCryDetectionReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 2080 tell the camera its cloud environment: int env @0 (0 overseas, 1 China), 4 reserved. 8 bytes. Reply 2081: int result @0 (0 = ok). */
    public static class SMsgAVIoctrlSetCloudEnvironmentReq {
        public static byte[] parseContent(int env) {
            return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(env).putInt(0).array();
        }
    }

    /** 2082 ask the camera to fetch its cloud settings again: 8 bytes, all 0. Reply 2083: int result @0 (0 = ok). */
    public static class SMsgAVIoctrlUpdateCloudInfoReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }
}

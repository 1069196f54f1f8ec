// Stand-in for the IO-control request builders of the vendor camera SDK (TUTK IOTC); the vendor SDK is native code that no registry serves.
// All layouts are TUTK-style: ints are 4 bytes little-endian, strings are NUL-padded fixed-size fields.
package com.tutk.IOTC;

import java.nio.charset.Charset;

public class AVIOCTRLDEFs {

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    /** Copies at most len bytes of src into b at off; the rest of the field stays 0. */
    private static void putBytes(byte[] b, int off, byte[] src, int len) {
        if (src != null) {
            System.arraycopy(src, 0, b, off, Math.min(src.length, len));
        }
    }

    /** 816: 4 reserved bytes. */
    public static class SMsgAVIoctrlDeviceInfoReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** 1630: 4 reserved bytes. */
    public static class SMsgAVIoctrlGetCameraInfoReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** 808: 4 reserved bytes. */
    public static class SMsgAVIoctrlGetSupportStreamReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** 810: int channel (0) @0, 4 reserved @4. 8 bytes. */
    public static class SMsgAVIoctrlGetAudioOutFormatReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /**
     * 928 (get) / 944 (set): int cbSize (268) @0, int isSupported @4 (0 get, 1 set),
     * int zone code @8 (0 for get), char name[256] @12 (all 0). 268 bytes.
     */
    public static class SMsgAVIoctrlTimeZone {
        public static byte[] parseContent() {
            byte[] b = new byte[268];
            putInt(b, 0, 268);
            return b;
        }

        public static byte[] parseContent(int timeZone) {
            byte[] b = new byte[268];
            putInt(b, 0, 268);
            putInt(b, 4, 1);
            putInt(b, 8, timeZone);
            return b;
        }
    }

    /** 818: char oldPasswd[32] @0, char newPasswd[32] @32 (UTF-8, NUL-padded, cut at 32 bytes). 64 bytes. */
    public static class SMsgAVIoctrlSetPasswdReq {
        public static byte[] parseContent(String oldPwd, String newPwd) {
            byte[] b = new byte[64];
            putBytes(b, 0, oldPwd == null ? null : oldPwd.getBytes(Charset.forName("UTF-8")), 32);
            putBytes(b, 32, newPwd == null ? null : newPwd.getBytes(Charset.forName("UTF-8")), 32);
            return b;
        }
    }

    /**
     * 4097: byte control @0 (0 stop, 1 up, 2 down, 3 left, 6 right, 35 centre), speed @1, point @2,
     * limit @3, aux @4, channel @5, 2 reserved. 8 bytes.
     */
    public static class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            return new byte[]{control, speed, point, limit, aux, channel, 0, 0};
        }
    }

    /** 800: int channel @0, byte quality @4, 3 reserved. 8 bytes. */
    public static class SMsgAVIoctrlSetStreamCtrlReq {
        public static byte[] parseContent(int channel, byte quality) {
            byte[] b = new byte[8];
            putInt(b, 0, channel);
            b[4] = quality;
            return b;
        }
    }

    /** 802: int channel @0, 4 reserved. 8 bytes. */
    public static class SMsgAVIoctrlGetStreamCtrlReq {
        public static byte[] parseContent(int channel) {
            byte[] b = new byte[8];
            putInt(b, 0, channel);
            return b;
        }
    }

    /** 880: int channel @0, byte mode @4 (1 flip on, 0 off), 3 reserved. 8 bytes. */
    public static class SMsgAVIoctrlSetVideoModeReq {
        public static byte[] parseContent(int channel, byte mode) {
            byte[] b = new byte[8];
            putInt(b, 0, channel);
            b[4] = mode;
            return b;
        }
    }

    private static byte[] channelValue(int channel, int value) {
        byte[] b = new byte[8];
        putInt(b, 0, channel);
        putInt(b, 4, value);
        return b;
    }

    /** 1616 camera on/off: int channel @0, int value @4. 8 bytes. */
    public static class SMsgAVIoctrlSetCameraEnReq {
        public static byte[] parseContent(int channel, int value) {
            return channelValue(channel, value);
        }
    }

    /** 1618 leave-home mode: int channel @0, int value @4. 8 bytes. */
    public static class SMsgAVIoctrlSetCameraInOutReq {
        public static byte[] parseContent(int channel, int value) {
            return channelValue(channel, value);
        }
    }

    /** 1622 microphone: int channel @0, int value @4. 8 bytes. */
    public static class SMsgAVIoctrlSetCameraMicReq {
        public static byte[] parseContent(int channel, int value) {
            return channelValue(channel, value);
        }
    }

    /** 1624 voice prompt: int channel @0, int value @4. 8 bytes. */
    public static class SMsgAVIoctrlSetCameraVoiceReq {
        public static byte[] parseContent(int channel, int value) {
            return channelValue(channel, value);
        }
    }

    /** 1626 indicator light: int channel @0, int value @4. 8 bytes. */
    public static class SMsgAVIoctrlSetCameraLightReq {
        public static byte[] parseContent(int channel, int value) {
            return channelValue(channel, value);
        }
    }

    /** 1620 IR mode: int channel @0, int mode @4. 8 bytes. */
    public static class SMsgAVIoctrlSetCameraIrReq {
        public static byte[] parseContent(int channel, int value) {
            return channelValue(channel, value);
        }
    }

    /** 1628 volume: int channel @0, int volume @4. 8 bytes. */
    public static class SMsgAVIoctrlSetCameraVolReq {
        public static byte[] parseContent(int channel, int value) {
            return channelValue(channel, value);
        }
    }

    /** 834: char ssid[32] @0, char password[32] @32, byte mode @64, byte enctype @65, 10 reserved. 76 bytes. */
    public static class SMsgAVIoctrlSetWifiReq {
        public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
            byte[] b = new byte[76];
            putBytes(b, 0, ssid, 32);
            putBytes(b, 32, password, 32);
            b[64] = mode;
            b[65] = enctype;
            return b;
        }
    }

    /** 836: 4 reserved bytes. */
    public static class SMsgAVIoctrlGetWifiReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** 832: 4 reserved bytes. */
    public static class SMsgAVIoctrlListWifiApReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** One entry of the 833 reply: ssid[32] @0, mode @32, enctype @33, signal @34, status @35. */
    public static class SWifiAp {
        public byte[] ssid = new byte[32];
        public byte mode;
        public byte enctype;
        public byte signal;
        public byte status;

        public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
            if (ssid != null) {
                System.arraycopy(ssid, 0, this.ssid, 0, Math.min(ssid.length, this.ssid.length));
            }
            this.mode = mode;
            this.enctype = enctype;
            this.signal = signal;
            this.status = status;
        }

        public static int getTotalSize() {
            return 36;
        }
    }
}

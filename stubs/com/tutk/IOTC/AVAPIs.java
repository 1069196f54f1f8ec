// Stand-in for the AV module of the vendor camera SDK (TUTK IOTC); the vendor SDK is native code that no registry serves.
package com.tutk.IOTC;

public class AVAPIs {

    /** Packed version b3.b2.b1.b0 (high byte first) of this stand-in: 3.1.10.1. */
    public static int avGetAVApiVer() {
        return (3 << 24) | (1 << 16) | (10 << 8) | 1;
    }

    /** The simulated camera writes no native log; the path is accepted and 0 returned. */
    public static int AV_Set_Log_Path(String path, int maxSize) {
        return 0;
    }
}

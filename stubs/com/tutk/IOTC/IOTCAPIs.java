// Stand-in for the IOTC module of the vendor camera SDK (TUTK IOTC); the vendor SDK is native code that no registry serves.
package com.tutk.IOTC;

public class IOTCAPIs {

    /** Writes the packed version b3.b2.b1.b0 (high byte first) of this stand-in, 1.10.8.1, into out[0]. */
    public static void IOTC_Get_Version(int[] out) {
        if (out != null && out.length > 0) {
            out[0] = (1 << 24) | (10 << 16) | (8 << 8) | 1;
        }
    }

    /** The simulated camera writes no native log; the path is accepted and 0 returned. */
    public static int IOTC_Set_Log_Path(String path, int maxSize) {
        return 0;
    }
}

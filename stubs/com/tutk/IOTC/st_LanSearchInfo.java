// Stand-in for the LAN search result of the vendor camera SDK (TUTK IOTC); the vendor SDK is native code that no registry serves.
package com.tutk.IOTC;

/** One camera that answered Camera.SearchLAN(): UID is exactly the 20 UID bytes, IP the dotted address. */
public class st_LanSearchInfo {
    public byte[] UID;
    public byte[] IP;
    public int port;
}

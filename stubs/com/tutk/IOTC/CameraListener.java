// Stand-in for the snapshot listener of the vendor camera SDK (TUTK IOTC); the vendor SDK is native code that no registry serves.
package com.tutk.IOTC;

public interface CameraListener {

    /** Called once Camera.setSnapshot has written (or failed to write) its file. */
    void OnSnapshotComplete();
}

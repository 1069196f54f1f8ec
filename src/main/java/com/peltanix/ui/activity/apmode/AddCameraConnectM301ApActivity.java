package com.peltanix.ui.activity.apmode;

/**
 * The AP-mode connect screen for types 0 and 6 (AddCamSetWifiActivity). The flow is the one of
 * AddCameraConnectApActivity, which already tells the two access points apart: type 6 needs a
 * "YSX_IPC_" network and type 0 a "Ysx-888888" one; the camera found there goes on to
 * PreviewActivity with cam_uid.
 */
public class AddCameraConnectM301ApActivity extends AddCameraConnectApActivity {
}

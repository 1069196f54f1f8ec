// Stand-in for the resource class of the vendor camera SDK (TUTK IOTC); it points at the app's own resources.
package com.tutk.IOTC;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int app_name = io.zendavel.joylite.R.string.app_name;

        private string() {
        }
    }
}

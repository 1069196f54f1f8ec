// Stand-in for the log helper of the SinVoice sound-wave library (com.libra.sinvoice), which no registry serves.
package com.libra.sinvoice;

import android.util.Log;

public class LogHelper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}

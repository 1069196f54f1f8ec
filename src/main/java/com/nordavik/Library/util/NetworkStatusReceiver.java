package com.nordavik.Library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Reports connectivity changes as NetUtils.getNetworkStatus values.
 */
public class NetworkStatusReceiver extends BroadcastReceiver {

    public interface OnNetworkChangeListener {
        void onNetworkChange(int state);
    }

    private Context context;
    private OnNetworkChangeListener listener;

    public NetworkStatusReceiver(Context context, OnNetworkChangeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        if (listener != null) {
            listener.onNetworkChange(NetUtils.getNetworkStatus(context != null ? context : ctx));
        }
    }
}

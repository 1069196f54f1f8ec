package com.peltanix.utils;

import android.view.View;

/**
 * A click listener whose implementers filter repeated clicks in onClick and pass the accepted
 * ones to onSingleClick.
 */
public interface OnSingleClickListener extends View.OnClickListener {
    void onSingleClick(View v);
}

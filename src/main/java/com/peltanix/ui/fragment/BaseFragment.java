/*
 * Base for the app's fragments: it inflates the layout id returned by bindLayout, keeps the
 * context and screen size, and, once the activity is created, calls getParams, findViewById and
 * initAction in that order. Clicks on views that use this fragment as listener pass through a 500
 * ms gate before reaching onSingleClick.
 */
package com.peltanix.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordavik.Library.util.ScreenUtils;
import com.peltanix.utils.OnSingleClickListener;

public abstract class BaseFragment extends Fragment implements OnSingleClickListener {

    /**
     * 连续点击栅栏时延
     */
    public static final int MIN_CLICK_DELAY_TIME = 500;

    /**
     * Set in onAttach, so it is null until the fragment is attached.
     */
    protected Context mContext;

    protected View mContextView;

    /**
     * 屏幕宽度
     */
    protected int mScreenWidth;
    /**
     * 屏幕高度
     */
    protected int mScreenHeight;

    /**
     * 上次点击时间
     */
    private long lastClickTime = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mContextView = inflater.inflate(bindLayout(), container, false);
        return mContextView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Screen size is read before the hooks run so subclasses can size views in initAction.
        mScreenWidth = ScreenUtils.getScreenWidth(mContext);
        mScreenHeight = ScreenUtils.getScreenHeight(mContext);

        // Views are looked up before initAction, so initAction can use fields set in findViewById.
        getParams(savedInstanceState);

        findViewById();

        initAction();
    }

    protected void getParams(Bundle savedInstanceState) {

    }

    protected void findViewById() {

    }

    protected void initAction() {

    }

    @Override
    public void onClick(View v) {
        long curTime = SystemClock.elapsedRealtime();
        // Only clicks 500 ms or more after the last accepted one pass: accepted at 1000, one at
        // 1300 is dropped, one at 1500 passes; dropped clicks do not move lastClickTime.
        if (curTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = curTime;
            onSingleClick(v);
        }
    }

    /**
     * [页面跳转]
     *
     * @param clazz
     */
    public void startActivity(Class<?> clazz) {
        startActivity(clazz, null);
    }

    /**
     * [携带数据的页面跳转]
     *
     * @param clazz
     * @param bundle
     */
    public void startActivity(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Calls Fragment.startActivity(Intent), not the Class overloads here.
        startActivity(intent);
    }

    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract int bindLayout();
}

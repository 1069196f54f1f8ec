/*
 * Pages a ViewPager through a fixed list of prebuilt views. Each page's key object is the View
 * itself: it is added when the page is instantiated and removed when destroyed, which is why
 * isViewFromObject compares identity.
 */
package com.peltanix.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class GuideViewPagerAdapter extends PagerAdapter {
    private List<View> pageViews;

    public GuideViewPagerAdapter(List<View> pageViews) {
        this.pageViews = pageViews;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        ((ViewPager) container).removeView(pageViews.get(position));
    }

    @Override
    public int getCount() {
        // A null list yields no pages.
        return pageViews != null ? pageViews.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ((ViewPager) container).addView(pageViews.get(position), 0);
        return pageViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == ((View) obj);
    }
}

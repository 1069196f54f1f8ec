package com.peltanix.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.peltanix.ui.adapter.GuideViewPagerAdapter;
import com.peltanix.ui.bean.EventInfo;

import io.zendavel.joylite.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen viewer of the phone's snapshots: one page per entry of SearchEventInfoList, opened
 * at the entry whose path is SnapshotPath. The title shows the date and time of the page shown.
 */
public class EventShowSnapshotActivity extends BaseActivity {

	private String snapshotPath;
	private ArrayList<EventInfo> eventInfoList = new ArrayList<EventInfo>();
	private TextView titleText;

	@Override
	protected int bindLayout() {
		return R.layout.activity_event_show_snapshot;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void getParams(Bundle bundle) {
		setAllowFullScreen(true);
		if (bundle == null) {
			return;
		}
		snapshotPath = bundle.getString("SnapshotPath");
		Serializable list = bundle.getSerializable("SearchEventInfoList");
		if (list instanceof ArrayList) {
			eventInfoList = (ArrayList<EventInfo>) list;
		}
	}

	@Override
	protected void findViewById() {
		findViewById(R.id.img_title_back).setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.text_title);
		ViewPager viewPager = (ViewPager) findViewById(R.id.vp_snapshot);

		// Glide loads each picture once its page is laid out, so only the pages near the shown
		// one are decoded.
		List<View> pages = new ArrayList<View>();
		int current = 0;
		for (int i = 0; i < eventInfoList.size(); i++) {
			String path = eventInfoList.get(i).getmPath();
			if (path != null && path.equals(snapshotPath)) {
				current = i;
			}
			pages.add(newPage(path));
		}
		viewPager.setAdapter(new GuideViewPagerAdapter(pages));
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTitle(position);
			}
		});
		viewPager.setCurrentItem(current, false);
		showTitle(current);
	}

	private View newPage(String path) {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Glide.with(this).load(new File(path)).fitCenter().into(imageView);
		return imageView;
	}

	private void showTitle(int position) {
		if (position < eventInfoList.size()) {
			EventInfo eventInfo = eventInfoList.get(position);
			titleText.setText(eventInfo.getmDate() + " " + eventInfo.getmTime());
		}
	}

	@Override
	public void onSingleClick(View v) {
		switch (v.getId()) {
			case R.id.img_title_back:
				finish();
				break;
			default:
				break;
		}
	}
}

/*
 * Presents five problem categories and lets the user pick one, highlighting only that category's
 * icon and remembering its label text. The back button returns that text under KEY together with
 * resultCode, which FeedbackActivity reads with the same KEY. Until some category is tapped the
 * result stays cancelled and the text is null.
 */
package com.peltanix.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.zendavel.joylite.R;

public class FeedbackTypeActivity extends BaseActivity {

	public static final String KEY = "KEY";

	private TextView connectText, videoText, offlineText, netText, otherText;
	private ImageView connectIcon, videoIcon, offlineIcon, netIcon, otherIcon;

	/**
	 * Starts cancelled so that leaving without choosing makes the caller restore its prompt text.
	 */
	private int resultCode = RESULT_CANCELED;
	private String selectedValue;

	@Override
	protected int bindLayout() {
		return R.layout.activity_feedback_type;
	}

	/**
	 * Deselects every icon so that each tap leaves exactly one selected; it also turns the result
	 * to OK, since it runs only on a category tap.
	 */
	private void clearSelection() {
		connectIcon.setSelected(false);
		videoIcon.setSelected(false);
		offlineIcon.setSelected(false);
		netIcon.setSelected(false);
		otherIcon.setSelected(false);

		resultCode = RESULT_OK;
	}

	@Override
	protected void findViewById() {
		findViewById(R.id.img_title_back).setOnClickListener(this);
		findViewById(R.id.ll_connect).setOnClickListener(this);
		connectText = (TextView) findViewById(R.id.tv_connect);
		connectIcon = (ImageView) findViewById(R.id.iv_connect);

		findViewById(R.id.ll_video).setOnClickListener(this);
		videoText = (TextView) findViewById(R.id.tv_video);
		videoIcon = (ImageView) findViewById(R.id.iv_video);

		findViewById(R.id.ll_offline).setOnClickListener(this);
		offlineText = (TextView) findViewById(R.id.tv_offline);
		offlineIcon = (ImageView) findViewById(R.id.iv_offline);

		findViewById(R.id.ll_net).setOnClickListener(this);
		netText = (TextView) findViewById(R.id.tv_net);
		netIcon = (ImageView) findViewById(R.id.iv_net);

		findViewById(R.id.ll_other).setOnClickListener(this);
		otherText = (TextView) findViewById(R.id.tv_other);
		otherIcon = (ImageView) findViewById(R.id.iv_other);
	}

	@Override
	public void onSingleClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_back:
			Intent intent = new Intent();
			// With no category tapped, selectedValue is still null and resultCode is still
			// RESULT_CANCELED.
			intent.putExtra(KEY, selectedValue);
			setResult(resultCode, intent);
			finish();
			break;
		case R.id.ll_connect:
			clearSelection();
			connectIcon.setSelected(true);
			// The stored value is the label's displayed text, so the caller shows exactly what the
			// user tapped.
			selectedValue = connectText.getText().toString();
			break;
		case R.id.ll_video:
			clearSelection();
			videoIcon.setSelected(true);
			selectedValue = videoText.getText().toString();
			break;
		case R.id.ll_offline:
			clearSelection();
			offlineIcon.setSelected(true);
			selectedValue = offlineText.getText().toString();
			break;
		case R.id.ll_net:
			clearSelection();
			netIcon.setSelected(true);
			selectedValue = netText.getText().toString();
			break;
		case R.id.ll_other:
			clearSelection();
			otherIcon.setSelected(true);
			selectedValue = otherText.getText().toString();
			break;
		}
	}

}

package com.peltanix.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import io.zendavel.joylite.R;

/**
 * Plays a recording kept on the phone (RecordPath), titled with its time (RecordTime). The screen
 * may turn; in landscape the title bar is hidden so the video has the whole screen.
 */
public class EventShowRecordActivity extends BaseActivity {

	private String recordPath;
	private String recordTime;
	private View backView;
	private TextView titleText;
	private VideoView videoView;
	/** Where playback was when the screen went to the background. */
	private int playPosition = 0;

	@Override
	protected int bindLayout() {
		return R.layout.activity_event_show_record;
	}

	@Override
	protected void getParams(Bundle bundle) {
		setScreenRoate(true);
		if (bundle == null) {
			return;
		}
		recordPath = bundle.getString("RecordPath");
		recordTime = bundle.getString("RecordTime");
	}

	@Override
	protected void findViewById() {
		backView = findViewById(R.id.img_title_back);
		backView.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.text_title);
		titleText.setText(recordTime);
		videoView = (VideoView) findViewById(R.id.vv_record);
	}

	@Override
	protected void initAction() {
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(recordPath);
		updateTitleBar();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateTitleBar();
	}

	private void updateTitleBar() {
		int visibility = mScreenOriention == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE;
		backView.setVisibility(visibility);
		titleText.setVisibility(visibility);
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoView.seekTo(playPosition);
		videoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		playPosition = videoView.getCurrentPosition();
		videoView.pause();
	}

	@Override
	protected void onDestroy() {
		videoView.stopPlayback();
		super.onDestroy();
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

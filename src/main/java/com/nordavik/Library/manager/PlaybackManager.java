/*
 * Runs SD-card playback for one camera, picked by index from the DeviceManager list, by sending
 * IO-control requests and decoding the replies in a delegate registered on that camera.
 * getHistoryRecord asks for the camera's time zone and then the record list. The delegate stores
 * the time zone from reply 929, and when list reply 1633 arrives it formats record times with
 * whatever zone is stored then. Play replies 795 become state codes for the listener, and
 * releaseManager must be called to stop the delegate from receiving replies.
 */
package com.nordavik.Library.manager;

import android.util.Log;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.nordavik.Library.callback.IOTCDelegate;
import com.nordavik.Library.config.Constants;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.model.SDRecordInfo;
import com.nordavik.Library.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class PlaybackManager {

	/** 录像列表 */
	private List<SDRecordInfo> recordList = new ArrayList<SDRecordInfo>();

	/**
	 * Chosen once in the constructor and used for every request, for listener registration and for
	 * the AV session calls.
	 */
	private MyCamera camera;

	private IOCtrlDelegate ioctrlDelegate;

	private IPlaybackListen listener;

	/**
	 * Sent as the channel of every sendIOCtrl call and as the first field of the list and play
	 * payloads.
	 */
	private final int defaultState = 0x00;

	/**
	 * Zone ID used to format record times; set from the camera by getHistoryRecordList and
	 * replaced whenever reply 929 arrives.
	 */
	private String timeZone;

	private DeviceManager deviceManager;

	/**
	 * Channel byte placed in the play command; stays 0 unless setBatteryChannel is called first.
	 */
	private int batteryChannel = 0x00;

	/**
	 * Channel last accepted from a play reply; -1 means none yet, so the first accepted reply
	 * skips releaseIndex.
	 */
	private int currentIndex = -1;

	/**
	 * get(index) throws if index is outside the device list; registering the delegate here means
	 * replies are handled from construction until releaseManager.
	 */
	public PlaybackManager(int index, IPlaybackListen listen) {
		deviceManager = DeviceManager.getDeviceManager();
		camera = deviceManager.getDevices().get(index);
		listener = listen;

		ioctrlDelegate = new IOCtrlDelegate();
		camera.registerIOTCListener(ioctrlDelegate);
	}

	public void setPlaybackListen(IPlaybackListen listen) {
		listener = listen;
	}

	/** Detaches this manager from the camera, so a closed playback screen no longer gets its replies. */
	public void releaseManager() {
		camera.unregisterIOTCListener(ioctrlDelegate);
	}

	/**
	 * Only copies the camera's stored zone into timeZone; no request is sent.
	 */
	public void getHistoryRecordList() {
		timeZone = camera.getTimeZone();
	}

	public void controlPlayBack() {

	}

	private void releaseIndex() {

	}

	private void prepareIndex() {

	}

	/**
	 * Two requests are sent back to back, time zone first; begin, end and the type byte go into
	 * the list request, and both replies come back asynchronously through IOCtrlDelegate.
	 */
	public void getHistoryRecord(long begin, long end, int type) {

		/* 获取当前时区 */
		int cmd = 928;
		byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent();
		camera.sendIOCtrl(defaultState, cmd, data);

		/* 获取录像列表 */
		cmd = 1632;
		data = Constants.SMsgAVIoctrlGetSDRecordListReq.parseContent(defaultState,
				begin, end, (byte) type, (byte) 0);
		camera.sendIOCtrl(defaultState, cmd, data);
	}

	public void setBatteryChannel(int channel) {
		batteryChannel = channel;
	}

	/**
	 * Sends command 16 with begin and batteryChannel; the device's 795 reply carrying 16 is what
	 * handlePlayState treats as playback started.
	 */
	public void playControlCommand(long begin) {
		int cmd = 794;
		int playCmd = 16;
		byte[] data = Constants.SMsgAVIoctrlSDRecordRep.parseContent(defaultState,
				playCmd, 0x00, begin, (byte) batteryChannel);
		camera.sendIOCtrl(defaultState, cmd, data);

	}

	/**
	 * Opens the session, then video display, then audio, on the same AV index; stopPlayback undoes
	 * these in reverse order.
	 */
	public void startPlayback(int avIndex) {
		camera.start(avIndex, camera.getViewAccount(), camera.getViewPassword());
		camera.startShow(avIndex, false, true, false);
		camera.startListening(avIndex, true);
	}

	public void stopPlayback(int avIndex) {
		camera.stopListening(avIndex);
		camera.stopShow(avIndex);
		camera.stop(avIndex);
	}

	/**
	 * Decodes replies by message type; any type other than 795, 929 and 1633 is ignored.
	 */
	private class IOCtrlDelegate extends IOTCDelegate {

		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel,
				int msgType, byte[] data) {

			switch (msgType) {
			case 795:
				// A 795 reply starts with two little-endian ints: the control command at byte 0
				// and the channel at byte 4.
				int controlCmd = Packet.byteArrayToInt_Little(data, 0);
				int channel = Packet.byteArrayToInt_Little(data, 4);
				handlePlayState(controlCmd, channel);
				break;
			case 929:
				// The zone value is the little-endian int at byte offset 8, turned into a zone
				// string by Utils.getZoneTime.
				int zoneTime = Packet.byteArrayToInt_Little(data, 8);
				timeZone = Utils.getZoneTime(zoneTime);
				break;
			case 1633:
				parseRecordList(timeZone, data);
				break;
			}
		}
	}

	/**
	 * Maps reply commands to listener states: 0 gives 0x10032, 7 gives 0x10030, 16 gives 0x10031;
	 * any other command produces no callback.
	 */
	private void handlePlayState(int cmd, int channel) {
		switch (cmd) {
		case 0:
			if (listener != null) {
				listener.onPlayState(0x10032);
			}
			break;
		case 7:
			if (listener != null) {
				listener.onPlayState(0x10030);
			}
			break;
		case 16:
			// A 16 reply with a channel outside 0..31 is dropped without a callback.
			if (channel >= 0 && channel <= 31) {
				// Release and prepare run only when the channel changes; a repeated 16 on the same
				// channel just notifies again.
				if (currentIndex != channel) {
					if (currentIndex >= 0) {
						releaseIndex();
					}

					currentIndex = channel;
					prepareIndex();
				}
				if (listener != null) {
					listener.onPlayState(0x10031);
				}
			}
			break;
		}

	}

	/**
	 * Replies shorter than 4 bytes, or null, are ignored with no callback; otherwise the listener
	 * is called even when no entries are parsed.
	 */
	private void parseRecordList(String timeZone, byte[] data) {
		if (data != null && data.length>=4) {
			// count is a signed byte, so a header value above 127 reads negative and produces an
			// empty list.
			byte count = data[0];
			int type = data[1];
			// The same list object is cleared and refilled on every reply and is the one handed to
			// the listener.
			recordList.clear();
			if (count > 0) {
				SimpleDateFormat atSDF = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// An unrecognised zone ID makes TimeZone.getTimeZone fall back to GMT.
				atSDF.setTimeZone(TimeZone.getTimeZone(timeZone));
				Log.i("PlaybackManager", "START-->" + count);
				int totalCount = 0;
				//从第4个字节开始，每8个字节一组，第一个是时间，第二个是录像时长，单位分钟
				int available = (data.length - 4) / 8;
				// Caps parsing to whole entries present: 28 bytes give (28-4)/8 = 3 entries, so a
				// count of 5 parses only 3.
				int entries = Math.min(count, available);
				for (int i = 0; i < entries; i++) {
					long time = Packet.byteArrayToLong_Little2(data, 4 + i * 8);
					int temp = Packet.byteArrayToInt_Little(data, 4 + 4 + i * 8);
					totalCount += temp;
					for (int j = 0; j < temp; j++) {
						// The start time is treated as seconds and each minute of duration becomes
						// one item, so time 1000 with duration 3 gives 1,000,000, 1,060,000 and
						// 1,120,000 ms.
						long accurate = time * 1000 + j * 60 * 1000;
						String atTime = atSDF.format(accurate);
						recordList.add(new SDRecordInfo(accurate, atTime));
					}
				}
				Log.i("PlaybackManager", "END-->" + totalCount);
			}
			if (listener != null) {
				listener.onPlaybackRecordList(recordList, type);
			}
		}
	}

	/**
	 * Callbacks run on whatever thread delivers the camera's IO-control replies.
	 */
	public interface IPlaybackListen {
		void onPlayState(int state);

		void onPlaybackRecordList(List<SDRecordInfo> recordList, int filetype);
	}
}

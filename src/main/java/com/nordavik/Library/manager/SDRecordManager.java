/*
 * Drives playback of recordings stored on a camera's SD card through control messages and reports
 * progress to the caller's Handler as numeric message codes. A constructor binds to a camera from
 * DeviceManager, registers the inner CameraDelegate as its listener and reconnects the session
 * when it is down. getRecordList and the startRecord overloads send requests; the camera's replies
 * arrive in CameraDelegate, which fills the record list, opens the playback channel number it is
 * given and tracks the RecordState. That channel stays in curRecordChannel for pause, resume,
 * capture and local recording until unInitRecordManager closes it.
 */
package com.nordavik.Library.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.Packet;
import com.nordavik.Library.callback.IFrameDataListen;
import com.nordavik.Library.callback.IOTCDelegate;
import com.nordavik.Library.config.Constants;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.model.SDRecordInfo;
import com.nordavik.Library.model.SDayEventInfo;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SDRecordManager {

    private Context context;
    /**
     * Channel byte placed in every control payload. The constructors never set it, so it stays 0
     * until setChannel is called; their channel argument only indexes the device list.
     */
    private int channel;
    private Handler handler;
    private MyCamera camera;
    private CameraDelegate cameraDelegate;
    /**
     * Playback start point sent with every playback command; set by the startRecord overloads that
     * open a channel and reused by the pause and close requests.
     */
    long timeStamp;
    //录像模式，随查询与播放控制命令一起发送
    private int recordMode = 0;
    /**
     * Static, so every SDRecordManager shares it; holds the path of the latest snapshot for
     * snapshotListener to check.
     */
    private static String snapshotPath = "";
    /**
     * Static and shared by all instances; initialize sets it to the negation of subStream, so the
     * most recently constructed manager decides the flag passed to startShow.
     */
    private static boolean streamFlag;
    /**
     * Name of the clip started by startRecord(String, String); stopRecord checks this file.
     */
    private String recordFileName = null;
    private IFrameDataListen frameDataListen;
    /**
     * Zone ID used to format record times; starts as the camera's stored zone and is replaced when
     * a 929 reply arrives.
     */
    private String timeZone;
    /**
     * Filled by the list reply, which clears it first; getRecordList swaps in the caller's list so
     * replies land there.
     */
    private List<com.nordavik.Library.model.SDRecordInfo> recordList = new ArrayList<>();

    public SDRecordManager(int channel, Handler handler, Context mContext) {
        this.camera = DeviceManager.getDeviceManager().getDevices().get(channel);
        initialize(handler, mContext, false);
    }

    public SDRecordManager(int channel, Handler handler, Context mContext, boolean subStream) {
        this.camera = DeviceManager.getDeviceManager().getDevices().get(channel);
        initialize(handler, mContext, subStream);
    }

    /**
     * Looks up the camera by UID; if none matches, camera stays null and most calls do nothing.
     */
    public SDRecordManager(String uid, Handler handler, Context mContext, boolean subStream) {
        this.camera = DeviceManager.getDeviceManager().getDeviceByUidFromList(uid);
        initialize(handler, mContext, subStream);
    }

    //初始化SDRecordManager
    private void initialize(Handler handler, Context mContext, boolean subStream) {
        timeZone = camera != null ? camera.getTimeZone() : null;
        this.handler = handler;
        // Keeps the application context so the manager does not hold on to an Activity.
        this.context = mContext.getApplicationContext();
        cameraDelegate = new CameraDelegate();
        streamFlag = !subStream;
        if (camera != null) {
            camera.registerIOTCListener(cameraDelegate);
            // When the session is down, restarts it fully: stop and disconnect first, then connect
            // by UID and start channel 0 with the stored view credentials.
            if (!camera.isSessionConnected()) {
                camera.stop(0);
                camera.disconnect();
                camera.connect(camera.getUID());
                camera.start(0, camera.getViewAccount(), camera.getViewPassword());
            }
        }
    }

    /**
     * Returns -1 until a playback-start reply assigns a channel.
     */
    public int getCurRecordChannel() {
        return curRecordChannel;
    }

    public String getCurTimeZone() {
        return timeZone;
    }

    public void setFrameDataListen(IFrameDataListen frameDataListen) {
        this.frameDataListen = frameDataListen;
    }

    /**
     * -1 means no playback channel is open; other values come from a start reply in the range 0 to
     * 31. Methods test >= 0 for an open channel.
     */
    private int curRecordChannel = -1;//当前录像播放控制通道

    //录像播放状态
    private enum RecordState {
        RECORD_STATE_STOPPED,          //录像播放停止
        RECORD_STATE_PLAYING,          //录像播放中
        RECORD_STATE_PAUSED,           //录像播放暂停
        RECORD_STATE_OPENING           //录像播放准备中
    }

    //开始播放，暂停播放，正在打开，播放停止
    public RecordState recordStatus = RecordState.RECORD_STATE_STOPPED;

    //录像播放监听器delegate
    private class CameraDelegate extends IOTCDelegate {
        @Override
        public void receiveFrameData(Camera camera, int avChannel, Bitmap
                bmp, boolean iFrame) {
            if (iFrame) {
                L.i("SDRecord IFrame: this");
            } else {
                L.i("SDRecord PFrame: this");
            }
            if (frameDataListen != null) {
                frameDataListen.receiveBitmap(bmp);
            }
            // Watchdog: each frame cancels the pending message 5, posts 4 and re-arms 5 for 7.5 s
            // later, so 5 reaches the handler only after 7.5 s without frames.
            handler.removeMessages(5);
            handler.sendEmptyMessage(4);
            handler.sendEmptyMessageDelayed(5, 7500L);
        }

        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int
                offset, int
                                                          length, byte[] header, boolean iFrame, int
                                                          nReadSize) {
            if (iFrame) {
                L.i("SDRecord IFrame: this");
            } else {
                L.i("SDRecord PFrame: this");
            }
            if (frameDataListen != null) {
                frameDataListen.receiveData(buf, offset, length, header, iFrame, nReadSize);
            }
            handler.removeMessages(5);
            handler.sendEmptyMessage(4);
            handler.sendEmptyMessageDelayed(5, 7500L);
        }

        @Override
        public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
                                     int onlineNum, int
                                             frameCount, int incompleteFrameCount) {
            // Posts the bit rate divided by 8 as a Long, e.g. 800 becomes 100. Once frameRate or
            // frameCount is positive, the 65559 message armed 5 s after the channel opened is
            // cancelled.
            Message msg = handler.obtainMessage(6, Long.valueOf(bitRate / 8L));
            handler.sendMessage(msg);
            if (frameRate > 0 || frameCount > 0) {
                handler.removeMessages(65559);
            }
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
                                      byte[] data) {
            switch (avIOCtrlMsgType) {
                case 929:
                    // Reads a little-endian int at byte 8 and turns it into the zone ID used for
                    // date formatting.
                    int curZone = Packet.byteArrayToInt_Little(data, 8);
                    timeZone = Utils.getZoneTime(curZone);
                    Log.i("SDRecordManager", "TimeZone-->" + timeZone);
                    break;
                case 795: //播放录像控制应答
                    // Reply layout: command at byte 0 and result at byte 4, both little-endian.
                    int command = Packet.byteArrayToInt_Little(data, 0);
                    int result = Packet.byteArrayToInt_Little(data, 4);
                    switch (command) {
                        case 16: //0x10 开始播放录像
                            Log.i("SDRecordManager", "RECORD_PLAY_START result-->" + result);
                            handler.sendEmptyMessage(65571);
                            // The open timeout is only armed while no channel is open, so it is
                            // only cancelled in that case.
                            if (curRecordChannel == -1) {
                                timeoutHandler.removeMessages(65588);
                            }
                            // A result from 0 to 31 is the channel number the camera opened;
                            // anything else is reported as 65575.
                            if (result >= 0 && result <= 31) {//打开录像播放通道成功
                                handler.sendEmptyMessage(65576);
                                // A different channel replaces the old one: the old one is stopped
                                // before the new one starts streaming.
                                if (curRecordChannel != result) {
                                    //保存当前录像通道
                                    if (curRecordChannel >= 0) { //如果以前已经打开过录像播放通道,关闭
                                        stopChannel();
                                    }
                                    curRecordChannel = result;
                                    startPlayback();  //开始播放录像
                                    handler.sendEmptyMessage(65572);
                                    // Arms the no-frames message that receiveFrameInfo cancels
                                    // once frames are counted.
                                    handler.sendEmptyMessageDelayed(65559, 5000L);
                                }
                                if (recordStatus == RecordState.RECORD_STATE_STOPPED) {
                                    L.i("SDRecordManager", "RECORD_PLAY_START: mRecordState-->播放停止");
                                } else if (recordStatus == RecordState.RECORD_STATE_OPENING) {
                                    L.i("SDRecordManager", "RECORD_PLAY_START: mRecordState-->播放开始");
                                } else if (recordStatus == RecordState.RECORD_STATE_PAUSED) {
                                    L.i("SDRecordManager", "RECORD_PLAY_START: mRecordState-->播放暂停");
                                } else if (recordStatus == RecordState.RECORD_STATE_PLAYING) {
                                    L.i("SDRecordManager", "RECORD_PLAY_START: mRecordState-->播放继续");
                                }
                                // Any state other than PLAYING, including OPENING, becomes PLAYING
                                // with another 65572 post; a repeat reply while playing posts
                                // nothing more here.
                                if (recordStatus != RecordState.RECORD_STATE_PLAYING) {
                                    handler.sendEmptyMessage(65572);
                                    recordStatus = RecordState.RECORD_STATE_PLAYING;
                                }
                            } else { //无法打开录像播放通道
                                handler.sendEmptyMessage(65575);
                            }
                            break;
                        case 0://0x00 暂停录像
                            Log.i("SDRecordManager", "RECORD_PLAY_PAUSE result-->" + result);
                            handler.sendEmptyMessage(65571);
                            // Toggles rather than sets: the reply pauses when playing and resumes
                            // otherwise, and is ignored without an open channel.
                            if (curRecordChannel >= 0 && SDRecordManager.this.camera != null) {
                                if (recordStatus == RecordState.RECORD_STATE_PLAYING) {
                                    recordStatus = RecordState.RECORD_STATE_PAUSED;
                                    handler.sendEmptyMessage(65573);
                                } else {
                                    //即播放
                                    recordStatus = RecordState.RECORD_STATE_PLAYING;
                                    handler.sendEmptyMessage(65572);
                                }
                            }
                            break;
                        case 7://0x07 停止录像
                            Log.i("SDRecordManager", "RECORD_PLAY_END result-->" + result);
                            // Only the state is reset; curRecordChannel keeps its number.
                            recordStatus = RecordState.RECORD_STATE_STOPPED;
                            handler.sendEmptyMessage(65574);
                            break;
                    }
                    break;
                case 1633:
                    // Missing data or less than the 4-byte header reports 65560 without clearing
                    // the list.
                    if (data == null || data.length < 4) {
                        handler.sendEmptyMessage(65560);
                        return;
                    }
                    // Header bytes are signed, so a count above 127 reads as negative and is
                    // reported as empty; index 1 posts 65568 after the list is cleared.
                    int total = data[0]; //此次命令回复的录像段个数
                    int index = data[1];
                    recordList.clear();
                    if (index == 1) {
                        handler.sendEmptyMessage(65568);
                        return;
                    }
                    if (total <= 0) {
                        handler.sendEmptyMessage(65560);
                        return;
                    }
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
                    Log.i("SDRecordManager", "START-->" + total);
                    //每段录像为开始时间(秒)和分钟数,按分钟展开存入列表
                    int recordIndex = 0;
                    int recordCount = 0;
                    // Each segment is 8 bytes from offset 4: start seconds at 4+8k and minute
                    // count at 4+8k+4. The guard stops at the first segment that does not fit,
                    // e.g. 20 bytes with total 3 parses segments 0 and 1 only.
                    while (recordIndex < total && 4 + 8 * recordIndex + 8 <= data.length) {
                        long tempTimeL = Packet.byteArrayToLong_Little2(data, 4 + 8 * recordIndex);
                        int tempTimeI = Packet.byteArrayToInt_Little(data, 4 + 8 * recordIndex + 4);
                        recordCount += tempTimeI;
                        for (int i = 0; i < tempTimeI; i++) {
                            // One entry per minute: start 1000 s with count 3 gives 1,000,000,
                            // 1,060,000 and 1,120,000 ms.
                            long absTime = tempTimeL * 1000 + i * 60 * 1000;//段内按分钟递增
                            String timeStr = dateFormat.format(absTime);
                            recordList.add(new SDRecordInfo(absTime, timeStr));
                        }
                        recordIndex += 1;
                    }
                    Log.i("SDRecordManager", "END-->" + recordCount);
                    // Posted after parsing, so the handler sees the finished list.
                    handler.sendEmptyMessage(65561);//收到录像查询应答
                    break;
            }
        }
    }

    //播放录像控制命令
    public void playOrPauseRecord() {
        Log.i("SDRecordManager", "playOrPause");
        // Command 0 on the open channel; the reply toggles between pause and play.
        if (curRecordChannel >= 0 && camera != null) {
            camera.sendIOCtrl(0, 794
                    , Constants.SMsgAVIoctrlSDRecordRep
                            .parseContent(recordMode, 0, 0, timeStamp,
                                    (byte) channel));
        }
    }

    //开始接收回放视频流数据
    private void startPlayback() {
        if (camera != null) {
            // Starts the AV channel, then display, then listening; stopChannel undoes these in
            // reverse order.
            camera.start(curRecordChannel, camera.getViewAccount(), camera.getViewPassword());
            startShowing(false);
            camera.startListening(curRecordChannel, true);
        }
    }

    //打开录像播放通道
    private void sendRecordRequest() {
        if (camera != null) {
            // Command 16 asks the camera to open a playback channel at timeStamp; the answer comes
            // back as reply 795.
            camera.sendIOCtrl(0, 794
                    , Constants.SMsgAVIoctrlSDRecordRep
                            .parseContent(recordMode, 16, 0, timeStamp,
                                    (byte) channel));
            // Only the first open enters OPENING and arms the 5 s timeout; with a channel already
            // open, the reply switches channels.
            if (curRecordChannel == -1) {
                recordStatus = RecordState.RECORD_STATE_OPENING;
                timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(65588), 5000L);
            }
        }
    }

    // 超过5秒还不能打开录像播放通道,重置播放状态
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Fires 5 s after a first open request; if no channel arrived and the state is still
            // OPENING, it returns to STOPPED.
            if (msg.what == 65588) {
                if (!(curRecordChannel >= 0)) {
                    if (recordStatus == RecordState.RECORD_STATE_OPENING) {
                        recordStatus = RecordState.RECORD_STATE_STOPPED;
                    }
                }
            }
        }
    };

    //开始接收录像视频流
    private void startShowing(boolean isHelperDevice) {
        // Callers check that camera is non-null before this runs.
        camera.startShow(curRecordChannel, isHelperDevice, streamFlag, false, false, false, false);
    }

    /**
     * Releases curRecordChannel on the camera but leaves the field's value unchanged.
     */
    private void stopChannel() {
        if (camera != null) {
            camera.stopListening(curRecordChannel);
            camera.stopShow(curRecordChannel);
            camera.stop(curRecordChannel);
        }
    }

    /**
     * Only acts when the playback channel is connected; the work runs on a new thread and posts 7
     * after saving a preview to filePath, or 22 with the recording flag cleared.
     */
    public void startRecord(final String fileSaveName, final String filePath) {
        if (camera != null) {
            if (camera.isChannelConnected(curRecordChannel)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        camera.setRecordingStatus(true);
                        if (camera.startRecording(fileSaveName, true, curRecordChannel)) {
                            savePreview(filePath, curRecordChannel);
                            handler.sendEmptyMessage(7);
                            // Set only on success, so stopRecord checks the last clip that
                            // actually started.
                            recordFileName = fileSaveName;
                        } else {
                            Log.i("luyu", "run: 开启失败");
                            camera.setRecordingStatus(false);
                            handler.sendEmptyMessage(22);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Returns true as soon as the snapshot is requested; snapshotListener later checks the file
     * and posts 16 or 65592.
     */
    public boolean capture(String path) {
        if (camera != null) {
            if (camera.isChannelConnected(curRecordChannel)) {
                // capture preview
                OnSnapshot(path);
                return true;
            }
        }
        return false;
    }

    public void savePreview(String avatarPath, int camIndex) {
        // Clears the listener first so this preview does not run the snapshot file check.
        camera.SetCameraListener(null);
        camera.setSnapshot(context, camIndex, avatarPath);
    }

    public void OnSnapshot(String currentCapturePath) {
        snapshotPath = currentCapturePath;
        // The listener is set before the request so OnSnapshotComplete reaches handleSavedFile
        // with this path.
        camera.SetCameraListener(snapshotListener);
        camera.setSnapshot(context, curRecordChannel, currentCapturePath);
    }

    /**
     * The startRecord overloads for a record, a timestamp or a day event only set timeStamp and
     * call sendRecordRequest; null input is ignored.
     */
    public void startRecord(SDRecordInfo info) {
        if (info != null) {
            timeStamp = info.getmTimeStamp();
            sendRecordRequest();
        }
    }


    public void startRecord(long timeStamp) {
        this.timeStamp = timeStamp;
        sendRecordRequest();//开启录像通道并播放录像
    }

    public void startRecord(SDayEventInfo sDayEventInfo) {
        if (sDayEventInfo != null) {
            timeStamp = sDayEventInfo.getTimeInMillis();
            sendRecordRequest();
        }
    }

    //停止本地录像
    public void stopRecord() {
        // Runs on a background thread; stops recording only if it is active, then checks
        // recordFileName, which posts 9 or 65593 for an .mp4 name and nothing for null or other
        // names.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    if (camera.isRecordingStatus()) {
                        camera.stopRecording();
                        camera.setRecordingStatus(false);
                    }
                    //检查录像文件并通知结果
                    handleSavedFile(recordFileName, "video/*");
                }
            }
        }).start();
    }


    //停止录像播放
    public void unInitRecordManager() {
        // Cancels the pending timeout, watchdog and no-frames messages so none reach the handler
        // after teardown.
        timeoutHandler.removeMessages(65588);
        handler.removeMessages(5);
        handler.removeMessages(65559);
        if (camera != null) {
            camera.unregisterIOTCListener(cameraDelegate);
            if (curRecordChannel >= 0) {//如果当前录像通道打开,关闭通道
                // Command 1 closes the playback channel on the camera before the local channel is
                // stopped; curRecordChannel keeps its value.
                camera.sendIOCtrl(0, 794
                        , Constants.SMsgAVIoctrlSDRecordRep
                                .parseContent(recordMode, 1, 0, timeStamp,
                                        (byte) channel));
                camera.stop(curRecordChannel);
            }
        }
    }

    //暂停播放录像
    public void pauseRecord() {
        // Stops listening and display but keeps the AV channel, so playRecord can resume on the
        // same channel.
        if (curRecordChannel >= 0) {//如果当前录像通道打开
            if (camera != null) {
                camera.stopListening(curRecordChannel);
                camera.stopShow(curRecordChannel);
            }
        }
    }

    //播放录像
    public void playRecord() {
        if (curRecordChannel >= 0) {//如果当前录像通道打开
            if (camera != null) {
                startShowing(false);
                camera.startListening(curRecordChannel, true);
            }
        }
    }

    //截图完成后检查图片文件
    private CameraListener snapshotListener = new CameraListener() {
        @Override
        public void OnSnapshotComplete() {
            handleSavedFile(snapshotPath, "image/*");
        }
    };

    public void setChannel(int channel) {
        this.channel = channel;
    }

    private void handleSavedFile(String filePath, String ty) {
        if (filePath != null) {
            // Chosen by extension: .mp4 posts 9 or 65593, .jpeg or .jpg posts 16 or 65592, and any
            // other name posts nothing.
            if (filePath.endsWith(".mp4")) {
                if (isValidFile(filePath)) {
                    handler.sendEmptyMessage(9);
                } else {
                    handler.sendEmptyMessage(65593);
                }
            } else if (filePath.endsWith(".jpeg") || filePath.endsWith(".jpg")) {
                if (isValidFile(filePath)) {
                    handler.sendEmptyMessage(16);
                } else {
                    handler.sendEmptyMessage(65592);
                }
            }
        }
    }


    private boolean isValidFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            // A zero-length file is deleted and counts as invalid, as does a missing one.
            if (file.length() > 0) {
                return true;
            } else {
                file.delete();
            }
        }
        return false;
    }

    /**
     * 查询SD卡录像列表
     *
     * @param dataList  存放查询结果的列表
     * @param startTime 搜索开始的时间
     * @param endTime   结束时间
     * @param type      搜索录像的类型
     */
    public void getRecordList(List<SDRecordInfo> dataList, long startTime, long endTime, int type) {
        Log.i("SDRecordManager", "getRecordList mCamera = " + camera);
        // The caller's list is stored even when there is no camera.
        this.recordList = dataList;
        if (!(camera != null)) {
            return;
        }

        // Asks for the time zone along with the list; the list reply formats with whichever zone
        // is current when it arrives.
        camera.sendIOCtrl(0, 928
                ,
                AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());

        camera.sendIOCtrl(0, 1632, Constants.SMsgAVIoctrlGetSDRecordListReq.parseContent(recordMode,
                startTime, endTime, (byte) type, (byte) 0));
    }

}

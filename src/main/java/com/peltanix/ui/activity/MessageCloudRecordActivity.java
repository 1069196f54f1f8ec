package com.peltanix.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.nordavik.Library.cloud.api.CloudEventManager;
import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.cloud.bean.CloudResourceInfo;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.utils.OrientionChangeListener;
import com.peltanix.utils.PathUtil;
import com.peltanix.utils.RotationObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import io.zendavel.joylite.R;

/**
 * Shows one cloud event opened from the message list: it asks the cloud for the event's resources,
 * downloads the picture and the video when they are not cached, shows the picture and plays the
 * video, can copy both into the record folder, and can delete the event. Result code 2 with the
 * INDEX extra hands the list position back when the event is deleted or no longer in the cloud.
 */
public class MessageCloudRecordActivity extends BaseActivity{

    private String uid;
    private String eventId;
    private String timeStamp;
    private int index;
    private long timestampMillis;
    private VideoView videoView;
    private ImageView pictureView;
    private ImageView playButton;
    private File videoFile;
    private File imageFile;
    private CloudEventManager eventManager;
    private LinearLayout titleBarLayout;
    private LinearLayout controlLayout;
    private ImageView backButton;
    private ProgressBar loadingBar;
    private OrientionChangeListener orientationListener;
    private CamProgressDialog progressDialog;
    private RotationObserver rotationObserver;

    /**
     * Set when download is tapped before the local files exist. It is cleared, and the save runs,
     * once both files are on disk.
     */
    private boolean downloadPending = false;

    /**
     * Starts true so the downloaded video plays without a tap. It is cleared once that playback
     * starts.
     */
    private boolean autoPlayPending = true;
    private EventResponseHandler responseHandler = new EventResponseHandler();


    @Override
    protected int bindLayout() {
        return R.layout.activity_message_cloud_record;
    }

    @Override
    protected void findViewById() {
        titleBarLayout = (LinearLayout)findViewById(R.id.top_title_bar);
        controlLayout = (LinearLayout)findViewById(R.id.ly_cloud_video_ctrl);

        backButton = (ImageView)findViewById(R.id.iv_back);
        playButton = (ImageView)findViewById(R.id.iv_play);
        pictureView = (ImageView)findViewById(R.id.iv_event_picture);

        findViewById(R.id.img_title_back).setOnClickListener(this);
        findViewById(R.id.img_full_screen).setOnClickListener(this);
        findViewById(R.id.text_download).setOnClickListener(this);
        findViewById(R.id.text_delete).setOnClickListener(this);

        backButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        loadingBar = (ProgressBar)findViewById(R.id.pb_loading);
        videoView = (VideoView)findViewById(R.id.vv_video);
        updateLayoutForOrientation();
        updateVideoLayoutSize();
    }


    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null)
            return;
        uid = bundle.getString("UID");
        eventId = bundle.getString("EVENT_ID");
        // Event time in seconds, e.g. "1500000000".
        timeStamp = bundle.getString("TIME");
        index = bundle.getInt("INDEX", -1);
        setScreenRoate(true);
    }

    @Override
    protected void initAction() {
        try {
            timestampMillis = Long.parseLong(timeStamp) * 1000;
        } catch (NumberFormatException e) {
            timestampMillis = System.currentTimeMillis();
        }
        progressDialog = CamProgressDialog.createProgressDialog(this, 0,
                getString(R.string.list_refreshingtext),null);
        orientationListener = new OrientionChangeListener(this);
        // Built after the listener because the observer receives it.
        rotationObserver = new RotationObserver(this,mHandler,orientationListener);
        eventManager = new CloudEventManager(this, responseHandler);
        loadingBar.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        requestEventVideoList();
    }

    @Override
    public void onBackPressed() {
        // 判断是横屏时，竖屏显示
        if(mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delayEnableOrientation();
        updateLayoutForOrientation(); // 需要做布局适配
        updateVideoLayoutSize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        orientationListener.disable();
        progressDialog.hideProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoFile != null && videoFile.exists() && !autoPlayPending) {
            videoView.start();
        }
        rotationObserver.startObserver();
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()){
            case R.id.img_full_screen:{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            }
            case R.id.img_title_back:
            case R.id.iv_back:{
                onBackPressed();
                break;
            }
            case R.id.iv_play:{
                // With no local file, the tap arms auto-play and asks for the resources again.
                if (videoFile!=null && videoFile.exists()){
                    startVideo();
                }else {
                    autoPlayPending = true;
                    loadingBar.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    requestEventVideoList();
                }
                break;
            }
            case R.id.text_download:{
                if (videoFile!=null && imageFile!=null &&
                        videoFile.exists() && imageFile.exists()){
                    saveEventVideo();
                }else {
                    downloadPending = true;
                    requestEventVideoList();
                }
                break;
            }
            case R.id.text_delete:{
                showMessageDialog(getString(R.string.my_sure_delete_cloud_video));
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoView.pause();
        rotationObserver.stopObserver();
    }

    private void requestEventVideoList(){
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(eventId)){
            return;
        }
        eventManager.getCloudDeviceEventResourceList(uid, eventId);
    }

    /**
     * Takes the event's resource ids, shows or downloads the picture and plays or downloads the
     * video. Files already on disk are not downloaded again.
     */
    private void loadEventResources(CloudResourceInfo info){
        L.i("MessageCloudRecordActivity","eventID = " + info.eventID + ", imageID = " + info.imageResourceID
                + ", videoID = " + info.videoResourceID);
        if (!TextUtils.isEmpty(info.imageResourceID)){
            imageFile = getEventFile("image", info.imageResourceID + ".jpeg");
            if (imageFile.exists()){
                showPicture();
            }else {
                eventManager.getCloudDeviceEventResource(uid, eventId, info.imageResourceID, imageFile);
            }
        }
        if (!TextUtils.isEmpty(info.videoResourceID)){
            videoFile = getEventFile("video", info.videoResourceID + ".mp4");
            if (videoFile.exists()){
                if (autoPlayPending){
                    autoPlayPending = false;
                    startVideo();
                }
            }else {
                eventManager.getCloudDeviceEventResource(uid, eventId, info.videoResourceID, videoFile);
            }
        }else {
            loadingBar.setVisibility(View.GONE);
            playButton.setVisibility(View.INVISIBLE);
        }
        saveIfPending();
    }

    /** The cache layout of the cloud event screens: YsxCloud/uid/yy-MM-dd/image|video/ in the app's files. */
    private File getEventFile(String folder, String name){
        String day = new SimpleDateFormat("yy-MM-dd").format(new Date(timestampMillis));
        File dir = new File(getExternalFilesDir("").getAbsolutePath() + "/YsxCloud/" + uid + "/" + day + "/" + folder);
        if (!dir.exists())
            dir.mkdirs();
        return new File(dir, name);
    }

    private void showPicture(){
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.toString());
        if (bitmap != null){
            pictureView.setImageBitmap(bitmap);
            pictureView.setVisibility(View.VISIBLE);
        }
    }

    public void startVideo(){
        videoView.setVideoPath(videoFile.toString()); // 根据资源地址加载要播放的视频
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setVisibility(View.VISIBLE);
            }
        });

        videoView.start();
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        // The picture stays over the video until its first frame is drawn.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        boolean handled = false;
                        if(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what){
                            videoView.setBackgroundColor(Color.TRANSPARENT);
                            pictureView.setVisibility(View.GONE);
                            handled = true;
                        }
                        return handled;
                    }
                });
            }
        });
    }

    // 根据当前全屏状态设置UI状态
    private void updateLayoutForOrientation() {
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            titleBarLayout.setVisibility(View.GONE);
            controlLayout.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            hideSystemUi();
        } else {
            titleBarLayout.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            showSystemUi();
        }
    }

    // 更新播放窗口的实际显示尺寸
    private void updateVideoLayoutSize() {
        Log.i(TAG, "mScreenRealWidth-->" + mScreenRealWidth + " mScreenRealHeight-->" + mScreenRealHeight);
        FrameLayout.LayoutParams params;
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            if(mScreenRealHeight <= 0) {
                return;
            }
            // Wider than 16:9: the whole available area; otherwise full width at 16:9.
            if ((mScreenRealWidth * 9 / 16) > mScreenRealHeight) {
                params = new FrameLayout.LayoutParams(mScreenAvailableWidth, mScreenAvailableHeight);
            } else {
                params = new FrameLayout.LayoutParams(mScreenAvailableWidth, mScreenAvailableWidth * 9 / 16);
            }
        } else {
            params = new FrameLayout.LayoutParams(mScreenAvailableWidth, mScreenAvailableWidth * 9 / 16);
        }
        params.gravity = Gravity.CENTER;
        videoView.setLayoutParams(params);
        FrameLayout.LayoutParams pictureParams = new FrameLayout.LayoutParams(params.width, params.height);
        pictureParams.gravity = Gravity.CENTER;
        pictureView.setLayoutParams(pictureParams);
    }

    //显示系统的状态栏
    private void showSystemUi() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    // 隐藏系统的状态栏
    private void hideSystemUi() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (currentApiVersion > Build.VERSION_CODES.HONEYCOMB
                && currentApiVersion < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    private void delayEnableOrientation(){
        orientationListener.disable();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(rotationObserver.getRotationStatus() == 1){
                    orientationListener.enable();
                }
            }
        },500);
    }

    private void saveIfPending(){
        if (downloadPending && videoFile != null && imageFile != null
                && videoFile.exists() && imageFile.exists()){
            downloadPending = false;
            saveEventVideo();
        }
    }

    private void saveEventVideo(){
        // Index 0 is the video path and index 1 is the picture path, named from uid and the event
        // time, so the media list shows them.
        String [] temp = PathUtil.getCloudRecordPath(this,uid,timestampMillis);
        String videoPath = temp[0];
        String imagePath = temp[1];
        if (new File(videoPath).exists() && new File(imagePath).exists()){
            ToastUtils.showLong(this, getString(R.string.setting_cloud_video_save_success_tips));
            return;
        }

        int imageResult = copyFile(imageFile.toString(),imagePath);
        int videoResult = copyFile(videoFile.toString(),videoPath);
        if (imageResult != 0 || videoResult != 0){
            Log.e(TAG, "saveEventVideo: copy failed");
            return;
        }
        ToastUtils.showLong(this, getString(R.string.setting_cloud_video_save_success_tips));
    }

    /**
     * Returns 0 on success and -1 on any exception in the copy loop. It creates the parent folders
     * and overwrites an existing target.
     */
    private int copyFile(String oldPath, String newPath) {
        File file = new File(newPath);
        File parentDirFile = new File(file.getParent());

        if(!parentDirFile.exists()) {
            parentDirFile.mkdirs();
        }

        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            inStream = new FileInputStream(oldPath);
            fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int byteread = 0;
            while ((byteread = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, byteread);
            }
            inStream.close();
            fs.close();
            return 0;

        } catch (Exception e) {
            Log.e(TAG, "copyFile failed: " + oldPath, e);
            return -1;
        } finally {
            try { if (inStream != null) inStream.close(); } catch (Exception ignored) { }
            try { if (fs != null) fs.close(); } catch (Exception ignored) { }
        }
    }

    private void showMessageDialog(String msg){
        CamAlertDialog.Builder dialogBuilder = new CamAlertDialog.Builder(this);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButton(R.string.addcamera_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete result arrives in onResponse, which hides the progress.
                progressDialog.showProgress(15000L,
                        65570,
                        getString(R.string.setting_is_deleting_wait));
                eventManager.deleteCloudDeviceEvent(uid,eventId);
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.my_cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /** Hands the list position back so the caller drops the event, and closes. */
    private void finishWithIndex(){
        Intent intent = new Intent();
        setResult(2, intent.putExtra("INDEX", index));
        finish();
    }

    /** 登录信息失效,退出登录并重新登录 */
    private void reLogin(){
        new CloudLoginRegister(this).exitLogin();
        ToastUtils.showLong(this, R.string.setting_cloud_refresh_login_info);
        startActivity(new Intent(this, com.peltanix.ui.activity.cloud.CloudLoginActivity.class));
        finish();
    }

    private class EventResponseHandler extends CloudServiceResponseDelegate{
        @Override
        public void cloudEventResourceOnResponse(CloudResourceInfo resourceInfo, int type, int code) {
            if (isFinishing()){
                return;
            }
            if (code == 401002){
                reLogin();
            }else if (code == 404){
                // The event is no longer in the cloud.
                finishWithIndex();
            }else if (code == 200){
                loadEventResources(resourceInfo);
            }else {
                loadingBar.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void cloudResourceOnResponse(File fileName, int type, int code) {
            if (isFinishing()){
                return;
            }
            if (fileName.equals(videoFile)){
                if (autoPlayPending){
                    autoPlayPending = false;
                    startVideo();
                }
            }
            else if (fileName.equals(imageFile)){
                showPicture();
            }
            saveIfPending();
        }

        @Override
        public void onResponse(int type, int errorCode) {
            progressDialog.hideProgress();
            L.i(TAG, "onResponse: " + type + ", " + errorCode);
            if (type != 5){
                return;
            }
            if (errorCode == 202 || errorCode == 404){
                finishWithIndex();
            }else if (errorCode == 401002){
                reLogin();
            }
        }
    }
}

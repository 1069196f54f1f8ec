/*
 * Plays one cloud-recorded event clip and lets the user save a copy of it or delete it.
 * requestEventVideo looks up the event at the POSITION index in CloudEventInfoActivity's shared
 * list. If the video file is already cached it plays it; otherwise it asks CloudEventManager to
 * download the video and, if absent, the thumbnail image. EventResponseHandler receives those
 * downloads and the server replies. It starts playback once while autoPlayPending is set, finishes
 * a deferred save once both files exist, and closes the screen with result 2 on a type 5 or 6
 * reply with code 202. Rotation switches between a portrait layout with title bar and controls and
 * a full-screen landscape layout.
 */
package com.peltanix.ui.activity.cloud;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;
import com.peltanix.ui.bean.CloudEventDetailBean;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.utils.OrientionChangeListener;
import com.peltanix.utils.PathUtil;
import com.peltanix.utils.RotationObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import io.zendavel.joylite.R;

public class CloudEventPlaybackActivity extends BaseActivity{

    /**
     * Device identifier read from the UID extra. It is passed with every CloudEventManager
     * request, including the delete.
     */
    private String uid;
    /**
     * Index into CloudEventInfoActivity's event list. It is also sent back under POSITION in the
     * result intent when the screen closes after a delete.
     */
    private int position;
    private VideoView videoView;
    private ImageView playButton;
    /**
     * Local cache paths for the clip and its thumbnail. They are first taken from the event bean
     * and later replaced by whatever path arrives in a resource response.
     */
    private File videoFile;
    private File imageFile;
    private CloudEventManager eventManager;
    private LinearLayout titleBarLayout;
    private LinearLayout controlLayout;
    private ImageView backButton;
    private ProgressBar loadingBar;
    private OrientionChangeListener orientationListener;
    private CamProgressDialog progressDialog;
    /**
     * Event time in seconds, as text. requestEventVideo parses it, and requestEventVideoList uses
     * it only in its emptiness check.
     */
    private String timeStamp;
    private RotationObserver rotationObserver;

    /**
     * Set when download is tapped before the local files exist. The first resource response that
     * finds both files on disk clears it and runs saveEventVideo.
     */
    private boolean downloadPending = false;
    private String eventId;
    /**
     * timeStamp times 1000. For example, "1500" becomes 1500000. PathUtil uses this value to build
     * the save destination.
     */
    private long timestampMillis;

    /**
     * While true, the next video resource response starts playback and then clears this flag. It
     * starts true so the first download plays on arrival, and a play tap without a local file sets
     * it again.
     */
    private boolean autoPlayPending = true;
    private EventResponseHandler responseHandler = new EventResponseHandler();


    @Override
    protected int bindLayout() {
        return R.layout.activity_cloud_event_playback;
    }

    @Override
    protected void findViewById() {
        titleBarLayout = (LinearLayout)findViewById(R.id.top_title_bar);
        controlLayout = (LinearLayout)findViewById(R.id.ly_cloud_video_ctrl);
        FrameLayout videoParent = (FrameLayout)findViewById(R.id.rl_record_video);

        backButton = (ImageView)findViewById(R.id.iv_back);
        playButton = (ImageView)findViewById(R.id.iv_play);

        findViewById(R.id.img_title_back).setOnClickListener(this);
        findViewById(R.id.img_full_screen).setOnClickListener(this);
        findViewById(R.id.text_download).setOnClickListener(this);
        findViewById(R.id.text_delete).setOnClickListener(this);

        backButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        loadingBar = (ProgressBar)findViewById(R.id.pb_loading);
        videoView = (VideoView)findViewById(R.id.vv_video);
        // Applies the layout for the orientation the activity opens in, because
        // onConfigurationChanged only runs on later changes.
        updateLayoutForOrientation();
        updateVideoLayoutSize();
    }


    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null)
            return;
        position = bundle.getInt("POSITION");
        uid = bundle.getString("UID");
        setScreenRoate(true);
    }

    @Override
    protected void initAction() {
        eventManager = new CloudEventManager(this, responseHandler);
        requestEventVideo(position);
        progressDialog = CamProgressDialog.createProgressDialog(this, 0,
                getString(R.string.list_refreshingtext),null);
        orientationListener = new OrientionChangeListener(this);
        rotationObserver = new RotationObserver(this,mHandler,orientationListener);
    }

    @Override
    public void onBackPressed() {
        // 判断是横屏时，竖屏显示
        if(mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-arms sensor rotation only after a delay, then rebuilds the layout and the video size
        // for the new orientation.
        delayEnableOrientation();
        updateLayoutForOrientation(); // 需要做布局适配
        updateVideoLayoutSize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        orientationListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The gray background covers the view until the first frame renders. At that point the
        // info listener set in startVideo makes it transparent.
        videoView.setBackgroundResource(R.color.background_gray);
        videoView.start();
        // The play button shows only when the loading bar is exactly INVISIBLE. GONE, which
        // startVideo sets, counts as not invisible and hides the button.
        playButton.setVisibility(loadingBar.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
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
                // A file already on disk plays at once. Otherwise the tap arms autoPlayPending,
                // shows the spinner and requests the event's resources again, so the handler can
                // start playback when the video arrives.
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
                // Saving copies both files, so both must already be on disk. Otherwise
                // downloadPending defers the copy to the resource response handler.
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
                // Deletion runs only after the user confirms in this dialog.
                showMessageDialog(getString(R.string.my_sure_delete_cloud_video));
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the start() in onResume, so playback resumes when the screen returns.
        videoView.pause();
        rotationObserver.stopObserver();
    }

    /**
     * position must be a valid index into the shared list, and the time stamp must parse as a
     * long, or this throws. A cached video plays at once and skips both downloads, even when the
     * image is missing. Otherwise the video is always requested, and the image only when its file
     * is absent.
     */
    public void requestEventVideo(int position){
        CloudEventDetailBean eventDetailBean = CloudEventInfoActivity.getCloudEventDetailBeanList().get(position);
        timeStamp = eventDetailBean.getStrTimeStamp();
        timestampMillis = Long.parseLong(timeStamp)*1000;
        videoFile = eventDetailBean.getVideoPath();
        imageFile = eventDetailBean.getImagePath();
        eventId = eventDetailBean.eventID;

        if (eventDetailBean.getVideoPath().exists()){
            startVideo();
            return;
        }

        L.i("CloudEventPlaybackActivity","eventID = " + eventDetailBean.eventID + ", imageID = " + eventDetailBean.videoResourceID
                + ", videoID = " + eventDetailBean.videoResourceID );
        eventManager.getCloudDeviceEventResource(uid, eventDetailBean.eventID, eventDetailBean.videoResourceID, eventDetailBean.getVideoPath());
        if (!eventDetailBean.getImagePath().exists()){
            eventManager.getCloudDeviceEventResource(uid, eventDetailBean.eventID, eventDetailBean.imageResourceID, eventDetailBean.getImagePath());
        }
    }

    /**
     * Points the VideoView at videoFile and plays it. The completion listener brings the play
     * button back, and tapping it calls this method again to replay.
     */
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
        // Once the player is prepared, an info listener watches for the first rendered frame and
        // then clears the gray placeholder background. All other info events return false, so they
        // are left unhandled.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        boolean handled = false;
                        if(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what){
                            videoView.setBackgroundColor(Color.TRANSPARENT);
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
        // Landscape hides the title bar and controls and shows the floating back button, so the
        // only ways out are that button or system back.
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
        if (mScreenOriention == Configuration.ORIENTATION_LANDSCAPE) {
            // Skips resizing while the real height is still zero or negative.
            if(mScreenRealHeight <= 0) {
                return;
            }

            // Compares a 16:9 frame at full real width with the real height. For 2340×1080,
            // 2340*9/16 = 1316 > 1080, so the view fills the whole available area. For 1920×1080
            // the result is exactly 1080, not greater, so the view stays at available width ×
            // width*9/16.
            if ((mScreenRealWidth * 9 / 16) > mScreenRealHeight) {
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(mScreenAvailableWidth, mScreenAvailableHeight);
                params.gravity = Gravity.CENTER;
                videoView.setLayoutParams(params);
            } else {
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(mScreenAvailableWidth,
                                mScreenAvailableWidth * 9 / 16 );
                params.gravity = Gravity.CENTER;
                videoView.setLayoutParams(params);
            }
        } else {
            // Portrait always uses a centered 16:9 box across the available width. For example, a
            // width of 1080 gives a height of 607, because integer division drops the .5.
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(mScreenAvailableWidth, mScreenAvailableWidth * 9 / 16);
            params.gravity = Gravity.CENTER;
            videoView.setLayoutParams(params);
        }
    }

    //显示系统的状态栏
    private void showSystemUi() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        // At API level Honeycomb or below, neither branch runs and the system UI flags are left as
        // they were.
        if (currentApiVersion > Build.VERSION_CODES.HONEYCOMB
                && currentApiVersion < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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
        // Before KitKat, only hide-navigation and fullscreen are applied. KitKat and later add the
        // stable and fullscreen layout flags plus immersive sticky, so a swipe reveals the bars
        // only temporarily.
        if (currentApiVersion > Build.VERSION_CODES.HONEYCOMB
                && currentApiVersion < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Turns the orientation listener off at once. After 500 ms on mHandler it turns it back on
     * only if RotationObserver reports status 1; any other status leaves it off.
     */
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

    private void requestEventVideoList(){
        // Returns early only when uid, eventId and timeStamp are all empty. If any one of them is
        // set, the list request goes out with uid and eventId.
        if (TextUtils.isEmpty(uid) && TextUtils.isEmpty(eventId) && TextUtils.isEmpty(timeStamp)){
            return;
        }
        eventManager.getCloudDeviceEventResourceList(uid, eventId);
    }

    /**
     * Copies the cached image and video to the destination pair PathUtil returns for this uid and
     * time. Index 0 is the video and index 1 the image. If both destinations already exist, it
     * reports success without copying. If either copy fails, it only logs and shows no toast.
     */
    private void saveEventVideo(){
        String imagePath;
        String videoPath;
        String [] temp = PathUtil.getCloudRecordPath(this,uid,timestampMillis);
        videoPath = temp[0];
        imagePath = temp[1];
        if (new File(videoPath).exists() && new File(imagePath).exists()){
            ToastUtils.showLong(this, getString(R.string.setting_cloud_video_save_success_tips));
            return;
        }

        // The image is copied first, and both copies are attempted even if the first fails. An
        // image copied before a failed video copy stays on disk.
        int imageResult = copyFile(imageFile.toString(),imagePath);
        int videoResult = copyFile(videoFile.toString(),videoPath);
        if (imageResult != 0 || videoResult != 0){
            Log.e(TAG, "saveEventVideo: copy failed");
            return;
        }
        ToastUtils.showLong(this, getString(R.string.setting_cloud_video_save_success_tips));
    }

    /**
     * Streams oldPath into newPath in 1 KB chunks, creating missing parent directories first. An
     * existing file at newPath is truncated and overwritten. Returns 0 on success, or -1 on any
     * exception such as a missing source.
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
            // On success the streams are already closed and these calls do nothing. After an
            // exception, they release whichever streams were opened.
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
                if (progressDialog != null){
                    // The progress dialog is shown with a 15 s timeout. It is closed by
                    // EventResponseHandler.onResponse, which runs for the delete reply as for any
                    // other.
                    progressDialog.showProgress(15000L,
                            65570,
                            getString(R.string.setting_is_deleting_wait));
                }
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

    /**
     * Receives CloudEventManager callbacks on this activity's fields.
     */
    private class EventResponseHandler extends CloudServiceResponseDelegate{
        @Override
        public void cloudResourceOnResponse(File fileName, int type, int byteLength) {
            // Files are sorted by whether their path contains "video" or "image", so the cache
            // paths must contain one of these words. A path containing both counts as video, and
            // one containing neither only triggers the pending-save check.
            if (fileName.toString().contains("video")){
                videoFile = fileName;
                if (autoPlayPending){
                    startVideo();
                    autoPlayPending = false;
                }
            }
            else if (fileName.toString().contains("image")){
                imageFile = fileName;
            }

            // Fires only once both files have arrived.
            if (downloadPending && videoFile != null && imageFile != null
                    && videoFile.exists() && imageFile.exists()){
                downloadPending = false;
                saveEventVideo();
            }
        }

        @Override
        public void onResponse(int type, int errorCode) {
            // Every server response closes the progress dialog, whether or not it was showing.
            progressDialog.hideProgress();
            L.i(TAG, "onResponse: " + type + ", " + errorCode);
            // Only type 5 or 6 with code 202 ends the screen. It returns result code 2 with this
            // event's POSITION so the caller knows which entry was affected. All other responses
            // are only logged.
            if ((type == 5 || type == 6)
                    && errorCode == 202) {
                Intent intent = new Intent();
                intent.putExtra("POSITION", position);
                CloudEventPlaybackActivity.this.setResult(2, intent);
                finish();
            }
        }
    }
}

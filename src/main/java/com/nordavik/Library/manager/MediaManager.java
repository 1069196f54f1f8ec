/*
 * Connects one camera's video stream to a screen. It looks up the camera by list position or UID
 * and registers a stream listener on it. Frames, snapshots, recordings, audio toggles and pan-tilt
 * requests become calls on the camera and numbered messages on the caller's Handler. The latest
 * I-frame is kept in a static bitmap shared by every instance, which savePreviewBmp saves and
 * later recycles. Accepted frames re-arm a 7.5-second delayed message, so that message only
 * arrives once frames stop. A caller starts with startVideo and ends with releaseManager, which
 * unregisters the listener and frees the decoder.
 */
package com.nordavik.Library.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.libmediaconvert.VideoDecoder;
import com.nordavik.Library.callback.IFrameDataListen;
import com.nordavik.Library.callback.IOTCDelegate;
import com.nordavik.Library.db.DeviceInfoDao;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.util.L;
import com.nordavik.Library.util.Utils;

import java.io.File;
import java.nio.ByteBuffer;

public class MediaManager {
	
	/**
	 * One instance is made in initDelegate and re-registered by refreshFields, so its counters and
	 * last-size fields last as long as this manager.
	 */
	private class StreamDelegate extends IOTCDelegate {
		private long countReceiveAllFrame = 0;
		private long accTime = 0;
		/**
		 * Size of the last accepted I-frame; a frame of another size is dropped unless it is an
		 * I-frame, which becomes the new reference.
		 */
		int lastWidth = 0;
		int lastHeight = 0;
		
		public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNums, int frameCount, int incompleteFrameCount) {
			// Message 6 carries the bit rate divided by 8 as a Long, e.g. 512000 becomes 64000.
			Message msg = handler.obtainMessage(6, bitRate/8);
			handler.sendMessage(msg);
			
			accTime+=frameCount;
			
			// countReceiveAllFrame also grows by one per bitmap frame; when frameCount exceeds it
			// by more than 75 it jumps to frameCount+75 and message 48 is sent, e.g. frameCount
			// 100 against 20 sets it to 175.
			if(frameCount-countReceiveAllFrame>75) {
				countReceiveAllFrame=frameCount+75;
				handler.sendEmptyMessage(48);
			}
			if(frameDataListener != null) {
				frameDataListener.receiveImageInfo(bitRate,frameRate,onlineNums,frameCount);
			}
		}
		public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isIFrame) {
			countReceiveAllFrame++;
			int iWidth = bmp.getWidth();
			int iHeight = bmp.getHeight();
			if(isIFrame){
				L.i("receiveFrameData IFrame: " + iWidth + ", " + iHeight);
			}else{
				L.i("receiveFrameData PFrame: " + iWidth + ", " + iHeight);
			}
			if(isIFrame){
				// Runs before the size check, so lastBitmap is refreshed by every I-frame, even
				// one that is not shown.
				lastBitmap = Bitmap.createBitmap(bmp);
			}
			// Frames reporting zero width or height are ignored entirely.
			if( iWidth != 0 && iHeight != 0 ) {
				if(iWidth == lastWidth && iHeight == lastHeight) {  //等于原来的
					if(frameDataListener != null) {
						frameDataListener.receiveBitmap(bmp);
					}
					// Removing and re-posting message 5 with a 7500 ms delay means it is delivered
					// only after 7.5 s without an accepted frame, while message 4 goes out for
					// every accepted frame.
					handler.removeMessages(5);
					handler.sendEmptyMessage(4);
					handler.sendEmptyMessageDelayed(5, 7500L);
				}else {
					// After construction lastWidth is 0, so nothing reaches the listener until an
					// I-frame sets the size.
					if(isIFrame) {
						lastWidth = iWidth;
						lastHeight = iHeight;
						// Message 17 carries the level from getResolutionLevel, e.g. 1280x720
						// gives 720.
						Message msg = handler.obtainMessage(17, getResolutionLevel(lastWidth,lastHeight));
						handler.sendMessage(msg);
						if(frameDataListener != null) {
							frameDataListener.receiveBitmap(bmp);
						}
						handler.removeMessages(5);
						handler.sendEmptyMessage(4);
						handler.sendEmptyMessageDelayed(5, 7500L);
					}
				}
			}  
		}
		/**
		 * Encoded frames are passed raw to the listener; only I-frames are decoded here, and only
		 * to refresh lastBitmap.
		 */
		public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,  
				byte[] buf, int length, int frmSize, byte[] frmInfoBuf,  
				boolean isIFrame, int codecId) { 
			if(isIFrame){
				L.i("receiveFrameDataForMediaCodec IFrame: ");
			}else{
				L.i("receiveFrameDataForMediaCodec PFrame: ");
			}
			
			if(frameDataListener != null) {
				frameDataListener.receiveData(buf, length, frmSize, frmInfoBuf, isIFrame, codecId);
			}
			// The decoder is created lazily, and its codec is fixed by the first I-frame that
			// creates it; only releaseManager clears decoderCreated.
			if(videoDecoder == null) {
				videoDecoder = new VideoDecoder();
			}
			if(isIFrame) {
				if (!decoderCreated) {
					// 80: H.265/HEVC
					if (codecId == 80) {
						decoderCreated = videoDecoder.create(VideoDecoder.VideoCodec.VIDEO_CODEC_HEVC);
					}
					else {
						decoderCreated = videoDecoder.create(VideoDecoder.VideoCodec.VIDEO_CODEC_H264);
					}
	            }
				if(decoderCreated) {
					// A 12 MiB output buffer is allocated for each decoded I-frame; an RGB_565
					// frame of 1920x1080 uses 4,147,200 bytes of it.
					byte[] decoderBuf = new byte[12582912];
					
					int[] Width_Height = new int[2];
					// decode fills decoderBuf and writes width then height into Width_Height.
					boolean test = videoDecoder.decode(buf, length, decoderBuf, Width_Height, 1);
	                if (test) {
	                    ByteBuffer buffer = ByteBuffer.wrap(decoderBuf);
	                    // copyPixelsFromBuffer reads two bytes per pixel from index 0 of the
	                    // wrapped array, matching the RGB_565 config.
	                    lastBitmap= Bitmap.createBitmap(Width_Height[0], Width_Height[1], Bitmap.Config.RGB_565);
	                    lastBitmap.copyPixelsFromBuffer(buffer);
	                    buffer.clear();
	                }
	                System.gc();
				}
			}
			
			// Unlike receiveFrameData, every frame here re-arms message 5, P-frames and failed
			// decodes included.
			handler.removeMessages(5);
			handler.sendEmptyMessage(4);
			handler.sendEmptyMessageDelayed(5, 7500L);
			
		}
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data){
		
		}
	}
	private StreamDelegate streamDelegate;
	private VideoDecoder videoDecoder = null;
	/**
	 * True once videoDecoder.create has succeeded; it gates both decoding and release.
	 */
	private boolean decoderCreated = false;
	/**
	 * 是否静音
	 */
	public boolean isMute = true;
	
	private IFrameDataListen frameDataListener;
	/**
	 * Static, so the most recently constructed manager decides the quality flag every instance
	 * passes to startShow.
	 */
	private static boolean lowQualityStream = false;
	public static final int VIDEO_RESOLUTION_FHD_1080P = 1080;
	public static final int VIDEO_RESOLUTION_HD_720P = 720;
	public static final int VIDEO_RESOLUTION_VGA_360P = 360;
	public static final int VIDEO_RESOLUTION_SD_240P = 240;
	public static final int CTRL_TO_LEFT = 1;
    public static final int CTRL_TO_RIGHT = 3;
    public static final int CTRL_TO_UP = 2;
    public static final int CTRL_TO_DOWN = 4;
    public static final int CTRL_TO_STOP = 0;
    public static final int CTRL_TO_CENTER = 5;
	
	private MyCamera camera;
	
	private DevBasicInfo devBasicInfo;
	
	private DeviceManager deviceManager;
    private Handler handler;
    private Context context;
    /**
     * Shared by all instances: written from I-frames, read by getCurrentBitmap and savePreviewBmp,
     * and set to null by each new manager.
     */
    private static Bitmap lastBitmap;
    private String recordPath = null;
    
    /**
     * Pixel slack added to or subtracted from each bound in getResolutionLevel.
     */
    private int resolutionTolerance = 10;
    /**
     * 最后所截图名称
     */
    private static String snapshotPath = "";
    public MediaManager(int position,Handler handler,Context context) {
    	this(position,handler,context,false);
    }
    public MediaManager(int position,Handler handler,Context context,boolean isPlayBack) {
    	deviceManager = DeviceManager.getDeviceManager();
    	camera = deviceManager.getDevices().get(position);
    	initDelegate(handler, context, isPlayBack);
	}
    
    public MediaManager(String uid,Handler handler,Context context,boolean isPlayBack) {
    	 deviceManager = DeviceManager.getDeviceManager();
    	 camera = deviceManager.getDeviceByUidFromList(uid);
    	 // The camera is read from the database when its UID is not in the in-memory list; the UID
    	 // must resolve, or initDelegate calls registerIOTCListener on null.
    	 if(camera == null) {
    		 DeviceInfoDao deviceInfoDao = new DeviceInfoDao(context);
    		 camera = deviceInfoDao.queryForUid(uid);
    	 }
    	 initDelegate(handler, context, isPlayBack);
	}

	/**
     * 注册图像帧数据回调
     */
    private void initDelegate(Handler handler,Context context,boolean mLowQualityStream) {
    	streamDelegate = new StreamDelegate();
    	camera.registerIOTCListener(streamDelegate);
     	
    	this.handler = handler;
     	this.context = context;
    	// Stores the negation of isPlayBack: live view (false) sets lowQualityStream true,
    	// playback sets it false.
    	lowQualityStream = !mLowQualityStream;
    	
    	// Drops the frame left by an earlier manager without recycling it, so getCurrentBitmap
    	// returns null until this stream's first I-frame.
    	if(lastBitmap != null) {
    		lastBitmap = null;
    	}
    }
    
    /**
     * Installed only by OnSnapshot; savePreview sets no listener, so preview images saved while
     * recording send no completion message.
     */
    private CameraListener snapshotListener = new CameraListener() {
        @Override
        public void OnSnapshotComplete() {
        	notifyMediaSaved(snapshotPath, "image/*");
        }
    };
    /**
     * snapshotPath is static, so a later call from any instance replaces the path checked for a
     * pending snapshot.
     */
    public void OnSnapshot(String path) {
        snapshotPath = path;
        camera.SetCameraListener(snapshotListener);
        camera.setSnapshot(context,0, path);
    }
    
    public boolean SetMute(boolean mute) {
    	if(camera == null) {
    		return false;
    	}
        // An unchanged state returns true without touching the camera; muting stops listening on
        // channel 0 and unmuting starts it.
        if(isMute == mute){
            return true;
        }
        isMute = mute;
        if(isMute){
            camera.stopListening(0);
        }else{
            camera.startListening(0, true);
        }
        return true;
    }
    
    /**
     * Returns false when no snapshot was requested. A snapshot is requested only while channel 0 is
     * connected, and its result arrives as a Handler message.
     */
    public boolean capture(String path){
        if(camera!=null && camera.isChannelConnected(0)){
            OnSnapshot(path);
            return true;
        }
        return false;
    }
    
    public void ctrlPTZCmd(final int cmd)
    {
        if(camera == null){
            return;
        }
        switch (cmd){
            case CTRL_TO_STOP:
                // Every direction sends ioctrl type 4097 on channel 0 and only the first byte
                // differs: stop 0, up 1, down 2, left 3, right 6, center 35, so CTRL_TO_RIGHT (3)
                // sends 6.
                camera.sendIOCtrl(0, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case CTRL_TO_LEFT:
                camera.sendIOCtrl(0, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case CTRL_TO_UP:
                camera.sendIOCtrl(0, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case CTRL_TO_RIGHT:
                camera.sendIOCtrl(0, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case CTRL_TO_DOWN:
                camera.sendIOCtrl(0, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case CTRL_TO_CENTER:
                camera.sendIOCtrl(0, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte)35, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            default:
                break;
        }
    }
    
    public Bitmap getCurrentBitmap() {
    	return lastBitmap;
    }


	/**
	 * Builds a new object on each call; isHost is true only when the view account equals "admin".
	 */
	public DevBasicInfo prepareDevice() {
		devBasicInfo = new DevBasicInfo();
		devBasicInfo.uid = camera.getUID();
		devBasicInfo.isHost = camera.getViewAccount().equals("admin");
		devBasicInfo.devName = camera.getDeviceName();
		devBasicInfo.devType = camera.getDevTypeFlag();
		devBasicInfo.isHD_VGA = camera.isHD_VGA();
		devBasicInfo.isFHD_VGA = camera.isFHD_VGA();
		devBasicInfo.isFHD_HD = camera.isFHD_HD();
		devBasicInfo.isUHD_VGA = camera.isUHD_VGA();
		devBasicInfo.fwVersion = camera.getDeviceVersion();
		return devBasicInfo;
	}

    /**
     * Re-registers the same delegate, so its counters and last frame size are kept.
     */
    public void refreshFields() {
    	camera.unregisterIOTCListener(streamDelegate);
    	camera.registerIOTCListener(streamDelegate);
    }

	public void releaseIFrameDataListen() {
		this.frameDataListener = null;
	}

    /**
     * The decoder is released only if it was created, and clearing decoderCreated lets the next
     * I-frame build a new one. Only message 5 is removed, and the frame listener stays set.
     */
    public void releaseManager() {
    	camera.unregisterIOTCListener(streamDelegate);
    	if(videoDecoder != null && decoderCreated) {
    		videoDecoder.release();
    	}
    	videoDecoder = null;
    	decoderCreated = false;
    	handler.removeMessages(5);
	}
    
    /**
     * Clearing the camera listener keeps this snapshot from triggering notifyMediaSaved.
     */
    public void savePreview(String filePath) {
    	this.camera.SetCameraListener(null);
		camera.setSnapshot(context,0, filePath);
	}
    /**
     * 截图
     */
	public boolean savePreviewBmp(String path) {
		// Returns false without saving when there is no frame or it has been recycled.
		boolean flag =false;
		if(lastBitmap != null && !lastBitmap.isRecycled()) {
			flag = Utils.savePreBitmap(lastBitmap, path,20);
			// new Handler() needs a Looper on the calling thread. After 200 ms the saved bitmap
			// is recycled and cleared if it is still the shared one, so getCurrentBitmap returns
			// null until the next I-frame.
			final Bitmap savedBitmap = lastBitmap;
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// If a newer I-frame replaced lastBitmap within the 200 ms, the newer frame is
					// kept.
					if(lastBitmap != savedBitmap) {
						return;
					}
					if(lastBitmap != null && !lastBitmap.isRecycled()) {
						lastBitmap.recycle();
					}
					lastBitmap = null;
					System.gc();
				}
			}, 200);
		}
		return flag;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Sends stream-control type 800 on channel 0 with the value cast to a byte, then stops the
	 * show; startVideoWhenSwitchResolution restarts it.
	 */
	public void setResolution(int resolution) {
		if(camera!=null) {
			camera.sendIOCtrl(0, 800, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte)resolution));
			this.camera.stopShow(0);
		}
	}


	/**
	 * 开始录像
	 */
	public void startRecord(final String recordFile,final String previewPath) {
		// Does nothing when channel 0 is down, and then neither message 7 nor 22 is sent.
		if(camera!=null && camera.isChannelConnected(0)) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Recording status is set before starting and reset on failure, which sends
					// message 22; on success a preview is saved, message 7 sent and recordPath
					// kept for stopRecord.
					camera.setRecordingStatus(true);
					if(camera.startRecording(recordFile,true)) {
						savePreview(previewPath);
						handler.sendEmptyMessage(7);
						recordPath = recordFile;
					}else {
						camera.setRecordingStatus(false);
						handler.sendEmptyMessage(22);
					}
					
				}
			}).start();
		}
	}

	public void stopRecord(String recordFile) {
		// Replaces the path that stopRecord will check and report.
		recordPath = recordFile;
		stopRecord();
	}

	/**
	 * Like setResolution(int), but the caller chooses the first field and the show keeps running.
	 */
	public void setResolution(int buttonId, int resolution) {
		if(camera!=null) {
			if(buttonId==0) {
				buttonId = 0;
			}
			camera.sendIOCtrl(0, 800, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(buttonId, (byte)resolution));
		}
	}
	

	/**
	 * With tolerance 10: 320x240 gives 240; 640x480 or 640x360 gives 360; 1280x720 gives 720;
	 * anything at least 1910x1070 gives 1080; 1024x768 gives -1.
	 */
	private int getResolutionLevel(int width, int height) {
		if(width <= resolutionTolerance+320 && height <= resolutionTolerance+240) {
			return VIDEO_RESOLUTION_SD_240P;
		}else if(width <= resolutionTolerance+640 && ((height <= resolutionTolerance+360) || height <= resolutionTolerance+480) ){
			return VIDEO_RESOLUTION_VGA_360P;
		}else if(width >= 1280-resolutionTolerance && width <= resolutionTolerance+1280
				&& height >= 720-resolutionTolerance && height <= resolutionTolerance+720) {
			return VIDEO_RESOLUTION_HD_720P;
		}else if(width >= 1920-resolutionTolerance && height >= 1080-resolutionTolerance) {
			return VIDEO_RESOLUTION_FHD_1080P;
		}
		return -1;
	}

	/**
	 * 开启视频，接收原始数据
	 * @param mmiFrameDataListen  数据回调
	 */
	public Boolean startVideo(IFrameDataListen mmiFrameDataListen) {
		if(camera != null) {
			// The listener is set before the show starts, so it receives the first frames.
			frameDataListener = mmiFrameDataListen;
			startLiveShow(true);
			return true;
		}
		return false;
	}
	
	/**
	 * Stops channel 0 and starts it again with callbacks on, after a resolution change.
	 */
	public void startVideoWhenSwitchResolution() {
		if(camera!=null) {
			camera.stopShow(0);
			startLiveShow(true);
		}
	}

	/**
	 * 关闭视频
	 */
	public Boolean stopVideo() {
		if(camera != null) {
			// Stops talk, listening and video on channel 0; isMute is left as it was.
			camera.stopSpeaking(0);
			camera.stopListening(0);
			camera.stopShow(0);
			return true;
		}
		return false;
	}

	
	/**
	 * 对讲
	 */
	public Boolean startSpeak() {
		if(camera != null) {
			// Listening stops before talk starts; stopSpeak resumes it only when isMute is false.
			camera.stopListening(0);
			camera.startSpeaking(0);
			return true;
		}
		return false;
	}

	/**
	 * 关闭对讲
	 */
	public Boolean stopSpeak() {
		if(camera != null) {
			camera.stopSpeaking(0);
			if(!isMute) {
				camera.startListening(0, true);
			}
			return true;
		}
		return false;
	}

	/**
	 * 停止录像
	 */
	public void stopRecord() {
		// Runs on a new thread and reports recordPath even when no recording was active; a null
		// path sends nothing.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(camera!=null) {
					if(camera.isRecordingStatus()) {
						camera.stopRecording();
						camera.setRecordingStatus(false);
					}
					notifyMediaSaved(recordPath,"video/*");
				}
			}
		}).start();
	}
	
	
	/**
	 * 检查保存的文件并通过handler通知结果
	 */
	private void notifyMediaSaved(String fileName,String mimeType) {
		// Only .mp4 names (messages 9 or 65593) and .jpeg or .jpg names (16 or 65592) send
		// anything; null and other names are ignored.
		if(fileName!=null) {
			if(fileName.endsWith(".mp4")) {
				if(isValidFile(fileName)) {
					handler.sendEmptyMessage(9);
				}else {
					handler.sendEmptyMessage(65593);
				}
			}else if(fileName.endsWith(".jpeg")||fileName.endsWith(".jpg")) {
				if(isValidFile(fileName)) {
					handler.sendEmptyMessage(16);
				}else {
					handler.sendEmptyMessage(65592);
				}
			}
		}
	}
	
	
	
	private boolean isValidFile(String file) {
		File f = new File(file);
		// A file counts only if it exists and is over 100 bytes; an existing file of 100 bytes or
		// less, e.g. an empty capture, is deleted.
		if(f.exists()) {
			if(f.length()>100) {
				return true;
			}{
				f.delete();
			}
		}
		return false;
	}
	/**
	 * 开启视频
	 */
	private void startLiveShow(boolean neeCallBack) {
		// Shows channel 0 using the static lowQualityStream flag, with the last four flags false.
		camera.startShow(0, neeCallBack, lowQualityStream, false, false, false, false);
		
	}
	
}

/*
 * Software-decodes H.264 or H.265 frames handed to receiveData and draws the resulting YUV planes
 * through an OpenGL renderer that redraws only on request. Incoming frames are queued; play()
 * starts a DecoderThread that creates and initialises the decoder, allocates Y/U/V planes shared
 * with the renderer, and feeds queued frames into the decoder. A FrameReceiveThread started by it
 * pulls decoded frames into those planes, tracks resolution and per-frame timing, and requests
 * renders. A codec change in the stream stops decoding and posts a message to the handler. Because
 * play() returns early while running is set, stop() must finish before a new play() starts a fresh
 * decoder.
 */
package com.peltanix.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ingenic.videocodec.api.Decoder;
import com.ingenic.videocodec.api.DecoderPar;
import com.ingenic.videocodec.api.DecoderPar.CodecFormat;
import com.ingenic.videocodec.api.VideoFrameInfo;
import com.nordavik.Library.callback.IFrameDataListen;
import com.nordavik.Library.util.L;
import com.peltanix.ui.frame.VideoFrame;
import com.peltanix.ui.frame.VideoFrameQueue;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

/**
 * 播放软解码，录像回放
 */
public class YUVSurfaceView2 extends GLSurfaceView implements IFrameDataListen {
	
	/**
	 * Replaced by each DecoderThread constructor and released and nulled when that thread ends;
	 * both worker threads call it.
	 */
	Decoder decoder;
	
	public CodecFormat FORMAT = CodecFormat.H264;
	public final static int FPS = 60; //可理解为理想状态下的帧率
	public final static float INTERVAL = 16.666666F; //期望播放时间 毫秒
	public int width = 1280;
	public int height = 720;
	/**
	 * Plane buffers sized by upDateRender, written by the decoder in getFrame and read by the
	 * renderer through setDataPoint; stop() nulls them.
	 */
	private byte[] yPlane;
	private byte[] uPlane;
	private byte[] vPlane;
	private GLFrameRenderer2 renderer;
	private Handler messageHandler;
	public boolean isSdReplay = false;
	private boolean avgFpsReported = false;
	private int resolutionMargin = 5; //切换清晰度分区宽度
	/**
	 * Zero until the receive thread gets its first frame; the decode loop treats non-zero as the
	 * signal to switch to its paced branch.
	 */
	private long lastFrameTime = 0;  //上一次帧到达时间
	private long lastDecodeTime = 0;  //上一次解码时间
	private Thread decodeThread;
	private String mimeType = "";

	/**
	 * Static, so shared by every instance: average milliseconds per decoded frame since the first
	 * frame at the current resolution.
	 */
	public static int decode_one_frame_time = 0;
	/**
	 * Reduced aspect ratio set by upDateWH, used by scaleView as the per-step growth of the
	 * display size.
	 */
	private int widthRatio;
	private int heightRatio;

	public VideoFrameQueue mVideoFrameQueue = null;

	/**
	 * Euclid's algorithm by recursion: (1280, 720) gives 560, then (720, 560) gives 160, then
	 * (560, 160) gives 80, then (160, 80) leaves 0, so 80. A zero smaller argument makes n % m
	 * throw ArithmeticException.
	 */
	public static int maxCommonDivisor(int n, int m) {
		if (n < m) { //大数放前，小数放后
			int temp = m;
			m = n;
			n = temp;
		}

		int remainder = n % m; //余数

		if (remainder == 0) {
			return m;
		} else {
			return maxCommonDivisor(m, remainder); //相当于把大数换成当前的小数，小数换成当前的余数
		}
	}

	private volatile boolean running;

	/**
	 * Converts average ms per frame to frames per second, e.g. 50 ms gives 20; a zero average
	 * yields Infinity because the division is in double.
	 */
	public double getFps() {
		return (1000 * 1.0 / (decode_one_frame_time * 1.0));
	}
	
	public YUVSurfaceView2(Context context, Handler handler) {
		super(context);
		Log.i("YUVSurfaceView2", "YUVSurfaceView2 create1...");
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setEGLContextClientVersion(2);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		renderer = new GLFrameRenderer2(this);

		setRenderer(renderer);
		// Frames appear only when requestRender is called, which the receive thread does per
		// decoded frame.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		if(mVideoFrameQueue == null) {
			mVideoFrameQueue = new VideoFrameQueue();
		}

		messageHandler = handler;
	}
	
	/**
	 * Codes 1, 4 and 5 pick format and size; other codes keep the current values. The size reaches
	 * the decoder only through a DecoderThread created afterwards, and play() does nothing if one
	 * is already running.
	 */
	public void setDecodePar(int resolution) {
		Log.i("YUVSurfaceView2", "setDecodePar res=" + resolution);
		switch (resolution) {
		case 1:
			this.FORMAT = CodecFormat.H265;
			width = 2560;
			height = 1920;
			break;
		case 4:
			this.FORMAT = CodecFormat.H264;
			width = 1280;
			height = 720;
			break;
		case 5:
			this.FORMAT = CodecFormat.H264;
			width = 640;
			height = 360;
			break;
		default:
			break;
		}

		play();
	}

	public boolean isScaleDisplay() {
		if (renderer != null) {
			return renderer.isScaleDisplayer();
		}

		return false;
	}

	/**
	 * k is the percentage step, e.g. scale 1.1 gives k 10, which for a 16:9 ratio grows the
	 * display by 160 by 90; scales within about 1% of 1 give k 0 and change nothing.
	 */
	public void scaleView(int focusX, int focusY, float scale) {
		int k = (int) ((scale - 1) * 100);

		if (renderer != null && k != 0) {
			int width_inc = (widthRatio * k);
			int height_inc = (heightRatio * k);
			// Redraws only when the renderer reports that it accepted the new size.
			if (renderer.changeDisplayWH(focusX, focusY, renderer.getDisplayW() + width_inc, renderer.getDisplayH() + height_inc)) {
				requestRender();
			}
		}
	}

	public void displayerOffset(int dx, int dy) {
		if (renderer != null) {
			renderer.changeOffset(dx, dy);
		}

		requestRender();
	}

	public void resetMimeType() {
		this.mimeType = "";
	}

	@Override
	public void receiveData(byte[] frmData, int width, int height, byte[] extraData, boolean bKeyFrame, int frameType) {
		String cur_mimeType;
		if (frameType == 80) { // H265
			cur_mimeType = "video/hevc";
		} else {
			cur_mimeType = "video/avc";
		}
		if (!cur_mimeType.equals(mimeType)) {
			Log.i("YUVSurfaceView2", "receive data change mime=" + cur_mimeType + ",old=" + mimeType);
			if ("video/hevc".equals(cur_mimeType)) {
				FORMAT = CodecFormat.H265;

				if (isSdReplay) {  //录像回放
					this.width = 2560;
					this.height = 1920;
				}
			} else {
				FORMAT = CodecFormat.H264;
				if (isSdReplay) {  //录像回放
					this.width = 1280;
					this.height = 720;
				}
			}

			// A non-empty previous mime means a running stream switched codec, so decoding stops
			// and the handler is asked after 25 ms; an empty one means the first frame since
			// construction or resetMimeType.
			if (!TextUtils.isEmpty(mimeType)) {
				stop();
				Message message = messageHandler.obtainMessage(65656, cur_mimeType); //发消息重建解码器
				messageHandler.sendMessageDelayed(message, 25);
			} else {
				if (isSdReplay) { //录像回放
					Message message = messageHandler.obtainMessage(65657, cur_mimeType);
					messageHandler.sendMessage(message);
					play();
				}
			}

			this.mimeType = cur_mimeType;
		}

		// The frame is queued after any stop(), which cleared the queue, so the triggering frame
		// becomes the first one a rebuilt decoder sees.
		VideoFrame videoFrame = new VideoFrame(frmData, extraData, bKeyFrame, cur_mimeType);
		putQuene(videoFrame);
	}
	
	/**
	 * Clearing running and interrupting both make the decode loop exit; join waits until it has
	 * stopped the receive thread and released the decoder.
	 */
	public void stop(){
		running = false;
		Log.i("YUVSurfaceView2", "stop...");
		if (mVideoFrameQueue != null) {
			mVideoFrameQueue.removeAll();
		}

		if (decodeThread != null) {
			try {
				decodeThread.interrupt();
				decodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			decodeThread = null;
		}
		
		// Done after the join, so the receive thread no longer passes these buffers to getFrame.
		yPlane = null;
		uPlane = null; 
		vPlane = null; 
	}
	
	/**
	 * The running check keeps a second call from starting a parallel decoder while one is active.
	 */
	public void play() {
        if(running) {
            return;
        }
		running = true;
		Log.i("YUVSurfaceView2", "play...");
		decodeThread = new DecoderThread(this);
		decodeThread.start();
    }
	
	/**
	 * After this putQuene drops frames because the queue is null.
	 */
	public void destory(){
		stop();
		Log.i("YUVSurfaceView2", "destory...");
		renderer = null;
		if (mVideoFrameQueue != null) {
			mVideoFrameQueue.removeAll();
			mVideoFrameQueue = null;
		}
	}
	
	/**
	 * Posts the message once per view; the flag is never reset.
	 */
	public void calcAvgFps(){
		if(!avgFpsReported){
			messageHandler.sendEmptyMessage(65654);
			avgFpsReported = true;
		}
	}

	/**
	 * width_pix and height_pix copy the outer size when the thread object is built, so later size
	 * changes do not reach this decoder.
	 */
	class DecoderThread extends Thread{
		VideoFrame videoFrame = null;
		FrameReceiveThread receiveThread;  //回调接收YUV线程
		int pendingCount = 0;
		/**
		 * Cleared by the first key frame in the unpaced branch and never set again for this
		 * thread.
		 */
		boolean waitWithI = true;
		int succCount = 0;
		int width_pix = width;
		int height_pix = height;
		WeakReference<YUVSurfaceView2> yuvSurfaceView2WeakReference;

		public DecoderThread(YUVSurfaceView2 yuvSurfaceView2) {
			super("DecoderThread");
			yuvSurfaceView2WeakReference = new WeakReference<>(yuvSurfaceView2);
			decoder = new Decoder();
		}
		
		@Override
		public void run() {
			DecoderPar dp = new DecoderPar();
			dp.bufNum = 1;
			dp.width_pix = width_pix;
			dp.height_pix = height_pix;
			dp.codecFormat = FORMAT;
			dp.auto_remove_frame = false; //不自动丢帧
			dp.hardDecode = false; //软解码
			// Clearing running on failure lets a later play() try again.
			if (!decoder.initDecoder(dp)) {
				Log.e("YUVSurfaceView2", "codec init fail!!!");
				running = false;
				return;
			}

			if (yuvSurfaceView2WeakReference != null && yuvSurfaceView2WeakReference.get() != null) {
				// Planes are allocated and handed to the renderer before the receive thread starts
				// reading into them.
				yuvSurfaceView2WeakReference.get().upDateRender(dp.width_pix, dp.height_pix);
				receiveThread = new FrameReceiveThread(yuvSurfaceView2WeakReference.get(), decoder); //处理解码
				//设置线程的优先级
				receiveThread.setPriority(Thread.MAX_PRIORITY);
				receiveThread.start();
			}
			
			int resLen = 0;
			VideoFrameInfo frameInfos = new VideoFrameInfo();
			long sleepTime = 0;
			// When the queue is empty the loop polls again at once without sleeping.
			while (yuvSurfaceView2WeakReference.get() != null && (yuvSurfaceView2WeakReference.get().running && !Thread.currentThread().isInterrupted())) {
				pendingCount = mVideoFrameQueue.getCount();
				if (pendingCount > 0) {
					// Before the first decoded frame, or for widths under 700, frames go through
					// the unpaced branch below; afterwards each send is spaced, e.g. 40 ms after
					// the last send the thread sleeps 26 ms.
					if (lastFrameTime != 0 && (lastFrameTime <= 0 || width >= 700)) {
						long clap_time = System.currentTimeMillis() - lastDecodeTime;
						// 两次送帧之间至少间隔66毫秒，未重新计算时沿用上次的等待时间
						if (lastDecodeTime > 0 && clap_time < 66) {
							sleepTime = 66 - clap_time;
						}
						if (sleepTime > 0) {
							try {
								Thread.sleep(sleepTime);
							} catch (InterruptedException ignored) {
								Thread.currentThread().interrupt();
							}
						}
						
						videoFrame = mVideoFrameQueue.removeHead();
						if (videoFrame == null) {
							continue;
						}
						byte[] data = videoFrame.frmData;
						if(data == null || data.length == 0) {
							continue;
						}
						
						resLen = data.length;
						if (resLen > 0) {
							// Positions count up from 1 and timestamps follow at about 16.67 ms
							// each, e.g. frame 3 gets 49 after truncation.
							frameInfos.setPos(++succCount);
							frameInfos.setTimeStamp((long) (succCount * INTERVAL));
							
							boolean ret = decoder.putData(frameInfos, data, resLen, 1);
							L.i("YUVSurfaceView2", "decode readlen3=" + resLen);
							// Retries the same frame until the decoder accepts it or the thread is
							// interrupted, so a full decoder blocks this loop rather than dropping
							// data.
							while(!ret && (!Thread.currentThread().isInterrupted())) {
								ret = decoder.putData(frameInfos, data, resLen, 1);
							}

							lastDecodeTime = System.currentTimeMillis();
						}
					} else {
						videoFrame = mVideoFrameQueue.removeHead();
						if (videoFrame == null) {
							continue;
						}
                        byte[] data = videoFrame.frmData;
                        if(data == null || data.length == 0){
							continue;
                        }
						
						int lRet = data.length;
                        boolean KeyFrame = videoFrame.isIFrame();
						if(lRet > 0) {
							// Only this branch waits for a key frame; frames before the first one
							// are discarded.
							if (waitWithI) { //如果I帧没来就过滤掉其它帧
								if (KeyFrame) {
									waitWithI = false;
								} else {
									continue;
								}
							}
							
							resLen = lRet;
							
							frameInfos.setPos(++succCount);
							frameInfos.setTimeStamp((long) (succCount * INTERVAL));
							boolean ret = decoder.putData(frameInfos, data, resLen, 1); 
							L.i("YUVSurfaceView2", "decode readlen1=" + resLen);
							while (!ret && (!Thread.currentThread().isInterrupted())) {
								ret = decoder.putData(frameInfos, data, resLen, 1);
							}

							lastDecodeTime = System.currentTimeMillis();
						}
					}
				}
				
			}
			
			// The receive thread is stopped before release() so it no longer calls getFrame on the
			// decoder.
			if(receiveThread != null) {
				receiveThread.interrupt();
				// stop() interrupts this thread too; clear that, or join would throw at once.
				Thread.interrupted();
				try {
					receiveThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			decoder.release();
			decoder = null;
			Log.i("YUVSurfaceView2", "decode thread stop " );
		}
	}

	class FrameReceiveThread extends Thread{
		//获取解码信息的类
		private int last_resolution;
		WeakReference<YUVSurfaceView2> yuvSurfaceView2WeakReference;
		WeakReference<Decoder> decoderWeakReference;

		public FrameReceiveThread(YUVSurfaceView2 yuvSurfaceView2, Decoder decoder) {
			yuvSurfaceView2WeakReference = new WeakReference<>(yuvSurfaceView2);
			decoderWeakReference = new WeakReference<>(decoder);
		}
		
		@Override
		public void run() {
			// Resetting here puts the decode loop back on its unpaced branch until this thread
			// receives a frame.
			lastFrameTime = 0;
		    VideoFrameInfo frameInfos = new VideoFrameInfo();
			long first_get_frm = 0;
			int frameCount = 0;
			boolean isFirst = true;

			while (yuvSurfaceView2WeakReference.get() != null && (yuvSurfaceView2WeakReference.get().running && !Thread.currentThread().isInterrupted())) {
				if(decoderWeakReference.get() == null) {
					break;
				}
				
				// After 8 s without a frame the handler gets message 5; resetting the time makes
				// the report repeat at most every 8 s.
				if (!isFirst && (System.currentTimeMillis() - lastFrameTime) > 8 * 1000) {
					lastFrameTime = System.currentTimeMillis();
					messageHandler.sendEmptyMessage(5);
                    Log.i("YUVSurfaceView2", "receive frame timeout");
				}
                
				// A non-negative status means a frame was written into the planes and carries its
				// size packed into the int.
				int status = decoderWeakReference.get().getFrame(frameInfos, yuvSurfaceView2WeakReference.get().yPlane, yuvSurfaceView2WeakReference.get().uPlane, yuvSurfaceView2WeakReference.get().vPlane);
				if(status >= 0) {
				    int resolution = status;
				    
                    // Width is the high 16 bits and height the low 16, e.g. 0x050002D0 is 1280 by
                    // 720; a new size restarts the timing average.
                    if (last_resolution == 0 || last_resolution != resolution) {
                        last_resolution = resolution;
                        yuvSurfaceView2WeakReference.get().upDateWH(resolution >>> 16, resolution & 0xFFFF);
                        isFirst = true;
						frameCount = 0;
                    }

					if (isFirst) { //首帧
						first_get_frm = System.currentTimeMillis();
						isFirst = false;
					}

                    lastFrameTime = System.currentTimeMillis();
					long cur_get_frm = System.currentTimeMillis();
					// Milliseconds since the first frame at this resolution; with 10 frames over
					// 500 ms the average is 50 ms.
					int elapsed = BigDecimal.valueOf(cur_get_frm).subtract(BigDecimal.valueOf(first_get_frm)).intValue();
					frameCount++;
					decode_one_frame_time = elapsed / frameCount;

					yuvSurfaceView2WeakReference.get().requestRender();
                } else {
                    // No frame ready, so the thread waits 1 ms before polling again.
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
						Thread.currentThread().interrupt();
                    }
                }
			}
		}
	}

	protected void putQuene(VideoFrame frmData) {
		if (mVideoFrameQueue != null) {
			mVideoFrameQueue.addLast(frmData);
		}
	}

	/**
	 * YUV 4:2:0 sizing: Y is full size and U and V a quarter each, e.g. 1280 by 720 gives 921600
	 * and 230400 bytes.
	 */
	protected void upDateRender(int width, int height) {
		Log.i("YUVSurfaceView2", "upDateRender w:" + width + " h:" + height);
		yPlane = new byte[width * height];
		uPlane = new byte[width * height / 4];
		vPlane = new byte[width * height / 4];
		if (renderer != null) {
			renderer.setVideoDimension(width, height);
		}

		if (renderer != null) {
			renderer.setDataPoint(yPlane, uPlane, vPlane);
		}
	}

	/**
	 * Called from the receive thread on every size change; it updates the zoom step, tells the
	 * handler the matching resolution class and resizes the renderer.
	 */
	public void upDateWH(int width, int height){
		Log.i("YUVSurfaceView2", "decode updateWH  width:" + width + "height:" + height);

		int max_common_divisor = maxCommonDivisor(width, height);

		this.width = width;
		this.height = height;

		heightRatio = height / max_common_divisor;
		widthRatio = width / max_common_divisor;

		int resolution = selectResolution(height); //根据宽高动态设置清晰度按钮

		Message message = messageHandler.obtainMessage(17, resolution);
		messageHandler.sendMessage(message);

		// Only widths above 2500 trigger the one-time average fps report.
		if(width > 2500)
			calcAvgFps();

		renderer.setVideoDimension(width, height);
		renderer.onConfigChange(0);
	}

	/**
	 * Height is divided into 16-pixel rows: 360 gives 22 and 360, 720 gives 45 and 720, 1080 gives
	 * 67 and 1080; heights like 600 (37 rows) fall in a gap and return -1.
	 */
	private int selectResolution(int height) {
		int grid_height = height / 16;
		int resolution = -1;
		if (grid_height <= 30 + resolutionMargin) {
			resolution = 360;
		} else if (grid_height >= 45 - resolutionMargin && grid_height <= 45 + resolutionMargin) {
			resolution = 720;
		} else if (grid_height >= 67 - resolutionMargin) {
			resolution = 1080;
		}
		return resolution;
	}

	/**
	 * Bitmap and image-info callbacks are ignored by this view.
	 */
	@Override
	public void receiveBitmap(Bitmap bitmap) {

	}

	@Override
	public void receiveImageInfo(long ts, int width, int height, int type) {

	}

}

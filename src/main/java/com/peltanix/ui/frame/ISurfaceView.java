/*
 * A SurfaceView that owns at most one DecoderThread and feeds it the view's surface. The holder
 * callbacks record the surface and surfaceReady. init and changeFrameFormat create and start a
 * decoder using the static MIME and optional header data, or swap the codec of the running one.
 * decoder() pushes bytes only while the thread reports ready. surfaceDestroyed and close stop the
 * thread and drop the reference.
 */
package com.peltanix.ui.frame;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ISurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
    private DecoderThread decoderThread = null;
    /**
     * Static, so every view shares it; init overwrites it and isSupport probes it.
     */
    public static String MIME = "video/avc";
    protected int mWidth = 0;
    protected int mHeight = 0;
    public boolean ct = true;
    private Surface surface;
    private  byte[] headData = null;
    /**
     * Same path that DecoderThread writes extracted parameter sets to.
     */
    private  String headFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/HeadData/csdM301.data";
    public  String mMime="";
    public  boolean surfaceReady=false;
	
	/**
	 * Each constructor registers the view as its holder's callback so the surface lifecycle
	 * methods below run.
	 */
	public ISurfaceView(Context context) {
		super(context);
		final SurfaceHolder holder = getHolder();
		holder.addCallback(this); 
	}

	public ISurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final SurfaceHolder holder = getHolder();
		holder.addCallback(this); 
	}

	public ISurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final SurfaceHolder holder = getHolder();
		holder.addCallback(this); 
	}
	
	/**
	 * Returns null when the file is missing or reading fails; otherwise returns the whole file,
	 * including the trailing newline that appendToFile writes.
	 */
	private byte[] readHeadFile() {
		byte[] csd = null;
		File file01;
		Log.i("ISurfaceView","readCsdFromFile..");
		try {
			file01 = new File(headFilePath);
			if (!file01.exists()) {
				return csd;
			}
		} catch (Exception e1) {
			return csd;
		}

		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		try {
			try {
				fis = new FileInputStream(file01);
				byte[] buffer = new byte[1024];
				baos = new ByteArrayOutputStream();
				int len = 0;
				while ((len = fis.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				csd = baos.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					fis.close();
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			// closing after a failed open throws; nothing is returned then
		}

		return csd;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		Log.i("ISurfaceView","surfaceCreated createDecoder1"+MIME);
		surface=holder.getSurface();
		surfaceReady=true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	
		holder.setFixedSize(width, height);
		surfaceReady=true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady=false;
		Log.i("ISurfaceView","surfaceDestroyed createDecoder1");
		// Stopping only sets the thread's flag; the thread stops and releases its codec itself
		// when its loop exits.
		stopDecoder();
		surface=null;
		mMime="";
	}
	
	/**
	 * Uses the surface last recorded by surfaceCreated, which is null before that callback, and
	 * always returns true.
	 */
	public boolean init(String mime,byte[] csd){
		MIME=mime;
		createDecoder(surface,csd);
		return true;
	}
	
	public void close(){
		stopDecoder();
	}
	
	/**
	 * Data is dropped unless the thread is ready; mWidth and mHeight stay 0 until the codec
	 * reports an output format.
	 */
	protected void decoder(byte[] data){
		if(decoderThread!=null && decoderThread.isReady()){
			decoderThread.putBuffer(data);
			mWidth = decoderThread.getWidth();
			mHeight = decoderThread.getHeight();
			
		}
	}

	protected void setFrameRate(int rate){
		if(decoderThread!=null){
			decoderThread.setmFrameRate(rate);	
		}
	}
	
	/**
	 * Also true in the short window after the thread starts and before decodeLoop sets isRun.
	 */
	protected boolean isFail(){
		if(decoderThread!=null && decoderThread.isReady() == false){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Does nothing while a thread exists; for AVC the header data is ignored.
	 */
	private void createDecoder(Surface surface,byte[]headData){
		if(decoderThread==null)
		{
			if(MIME.equals("video/avc"))
			{
				decoderThread = new DecoderThread(surface,MIME,null);
			}
			else
			{
				decoderThread = new DecoderThread(surface,MIME,headData);
			}
			decoderThread.onStart();
		}
	}
	
	private void stopDecoder(){
		if(decoderThread!=null){
			decoderThread.onStop();
		}
		decoderThread = null;
	}
	
	  /**
	   * Probes with a throwaway DecoderThread that is never started, configuring and releasing a
	   * codec without a surface.
	   */
	  public static boolean isSupport() {
	        return (new DecoderThread()).isSupport(MIME);
	  }

	public void changeFrameFormat(String mimeType, byte[] csdData){
		if(decoderThread==null)
		{
			init(mimeType,csdData);
		}
		else
		{
			decoderThread.mdeiacodeChange(mimeType,csdData);
		}
	}

	public byte[] getHeadData(){
    	return  readHeadFile();
	}
}

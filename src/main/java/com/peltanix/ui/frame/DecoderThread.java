/*
 * Runs a MediaCodec video decoder on its own thread and renders decoded frames to a Surface.
 * Callers push byte arrays through putBuffer into a VideoBlockQueue. run() configures the codec
 * with initCodec, then decodeLoop polls the queue: AVC data goes whole to onFrame, and other types
 * are split at 00 00 01 start codes into several onFrame calls. onFrame queues each chunk as one
 * input buffer, drains ready output to the surface and records the size on a format change.
 * Setting isStop, through onStop or a codec error, ends the loop, which then stops and releases
 * the codec.
 */
package com.peltanix.ui.frame;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.VideoCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/* Decode thread */
public class DecoderThread extends Thread
{
    /**
     * Chooses which codec initCodec looks for, and whether decodeLoop passes data through whole
     * (exactly "video/avc") or splits it at start codes.
     */
    protected String	MIME_TYPE = "video/avc";
    protected int 			width = 0;
    protected int 			height = 0;
    /**
     * Once true, decodeLoop exits on its next pass; set by onStop or by an exception inside
     * onFrame.
     */
    protected boolean 		isStop = false;             // thread start-stop flag
    /**
     * Set when decodeLoop begins; isReady needs it true and isStop false.
     */
    protected boolean	isRun = false;
    protected int mFrameRate = 15;

    private MediaCodec 		codec = null;                   // decoder
    private VideoBlockQueue blockQueue = null;
    /**
     * Input buffer array used only below API 21, fetched once on the first onFrame call and reused
     * after that.
     */
    private ByteBuffer[] 	inputBuffers = null;
    private MediaCodec.BufferInfo bufferInfo = null;
    private int				pendingFlushes = 0;
    protected Surface		mSurface;

    int frameCount = 0;
    boolean nalFound = false;
    private  int reserved1 = 0;
    private  int reserved2 = 0;
	/**
	 * Private copy of codec-specific data, handed to initCodec as csd-0; null means no csd-0 is
	 * set.
	 */
	private  byte[] csdData = null;
    /**
     * extractParamSets writes its result here through appendToFile, and ISurfaceView reads the
     * same path back.
     */
    private  String csdFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/HeadData/csdM301.data";

    // parser state of the decode loop
    int frameLength = 0;
    /**
     * Start of the NAL unit being cut and also the scan position, reset to 0 for each polled
     * frame.
     */
    int frameStart = 0;
    int nalEnd = 0;
    /**
     * Set to 1 when a zero byte comes before a start code, so the cut start moves back one byte to
     * include that zero.
     */
    int leadingZero = 0;
    /**
     * Set to 1 when the next start code has a zero before it, so the cut end moves back and that
     * zero stays with the following unit.
     */
    int trailingZero = 0;

    public DecoderThread(){
    }

    /**
     * The array is copied, so later changes by the caller do not reach the codec; a null csdData
     * leaves the field null.
     */
    public  DecoderThread(Surface surface,String mime,byte[] csdData)
    {
        mSurface = surface;
        MIME_TYPE=mime;
        if(csdData!=null)
        {
            int csdLength=csdData.length;
            this.csdData=new byte[csdLength];
            System.arraycopy(csdData,0,this.csdData,0,csdLength);
        }
        Log.i("DecoderThread","new DecoderThread3:"+MIME_TYPE);
    }

    /**
     * decodeLoop runs only if initCodec returns true; otherwise the thread ends with isRun still
     * false, so isReady never reports true.
     */
    @Override
    public void run() {
        if (initCodec(mSurface)) {
            decodeLoop();
        }
    }

    /**
     * Data is dropped while blockQueue is null, which is before decodeLoop creates it and after
     * the loop has finished.
     */
    protected void putQuene(byte[]data) {
        if (blockQueue != null) {
            blockQueue.Offer(data);
        }
    }

    /**
     * Stores the size from the codec's new output format; ISurfaceView copies it through getWidth
     * and getHeight.
     */
    private void updateFormat(MediaFormat mediaFormat)
    {
        width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        String mime=mediaFormat.getString(MediaFormat.KEY_MIME);
        Log.i("DecoderThread", "Video format is  change. " + mime+", "+width+"x"+height);
    }

    /* Busy-wait loop that feeds queued frames to the decoder */
    private void decodeLoop()
    {
        byte[] frame;
        int tailStart;
        int nalLength;

        isRun = true;
        Log.i("DecoderThread", "start decoderH265");
        // The queue is created here on the decode thread, so buffers offered before this point are
        // lost; Clear then empties anything left over from an earlier run.
        if (blockQueue == null) {
            blockQueue = new VideoBlockQueue();
        }
        blockQueue.Clear();
        /*进入循环不断从blockQueue中获取数据*/
        bufferInfo = new MediaCodec.BufferInfo();
        while (!isStop)
        {
            if (blockQueue.Size() == 0) {
                continue;
            }

            frame = blockQueue.Poll();
            // Poll returns null when the queue is empty or the wait is interrupted; those results
            // and zero-length arrays are skipped.
            if (frame == null || frame.length == 0) {
                continue;
            }
            frameLength=frame.length;
            if(frameLength>0){

                if("video/avc".equals(MIME_TYPE))
                {
                	onFrame(frame,0,frameLength);
                }
                else
				{
					//jiexi
					frameStart=0;
					nalEnd=0;
					leadingZero=trailingZero=0;
					frameStart=0;
					// frameStart is also the scan position
					while (true)
					{
						// Reaching the last four bytes sets tailStart to 0, so the call after this
						// loop sends the whole frame from offset 0.
						if (frameStart >= frameLength - 4)
						{
							tailStart = 0;
							break;
						}
						nalFound = false;
						// A start code followed by the byte 2 at the scan position also ends the
						// scan with tailStart 0, sending the entire frame as one buffer.
						if(frame[frameStart]==0&&frame[frameStart+1]==0&&frame[frameStart+2]==1&&frame[frameStart+3]==2)
						{
							tailStart = 0;
							break;
						}
						if (frame[frameStart]==0&&frame[frameStart+1]==0&&frame[frameStart+2]==1)
						{
							//找到NAL起始位置
							nalEnd = frameStart;
							if (frameStart > 0 && frame[frameStart - 1] == 0)
							{
								leadingZero = 1;
							}
						}

						nalEnd=frameStart+3;
						// Looks for the next start code from three bytes past the current one.
						// With start codes at 0 and 5 and no extra zeros, onFrame gets offset 0
						// and length 5, and the scan resumes at 6.
						for (nalEnd = frameStart+3; nalEnd < frameLength-4; nalEnd++)
						{
							if((frame[nalEnd]==0&&frame[nalEnd+1]==0&&frame[nalEnd+2]==1))
							{
								//找到NAL结尾标志
								nalFound = true;
								if (frame[nalEnd - 1] == 0)
								{
									trailingZero = 1;
								}
								break;
							}
						}
						if (nalFound)
						{
							if (leadingZero == 1)
							{
								frameStart--;
							}
							if (trailingZero == 1)
							{
								nalEnd--;
							}
							nalLength = nalEnd - frameStart;
							onFrame(frame, frameStart, nalLength);
							frameStart = nalEnd;
						}
						else
						{
							//已经无NAL
							if (leadingZero == 1)
							{
								frameStart--;
							}
							// When no further start code exists, the scan advances one byte per
							// pass, and once the position reaches 84 the rest of the frame from
							// there is sent as the tail.
							if (frameStart >= 84)
							{
								tailStart = frameStart;
								break;
							}
						}
						frameStart++;
					}

					onFrame(frame, tailStart, frameLength - tailStart);
				}
            }
        }

        Log.i("DecoderThread", "stop decode thread2");
        bufferInfo = null;
        // Nulling the queue makes later putBuffer calls drop their data.
        blockQueue.Clear();
        blockQueue = null;
        pendingFlushes = 0;
        try {
            // stop() can throw when the codec is not in the executing state; release still runs in
            // finally.
            codec.stop();
        } catch (Exception e) {
        }finally {
            codec.release();
        }
        Log.i("video", "stop decode");
    }
    
    /**
     * Works only on API 21 and later. It scans every listed codec that names MIME_TYPE and skips
     * those whose name starts with "omx.google". For AVC, any remaining match qualifies. Other
     * types need a maximum supported height of at least 1920. On a match, a decoder is created by
     * type and configured with the surface. It returns false on older APIs, when no codec matches,
     * or when creation or configuration throws.
     */
    private boolean initCodec(Surface surface)
    {
    	boolean isMimeAvailble = false;
    	Log.i("DecoderThread", "initCodec.."+MIME_TYPE);
    	/*initialize codec */
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    	{
    		// 640x360 only seeds configure; the real dimensions arrive later through
    		// INFO_OUTPUT_FORMAT_CHANGED in onFrame.
    		MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE,640,360);
    		int codInfoCount = MediaCodecList.getCodecCount();
    		for(int i = 0; i < codInfoCount; i++)
    		{
    			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
    			String name = codecInfo.getName();
    			String[] types = codecInfo.getSupportedTypes();
    			for(int j = 0; j < types.length; j++)
    			{
    				if(MIME_TYPE.equalsIgnoreCase(types[j]))
    				{
    					if(!TextUtils.isEmpty(name)){
    						if(name.toLowerCase().startsWith("omx.google")){
    							// skip the software decoders
    							continue;
    						}
    					}

    					// For AVC, the first non-skipped codec is accepted without checking its
    					// capabilities.
    					if(MIME_TYPE.equals("video/avc")){
							isMimeAvailble = true;
							break;
    					}

    					CodecCapabilities cap = codecInfo.getCapabilitiesForType(MIME_TYPE);
    					VideoCapabilities vidCap = cap.getVideoCapabilities();
    					Range<Integer> upper = vidCap.getSupportedHeights();
    					Log.i("DecoderThread","upper..."+upper.getUpper());
    				
    					// For example, a codec whose height range tops out at 1088 is passed over
    					// and the search continues.
    					if(upper.getUpper() >= 1920){
    						isMimeAvailble = true;
    						break;
    					}else{
    						Log.i("DecoderThread","upper return false");
    						continue;
    					}
    				}
    			}
    		}
		Log.i("DecoderThread","mime res="+isMimeAvailble);
    		 if(isMimeAvailble)
    		 {
   	    		try
				{
   	    			codec = MediaCodec.createDecoderByType(MIME_TYPE);
					mediaFormat.setInteger("frame-rate",15);

					if(null != csdData)
					{
						byte[]csd0=null;
						// Codec-specific data under 300 bytes is used as given; longer data, such
						// as a whole stream start, is cut down to its VPS, SPS and PPS by
						// extractParamSets.
						if(csdData.length<300)
						{
							csd0=csdData;
						}
						else
						{
							csd0 = extractParamSets(csdData, 0, csdData.length);
						}
						if(null==csd0)
						{
							Log.i("DecoderThread","csd0 null");
							try {
								throw new IOException("parse vps sps pps error...");
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						ByteBuffer byteBuffer = ByteBuffer.allocate(csd0.length);
						byteBuffer.put(csd0);
						// After put the position sits at the end; clear() moves it back to 0 with
						// the limit at capacity, so the codec reads all csd0 bytes.
						byteBuffer.clear();
						mediaFormat.setByteBuffer("csd-0",byteBuffer);
					}
   	    			codec.configure(mediaFormat, surface,null, 0);
	    			// A null surface is the isSupport probe: the codec is released right after a
	    			// successful configure, and true is still returned.
	    			if (null == surface)
	    			{
	    				codec.release();
	    			}
	    			else
	    			{
	    				codec.start();
	    			}
					Log.i("DecoderThread","init return true");
   	    			return true;
   	    		}
	    		catch(Exception e)
	    		{
                e.printStackTrace();
                Log.i("DecoderThread", "init fail.." + e.toString());
	    		}

    		}
    	}
    	else
    	{
    		return false;
    	}
    	return false;
    }

    /**
     * Takes effect only at the next initCodec and on the next frame decodeLoop splits.
     */
    public void setMIME(String mime)
	{
		Log.i("DecoderThread","setMIME:"+mime);
    	MIME_TYPE = mime;
    }
    
    /** Set desired frame rate */
    public void setmFrameRate(int rate)
    {
    	mFrameRate = rate;
    }
    
    public int getWidth()
    {
    	return width;
    }
    
    public int getHeight()
    {
    	return height;
    }
    
    /** End thread. */
    public void onStop()
    {
        Log.i("DecoderThread", "decode onStop:");
        isStop = true;
    }

    public boolean isReady(){
        return isRun && !isStop;
    }

    /** Begin thread. Call this after creating thread */
    public void onStart()
    {
        start();
    }

    /** Queue data for decoding */
    public void putBuffer(byte[] buf)
    {
        putQuene(buf);
    }

    private boolean checkCodecSupport()
    {
    	return initCodec(null);
    }
    
    /**
     * Also replaces MIME_TYPE on this instance, then runs a full initCodec without a surface as a
     * probe.
     */
    public boolean isSupport(String MimeType) 
    {
    	setMIME(MimeType);
        return checkCodecSupport();
    }

	/**
	 * Searches from the start of the array, bounded by index, for start codes whose NAL type
	 * ((byte >> 1) & 0x3F) is 32, 33 and then 34. For example, the header byte 0x40 gives 32. Each
	 * search begins three bytes after the previous find. A zero byte just before a start code is
	 * included in that unit.
	 */
	private byte[] extractParamSets(byte[] csd, int offset, int index)
	{
		int INSET_SET = -1;
		byte[] result = null;
		int i;
		//vps
		int start1 = INSET_SET;
		//sps
		int start2 = INSET_SET;
		//pps
		int start3 = INSET_SET;

		if (start1 == -1)
		{
			for (i = 0; i < index - 4; i++)
			{
				if ((csd[i] == 0 && csd[i + 1] == 0 && 1 == csd[i + 2] && ((csd[i + 3] >> 1) & 0x3F) == 32))
				{
					if (i > 0 && csd[i - 1] == 0)
					{
						start1 = i - 1;
					}
					else
					{
						start1 = i;
					}
					break;
				}
			}
		}

		if (start2 == -1)
		{
			for (i = start1 + 3; i < index - 4; i++)
			{
				if ((csd[i] == 0 && csd[i + 1] == 0 && 1 == csd[i + 2] && ((csd[i + 3] >> 1) & 0x3F) == 33))
				{
					if (csd[i - 1] == 0)
					{
						start2 = i - 1;
					}
					else
					{
						start2 = i;
					}
					break;
				}
			}
		}

		if (start3 == -1)
		{
			for (i = start2 + 3; i < index - 4; i++)
			{
				if ((csd[i] == 0 && csd[i + 1] == 0 && 1 == csd[i + 2] && ((csd[i + 3] >> 1) & 0x3F) == 34))
				{
					if (csd[i - 1] == 0)
					{
						start3 = i - 1;
					}
					else
					{
						start3 = i;
					}
					break;
				}
			}
		}

		int end1 = INSET_SET;
		// The end is only searched for when all three parameter sets were found; otherwise end1
		// stays -1 and null is returned.
		if (start1 != INSET_SET && start2 != INSET_SET && start3 != INSET_SET)
		{
			// only the first start code after the PPS is checked for an IDR slice
			for (i = start3 + 3; i < index - 4; i++)
			{
				if (csd[i] == 0 && csd[i + 1] == 0 && 1 == csd[i + 2])
				{
					if (((csd[i + 3] >> 1) & 0x3F) == 19)
					{
						if (csd[i - 1] == 0)
						{
							end1 = i - 1;
						}
						else
						{
							end1 = i;
						}
					}
					break;
				}
			}
		}

		// The result runs from the VPS start to the IDR start code. For example, start1 0 and an
		// IDR code at 60 with a zero at 59 give end1 59, so 59 bytes are returned.
		if (end1 != INSET_SET && end1 >= start1)
		{
			result = new byte[end1 - start1];
			System.arraycopy(csd, start1, result, 0, result.length);
			appendToFile(result);
		}
		return result;

	}
    /**
     * Creates the parent directory if needed (one level, with mkdir) and deletes any existing
     * file, so only the latest bytes plus one newline remain. Exceptions are printed and
     * swallowed.
     */
    private void appendToFile(byte[] bytesArr){
        RandomAccessFile ra = null;
        try {
            File file = new File(csdFilePath);
            File dir=file.getParentFile();
            if(!dir.exists())
            {
                dir.mkdir();
            }
            if (!file.exists()) {
                file.createNewFile();
            } else {
                //清除文件重新添加
                file.delete();
            }

            ra = new RandomAccessFile(file, "rw");
            long pos = file.length();
            ra.seek(pos);
            ra.write(bytesArr);
            ra.write("\n".getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(ra!=null)
            {
                try {
                    ra.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Blocks until an input buffer is free, copies the bytes in with presentation time 0, then
	 * drains every output buffer that is ready without waiting and renders each one to the
	 * surface. Any exception sets isStop and clears isRun, which ends decodeLoop and makes isReady
	 * false.
	 */
	public void onFrame(byte [] buf, int offset, int length)
	{
		try{
			// Feed input to codec
			int inputBufIndex = codec.dequeueInputBuffer(-1);
			if (inputBufIndex >= 0) {
				ByteBuffer byteBuffer;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				{
					// before API 21
					if (inputBuffers == null) {
						inputBuffers = codec.getInputBuffers();
					}
					byteBuffer = inputBuffers[inputBufIndex];
				} else {
					byteBuffer = codec.getInputBuffer(inputBufIndex);
				}

				// clear() lets put start at position 0, which matches the 0 offset given to
				// queueInputBuffer. A chunk bigger than the buffer makes put throw, and the catch
				// below then stops decoding.
				byteBuffer.clear();
				byteBuffer.put(buf, offset, length);
				codec.queueInputBuffer(inputBufIndex, 0, length, 0, 0);

				frameCount++;
			}

			// Render output
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
			while(outputBufIndex >= 0)
			{
				codec.releaseOutputBuffer(outputBufIndex,true);
				outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
			}
			// Only the status that ended the drain loop is checked; other negative codes just end
			// draining for this call.
			if(outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				Log.i("DecoderThread","outputBufIndex == -2");
				MediaFormat mediaFormat = codec.getOutputFormat();
				updateFormat(mediaFormat);
			}
		}
		catch(Exception e){
			Log.i("DecoderThread","medicacodec catch error");
			e.printStackTrace();
			this.isStop = true;
			this.isRun = false;
		}

	}
	
	/**
	 * Does nothing until a codec exists. It stops and releases the current codec, replaces the
	 * MIME type and, when csdData is non-null, the stored data, then reconfigures on the same
	 * surface. The result of initCodec is ignored.
	 */
	public  void mdeiacodeChange(String mime,byte[] csdData)
	{
		if(codec != null)
		{
			codec.stop();
			codec.release();
			MIME_TYPE = mime;
            if(csdData!=null)
            {
                int csdLength=csdData.length;
                this.csdData=new byte[csdLength];
                System.arraycopy(csdData,0,this.csdData,0,csdLength);
            }
			initCodec(mSurface);
		}
	}
}

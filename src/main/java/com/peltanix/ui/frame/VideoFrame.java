package com.peltanix.ui.frame;

public class VideoFrame {
	
	/* Flag marking an I-frame */
	public final static int IPC_FRAME_FLAG_IFRAME = 0x1;
	
	/*Frame Data*/
	public byte[]	 		frmData = null;
	/* Extra info, not set by the constructor */
	public byte[] 			frmInfo = null;
	public String MIME="video/avc";
	
	private boolean iFrame = false;

		/** Create Video Frame 
		 * @param data :Frame Data
		 * @param info :extra info (not stored)
		 * @param isI :if is I Frame
		 * @param mime :MIME type of the frame
		 */
		public VideoFrame(byte[] data, byte[] info, boolean isI,String mime){
			// info is not stored, so frmInfo stays null.
			MIME=mime;
			this.frmData = data;
			// Set only here; isIFrame reports it.
			this.iFrame = isI;
		}
		
		public boolean isIFrame() {
			return iFrame;
		}
		
	}

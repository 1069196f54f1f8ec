// Stand-in for the decoder settings of Ingenic's native video codec library (com.ingenic.videocodec), which no registry serves.
package com.ingenic.videocodec.api;

public class DecoderPar {

    public enum CodecFormat {
        H264,
        H265
    }

    /** How many decoded pictures may wait for getFrame. */
    public int bufNum;
    public int width_pix;
    public int height_pix;
    public CodecFormat codecFormat;
    /** When the buffer is full, true drops the oldest picture; false makes putData refuse the frame. */
    public boolean auto_remove_frame;
    public boolean hardDecode;

    public DecoderPar() {
    }
}

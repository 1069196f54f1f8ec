// Stand-in for the frame info of Ingenic's native video codec library (com.ingenic.videocodec), which no registry serves.
package com.ingenic.videocodec.api;

public class VideoFrameInfo {

    int pos;
    long timeStamp;

    public VideoFrameInfo() {
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}

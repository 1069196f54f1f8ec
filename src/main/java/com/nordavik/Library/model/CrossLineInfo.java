package com.nordavik.Library.model;

/**
 * One cross-line (tripwire) segment, in the device's point coordinates.
 */
public class CrossLineInfo {
    private short startX;
    private short startY;
    private short endX;
    private short endY;

    public CrossLineInfo(short startX, short startY, short endX, short endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public short getStartX() {
        return startX;
    }

    public short getStartY() {
        return startY;
    }

    public short getEndX() {
        return endX;
    }

    public short getEndY() {
        return endY;
    }
}

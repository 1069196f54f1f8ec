package com.nordavik.Library.model;

/**
 * One minute of SD-card recording: its start in epoch ms and as "yyyy-MM-dd HH:mm:ss" text.
 */
public class SDRecordInfo {
    private long mTimeStamp;
    private String mTimeName;

    public SDRecordInfo(long timeStamp, String timeName) {
        this.mTimeStamp = timeStamp;
        this.mTimeName = timeName;
    }

    public long getmTimeStamp() {
        return mTimeStamp;
    }

    public String getmTimeName() {
        return mTimeName;
    }

    /** The "yyyy-MM-dd" part of the time name. */
    public String getmDate() {
        if (mTimeName == null) {
            return "";
        }
        return mTimeName.length() >= 10 ? mTimeName.substring(0, 10) : mTimeName;
    }
}

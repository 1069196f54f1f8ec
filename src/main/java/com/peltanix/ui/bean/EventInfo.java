package com.peltanix.ui.bean;

import java.io.Serializable;

/**
 * A snapshot or recording file on the phone. The date, time and stamp come from the file name
 * through Util.getEventTime parts 2, 3 and 1: "yyyy-MM-dd", "HH:mm:ss" and the sortable
 * "yyyyMMddHHmmss".
 */
public class EventInfo implements Serializable {
    private String mUID;
    /** 65554 snapshot, 65555 recording. */
    private int mType;
    private String mDate;
    private String mTime;
    private String mTimeStamp;
    private String mPath;
    private String recordThumbPath;
    /** The file belongs to one channel of a battery camera ("_c" in the name). */
    private boolean isChannel;

    public EventInfo(String uid, int type, String date, String time, String timeStamp, String path,
                     String recordThumbPath, boolean isChannel) {
        this.mUID = uid;
        this.mType = type;
        this.mDate = date;
        this.mTime = time;
        this.mTimeStamp = timeStamp;
        this.mPath = path;
        this.recordThumbPath = recordThumbPath;
        this.isChannel = isChannel;
    }

    public String getmUID() {
        return mUID;
    }

    public int getmType() {
        return mType;
    }

    public String getmDate() {
        return mDate;
    }

    public String getmTime() {
        return mTime;
    }

    public String getmTimeStamp() {
        return mTimeStamp;
    }

    public String getmPath() {
        return mPath;
    }

    public String getRecordThumbPath() {
        return recordThumbPath;
    }

    public void setRecordThumbPath(String recordThumbPath) {
        this.recordThumbPath = recordThumbPath;
    }
}

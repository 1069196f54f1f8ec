package com.nordavik.Library.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One push event message, stored by MessageManager in table "event_msg". The event time is epoch
 * seconds as text.
 */
@DatabaseTable(tableName = "event_msg")
public class EventMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_EVENT_TIME = "event_time";
    public static final String COLUMN_EVENT_TYPE = "event_type";
    public static final String COLUMN_EVENT_MESSAGE = "event_message";
    public static final String COLUMN_EVENT_ID = "event_id";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private long id;

    @DatabaseField(columnName = COLUMN_UID)
    private String mUID;

    @DatabaseField(columnName = COLUMN_EVENT_TIME)
    private String mEventTime;

    @DatabaseField(columnName = COLUMN_EVENT_TYPE)
    private int mEventType;

    @DatabaseField(columnName = COLUMN_EVENT_MESSAGE)
    private String mEventMessage;

    @DatabaseField(columnName = COLUMN_EVENT_ID)
    private String eventID;

    public EventMsg() {
    }

    public EventMsg(String uid, int eventType, String message, String eventTime) {
        this.mUID = uid;
        this.mEventType = eventType;
        this.mEventMessage = message;
        this.mEventTime = eventTime;
    }

    public String getmUID() {
        return mUID;
    }

    public void setmUID(String uid) {
        this.mUID = uid;
    }

    public String getmEventTime() {
        return mEventTime;
    }

    public void setmEventTime(String eventTime) {
        this.mEventTime = eventTime;
    }

    public int getmEventType() {
        return mEventType;
    }

    public void setmEventType(int eventType) {
        this.mEventType = eventType;
    }

    public String getmEventMessage() {
        return mEventMessage;
    }

    public void setmEventMessage(String eventMessage) {
        this.mEventMessage = eventMessage;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }
}

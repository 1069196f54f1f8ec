package com.nordavik.Library.manager;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.nordavik.Library.db.DatabaseHelper;
import com.nordavik.Library.model.EventMsg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The push event messages stored on the phone (table event_msg).
 */
public class MessageManager {

    private static final String TAG = "MessageManager";

    private Dao<EventMsg, Long> dao;

    public MessageManager(Context context) {
        try {
            dao = DatabaseHelper.getHelper(context).getDao(EventMsg.class);
        } catch (SQLException e) {
            Log.e(TAG, "no event_msg dao", e);
        }
    }

    public void insertMessage(EventMsg msg) {
        try {
            dao.create(msg);
        } catch (SQLException e) {
            Log.e(TAG, "insertMessage", e);
        }
    }

    /** The messages of one camera, newest event time first; a new mutable list. */
    public List<EventMsg> queryMessagesByUid(String uid) {
        try {
            return new ArrayList<>(dao.queryBuilder()
                    .orderByRaw("CAST(" + EventMsg.COLUMN_EVENT_TIME + " AS INTEGER) DESC, " + EventMsg.COLUMN_ID + " DESC")
                    .where().eq(EventMsg.COLUMN_UID, new SelectArg(uid)).query());
        } catch (SQLException e) {
            Log.e(TAG, "queryMessagesByUid", e);
            return new ArrayList<>();
        }
    }

    public void deleteMessage(EventMsg msg) {
        try {
            dao.delete(msg);
        } catch (SQLException e) {
            Log.e(TAG, "deleteMessage", e);
        }
    }

    public void deleteMessagesByUid(String uid) {
        try {
            DeleteBuilder<EventMsg, Long> builder = dao.deleteBuilder();
            builder.where().eq(EventMsg.COLUMN_UID, new SelectArg(uid));
            builder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "deleteMessagesByUid", e);
        }
    }
}

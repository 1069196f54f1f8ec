package com.nordavik.Library.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.nordavik.Library.model.MyCamera;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The stored cameras (table device_info). Database errors are logged and reported as "nothing":
 * an empty list, null, false or 0 rows.
 */
public class DeviceInfoDao {

    private static final String TAG = "DeviceInfoDao";
    private static final String COLUMN_UID = "device_uid";

    private DatabaseHelper helper;
    private Dao<MyCamera, Long> dao;

    public DeviceInfoDao(Context context) {
        helper = DatabaseHelper.getHelper(context);
        try {
            dao = helper.getDao(MyCamera.class);
        } catch (SQLException e) {
            Log.e(TAG, "no device_info dao", e);
        }
    }

    /** Every stored camera, in table order; a new mutable list. */
    public List<MyCamera> queryAll() {
        try {
            return new ArrayList<>(dao.queryForAll());
        } catch (SQLException e) {
            Log.e(TAG, "queryAll", e);
            return new ArrayList<>();
        }
    }

    /** The first camera stored with this UID, or null. */
    public MyCamera queryForUid(String uid) {
        try {
            return dao.queryBuilder().where().eq(COLUMN_UID, new SelectArg(uid)).queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "queryForUid", e);
            return null;
        }
    }

    public boolean queryIsExistForUid(String uid) {
        try {
            return dao.queryBuilder().where().eq(COLUMN_UID, new SelectArg(uid)).countOf() > 0;
        } catch (SQLException e) {
            Log.e(TAG, "queryIsExistForUid", e);
            return false;
        }
    }

    /** Inserts the camera and sets its generated id; returns the rows added. */
    public int add(MyCamera camera) {
        try {
            return dao.create(camera);
        } catch (SQLException e) {
            Log.e(TAG, "add", e);
            return 0;
        }
    }

    /** Writes the camera's row (by its id); returns the rows changed. */
    public int update(MyCamera camera) {
        try {
            return dao.update(camera);
        } catch (SQLException e) {
            Log.e(TAG, "update", e);
            return 0;
        }
    }

    /**
     * Deletes the rows of the camera's UID, so a camera that was never read from the table (a
     * binding camera) also removes the stored row of its UID.
     */
    public int delete(MyCamera camera) {
        try {
            DeleteBuilder<MyCamera, Long> builder = dao.deleteBuilder();
            builder.where().eq(COLUMN_UID, new SelectArg(camera.getUID()));
            return builder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "delete", e);
            return 0;
        }
    }

    /** Writes every camera of the list (their new dev_index order) in one transaction. */
    public void updateAllDevices(final List<MyCamera> cameras) {
        try {
            TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    synchronized (cameras) {
                        for (MyCamera camera : cameras) {
                            dao.update(camera);
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            Log.e(TAG, "updateAllDevices", e);
        }
    }
}

package com.nordavik.Library.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.nordavik.Library.model.EventMsg;
import com.nordavik.Library.model.MyCamera;

import java.sql.SQLException;

/**
 * The app's database: table device_info (MyCamera) and table event_msg (EventMsg). One helper
 * serves the whole application.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "nordavik.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private final Context appContext;

    private DatabaseHelper(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    /** The helper of the application that context belongs to. */
    public static synchronized DatabaseHelper getHelper(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (instance == null || instance.appContext != app) {
            instance = new DatabaseHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, MyCamera.class);
            TableUtils.createTableIfNotExists(connectionSource, EventMsg.class);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot create tables", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        onCreate(database, connectionSource);
    }
}

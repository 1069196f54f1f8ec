// Stand-in for the JPush (Jiguang) Android client SDK facade, which no registry serves as a jar: it registers locally; pushes are delivered by a host.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * The first init of an install registers as the SDK does, in the background: about half a second
 * later the registration id is kept (SharedPreferences, stable for the install) and broadcast to
 * the app as ACTION_REGISTRATION_ID; until then getRegistrationID returns "". No push server is
 * reached: a host delivers pushes as the SDK does, broadcasting ACTION_MESSAGE_RECEIVED with
 * EXTRA_EXTRA.
 */
public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    private static final String PREFS = "jpush_standin";
    private static final String KEY_REG_ID = "registration_id";
    private static final long REGISTRATION_MILLIS = 500;

    /** The application whose registration is under way, if any. */
    private static Context registering;

    private JPushInterface() {
    }

    /** The stand-in logs nothing, so the mode changes nothing. */
    public static void setDebugMode(boolean debug) {
    }

    /** Registers this install once: the id is kept and broadcast when the registration ends. */
    public static synchronized void init(Context context) {
        final Context app = context.getApplicationContext();
        if (!prefs(app).getString(KEY_REG_ID, "").isEmpty() || registering == app) {
            return;
        }
        registering = app;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                String id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
                synchronized (JPushInterface.class) {
                    prefs(app).edit().putString(KEY_REG_ID, id).commit();
                    registering = null;
                }
                Intent intent = new Intent(ACTION_REGISTRATION_ID);
                intent.addCategory(app.getPackageName());
                intent.setPackage(app.getPackageName());
                intent.putExtra(EXTRA_REGISTRATION_ID, id);
                app.sendBroadcast(intent);
            }
        }, REGISTRATION_MILLIS);
    }

    /** Nothing is delivered here, so there is nothing to resume. */
    public static void resumePush(Context context) {
    }

    /** Nothing is delivered here, so there is nothing to stop; the registration id stays. */
    public static void stopPush(Context context) {
    }

    /** The install's registration id, or "" before init; never null. */
    public static synchronized String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

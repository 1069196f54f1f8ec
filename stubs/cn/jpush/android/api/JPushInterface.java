// Stand-in for the JPush (Jiguang) Android client SDK facade, which no registry serves as a jar: it registers locally and delivers no pushes.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * init gives the install a registration id once (kept in SharedPreferences, so it is stable for
 * the install); before that getRegistrationID returns "". No push server is reached, so no
 * intent is ever broadcast.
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

    private JPushInterface() {
    }

    /** The stand-in logs nothing, so the mode changes nothing. */
    public static void setDebugMode(boolean debug) {
    }

    /** Registers this install: the first call makes the registration id, later calls keep it. */
    public static synchronized void init(Context context) {
        SharedPreferences sp = prefs(context);
        if (sp.getString(KEY_REG_ID, "").isEmpty()) {
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            sp.edit().putString(KEY_REG_ID, id).commit();
        }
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

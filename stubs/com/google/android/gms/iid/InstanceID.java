// Stand-in for Google Play Services' InstanceID (play-services-iid), which is an AAR no registry here serves: tokens are made locally.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The instance id is made once per install and kept in SharedPreferences; getToken gives one
 * token per sender and scope, made once and then kept, of the form "instanceId:random".
 */
public class InstanceID {

    private static final Object LOCK = new Object();
    private static final String PREFS = "iid_standin";
    private static final String KEY_ID = "instance_id";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** Never null here; made on the first call for this sender and scope, then kept. */
    public String getToken(String authorizedEntity, String scope) {
        synchronized (LOCK) {
            String id = prefs.getString(KEY_ID, "");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
                prefs.edit().putString(KEY_ID, id).commit();
            }
            String key = "token|" + authorizedEntity + "|" + scope;
            String token = prefs.getString(key, "");
            if (token.isEmpty()) {
                token = id + ":" + UUID.randomUUID().toString().replace("-", "")
                        + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}

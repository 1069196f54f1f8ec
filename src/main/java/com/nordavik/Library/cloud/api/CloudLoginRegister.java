package com.nordavik.Library.cloud.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.cloud.request.CloudRequest;

/**
 * The cloud account: register, log in, verification code and password reset. The session (TOKEN,
 * ACCOUNT_ID, USERNAME, the account e-mail) is kept in the preferences file CLOUD_ACCOUNT.
 * Replies reach the delegate as onResponse(type, code), where code is the body's code when it
 * carries one and the HTTP status otherwise.
 */
public class CloudLoginRegister {

    public static final int TYPE_REGISTER = 16;
    public static final int TYPE_LOGIN = 18;

    private static final String PREFS = "CLOUD_ACCOUNT";

    private Context context;
    private CloudServiceResponseDelegate delegate;

    public CloudLoginRegister(Context context) {
        this(context, null);
    }

    public CloudLoginRegister(Context context, CloudServiceResponseDelegate delegate) {
        this.context = context.getApplicationContext();
        this.delegate = delegate;
    }

    public static String getAccountInfo(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public boolean checkBeforeLogin() {
        return !TextUtils.isEmpty(getAccountInfo(context, "TOKEN"));
    }

    public void exitLogin() {
        prefs().edit().remove("TOKEN").remove("ACCOUNT_ID").remove("USERNAME").apply();
    }

    public void agreeProvision() {
        prefs().edit().putBoolean("AGREE_PROVISION", true).apply();
    }

    public String getUsername() {
        return getAccountInfo(context, "USERNAME");
    }

    public void register(String email, String pwd) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", pwd);
        send(new CloudRequest("POST", "/account/register").json(body.toString()), TYPE_REGISTER, false);
    }

    /** On 200 the session is stored, then the delegate hears onResponse(TYPE_LOGIN, 200). */
    public void login(String email, String pwd) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", pwd);
        send(new CloudRequest("POST", "/account/login").json(body.toString()), TYPE_LOGIN, true);
    }

    public void getVerificationCode(int type, String email) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        send(new CloudRequest("POST", "/account/verification").json(body.toString()), type, false);
    }

    public void setAccountPwd(int type, String email, String code, String newPwd) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("code", code);
        body.addProperty("password", newPwd);
        send(new CloudRequest("PUT", "/account/password").json(body.toString()), type, false);
    }

    private void send(CloudRequest request, final int type, final boolean storeSession) {
        request.send(new CloudRequest.Listener() {
            @Override
            public void onReply(int code, JsonObject body, String text) {
                if (storeSession && code == 200 && body != null && body.has("token")) {
                    prefs().edit()
                            .putString("TOKEN", body.get("token").getAsString())
                            .putString("ACCOUNT_ID", body.get("account_id").getAsString())
                            .putString("USERNAME", body.get("username").getAsString())
                            .apply();
                }
                if (delegate != null) {
                    delegate.onResponse(type, CloudRequest.bodyCode(body, code));
                }
            }
        });
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

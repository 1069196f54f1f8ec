package com.peltanix.utils;

public interface UIDAuthListener {
    /** result is the verdict "200" (legal) or "401" (illegal) for uid; responseCode is the HTTP status. */
    void onResponse(Object result, int responseCode, String uid);
}

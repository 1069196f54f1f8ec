package com.peltanix.ui.bean;

/**
 * EventBus event posted when a push message arrives for a camera.
 */
public class NewNotificationEvent {
    private String uid;

    public NewNotificationEvent(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}

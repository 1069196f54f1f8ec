/*
 * Push service identifiers; PushControl passes the sender ID when requesting a Google token.
 */
package com.tutk.TPNS;

public interface Configuration {
	public static final String PUSH_GOOGLE_SENDERID = "YOUR_GCM_SENDER_ID";
	public static final String APPID_GOOGLE = "YOUR_GOOGLE_APP_ID";
	public static final String APPID_JPUSH = "YOUR_JPUSH_APP_ID";
}

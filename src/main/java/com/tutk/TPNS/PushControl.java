/*
 * Chooses between JPush and Google push, registers the device token with the matching backend, and
 * turns incoming push messages into stored events and system notifications. startPush must be
 * called first: it sets the shared static mContext and the CURRENT_JIGUANG_PUSH flag that mapping,
 * unmapping and unmappingUid read to pick a backend. Registration runs on a background thread and
 * hands the token to GooglePush or JiGuangPush. showNotification drops pushes for unknown devices,
 * records the event, posts a NewNotificationEvent, then builds an alert whose text and target
 * screen depend on the event code and a channel found in the message.
 */
package com.tutk.TPNS;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gms.iid.InstanceID;
import com.tutk.TPNS.GooglePush.GooglePush;
import com.tutk.TPNS.JiGuangPush.JiGuangPush;
import com.nordavik.Library.db.DeviceInfoDao;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.manager.MessageManager;
import com.nordavik.Library.model.EventMsg;
import com.peltanix.ui.activity.MediaActivity;
import com.peltanix.ui.activity.battery.DoorBellActivity;
import com.peltanix.ui.bean.BatteryLocalInfo;
import com.peltanix.ui.bean.NewNotificationEvent;
import com.peltanix.utils.BatteryUtil;
import com.peltanix.utils.Constants;

import io.zendavel.joylite.R;
import io.zendavel.joylite.SplashActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PushControl {
	
	private static final String logTag = PushControl.class.getSimpleName();
	/**
	 * Set by startPush and read by the registration threads; mapping and unmapping do nothing
	 * while it is null.
	 */
	public static Context mContext = null;

	/**
	 * startPush overwrites this from the stored cloud environment, so the initial true only
	 * matters before that call.
	 */
	public static  boolean CURRENT_JIGUANG_PUSH = true;

	/**
	 * Treats Google services as present when the package manager knows the "com.android.vending"
	 * package; otherwise the lookup throws NameNotFoundException, which is logged and becomes
	 * false.
	 */
	private static boolean isGoogleServiceAvailable() {
		PackageManager pm = mContext.getPackageManager();
		try {
			pm.getPackageInfo("com.android.vending", 0);
			Log.i("WL tag","Found Google service");
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.i("WL tag","Do not found Google service");
		}
		
		return false;
	}
	
	/**
	 * Does nothing when the check fails. getToken is a blocking call, so it runs on its own
	 * thread; a null token only logs, and any exception is logged with no retry.
	 */
	private static void registerGooglePush(){	
		if (isGoogleServiceAvailable()) {
			new Thread() {
				public void run() {
					super.run();
					
					InstanceID instanceID = InstanceID.getInstance(mContext);
					String token = null;
					try {
						token = instanceID.getToken(Configuration.PUSH_GOOGLE_SENDERID, "GCM");
						if (token != null) {
							GooglePush.TOKEN_GOOGLE = token;
							GooglePush.register(mContext);
						}								
						Log.i(logTag, "token:" + (token != null ? "received" : "null"));

					} catch (Exception e) {
						Log.e(logTag,"Unable to register with GCM. " + e.getMessage());
					}	
				}
			}.start();			
		}
	}

	/**
	 * Initialises JPush on a worker thread and resumes delivery that stopJiGuangPush may have
	 * stopped; an empty registration ID skips JiGuangPush.register, with no retry here.
	 */
	private static void registerJiGuangPush() {
		new Thread() {
			public void run() {
				super.run();

				JPushInterface.setDebugMode(false);
				JPushInterface.init(mContext);
				JPushInterface.resumePush(mContext);
				String regId = JPushInterface.getRegistrationID(mContext);
				if (!regId.isEmpty()) {
					JiGuangPush.JPUSH_REG_ID = regId;
					JiGuangPush.register(mContext);
				}
			}
		}.start();
	}

	/**
	 * An empty userId or a null context makes this a no-op.
	 */
	public static void mapping(String userId, String uid) {
		if (!TextUtils.isEmpty(userId) && mContext != null) {
			if (CURRENT_JIGUANG_PUSH) {
				JiGuangPush.mapping(mContext, userId, uid);
			} else {
				GooglePush.mapping(mContext, userId, uid);
			}
		}
	}
	
	public static void unmapping(String userId){
		if (!TextUtils.isEmpty(userId) && mContext != null) {
			if (CURRENT_JIGUANG_PUSH) {
				JiGuangPush.unmapping(mContext, userId);
			} else {
				GooglePush.unmapping(mContext, userId);
			}
		}
	}

	/**
	 * Unknown devices are unmapped and dropped before anything is stored; the event is saved and
	 * announced even when notifications are disabled, and only building and posting the
	 * notification depend on that preference and bshow. Any exception is logged and ends the call.
	 */
	public static void showNotification(final Context context, String uid,String msg,String extra,String json,boolean bshow) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true when the preference was never written.
		boolean enableNotification = preferences.getBoolean("enable_notification", true);

		try {
			DeviceManager deviceManager = DeviceManager.getDeviceManager();
			if (null != deviceManager && !deviceManager.isExistDevice(uid)) {
				Log.w("pushdebug", "recv push... " + uid + ", remove it!");
				unmappingUid(context, uid);
				return;
			}

			// extra must be a decimal event code; parseInt throws on anything else, so nothing is
			// stored or shown.
			EventMsg msgItem = new EventMsg(uid, Integer.parseInt(extra), msg, json);
			new MessageManager(context).insertMessage(msgItem);
			EventBus.getDefault().post(new NewNotificationEvent(uid));
			Constants.hasNewMessage = true;

			if(!enableNotification){
				return;
			}

			SharedPreferences sp = context.getSharedPreferences("push_setting", Context.MODE_PRIVATE);
			// A push within 2000 ms of the previous one gets only the lights default. Example:
			// last 10000, now 11500, difference 1500 < 2000, so DEFAULT_LIGHTS; otherwise -1 keeps
			// every default.
			long lastStampime = sp.getLong("push_last_timestmp", 0);
			long now = System.currentTimeMillis();
			int defaults = -1;
			if (now - lastStampime < 2000) {
				defaults = Notification.DEFAULT_LIGHTS;
			}
			// Saved before the notification is built, so the next push measures from this one even
			// if this call later fails.
			sp.edit().putLong("push_last_timestmp", now).commit();

			int icon;
			if(Build.VERSION.SDK_INT >= 21){
				icon = R.drawable.ic_push_white;
			}else {
				icon = R.drawable.ic_push;
			}

			DeviceInfoDao deviceInfoDao = new DeviceInfoDao(context);
			com.nordavik.Library.model.DeviceInfo deviceInfo = deviceInfoDao.queryForUid(uid);
			String devName = deviceInfo.getDeviceName();

			// Taken from the first of CH1 to CH4 found in the message, checked in that order, with
			// 0 meaning none; for example "Motion CH2" gives 2.
			int channel = 0;
			if (msg.contains("CH1")){
				channel = 1;
			} else if (msg.contains("CH2")){
				channel = 2;
			} else if (msg.contains("CH3")){
				channel = 3;
			} else if (msg.contains("CH4")){
				channel = 4;
			}

			String batteryDevName = "";
			// Without a channel the alert ends with a space and an empty name.
			if (channel > 0 ){
				batteryDevName = getBatteryDeviceName(context, uid, channel);
			}

			String alert;
			// Code 213 gives the visitor alert and, when Constants.enableCall is set, opens
			// DoorBellActivity at once; FLAG_ACTIVITY_NEW_TASK lets it start from a non-activity
			// context.
			if(extra.equals("213")){
				alert = devName + " " + context.getString(R.string.list_has_visitor) +" "+ batteryDevName;
				if(Constants.enableCall) {
					Intent it = new Intent();
					it.setClass(context, DoorBellActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle b = new Bundle();
					b.putString("cam_uid", uid);
					b.putInt("battery_cam_channel", channel);
					b.putString("alert", alert);
					it.putExtras(b);
					context.startActivity(it);

				}
			} else if (extra.equals("214")){
				// 214 is the low-battery text; every other code falls through to the
				// motion-detection text.
				alert = devName + " " + context.getString(R.string.list_low_battery) +" "+batteryDevName;
			} else {
				alert = devName + " " + context.getString(R.string.list_motion_detection) +" "+batteryDevName;
			}

			Bundle bundle = new Bundle();
			// Each branch above starts alert with devName, so this is false for them and
			// DeviceName stays out of the bundle.
			if (!alert.startsWith(devName)) {
				bundle.putString("DeviceName", devName);
			}
			bundle.putString("alert", alert);
			bundle.putString("uid", uid);

			Intent intent = new Intent();
			// Only channels 1 to 4 with a code other than 214 open MediaActivity on that camera
			// channel; low-battery pushes and pushes without a channel open SplashActivity.
			if (channel <= 0 || channel > 4 ){
				intent.setClass(context, SplashActivity.class);
			} else {
				if (!extra.equals("214")){
					bundle.putString("cam_uid", uid);
					bundle.putInt("battery_cam_channel", channel);
					intent.setClass(context, MediaActivity.class);
				} else {
					intent.setClass(context, SplashActivity.class);
				}
			}

			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The request code is the time in seconds, so pushes in different seconds get separate
			// PendingIntents, while two in the same second share one and FLAG_UPDATE_CURRENT
			// replaces the earlier extras.
			PendingIntent pending = PendingIntent.getActivity(context, (int)(now/1000), intent,  PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Registered on every push on API 26 and up, under the same ID the builder below uses.
			if (Build.VERSION.SDK_INT >= 26) {
				String id = "MotionDetection";
				String name = context.getString(R.string.list_motion_detection);
				createNotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH, notifyManager);
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"MotionDetection");
			builder.setContentTitle(context.getText(com.tutk.IOTC.R.string.app_name))
					.setContentText(alert)
					.setSmallIcon(icon)
					.setAutoCancel(true)
					.setDefaults(defaults)
					.setTicker(alert)
					.setContentIntent(pending);

			if (Build.VERSION.SDK_INT >= 21){
				builder.setColor(Color.BLUE);
			}

			Notification notify = builder.build();


			// With bshow false the notification is built but never posted, though the message was
			// still stored and announced; the seconds-based ID means a second push in the same
			// second replaces the first on screen.
			if(bshow){
				Log.i( "Push","is show .. ");
				notifyManager.notify((int)(now/1000), notify);
			}

		} catch (Exception e) {
			Log.i(logTag,"showNotification: " + e.toString());
		}
	}

	/**
	 * Called only after the SDK_INT >= 26 check in showNotification.
	 */
	@TargetApi(Build.VERSION_CODES.O) // Android 8.0 以上需使用 NotificationChannel 來創建 Notification
	private static void createNotificationChannel(String id, String name, int importance, NotificationManager manager) {
		NotificationChannel channel = new NotificationChannel(id, name, importance);
		channel.setShowBadge(false); // 不顯示 badge
		manager.createNotificationChannel(channel);
	}

	/**
	 * Any nonzero CLOUD_EVN selects JPush; 0, also the default when unset, selects Google.
	 */
	public static void startPush(Context context) {
		mContext = context;
		int cloudEvn = mContext.getSharedPreferences(Constants.FIRST_START_APP,Context.MODE_PRIVATE).getInt(Constants.CLOUD_EVN,0);
		Log.i(logTag,"startPush: "+cloudEvn);
		if(cloudEvn != 0){
			CURRENT_JIGUANG_PUSH = true;
			registerJiGuangPush();
		}else{
			CURRENT_JIGUANG_PUSH = false;
			registerGooglePush();
		}
	}

	/**
	 * Stops JPush delivery and removes every JiGuangPush mapping; the resumePush call in
	 * registerJiGuangPush turns delivery back on.
	 */
	public static void stopJiGuangPush(Context context){
		JPushInterface.stopPush(context);
		JiGuangPush.unmappingAll(context);
	}

	/**
	 * Unlike unmapping, uses the given context and has no empty or null check; showNotification
	 * calls it for devices the DeviceManager does not know.
	 */
	private static void unmappingUid(Context context, String uid) {
		if (CURRENT_JIGUANG_PUSH) {
			JiGuangPush.unmapping(context, uid);
		} else {
			GooglePush.unmapping(context, uid);
		}
	}

	/**
	 * Scans every entry without stopping, so when several share the channel the last one wins;
	 * returns "" when none matches.
	 */
	private static String getBatteryDeviceName(Context context, String uid, int channel) {
		String devName = "";
		List<BatteryLocalInfo>  listInfo = BatteryUtil.loadBatteryList(context, uid);
		for (BatteryLocalInfo info : listInfo) {
			if (info.getChannel() == channel){
					devName = info.getDevName();
			}
		}

		return devName;
	}
}

/*
 * Abstract base for the app's screens. onCreate reads extras through getParams, applies window
 * flags, sets the layout from bindLayout, fixes orientation, records screen sizes, then calls
 * findViewById and then initAction. Finally it registers a network receiver, which onDestroy
 * unregisters. Clicks are debounced from onClick into onSingleClick, and a weakly held Handler
 * forwards messages to handleMessage. Static fields carry add-camera state (device type, bind
 * type, success flag, QR origin) from one screen to the next. hasPermission and
 * onRequestPermissionsResult call an IGrantStatu with its stored request code once a permission is
 * granted.
 */
package com.peltanix.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.nordavik.Library.config.Constants;
import com.nordavik.Library.util.NetUtils;
import com.nordavik.Library.util.NetworkStatusReceiver;
import com.nordavik.Library.util.ScreenUtils;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.utils.OnSingleClickListener;
import com.peltanix.utils.Util;

import io.zendavel.joylite.R;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends AppCompatActivity implements OnSingleClickListener, Constants, NetworkStatusReceiver.OnNetworkChangeListener {
	/**
	 * Static, so one screen sets it and later screens read it, and it outlives the screen that set
	 * it.
	 */
	protected static int mCurDevType;
	public static boolean isFromQR = true;
	/**
	 * Defaults to 2. The binding type screen sets it to 0, 1, 2 or 3 depending on the option
	 * picked.
	 */
	protected static int mBindType = 2;
	protected static boolean mAddDevSuccess;
	protected final static String TAG = BaseActivity.class.getSimpleName();
	protected static boolean mIsShareDev = false;
	public static boolean noSpeaker = false;
	public static boolean isThreeResolution = false;
	protected int mScreenRealWidth;
	protected int mScreenAvailableWidth;
	protected int mScreenWidth;
	protected int mScreenRealHeight;
	protected int mScreenAvailableHeight;
	protected int mScreenOriention;

	/**
	 * These three flags are read only in onCreate, so their setters take effect only if called
	 * before this class's onCreate runs.
	 */
	private boolean keepScreenOn = false;
	private boolean allowFullScreen = false;
	private boolean screenRotateEnabled = false;
	private NetworkStatusReceiver networkReceiver;
	public static final int MIN_CLICK_DELAY_TIME = 500;
	private long lastClickTime = 0;

	/**
	 * Built while the activity is constructed on the main thread, so messages are handled on the
	 * main looper. The weak reference keeps queued messages from holding a destroyed activity.
	 */
	protected final MyHandler mHandler = new MyHandler(this);
	protected final WeakRunnable mIRunnable = new WeakRunnable(this);
	public static final int PERMISSIONS_LOCATION = 1;
	public static final int PERMISSIONS_READ_STORAGE = 2;
	public static final int PERMISSIONS_CAMERA = 3;
	public static final int PERMISSIONS_AUDIO = 4;

	/**
	 * -1 means no callback is pending. It is reset to -1 after the callback fires, so each
	 * setIGrantStatu gets at most one grantSuccessed.
	 */
	private int grantRequestCode = -1;
	private IGrantStatu grantCallback;
	private CamAlertDialog.Builder alertDialog = null;
	/**
	 * Show Event Alarm Information
	 * @param msg Event reminder information
	 */
	private void showMessageDialog(String msg) {
		// Dismisses and drops any earlier dialog, so only one message dialog shows at a time.
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			alertDialog = null;
		}
	
		alertDialog = new CamAlertDialog.Builder(this);
	
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton(getString(R.string.setting_confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
		// Not cancelable, so only the confirm button closes it.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
	//Check permissions
	public boolean hasPermission(String permission) {
		return hasPermission(new String[]{permission});
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public void onClick(View v) {
		long currentClickTime = SystemClock.elapsedRealtime();
		// For example, clicks at 1000 ms and 1300 ms: the second is dropped since 300 < 500, while
		// one at 1600 passes. elapsedRealtime is monotonic, so clock changes do not affect this.
		if (currentClickTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
			lastClickTime = currentClickTime;
			onSingleClick(v);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputed on each configuration change; mScreenWidth always mirrors the available
		// width.
		mScreenOriention = newConfig.orientation;
		mScreenRealWidth = ScreenUtils.getScreenRealMetrics(this).widthPixels;
		mScreenRealHeight = ScreenUtils.getScreenRealMetrics(this).heightPixels;
		mScreenAvailableWidth = ScreenUtils.getScreenWidth(this);
		mScreenWidth = mScreenAvailableWidth;
		mScreenAvailableHeight = ScreenUtils.getScreenHeight(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Bundle extras = getIntent().getExtras();
		// getParams runs before setContentView, so subclasses must not touch views there.
		getParams(extras);
		if (allowFullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// requestWindowFeature has to come before setContentView, which is why both flag steps
			// run first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		if (keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		try {
			setContentView(bindLayout());
		} catch (Exception e) {
			// If the layout fails to inflate, the whole process exits.
			System.exit(0);
		}
		if (!screenRotateEnabled) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		mScreenOriention = getResources().getConfiguration().orientation;
		mScreenRealWidth = ScreenUtils.getScreenRealMetrics(this).widthPixels;
		mScreenRealHeight = ScreenUtils.getScreenRealMetrics(this).heightPixels;
		mScreenAvailableWidth = ScreenUtils.getScreenWidth(this);
		mScreenWidth = mScreenAvailableWidth;
		mScreenAvailableHeight = ScreenUtils.getScreenHeight(this);

		// Views are bound before initAction, so actions started there can use them.
		findViewById();
		initAction();
		// Registered after initAction; onDestroy unregisters the same receiver.
		networkReceiver = new NetworkStatusReceiver(getApplicationContext(), this);
		NetUtils.registerNetworkStatusReceiver(this, networkReceiver);
	}

	@Override
	protected void onDestroy() {
		NetUtils.unRegisterNetworkStatusReceiver(this,networkReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Only request code 0 is handled, which is the code hasPermission passes to
			// requestPermissions.
			case 0:
				// The callback fires only when the first result is granted. A denial leaves the
				// pending request code in place.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (grantCallback != null && grantRequestCode != -1) {
						grantCallback.grantSuccessed(grantRequestCode);
						grantRequestCode = -1;
					}
				}
				if (grantResults.length > 0) {
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // A message saved under USER_EVENT_MSG is shown once on resume and then cleared, so it
        // does not show again.
        String userEventMsg = Util.getStringFromSharedPreferences(this, "USER_EVENT_MSG");
        if(userEventMsg != null && userEventMsg.length() > 0){
        	showMessageDialog(userEventMsg);
        	Util.putStringToSharedPreferences(this, "USER_EVENT_MSG", "");
        }
	}

	public void setAllowFullScreen(boolean allowFullScreen) {
		this.allowFullScreen = allowFullScreen;
	}

	public void setIGrantStatu(int requestCode, IGrantStatu grantCallback) {
		grantRequestCode = requestCode;
		this.grantCallback = grantCallback;
	}

	public void setKeepOn(boolean keepOn) {
		keepScreenOn = keepOn;
	}

	public void setScreenRoate(boolean enable) {
		this.screenRotateEnabled = enable;
	}

	public void startActivity(Class<?> clazz) {
		startActivity(clazz, null);
	}
	
	public void startActivity(Class<?> clazz, Bundle extras) {
		Intent intent = new Intent();
		intent.setClass(this, clazz);
		// With null extras the intent is started without any.
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
	}

	public void startActivityForResult(Class<?> clazz, Bundle extras, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, clazz);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivityForResult(intent, requestCode);
	}
	
	public boolean hasPermission(String[] permissions) {
		boolean b = true;
		// At SDK 21 or lower, permissions count as granted: any pending callback fires at once and
		// the result is true.
		if (Build.VERSION.SDK_INT <= 21) {
			if (grantCallback != null && grantRequestCode != -1) {
				grantCallback.grantSuccessed(grantRequestCode);
				grantRequestCode = -1;
			}
		} else {
			try {
				// Only permissions[0] is checked. If it is denied, all the listed permissions are
				// requested with code 0 and false is returned, and the answer later arrives in
				// onRequestPermissionsResult. Any exception, such as an empty array, also returns
				// false.
				int res = ContextCompat.checkSelfPermission(this, permissions[0]);
				if (res != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, permissions, 0);
					b = false;
				} else {
					if (grantCallback != null && grantRequestCode != -1) {
						grantCallback.grantSuccessed(grantRequestCode);
						grantRequestCode = -1;
					}
				}
			} catch (Exception e) {
				b = false;
			}
		}
		return b;
	}
	/**
	 * Layout resource shown by this screen
	 */
	protected abstract int bindLayout();
	/**
	 * Empty hooks for subclasses to override as needed.
	 */
	protected void handleMessage(Message msg){
	}
	protected void handleRunnable() {
	}

	protected void initAction() {
	}

	protected void getParams(Bundle extras) {
	}
	/**
	 * The controls that need to be initialized in the override
	 */
	protected void findViewById() {
	}
	
	@Override
	public void onNetworkChange(int netWorkStatu) {
	}
	
	public interface IGrantStatu {
		public void grantSuccessed(int requestCode);
	}
	////////////////////////////////////////WeakReference////////////////////////////////////////
	private static class WeakRunnable implements Runnable {
		private final WeakReference<BaseActivity> activityRef;

		public WeakRunnable(BaseActivity context) {
			activityRef = new WeakReference<BaseActivity>(context);
		}

		@Override
		public void run() {
			BaseActivity context = activityRef.get();
			if (context == null) {
				return;
			}
			context.handleRunnable();
		}
	}

	/**
	 * If the activity has been collected, the message falls back to Handler's default handling.
	 */
	public static class MyHandler extends Handler {
		private final WeakReference<BaseActivity> activityRef;

		public MyHandler(BaseActivity activity) {
			activityRef = new WeakReference<BaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseActivity activity = activityRef.get();
			if (activity == null) {
				super.handleMessage(msg);
				return;
			}
			activity.handleMessage(msg);
		}
	}
}

/*
 * Asks a version server for this app's release notes, keyed by package name and locale, and
 * compares the version found in them with the installed one. checkNewAppVersionFromServer clears
 * ready and posts the request, and its callback stores the note, runs parseVersion and sets ready
 * again. Callers therefore poll checkReady before reading getReleaseNote, getVersion or
 * isNewVersion.
 */
package com.peltanix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.peltanix.utils.request.HttpBaseRequest;
import com.peltanix.utils.request.RequestListener;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionManager {
	private Context context = null;
	private boolean ready = false;
	private String releaseNote = null;
	private String version = null;
	private final String TAG = "VersionManager";

	public VersionManager(Context context) {
		this.context = context;
	}

	public void checkNewAppVersionFromServer() {
		Locale locale = Locale.getDefault();
		String lang = "";
		String APP_Name = getAppname();
		lang = locale.getLanguage();
		String country = locale.getCountry();
		// For package com.peltanix.cam in locale zh_CN this builds cam_Android_AllVer_CN. Any
		// other zh country gets _TW, and other languages get no suffix.
		String VerName = APP_Name + "_Android_AllVer";
		if (lang.equals("zh")) {
			if (country.equals("CN")) {
				VerName += "_CN";
			} else {
				VerName += "_TW";
			}
		}

		String url = System.getProperty("joylite.version.url", "http://version-server.example/releasenotes");
		Log.i(TAG, "VerName : " + VerName);
		JSONObject json = new JSONObject();
		try {
			json.put("TYPE", "app");
			json.put("VerName", VerName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpBaseRequest request = new HttpBaseRequest(new RequestListener() {
			@Override
			public void onRequestResponse(Object data, int responseCode) {
				Log.i(TAG, "onRequestResponse: " + responseCode);
				// Only a 200 reply with a body is read, but ready is set after this block in every
				// case.
				if (responseCode == HttpURLConnection.HTTP_OK && data != null) {
					JSONObject jsonObj = (JSONObject) data;
					Log.i(TAG, "onRequestResponse: " + ((JSONObject) data).toString());
					String result = "";
					try {
						result = jsonObj.getString("Data");
					} catch (JSONException e) {
					}
					// A reply whose Data contains found or invalid json, or an empty or missing
					// Data value, leaves the earlier note and version in place.
					if (result.length() > 0 && !result.contains("found") && !result.contains("invalid json")) {
						releaseNote = result;
						parseVersion(result);
					}
				}
				ready = true;
			}
		});

		// Cleared before the request runs, so a poller cannot mistake the flag left by an earlier
		// request for this one's result.
		ready = false;
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "POST", json.toString());
	}

	public String getVersionName() {
		PackageInfo pi = null;
		String versionName = null;

		PackageManager pm = context.getPackageManager();
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionName = pi.versionName;
		// A versionName such as cam_1.2.3 yields 1.2.3, and one with no underscore is returned
		// whole.
		String[] tmp = versionName.split("_");
		if (tmp.length > 1) {
			versionName = tmp[1];
		}
		return versionName;
	}

	public boolean isNewVersion() {
		if (version == null) {
			return false;
		}
		String verName = getVersionName();
		Log.i(TAG, "1. " + verName);
		// Drops anything after the first space, so 1.2.3 beta compares as 1.2.3.
		int index = verName.indexOf(" ");
		if (index != -1) {
			verName = verName.substring(0, index);
		}
		Log.i(TAG, "2. " + verName);
		Log.i(TAG, "3. " + version);
		String[] remoteVer = version.split("\\.");
		String[] localVer = verName.split("\\.");

		// Segments compare numerically up to the shorter length. Remote 1.10.0 against local 1.9.5
		// returns true at the second segment, while 1.2 against 1.2.1 ends equal and returns
		// false.
		int size = Math.min(remoteVer.length, localVer.length);
		for (int i = 0; i < size; i++) {
			int r = 0;
			int l = 0;
			try {
				// A segment that is not an integer throws here and that pair is skipped, so
				// comparison moves on to the next segment.
				r = Integer.valueOf(remoteVer[i]);
				l = Integer.valueOf(localVer[i]);
				Log.i(TAG, i + ":" + r + "-" + l);
				if (r < l) {
					return false;
				} else if (r > l) {
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	public String getReleaseNote() {
		return releaseNote;
	}

	public String getVersion() {
		return version;
	}

	public boolean checkReady() {
		return ready;
	}

	public boolean checkPackage(String packageName) {
		PackageManager localPackageManager = context.getPackageManager();
		try {
			localPackageManager.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Example: "com.peltanix.cam" returns "cam".
	 */
	public String getAppname() {
		String appPackageName = context.getPackageName();
		String[] arr = appPackageName.split("\\.");
		if (arr.length > 0) {
			return arr[arr.length - 1];
		} else {
			return appPackageName;
		}
	}

	// Extracts the version between ">v" and "</h3>" in the release notes
	private void parseVersion(String content) {
		// For <h3>v2.1.0</h3> this gives 2.1.0. The end > start + 2 test rejects an empty or
		// out-of-order match and leaves version unchanged.
		int start = content.indexOf(">v");
		int end = content.indexOf("</h3>");
		if (start != -1 && end > start + 2) {
			version = content.substring(start + 2, end);
		}
	}
}

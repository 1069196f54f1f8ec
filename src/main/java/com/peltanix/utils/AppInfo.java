/*
 * Wraps a VersionManager that reports the installed and latest app versions, whether a newer one
 * exists, and whether a named package is present. The last constructed instance is kept in a
 * static field so other screens can reuse it through getAppInfo.
 */
package com.peltanix.utils;

import android.content.Context;


public class AppInfo {

	/**
	 * Results of HaveNew; NONE means the version check has not finished.
	 */
	public static final int CHECH_STATE_NONE = -1;
	public static final int CHECH_STATE_YES = 1;
	public static final int CHECH_STATE_NO = 0;

	private Context              context        = null;
	private VersionManager       versionManager = null;
	private static AppInfo             instance;

	/**
	 * Starts the server version check immediately and replaces any earlier shared instance.
	 */
	public AppInfo(Context context) {
		versionManager = new VersionManager(context);
		versionManager.checkNewAppVersionFromServer();
		instance = this;

	}
	/**
	 * Returns null until the constructor has run at least once.
	 */
	public static AppInfo getAppInfo() {
		return instance;
	}
	// 当前版本
	public String CurrentVersion() {
		return versionManager.getVersionName();
	}

	// 最新版本
	public String LastVersion() {
		return versionManager.getVersion();
	}

	// 是否有新版本
	public int HaveNew() {

		// Stays CHECH_STATE_NONE until checkReady reports true, then gives YES or NO from
		// isNewVersion.
		if (versionManager != null && versionManager.checkReady()) {
			return versionManager.isNewVersion() ? CHECH_STATE_YES
					: CHECH_STATE_NO;
		} else {
			return CHECH_STATE_NONE;
		}
	}

	/**
	 * Returns false without a VersionManager, otherwise whatever checkPackage reports for the
	 * name.
	 */
	public boolean CheckMarket(String marketName) {
		boolean mBool = false;
		if (versionManager == null) {
			return mBool;
		} else {
			return versionManager.checkPackage(marketName);
		}
	}
}

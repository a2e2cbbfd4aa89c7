/*
 * Stand-in for the Umeng update SDK (com.umeng.update, 友盟自动更新). The real SDK is a closed jar
 * that asks Umeng's servers for a newer build, which can't be had here, and no registry serves it.
 * update() answers the listener later on the main thread, with the SDK's status codes: 1 (no
 * update) and no response, or 0 and the version a test set with setLatestVersion. It never
 * downloads anything, checks no wifi and never pops up a dialog by itself.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static UmengUpdateListener listener;
	private static String latestVersion;

	public static void setDefault() {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	/**
	 * Only tests call this: the next update() answers 0 with this version; null means no update.
	 */
	public static void setLatestVersion(String version) {
		latestVersion = version;
	}

	public static void update(Context context) {
		final UmengUpdateListener l = listener;
		final String version = latestVersion;
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (version == null) {
					l.onUpdateReturned(1, null);
				} else {
					UpdateResponse response = new UpdateResponse();
					response.version = version;
					l.onUpdateReturned(0, response);
				}
			}
		});
	}

	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
		new AlertDialog.Builder(context)
				.setTitle("发现新版本")
				.setMessage("新版本 " + updateInfo.version)
				.setPositiveButton("确定", null)
				.show();
	}
}

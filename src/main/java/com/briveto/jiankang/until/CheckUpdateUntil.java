/*
 * Keeps one lazily created instance that reads the installed version code once, when it is
 * constructed. checkLastVersionByNet fetches the newest version from the server and saves its name
 * and code in the "version_check" preferences. getKnowedLastVersion later compares the installed
 * code with that saved code without going back to the network.
 */
package com.briveto.jiankang.until;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.briveto.jiankang.constant.MyValue;
import com.briveto.jiankang.net.NetInterface;

import org.json.JSONObject;

public class CheckUpdateUntil {
	Context context;
	private static CheckUpdateUntil self;

	SharedPreferences version_check;
	PackageInfo packageInfo;
	int CurVerCode;

	private CheckUpdateUntil(Context context) {
		this.context = context;
		version_check = context.getSharedPreferences("version_check",
				Context.MODE_PRIVATE);
		try {
			packageInfo = context.getApplicationContext().getPackageManager()
					.getPackageInfo(
							context.getApplicationContext().getPackageName(), 0);

			// If the package lookup fails, CurVerCode stays 0.
			CurVerCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only the context from the first call is kept; contexts passed later are ignored.
	 */
	public static CheckUpdateUntil getIndtence(Context context) {
		if (self == null) {
			self = new CheckUpdateUntil(context);
		}
		return self;
	}

	/**
	 * @return the 当前版本
	 */
	public int getCurVersion() {
		return CurVerCode;
	}

	/**
	 * 获取已知的最新版本，如果当前版本为最新，则返回当前版本最新，否者返回有新版本
	 */
	public String getKnowedLastVersion() {
		// Defaults to 0 when no check has been saved yet, so any installed code reports "最新".
		int versionCode = version_check.getInt(MyValue.versionCode, 0);
		return CurVerCode >= versionCode ? "最新" : "有新版本";
	}

	/**
	 * 网络检测版本更新，保存并返回最新版本数据
	 */
	public JSONObject checkLastVersionByNet() throws Exception {
		JSONObject checkUpdate = NetInterface.checkUpdate(context);
		SharedPreferences.Editor edit = version_check.edit();
		// A missing key throws before commit, so nothing is saved for a partial response.
		edit.putString(MyValue.versionName, checkUpdate.getString("version_name"));
		edit.putInt(MyValue.versionCode, checkUpdate.getInt("version_code"));
		edit.commit();
		return checkUpdate;
	}
}

/*
 * Stand-in for the JPush Android client's custom notification layout builder
 * (cn.jpush.android.api); the real client's servers can't be had here and no registry serves its
 * jar. The stand-in shows no push notifications, so it only holds what the app sets.
 */
package cn.jpush.android.api;

import android.content.Context;

public class CustomPushNotificationBuilder {
	/** 状态栏小图标 */
	public int statusBarDrawable;
	/** 下拉通知栏里的图标 */
	public int layoutIconDrawable;

	public CustomPushNotificationBuilder(Context context, int layoutId, int iconId, int titleId,
			int textId) {
	}
}

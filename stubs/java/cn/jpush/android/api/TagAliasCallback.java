/*
 * Stand-in for the JPush Android client's alias/tag callback (cn.jpush.android.api); the real
 * client's servers can't be had here and no registry serves its jar. See JPushInterface.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}

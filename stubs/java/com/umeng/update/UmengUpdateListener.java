/*
 * Stand-in for the Umeng update SDK's listener (com.umeng.update); the real SDK's update servers
 * can't be had here and no registry serves its jar. See UmengUpdateAgent.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	/**
	 * @param updateStatus 0 有更新, 1 没有更新, 2 没有 wifi, 3 超时
	 */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}

/*
 * Stand-in for the Umeng update SDK's answer (com.umeng.update); the real SDK's update servers
 * can't be had here and no registry serves its jar. See UmengUpdateAgent.
 */
package com.umeng.update;

public class UpdateResponse {
	/** 新版本的版本名 */
	public String version;
}

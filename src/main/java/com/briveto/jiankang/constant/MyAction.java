/*
 * String constants used as broadcast action names: four UI requests (logout, tip dialog,
 * network-timeout notice, progress dialog), one for a newly received message, and three naming
 * message kinds (system, chat, family group). The class holds no logic and is never instantiated
 * here.
 */
package com.briveto.jiankang.constant;

/**
 * The values are plain strings, so a sender and a receiver only match if both use the same
 * constant.
 */
public class MyAction {
	public static final String ACTION_LOGIN_OUT = "com.briveto.jiankang2.ACTION_LOGIN_OUT"; // 登出广播
	public static final String ACTION_SHOW_TIP_DIALOG = "com.briveto.jiankang2.ACTION_SHOW_TIP_DIALOG";// 显示提示消息框
	public static final String ACTION_SHOW_NETWORK_TIMEOUT = "com.briveto.jiankang2.ACTION_SHOW_NETWORK_TIMEOUT";// 显示网络超时提示
	public static final String ACTION_SHOW_PROGRESS_DIALOG = "com.briveto.jiankang2.ACTION_SHOW_PROGRESS_DIALOG";// 显示progressDialog
	
	//自己的广播，接收到新的消息
	public static final String GOT_NEW_MSG = "com.briveto.jiankang2.GOT_NEW_MSG";

	public static final String MSG_SYS_MSG = "com.briveto.jiankang2.MSG_SYS_MSG";// 普通消息(发送全部人员)
	public static final String MSG_CHAT_MSG = "com.briveto.jiankang2.MSG_CHAT_MSG";// 聊天消息(包括图片，语音)
	public static final String MSG_FAMILY_MSG = "com.briveto.jiankang2.MSG_FAMILY_MSG" ;// 家庭群组
}

/*
 * Mutable static flags shared across the app for push, first launch, auto login, remember-me and
 * push registration state, starting at the values shown.
 */
package com.briveto.jiankang.entity;

/**
 * 自己的一些配置
 */
public class MyConfig {
	
	/**是否需要实时接收消息，即放开推送消息开关*/
	public static boolean canPush = true;
	public static boolean isFirst = true;
	public static boolean AutoLogin = true;
	public static boolean RemeberMe = true;
	
	/**是否已注册游客极光推送*/
	public static boolean isRegVisitorJpush = false;
	
	public static boolean isRegUserJpush = false;
	
	
	public static boolean isAllowSysPush = false;
	
	
}

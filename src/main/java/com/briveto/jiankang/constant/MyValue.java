/*
 * Two validation patterns plus six key strings whose comments mark them as stored settings. The
 * phone pattern needs exactly 11 digits starting with 1, so 10000000000 passes while the 10-digit
 * 1000000000 fails.
 */
package com.briveto.jiankang.constant;

public class MyValue {
	/***
	 * 手机号码正则表达式
	 */
	public static final String phoneNo_regular_expression = "^1\\d{10}$";
	
	/***
	 * 密码正则
	 */
	public static final String password_regular_expression = "[a-zA-Z0-9]{4,20}";
	
	/** 开启关闭推送 */
	public static final String push = "push";
	
	/** 是否为第一次打开此App */
	public static final String is_first = "is_first";
	/**
	 * 保存短信轰炸提醒
	 */
	public static final String msg = "msg";
	/**
	 * 保存版本名
	 */
	public static final String versionName = "versionName";
	/**
	 * 保存版本Code
	 */
	public static final String versionCode = "versionCode";
	/** 是否自动登陆 */
	public static final String auto_login = "auto_login";
}

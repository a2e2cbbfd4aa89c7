/*
 * Serializable bean holding the profile and login fields that user and doctor records share. Each
 * private field has a plain getter and setter, and nothing is validated or derived, so any value
 * is stored as given, including null strings and zero ints.
 */
package com.briveto.jiankang.entity;

import java.io.Serializable;

/**
 * 用户和医生共有的信息
 */
public class BasePerson implements Serializable {

	/**
	 * Fixed version id: serialized instances stay readable only while this value and the field
	 * layout stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String phone;
	/**
	 * 性别 1：男 2：女
	 */
	private int sex;
	/**
	 * Left unset, age reads 0, and sex likewise reads 0, which is outside its codes 1 and 2.
	 */
	private int age;
	/**
	 * 登录后服务器给的会话id
	 */
	private String sessionId;
	/**
	 * 头像地址
	 */
	private String headShow;
	/**
	 * 用户编码，用作极光推送的别名
	 */
	private String userCode;
	/**
	 * 登录名和密码，记住登录时保存
	 */
	private String login_name;
	private String pwd;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getHeadShow() {
		return headShow;
	}

	public void setHeadShow(String headShow) {
		this.headShow = headShow;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getLogin_name() {
		return login_name;
	}

	public void setLogin_name(String login_name) {
		this.login_name = login_name;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}

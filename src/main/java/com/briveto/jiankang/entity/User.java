/*
 * User adds ordinary-user data to BasePerson: nickname, VIP level and days, a linked WeChat
 * account, an emergency contact's name and phone, and a status int, all as plain getter/setter
 * fields. Per its comment, VIP level is 0 for a normal user and 1 to 3 for VIP. Both VIP fields
 * start at 0, and nothing checks their range.
 */
package com.briveto.jiankang.entity;

import java.io.Serializable;

/**
 * 普通用户实体类
 */
public class User extends BasePerson implements Serializable {

	private static final long serialVersionUID = 1L;
	private String nickName;
	/**
	 * Starts at 0, the normal-user level; setVipLevel accepts any int, for example 5, without
	 * complaint.
	 */
	private int VipLevel = 0;
	/**
	 * Starts at 0 and is not tied to VipLevel, so a level above 0 with 0 days can be stored.
	 */
	private int vipDays = 0;
	private String wechat;
	private String connectPhone;
	private String connectName;
	/**
	 * Starts at 0; no named constants for it appear in this class.
	 */
	private int status;
	
	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	/**
	 * VIP等级 1,2,3 0为普通用户
	 * 
	 * @return
	 */
	public int getVipLevel() {
		return VipLevel;
	}

	public void setVipLevel(int vipLevel) {
		VipLevel = vipLevel;
	}

	/**
	 * Vip 有效天数
	 * 
	 * @return
	 */
	public int getVipDays() {
		return vipDays;
	}

	public void setVipDays(int vipDays) {
		this.vipDays = vipDays;
	}

	/**
	 * 用户绑定的微信
	 * 
	 * @return
	 */
	public String getWechat() {
		return wechat;
	}

	public void setWechat(String wechat) {
		this.wechat = wechat;
	}

	/**
	 * 紧急联系人手机号(应答者电话号码)
	 * 
	 * @return
	 */
	public String getConnectPhone() {
		return connectPhone;
	}

	public void setConnectPhone(String connectPhone) {
		this.connectPhone = connectPhone;
	}

	/**
	 * 紧急联系人名字
	 * 
	 * @return
	 */
	public String getConnectName() {
		return connectName;
	}

	public void setConnectName(String connectName) {
		this.connectName = connectName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}

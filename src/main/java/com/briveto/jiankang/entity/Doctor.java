/*
 * Doctor adds doctor-specific profile data to BasePerson: type, message and call fees, an activity
 * flag, a specialty, a payment account, number and picture strings, a description, a section and
 * two status ints. Every field is a plain getter/setter pair with no validation. The int codes are
 * meant to come from the constants at the top: platfrom_Doctor/net_Doctor for doctorType,
 * offline/online for status, and No/Yes for IsJionOneYuan. A new Doctor starts with status 0
 * (offline) and doctorType 0, which matches neither doctor type.
 */
package com.briveto.jiankang.entity;

/**
 * 医生实体类
 */
public class Doctor extends BasePerson {

	private static final long serialVersionUID = 1L;

	/***
	 * 平台医生
	 */
	public static final int platfrom_Doctor = 1;
	/***
	 * 网络医生
	 */
	public static final int net_Doctor = 2;

	/**
	 * 医生上下线状态 0：离线 1：在线
	 */
	public static final int offline = 0;
	/**
	 * Paired with offline above; status starts at offline because its initial value is 0.
	 */
	public static final int online = 1;
	
	/**
	 * No and Yes share the values 0 and 1 with offline and online, so a bare int cannot show which
	 * set it came from; IsJionOneYuan uses this pair per its comment.
	 */
	public static final int No = 0;
	public static final int Yes = 1;
	
	/**
	 * 医生类型
	 */
	private int doctorType;
	/**
	 * 医生在线咨询费
	 */
	private String MsgCost;
	/**
	 * 医生通话费
	 */
	private String PhoneCost;
	/**
	 * 是否参加一元咨询活动
	 * 0：未参加
	 * 1：参加
	 */
	private int IsJionOneYuan;
	/**
	 * The fields from specialty to desc are free strings, stored and returned exactly as given
	 * with no format check.
	 */
	private String specialty;
	private String alipayAccount;
	private String zhiyePic;
	private String shenfenNo;
	private String zhiyeNo;
	private String zigeNo;
	private String shenfenPic;
	private String zigePic;
	private String workPic;
	private String desc;

	/**
	 * Starts at 0, so a Doctor reads as offline until setStatus runs; setStatus accepts any int.
	 */
	private int status = 0;
	/**
	 * Also starts at 0 and, like status, accepts any int through its setter.
	 */
	private int phone_staus = 0;
	
	/**
	 * 个人简介
	 * 
	 * @return
	 */
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Fees are kept as strings, so no rounding or parsing happens here.
	 */
	public String getMsgCost() {
		return MsgCost;
	}

	public void setMsgCost(String msgCost) {
		MsgCost = msgCost;
	}


	/**
	 * Null until setSection is called.
	 */
	private Sections section;

	public Sections getSection() {
		return section;
	}

	public void setSection(Sections section) {
		this.section = section;
	}

	public String getShenfenNo() {
		return shenfenNo;
	}

	public void setShenfenNo(String shenfenNo) {
		this.shenfenNo = shenfenNo;
	}

	public String getZhiyeNo() {
		return zhiyeNo;
	}

	public void setZhiyeNo(String zhiyeNo) {
		this.zhiyeNo = zhiyeNo;
	}

	public String getZigeNo() {
		return zigeNo;
	}

	public void setZigeNo(String zigeNo) {
		this.zigeNo = zigeNo;
	}

	public String getShenfenPic() {
		return shenfenPic;
	}

	public void setShenfenPic(String shenfenPic) {
		this.shenfenPic = shenfenPic;
	}

	public String getZhiyePic() {
		return zhiyePic;
	}

	public void setZhiyePic(String zhiyePic) {
		this.zhiyePic = zhiyePic;
	}

	public String getZigePic() {
		return zigePic;
	}

	public void setZigePic(String zigePic) {
		this.zigePic = zigePic;
	}

	public String getWorkPic() {
		return workPic;
	}

	public void setWorkPic(String workPic) {
		this.workPic = workPic;
	}

	public String getSpecialty() {
		return specialty;
	}

	public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}

	public String getAlipayAccount() {
		return alipayAccount;
	}

	public void setAlipayAccount(String alipayAccount) {
		this.alipayAccount = alipayAccount;
	}

	/**
	 * Per the field comment, 0 means not joined and 1 joined; nothing keeps it to those two
	 * values.
	 */
	public int getIsJionOneYuan() {
		return IsJionOneYuan;
	}

	public void setIsJionOneYuan(int isJionOneYuan) {
		IsJionOneYuan = isJionOneYuan;
	}

	/**
	 * Expected to hold platfrom_Doctor (1) or net_Doctor (2); the default 0 matches neither.
	 */
	public int getDoctorType() {
		return doctorType;
	}

	public void setDoctorType(int doctorType) {
		this.doctorType = doctorType;
	}

	public int getPhone_staus() {
		return phone_staus;
	}

	public void setPhone_staus(int phone_staus) {
		this.phone_staus = phone_staus;
	}

	public String getPhoneCost() {
		return PhoneCost;
	}

	public void setPhoneCost(String phoneCost) {
		PhoneCost = phoneCost;
	}
}

/*
 * Serializable bean for one user rating of a doctor: two star counts, free text and a time string,
 * stored as given with no range check on the stars.
 */
package com.briveto.jiankang.entity;

import java.io.Serializable;

/**
 * 用户对医生的评价
 */
public class DoctorComment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 服务态度星数
	 */
	private int attitude;
	/**
	 * 专业水平星数
	 */
	private int quality;
	private String content;
	/**
	 * The time is plain text and is not parsed here.
	 */
	private String time;

	public int getAttitude() {
		return attitude;
	}

	public void setAttitude(int attitude) {
		this.attitude = attitude;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}

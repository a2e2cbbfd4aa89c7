/*
 * Serializable bean for one hospital department: id, name, icon address, status and description,
 * all strings stored as given.
 */
package com.briveto.jiankang.entity;

import java.io.Serializable;

/**
 * 科室
 */
public class Sections implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	/**
	 * 科室图标地址
	 */
	private String icon;
	/**
	 * Status is an uninterpreted string, and no code here gives its values meaning.
	 */
	private String status;
	/**
	 * 科室简介
	 */
	private String desc;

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

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}

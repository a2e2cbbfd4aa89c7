/*
 * Conversation holds one session between a user (cs_user) and a doctor (doctor_user) as plain
 * getter/setter state: id, order number, cost, start and end times, status, rating and message
 * list. Status is meant to hold S_CONTINUANCE (0) or S_FINISH (1), but nothing checks it, and a
 * new object reads 0, meaning in progress. Times and cost stay strings, so no parsing or
 * arithmetic happens in this class, and every object field is null until its setter runs.
 */
package com.briveto.jiankang.entity;

import java.io.Serializable;
import java.util.ArrayList;

/***
 * 会话实体类
 */
public class Conversation implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 进行中的状态
	 */
	public static final int S_CONTINUANCE = 0;
	/**
	 * 会话结束状态
	 */
	public static final int S_FINISH = 1;
	
	private String id;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Stored exactly as given, like comment_end_time; no time format is enforced.
	 */
	private String comment_start_time;
	
	/**
	 * 会话结束（等待评价时间转入收费时间）
	 */
	private String comment_end_time;
	
	/**
	 * 会话费用
	 */
	private String cost;
	/**
	 * 会话状态 进行中(S_CONTINUANCE)  会话结束 (S_FINISH)
	 */
	private int status;
	/**
	 * 会话得分
	 */
	private DoctorComment comment;
	
	/**
	 * 用户信息
	 */
	private User cs_user;
	/**
	 * 医生信息
	 */
	private Doctor doctor_user;
	
	
	
	public User getCs_user() {
		return cs_user;
	}

	public void setCs_user(User cs_user) {
		this.cs_user = cs_user;
	}

	public Doctor getDoctor_user() {
		return doctor_user;
	}

	public void setDoctor_user(Doctor doctor_user) {
		this.doctor_user = doctor_user;
	}

	public String getComment_start_time() {
		return comment_start_time;
	}

	public void setComment_start_time(String comment_start_time) {
		this.comment_start_time = comment_start_time;
	}

	public String getComment_end_time() {
		return comment_end_time;
	}

	public void setComment_end_time(String comment_end_time) {
		this.comment_end_time = comment_end_time;
	}

	/**
	 * Returned as a string, so callers needing a number must parse it themselves.
	 */
	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	/**
	 * 订单编号
	 */
	private String orderNo;

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
	
	/**
	 * 聊天内容
	 */
	private ArrayList<ChatMsgEntity> chatMsgs;

	/**
	 * Returns the stored list itself, so changes a caller makes appear in this conversation; null
	 * until setChatMsgs is called.
	 */
	public ArrayList<ChatMsgEntity> getChatMsgs() {
		return chatMsgs;
	}

	public void setChatMsgs(ArrayList<ChatMsgEntity> chatMsgs) {
		this.chatMsgs = chatMsgs;
	}

	/**
	 * Any int can be stored through setStatus; only 0 and 1 have named constants.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Null until setComment is called.
	 */
	public DoctorComment getComment() {
		return comment;
	}

	public void setComment(DoctorComment comment) {
		this.comment = comment;
	}
}

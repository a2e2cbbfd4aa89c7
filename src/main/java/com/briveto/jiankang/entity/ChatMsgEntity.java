/*
 * Serializable bean for one chat message: the conversation it belongs to, the sender and receiver
 * ids, the kind of content, the content itself and the send time, each kept exactly as set with no
 * checks.
 */
package com.briveto.jiankang.entity;

import java.io.Serializable;

/**
 * 聊天消息
 */
public class ChatMsgEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String conversationId;
	/**
	 * 消息类型 1：文字 2：图片（内容是图片地址）
	 */
	private int msgtype;
	/**
	 * 发送者id
	 */
	private String from;
	/**
	 * 接收者id
	 */
	private String to;
	private String chatcontent;
	/**
	 * The send time is kept as text, and nothing here parses or orders it.
	 */
	private String sendtime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public int getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(int msgtype) {
		this.msgtype = msgtype;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getChatcontent() {
		return chatcontent;
	}

	public void setChatcontent(String chatcontent) {
		this.chatcontent = chatcontent;
	}

	public String getSendtime() {
		return sendtime;
	}

	public void setSendtime(String sendtime) {
		this.sendtime = sendtime;
	}
}

/*
 * Serializable bean for one entry in the pushed-message list. The list data identify the message,
 * and its details are fetched separately by msg_id and stored in objAttr. This lets the whole
 * entity, details included, travel to a detail screen as an Intent extra. Nothing is validated.
 */
package com.briveto.jiankang.entity;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 推送消息（消息列表中的一条）
 */
public class MsgEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 推送记录id
	 */
	private String id;
	/**
	 * 消息id，用它取消息详情
	 */
	private String msg_id;
	/**
	 * 消息标题
	 */
	private String msg;
	private String time;
	/**
	 * 消息类型 1：聊天 2：家庭 3：系统 4：新闻
	 */
	private int type;
	private String fromId;
	private String toId;
	/**
	 * 聊天消息所在的会话，只有聊天消息有
	 */
	private String conversationId;
	/**
	 * 消息详情（取回后放在这里，随 Intent 传给详情界面）
	 */
	private HashMap<String, String> objAttr;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(String msg_id) {
		this.msg_id = msg_id;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	/**
	 * Returns the stored map itself, so changes a caller makes to it show up in this entity;
	 * detail screens look up keys such as title, msg_content or dispute_content.
	 */
	public HashMap<String, String> getObjAttr() {
		return objAttr;
	}

	public void setObjAttr(HashMap<String, String> objAttr) {
		this.objAttr = objAttr;
	}
}

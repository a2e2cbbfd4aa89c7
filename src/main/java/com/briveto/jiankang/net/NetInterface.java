/*
 * Wraps each server endpoint used by the doctor app in one static, blocking call. Each method
 * appends an action name to host and posts its arguments as a UTF-8 form, or as a multipart file
 * in upLoadPic. It then turns the JSON reply into a string, flag, entity, map or list. Replies
 * share one shape: an int status where 1 means success, desc carrying the server's message, and
 * data under rows, resultInfos, infos or named keys. Checked I/O and JSON exceptions are printed
 * and swallowed, so callers see only the default null or false. Most methods also turn server
 * failures and socket timeouts into broadcasts when given a Context.
 */
package com.briveto.jiankang.net;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.briveto.jiankang.constant.MyAction;
import com.briveto.jiankang.entity.BasePerson;
import com.briveto.jiankang.entity.ChatMsgEntity;
import com.briveto.jiankang.entity.Conversation;
import com.briveto.jiankang.entity.Doctor;
import com.briveto.jiankang.entity.DoctorComment;
import com.briveto.jiankang.entity.MsgEntity;
import com.briveto.jiankang.entity.Sections;
import com.briveto.jiankang.entity.User;
import com.briveto.jiankang.until.CustomerHttpClient;
import com.briveto.jiankang.until.LLog;
import com.briveto.jiankang.until.StreamTool;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetInterface {
	/**
	 * Log tag passed to every LLog call in this class.
	 */
	static final String tag = "NetInterface";
	/**
	 * Base URL that every action name is appended to, read once from the jiankang2.host system
	 * property when the class loads, with a built-in fallback. It must end with a slash because
	 * URLs are built by plain concatenation, e.g. host + "masterUp.action". It is public and not
	 * final, so code can reassign it at runtime and later calls pick up the new value.
	 */
	public static String host = System.getProperty("jiankang2.host", "http://mobile.doctorapp.example:8080/doctor/");

		
	/**
	 * Asks the UI to show a message by broadcasting MyAction.ACTION_SHOW_TIP_DIALOG with the text
	 * in the "msg" extra; any receiver registered for that action decides how to display it. It
	 * dereferences context, so the callers below check context for null first, with upLoadPic as
	 * the one exception.
	 */
	private static void showTipDialog(Context context, String msg) {
		Intent it = new Intent(MyAction.ACTION_SHOW_TIP_DIALOG);
		it.putExtra("msg", msg);
		context.sendBroadcast(it);
	}
	/**
	 * 获取短信验证码
	 * 
	 * @param context
	 * @param mPhone
	 *            电话号码
	 * 
	 * @param types
	 *            验证码类型
	 * @return 验证码
	 */
	public static String getSMSCode(Context context, String mPhone, int types) {
		// Stays null unless the server answers HTTP 200 with status 1, so null is the only failure
		// signal the caller gets.
		String result = null;
		String url = host + "getPhoneCheckCodByDoctor.action";
		HttpPost httpPost = new HttpPost(url);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_phone", mPhone));
		params.add(new BasicNameValuePair("type", "" + types));
		params.add(new BasicNameValuePair("user_type","2"));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			// Reads the encoded form once only to log the request as url?body, e.g.
			// ".../getPhoneCheckCodByDoctor.action?user_phone=1234&type=1&user_type=2".
			// UrlEncodedFormEntity is a byte-backed StringEntity, so each getContent call returns
			// a fresh stream over the same bytes, and this read does not use up the body that
			// execute sends.
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, url + "?" + new String(data));
			httpPost.setEntity(entity);
			// Blocks the calling thread until the server answers or the client's timeout fires. A
			// timeout ends up in the SocketTimeoutException branch below.
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			// Only HTTP 200 is parsed. Any other status code leaves result null, with nothing
			// logged or broadcast.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				// The body is decoded as UTF-8 whatever charset the response headers declare.
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, json);
				JSONObject jo = new JSONObject(json);
				// getInt throws JSONException when status is missing or not numeric; the catch
				// below absorbs it and result stays null.
				int status = jo.getInt("status");
				if(status == 1){
					result = jo.getString("code");
				}else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			// Broadcasts ACTION_SHOW_NETWORK_TIMEOUT so a registered receiver can tell the user;
			// result keeps its null default.
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取协议数据；
	 * 
	 * @return 协议内容
	 */
	public static String getProtocol(Context context) {
		// Returns the agreement text, or null on any HTTP, parse or server failure.
		String result = null;
		String url = host + "getRegisterAgreeList.action";
		HttpPost httpPost = new HttpPost(url);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The type value is fixed and sent unchanged on every call.
		params.add(new BasicNameValuePair("type", "2"));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					// Only the first row's content is used, and any further rows are ignored. An
					// empty rows array makes getJSONObject(0) throw JSONException, so result stays
					// null.
					JSONArray ja = jo.getJSONArray("rows");
					JSONObject agreeJO = ja.getJSONObject(0);
					result = agreeJO.getString("content");
				}else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 用户注册
	 * 
	 * @return 返回user_id
	 */
	public static String register(Context context, String mPhone, String pwd,Doctor doctor) {
		// Returns the new account's user_id from the top level of the reply, or null on any
		// failure.
		String result = null;
		String url = host + "registerToDoctorUser.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_login_name", mPhone));
		params.add(new BasicNameValuePair("user_login_pwd", pwd));
		// doctor is dereferenced here, and doctor.getSection() two lines below, all before the try
		// block. A null doctor or a null section therefore throws NullPointerException to the
		// caller instead of returning null.
		params.add(new BasicNameValuePair("user_name", doctor.getName()));
		// The photo and the pract_pic, quality_pic and identity_pic values are sent exactly as the
		// Doctor holds them; this method uploads no files.
		params.add(new BasicNameValuePair("photo", doctor.getHeadShow()));
		params.add(new BasicNameValuePair("sex", "" + doctor.getSex()));
		params.add(new BasicNameValuePair("user_phone", doctor.getPhone()));
		// sex and age are turned into strings by concatenating with "", e.g. age 35 becomes "35".
		params.add(new BasicNameValuePair("age", "" + doctor.getAge()));
		params.add(new BasicNameValuePair("comment_fee", doctor.getMsgCost()));
		params.add(new BasicNameValuePair("phone_comment_fee", doctor.getPhoneCost()));
		params.add(new BasicNameValuePair("hospital_depart_id", doctor
				.getSection().getId()));
		params.add(new BasicNameValuePair("pract_card", doctor.getZhiyeNo()));
		params.add(new BasicNameValuePair("pract_pic", doctor.getZhiyePic()));
		params.add(new BasicNameValuePair("quality_card", doctor.getZigeNo()));
		params.add(new BasicNameValuePair("quality_pic", doctor.getZigePic()));
		params.add(new BasicNameValuePair("identity_card", doctor.getShenfenNo()));
		params.add(new BasicNameValuePair("identity_pic", doctor.getShenfenPic()));
		params.add(new BasicNameValuePair("doctor_type", "2"));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				// Logs the URL and the raw reply on separate lines before parsing, so the log
				// still holds the reply when parsing fails.
				LLog.e(tag, url + ":\n" + json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = jo.getString("user_id");
				}else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 重置用户登录密码
	 * 
	 * @return 是否成功
	 */

	public static Boolean resetUserPwd(Context context, String mPhone, String pwd) {
		// Declared as a boxed Boolean but never null: it starts at false and becomes true only
		// when status is 1.
		Boolean result = false;
		String url = host + "resetLoginPwd.action";
		HttpPost httpPost = new HttpPost(url);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The phone number is sent as the login name, the same field that login and register use.
		params.add(new BasicNameValuePair("user_login_name", mPhone));
		params.add(new BasicNameValuePair("new_login_pwd", pwd));
		params.add(new BasicNameValuePair("user_type", "2"));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
				}else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 
	 * 完善用户信息
	 * 
	 * @return 是否成功
	 */
	public static Boolean setPersonalInfo(Context context, Doctor doctor) {
		// Returns true only on HTTP 200 with status 1. A null doctor throws NullPointerException
		// before the try block.
		Boolean result = false;
		String url = host + "improveDoctorUserInfos.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", doctor.getId()));
		// Optional profile fields are added only when non-null, so the request omits them rather
		// than sending empty values. user_id, comment_fee and sessionid are always sent.
		if(doctor.getSpecialty()!=null) params.add(new BasicNameValuePair("doctor_subject", doctor.getSpecialty()));
		params.add(new BasicNameValuePair("comment_fee", doctor.getMsgCost()));
		if(doctor.getAlipayAccount()!=null) params.add(new BasicNameValuePair("ali_pay_card", doctor.getAlipayAccount()));
		if(doctor.getDesc()!=null) params.add(new BasicNameValuePair("doctor_desc", doctor.getDesc()));
		if(doctor.getHeadShow()!=null) params.add(new BasicNameValuePair("photo", doctor.getHeadShow()));
		params.add(new BasicNameValuePair("sessionid", doctor.getSessionId()));
		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
				}else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 登陆
	 * 
	 * @return 服务器返回的resultInfos
	 */
	public static JSONObject login(Context context, String mPhone, String pwd) {
		// Returns the nested resultInfos object itself, or null when the HTTP, parse or server
		// step fails.
		JSONObject result = null;
		String url = host + "appDoctorLoginToSystem.action";
		HttpPost httpPost = new HttpPost(url);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_login_name", mPhone));
		params.add(new BasicNameValuePair("user_login_pwd", pwd));
		// plat_type is always "android" for calls from this client.
		params.add(new BasicNameValuePair("plat_type", "android"));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					// A reply with status 1 but no resultInfos key throws JSONException here, so
					// result stays null as on any other failure.
					result = jo.getJSONObject("resultInfos");
					LLog.e(tag, result.toString());
				}else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 
	 * 医生上线
	 * 
	 * @return 是否成功
	 */

	public static boolean doctorOnline(Context context, String id, String sessionId) {
		// True only when the server accepts the request with status 1. The request carries just
		// the user id and session id.
		boolean result = false;
		// Same request shape as doctorOffline; only the action name differs.
		String url = host + "masterUp.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", id));
		params.add(new BasicNameValuePair("sessionid", sessionId));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
				}else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 医生下线
	 * 
	 * @return 是否成功
	 */

	public static boolean doctorOffline(Context context, String id, String sessionId) {
		// Mirror of doctorOnline: same parameters and same result handling, posted to
		// masterDown.action.
		boolean result = false;
		String url = host + "masterDown.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", id));
		params.add(new BasicNameValuePair("sessionid", sessionId));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
				}else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 设置电话的在线-接听电话状态
	 * @return 是否成功
	 */
	public static boolean doctorPhoneOnlineStatus(Context context, String phone_line,
			String id, String sessionId) {
		// phone_line is passed through unchanged; this method neither checks nor converts it.
		boolean result = false;
		String url = host + "setPhoneOOlineByDoctor.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", id));
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("phone_line", phone_line));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
				}else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 需要获取服务器最新的版本信息
	 * 
	 * @return 最新版本信息
	 */
	public static JSONObject checkUpdate(Context context) {
		// Returns the first row of the version list as a raw JSONObject, or null.
		JSONObject result = null;
		String url = host + "getBestNewVersionList.action";
		HttpPost httpPost = new HttpPost(url);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// platform and type are fixed values sent on every update check.
		params.add(new BasicNameValuePair("platform", "android"));
		params.add(new BasicNameValuePair("type", "2"));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					// An empty rows array throws JSONException at getJSONObject(0), which leaves
					// result null.
					result = jo.getJSONArray("rows").getJSONObject(0);
				}else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 
	 * 发送消息
	 * 
	 * @return 返回发送消息是否成功
	 */
	public static boolean sendMsg(Context context, ChatMsgEntity chatMsg) {
		// Reads the conversation id, sender, receiver, type and content from chatMsg, so chatMsg
		// must be non-null; a null throws NullPointerException before the try block.
		boolean result = false;
		String url = host + "sendMessageForChart.action";
		HttpPost httpPost = new HttpPost(url);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("conversation_id", chatMsg
				.getConversationId()));
		// The int message type is sent as a decimal string, e.g. 2 becomes "2".
		params.add(new BasicNameValuePair("content_type", ""
				+ chatMsg.getMsgtype()));
		params.add(new BasicNameValuePair("from_user_id", chatMsg.getFrom()));
		params.add(new BasicNameValuePair("to_user_id", chatMsg.getTo()));
		params.add(new BasicNameValuePair("msg_content", chatMsg
				.getChatcontent()));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
					// On success the server's desc is only written to the log.
					LLog.e(tag, jo.getString("desc"));
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取所有科室列表
	 * 需要post参数上来status=1
	 * @return 科室列表
	 */
	public static ArrayList<Sections> getSections(Context context) {
		// Null on failure. On success it is a list with one Sections per row, which may be empty.
		ArrayList<Sections> result = null;
		String url = host + "getHospitalDepartList.action";
		HttpPost httpPost = new HttpPost(url);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// status=1 is a filter posted to the server, separate from the status field read from the
		// reply.
		params.add(new BasicNameValuePair("status", "1"));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					JSONArray ja = jo.getJSONArray("rows");
					JSONObject tempJSObject = null;
					// The list is created before the loop, so a row missing any of the five keys
					// throws mid-loop. The caller then gets the rows parsed before it, not null.
					result = new ArrayList<Sections>();
					Sections temp = null;
					for (int i = 0; i < ja.length(); i++) {
						tempJSObject = ja.getJSONObject(i);
						temp = new Sections();
						temp.setId(tempJSObject.getString("hospital_depart_id"));
						temp.setName(tempJSObject.getString("depart_name"));
						temp.setIcon(tempJSObject.getString("depart_icon"));
						temp.setStatus(tempJSObject.getString("status"));
						temp.setDesc(tempJSObject.getString("depart_desc"));

						result.add(temp);
					}
				}else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 上传图片该接口
	 * @return 图片相对路径
	 */
	public static String upLoadPic(Context context, String PicPath) {
		// Returns the server-side path of the uploaded file, or null on any failure.
		String result = null;
		String url = host + "fileuplaod.up";
		LLog.e(tag, "开始上传图片...");
		HttpPost httpPost = new HttpPost(url);
		// The file goes as a multipart part named file1 rather than as form parameters; no session
		// id or user id is sent with it.
		MultipartEntity mpEntity = new MultipartEntity();

		try {
			// A missing or unreadable file at PicPath shows up as an IOException while the request
			// is written, which is caught and leaves result null.
			FileBody fileBody = new FileBody(new File(PicPath));
			mpEntity.addPart("file1", fileBody);
			httpPost.setEntity(mpEntity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					// The path comes back under resultMap.message rather than at the top level of
					// the reply.
					JSONObject resultMapJO = jo.getJSONObject("resultMap");
					result = resultMapJO.getString("message");
					LLog.i(tag, jo.getString("desc"));
				}else {
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			// Timeouts here are only logged: unlike the other methods, no
			// ACTION_SHOW_NETWORK_TIMEOUT broadcast is sent.
			e.printStackTrace();
			LLog.e(tag, "网络超时");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * 重载 方便使用
	 * 
	 * @param context
	 * @param PicUri 图片Uri
	 * @return 返回图片的服务器路径
	 */
	public static String upLoadPic(Context context, Uri PicUri) {
		// If the Uri cannot be resolved to a file path, it returns null without making any network
		// call.
		String path = uri2Path(context, PicUri);
		return path != null ? upLoadPic(context, path) : null;
	}
	/**
	 * 将Uri转成文件路径 方便使用
	 * 
	 * @param context
	 * @param uri
	 * @return 返回String路径的路径
	 */
	public static String uri2Path(Context context, Uri uri) {
		// Null when the resolver returns no cursor or the cursor has no rows.
		String result = null;
		// Requests only the MediaStore DATA column, which holds the file-system path for a media
		// Uri.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, proj, null,
				null, null);
		if (cursor != null) {
			// Only the first row is read; an empty cursor leaves result null.
			if (cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
				// DATA column, and this method does not catch it.
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				result = cursor.getString(column_index);
			}
			// Closed whether or not a row was found, so the normal paths release the cursor.
			cursor.close();
		}
		return result;

	}

	/**
	 * 获取医生会话列表
	 * 
	 * @return 会话列表
	 */

	public static ArrayList<Conversation> getConversationList(Context context,
			String doctor_id, String sessionId) {
		// Null on failure; otherwise one Conversation per row, possibly an empty list.
		ArrayList<Conversation> result = null;
		String url = host + "getCommentSessionListByDoctor.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", doctor_id));
		params.add(new BasicNameValuePair("sessionid", sessionId));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					JSONArray ja = jo.getJSONArray("rows");
					// The list exists before the loop, so a row missing a key ends parsing early
					// and the caller gets the rows parsed so far rather than null.
					result = new ArrayList<Conversation>();
					JSONObject tempJSObject = null;
					Conversation temp = null;
					for (int i = 0; i < ja.length(); i++) {
						tempJSObject = ja.getJSONObject(i);
						temp = new Conversation();

						// Each row's cs_user_id, photo and user_nick become a new User set as
						// cs_user; doctor_user is left unset.
						User u = new User();
						u.setId(tempJSObject.getString("cs_user_id"));
						u.setHeadShow(tempJSObject.getString("photo"));
						u.setNickName(tempJSObject.getString("user_nick"));
						temp.setCs_user(u);
						
						// chart_status is read as an int; the conversation id and start time stay
						// as strings.
						temp.setStatus(tempJSObject.getInt("chart_status"));
						temp.setId(tempJSObject.getString("conversation_id"));
						temp.setComment_start_time(tempJSObject.getString("comment_start_time"));
						
						result.add(temp);
					}
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * 获取医生的电话会话列表
	 * 
	 * @return 电话会话列表
	 */

	public static ArrayList<JSONObject> getPhoneConversationList(Context context,
			String doctor_id, String sessionId) {
		// Null on failure; otherwise the raw row objects in server order.
		ArrayList<JSONObject> result = null;
		String url = host + "getPhoneCommnetSessionListByDoctor.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", doctor_id));
		params.add(new BasicNameValuePair("sessionid", sessionId));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					JSONArray ja = jo.getJSONArray("rows");
					result = new ArrayList<JSONObject>();
					JSONObject tempJSObject = null;
					
					// Rows are not mapped to entities, so callers must read the keys themselves;
					// the loop only copies references out of the JSONArray.
					for (int i = 0; i < ja.length(); i++) {
						tempJSObject = ja.getJSONObject(i);
						
						result.add(tempJSObject);
					}
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取没有阅读的消息列表
	 * 
	 * @return 未读消息列表
	 */

	public static ArrayList<MsgEntity> getUnreadMsgList(Context context, Doctor doctor,
			String sessionId) {
		// Null on failure; otherwise one MsgEntity per unread record.
		ArrayList<MsgEntity> result = null;
		String url = host + "getPushRecordListNotReadByUser.action";
		HttpPost httpPost = new HttpPost(url);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// doctor is dereferenced before the try block, so a null doctor throws
		// NullPointerException rather than returning null.
		params.add(new BasicNameValuePair("user_id", doctor.getId()));
		params.add(new BasicNameValuePair("sessionid", sessionId));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					JSONArray ja = jo.getJSONArray("rows");			
					result = new ArrayList<MsgEntity>();
					MsgEntity temp = null;
					JSONObject tempJO = null;
					for (int i = 0; i < ja.length(); i++) {
						tempJO = ja.getJSONObject(i);

						temp = new MsgEntity();

						// Here the entity id is message_id and conversation_id is kept.
						// getUnreadMsg posts to the same action but maps push_record_id to id and
						// message_id to msg_id, and sets no conversation id.
						temp.setId(tempJO.getString("message_id"));
						temp.setMsg(tempJO.getString("push_title"));
						temp.setTime(tempJO.getString("create_date"));
						// msg_src_type must be numeric, since getInt throws on other text and ends
						// parsing.
						temp.setType(tempJO.getInt("msg_src_type"));
						temp.setConversationId(tempJO
								.getString("conversation_id"));
						temp.setFromId(tempJO.getString("from_user_id"));
						temp.setToId(tempJO.getString("to_user_id"));

						result.add(temp);
					}
				} else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取收益列表
	 * 
	 * @return 收益列表
	 */
	public static ArrayList<HashMap<String, String>> getIncomeList(Context context,
			Doctor doctor) {
		// Null on failure; otherwise one map per income row.
		ArrayList<HashMap<String, String>> result = null;
		String url = host + "getDoctorMoneyList.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// This endpoint takes doctor_user_id, not the user_id key the other methods send.
		params.add(new BasicNameValuePair("doctor_user_id", doctor.getId()));
		params.add(new BasicNameValuePair("sessionid", doctor.getSessionId()));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					JSONArray ja = jo.getJSONArray("rows");
					JSONObject tempJSObject = null;
					result = new ArrayList<HashMap<String, String>>();
					HashMap<String, String> temp = null;
					for (int i = 0; i < ja.length(); i++) {
						tempJSObject = ja.getJSONObject(i);
						// Each row is flattened into a map with the same four key names as the
						// JSON. Values are always strings, because Android's getString converts
						// numbers to text, e.g. a fee of 20 becomes "20".
						temp = new HashMap<String, String>();

						temp.put("consume_title",
								tempJSObject.getString("consume_title"));
						temp.put("comment_fee",
								tempJSObject.getString("comment_fee"));
						temp.put("create_date",
								tempJSObject.getString("create_date"));
						temp.put("settle_status",
								tempJSObject.getString("settle_status"));

						result.add(temp);
					}
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 提交投诉内容到服务器
	 * 
	 * @return 判断是否成功
	 */
	public static boolean sendcomplaint(Context context, Doctor doctor, String content) {
		// True only on status 1. Only the user id and the text are posted, with no session id.
		boolean result = false;
		String url = host + "saveOrUpdateDisputeRecordInfos.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", doctor.getId()));
		params.add(new BasicNameValuePair("dispute_content", content));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
					// On success the server's desc is only logged, not shown.
					LLog.e(tag, jo.getString("desc"));
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 设置医生出诊时间
	 * 
	 * day（表示设置的当前日期）+ is_all（是否全部同步）+ day_time（当天几点上线，几点下线）
	 * 
	 * @return 是否成功
	 */

	public static boolean setVisitTime(Context context, Doctor doctor, String day, String day_time,
			String isAll) {
		// True only on status 1. day, day_time and isAll are posted unchanged, so the caller must
		// format them as the server expects.
		boolean result = false;
		String url = host + "modifyVisitTimeByDoctor.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", doctor.getId()));
		params.add(new BasicNameValuePair("day", day));
		params.add(new BasicNameValuePair("day_time", day_time));
		params.add(new BasicNameValuePair("is_all", isAll));
		params.add(new BasicNameValuePair("sessionid", doctor.getSessionId()));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			// Logs only the encoded body, without the URL, before the same entity is sent.
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
					LLog.e(tag, jo.getString("desc"));
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取当前医生的出诊时间
	 * 
	 * @return day_time
	 */

	public static String getVisitTime(Context context, Doctor doctor, String day) {
		// Returns day_time for the given day exactly as the server sends it, or null.
		String result = null;
		String url = host + "getCurDayVisitTimeByDoctor.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", doctor.getId()));
		params.add(new BasicNameValuePair("day", day));
		params.add(new BasicNameValuePair("sessionid", doctor.getSessionId()));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = jo.getString("day_time");
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	

	/****************消息相关***********************************************************************************/
	
    /**
     * 获取该用户未读的系统消息列表[病友，医生]
     * @param context
     * @param user
     * @return 未读消息列表
     */
	public static ArrayList<MsgEntity> getUnreadMsg(Context context, BasePerson user){
		// Works from any BasePerson, reading its id and session id. user must be non-null, since
		// it is dereferenced before the try block.
		ArrayList<MsgEntity> result = null;
		String url = host+"getPushRecordListNotReadByUser.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id",user.getId()));
		params.add(new BasicNameValuePair("sessionid", user.getSessionId()));
		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					JSONArray ja = jo.getJSONArray("rows");			
					result = new ArrayList<MsgEntity>();
					MsgEntity temp = null;
					JSONObject tempJO = null;
					for (int i = 0; i < ja.length(); i++) {
						tempJO = ja.getJSONObject(i);

						temp = new MsgEntity();

						// push_record_id becomes the entity id and message_id goes into msg_id.
						// This keeps the record id apart from the message id that getChatMsg and
						// the other item lookups take.
						temp.setId(tempJO.getString("push_record_id"));
						temp.setMsg_id(tempJO.getString("message_id"));
						temp.setFromId(tempJO.getString("from_user_id"));
						temp.setToId(tempJO.getString("to_user_id"));
						temp.setType(tempJO.getInt("msg_src_type"));
						temp.setMsg(tempJO.getString("push_title"));
						temp.setTime(tempJO.getString("create_date"));

						result.add(temp);
					}
				} else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
    /**
     * 获取新加入的消息内容[病友，医生]
     * @param context
     * @param id 消息id
     * @return 聊天消息
     */
	public static ChatMsgEntity getChatMsg(Context context, String id, String sessionId){
		// Null unless a first row is found. Only rows[0] is used even if more rows come back.
		ChatMsgEntity result = null;
		String url = host+"getCurrentChartMsgItem.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("message_id",id));
		params.add(new BasicNameValuePair("sessionid", sessionId));
		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					JSONArray ja = jo.getJSONArray("rows");
					JSONObject chatJSObject = ja.getJSONObject(0);

					// The entity is assigned before its fields are read. If a later key is
					// missing, the caught JSONException leaves the caller a partly filled
					// ChatMsgEntity rather than null.
					result = new ChatMsgEntity();
					result.setId(chatJSObject.getString("message_id"));
					result.setConversationId(chatJSObject.getString("conversation_id"));
					// content_type is read as an int, matching the int that sendMsg posts under
					// the same key.
					result.setMsgtype(chatJSObject.getInt("content_type"));
					result.setFrom(chatJSObject.getString("from_user_id"));
					result.setTo(chatJSObject.getString("to_user_id"));
					result.setChatcontent(chatJSObject.getString("msg_content"));
					result.setSendtime(chatJSObject.getString("send_time"));
					
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
    /**
     * 获取家庭医生加入消息
     * @param context
     * @param id 消息id
     * @return family_id和msg_content
     */
	public static HashMap<String, String> getFamilytMsg(Context context, String id, String sessionId){
		// Returns a map with family_id and msg_content from the first row, or null.
		HashMap<String, String> result = null;
		String url = host+"getFamilyApplyMsgItem.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("message_id",id));
		params.add(new BasicNameValuePair("sessionid", sessionId));
		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					
					JSONArray ja = jo.getJSONArray("rows");
					
					JSONObject familyJSObject = ja.getJSONObject(0);
					// The map is assigned before both keys are read, so a row missing msg_content
					// yields a map holding only family_id.
					result = new HashMap<String, String>();
					result.put("family_id", familyJSObject.getString("family_id"));
					result.put("msg_content", familyJSObject.getString("msg_content"));
					
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
    /**
     * 获取系统推送消息
     * @param context
     * @param id 系统消息id
     * @return 投诉回复内容
     */
	public static HashMap<String, String> getSysMsg(Context context, String id, String sessionId){
		// Returns the first row's nine fields as strings, or null.
		HashMap<String, String> result = null;
		String url = host+"getReplyDisputePushMsgItem.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("message_id",id));
		params.add(new BasicNameValuePair("sessionid", sessionId));
		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					
					JSONArray ja = jo.getJSONArray("rows");
					
					JSONObject systemJSObject = ja.getJSONObject(0);
					// All nine keys are read with getString, so each one must be present. If one
					// is missing, the caller gets the map holding only the keys copied before it.
					result = new HashMap<String, String>();
					result.put("dispute_id", systemJSObject.getString("dispute_id"));
					result.put("user_id", systemJSObject.getString("user_id"));
					result.put("dispute_content", systemJSObject.getString("dispute_content"));
					result.put("dispute_time", systemJSObject.getString("dispute_time"));
					result.put("is_reply", systemJSObject.getString("is_reply"));
					result.put("reply_content", systemJSObject.getString("reply_content"));
					result.put("reply_date", systemJSObject.getString("reply_date"));
					result.put("reply_user_id", systemJSObject.getString("reply_user_id"));
					result.put("status", systemJSObject.getString("status"));

					
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
    /**
     * 获取新闻推送消息
     * @param context
     * @param id 新闻消息id
     * @return 新闻消息内容
     */
	public static HashMap<String, String> getNewsMsg(Context context, String id, String sessionId){
		// Returns the first row's four fields as strings, or null.
		HashMap<String, String> result = null;
		String url = host+"getImmediatePushRecordByUser.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("message_id",id));
		params.add(new BasicNameValuePair("sessionid", sessionId));
		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			// Logs the encoded body so the message id sent can be matched with the reply logged
			// below.
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					
					JSONArray ja = jo.getJSONArray("rows");
					
					// As with the other single-item lookups, only rows[0] is used, and an empty
					// array leaves result null.
					JSONObject newsJSObject = ja.getJSONObject(0);
					// A missing key after this point leaves a partly filled map rather than null.
					result = new HashMap<String, String>();
					result.put("from_user_id", newsJSObject.getString("from_user_id"));
					result.put("message_id", newsJSObject.getString("message_id"));
					result.put("title", newsJSObject.getString("title"));
					result.put("msg_content", newsJSObject.getString("msg_content"));

					
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 发送消息，返回boolean
	 * @param context
	 * @param conversationId 会话id
	 * @param msg 发送的消息
	 * @param fromId 谁的，用userid
	 * @param toId 发给，用userid
	 * @return 是否成功
	 */
	public static Boolean SendMsg(Context context, String conversationId, ChatMsgEntity msg, String fromId , String toId){
		// Posts to the same action as sendMsg. The conversation, sender and receiver ids come from
		// the arguments, and only the type and content are taken from msg.
		boolean result = false;
		String url = host+"sendMessageForChart.action";
		HttpPost httpPost = new HttpPost(url);    

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("conversation_id",conversationId));
		// msg must be non-null; it is read before the try block.
		params.add(new BasicNameValuePair("content_type",""+msg.getMsgtype()));
		params.add(new BasicNameValuePair("from_user_id",fromId));
		params.add(new BasicNameValuePair("to_user_id",toId));
		params.add(new BasicNameValuePair("msg_content",msg.getChatcontent()));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
				}else if(context != null){
					// A server failure is both logged and shown through the tip dialog when
					// context is non-null.
					LLog.e(tag, "error code:" + status );
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
			// Returns false here because result has not yet been set; this gives the same value as
			// the final return.
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
    /**
     * 获取当前会话所有未读的聊天消息
     * @param context
     * @param userid
     * @param conversationId
     * @return 聊天消息列表
     */
	public static ArrayList<ChatMsgEntity> getMsg(Context context, String userid, String conversationId, String sessionId){
		// Null on failure; otherwise the conversation's unread messages, possibly an empty list.
		ArrayList<ChatMsgEntity> result = null;
		String url = host+"getCurConversationAllNoReadChartMsgList.action";
		HttpPost httpPost = new HttpPost(url);  

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id",userid));
		params.add(new BasicNameValuePair("conversation_id",conversationId));
		params.add(new BasicNameValuePair("sessionid", sessionId));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					JSONArray chatMsgs = jo.getJSONArray("rows");

					ChatMsgEntity temp = null;
					JSONObject chatJO = null;
					result = new ArrayList<ChatMsgEntity>();
					for (int i = 0; i < chatMsgs.length(); i++) {
						chatJO = chatMsgs.getJSONObject(i);

						temp = new ChatMsgEntity();
						// This reply uses the short keys id, type, content and time rather than
						// message_id, content_type, msg_content and send_time. Entities built here
						// therefore carry no conversation id.
						temp.setId(chatJO.getString("id"));
						temp.setMsgtype(chatJO.getInt("type"));
						temp.setFrom(chatJO.getString("from_user_id"));
						temp.setTo(chatJO.getString("to_user_id"));
						temp.setChatcontent(chatJO.getString("content"));
						temp.setSendtime(chatJO.getString("time"));					
						
						result.add(temp);
					}
					
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * 获取当前会话的所有数据,包括评论、评分、会话信息
	 * 
	 * @param divId 分页开始位置
	 * @param pageSize 显示最大条数
	 * @return 会话
	 */
	public static Conversation getConversation(Context context, String divId, String pageSize, String userId, String conversation_id,
			String sessionId) {
		// Null when the HTTP, parse or server step fails; see below for partly parsed replies.
		Conversation result = null;
		String url = host + "getCurConversationAllChartMsgList.action";	
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", userId));
		params.add(new BasicNameValuePair("conversation_id",
				conversation_id));
		params.add(new BasicNameValuePair("sessionid", sessionId));
		// Paging parameters are sent only when non-null, so passing null for both requests the
		// server's default page.
		if(divId!=null) params.add(new BasicNameValuePair("divisionid", divId));
		if(pageSize!=null) params.add(new BasicNameValuePair("pagesize", pageSize));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					// Everything sits under infos: cs_user, doctor_user, msg_list, the two star
					// ratings, comment_msg and chart_status.
					JSONObject convJO = jo.getJSONObject("infos");

					// The Conversation is assigned before parsing, so any missing key below is
					// caught as JSONException. The caller then gets a Conversation filled only up
					// to that point, e.g. users set but no messages, comment or status.
					result = new Conversation();
	
					JSONObject csJO = convJO.getJSONObject("cs_user");
					User p1 = new User();
					p1.setId(csJO.getString("id"));
					p1.setNickName(csJO.getString("nick"));
					p1.setHeadShow(csJO.getString("head_show"));
					
					result.setCs_user(p1);
					
					JSONObject docJO = convJO.getJSONObject("doctor_user");
					// The doctor side is built as a Doctor with id, name and photo only; other
					// Doctor fields stay unset.
					Doctor p2 = new Doctor();
					p2.setId(docJO.getString("id"));
					p2.setName(docJO.getString("name"));
					p2.setHeadShow(docJO.getString("head_show"));
					
					result.setDoctor_user(p2);
	
					// 获取chat历史记录
					JSONArray chatMsgs = convJO.getJSONArray("msg_list");
					ChatMsgEntity temp = null;
					JSONObject chatJO = null;
					// Messages are collected into a separate list and attached only after the loop
					// finishes, so a bad message row leaves the Conversation with no chat list at
					// all.
					ArrayList<ChatMsgEntity> chats = new ArrayList<ChatMsgEntity>();
					for (int i = 0; i < chatMsgs.length(); i++) {
						chatJO = chatMsgs.getJSONObject(i);
	
						temp = new ChatMsgEntity();
						temp.setId(chatJO.getString("id"));
						temp.setMsgtype(chatJO.getInt("type"));
						temp.setFrom(chatJO.getString("from_user_id"));
						temp.setTo(chatJO.getString("to_user_id"));
						temp.setChatcontent(chatJO.getString("content"));
						temp.setSendtime(chatJO.getString("time"));
	
						chats.add(temp);
					}
					result.setChatMsgs(chats);
	
					// 获取评论评分
					DoctorComment comm = new DoctorComment();
					comm.setAttitude(convJO.getInt("attitude_star"));
					comm.setQuality(convJO.getInt("ability_star"));
					comm.setContent(convJO.getString("comment_msg"));
					result.setComment(comm);
	
					result.setStatus(convJO.getInt("chart_status"));
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 关闭当前会话
	 * 
	 * @return 返回是否关闭成功
	 */

	public static boolean closeConversation(Context context, String conversation_id,
			String sessionid) {
		// True only on status 1. The conversation is closed by its id and the session id alone.
		boolean result = false;

		String url = host + "closeCommentSession.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("conversation_id", conversation_id));
		params.add(new BasicNameValuePair("sessionid", sessionid));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));
	
				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取医生咨询费用
	 * 
	 * @return comment_fee
	 */
	public static String getDoctorUserCommentValue(Context context, String user_id,
			String sessionId) {
		// Returns comment_fee as the string the server sends, or null.
		String result = null;
		String url = host + "getDoctorUserCommentValue.action";	
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", user_id));
		params.add(new BasicNameValuePair("sessionid", sessionId));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));
	
				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = jo.getString("comment_fee");
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * 保存医生咨询费用
	 * 
	 * @return 返回是否保存成功
	 */

	public static boolean SetDoctorUserCommentValue(Context context, String user_id,
			String comment_fee, String sessionId) {
		// True only on status 1; comment_fee is posted as the caller's string, e.g. "30".
		boolean result = false;

		String url = host + "saveDoctorUserCommentFeeValue.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", user_id));
		params.add(new BasicNameValuePair("comment_fee", comment_fee));
		params.add(new BasicNameValuePair("sessionid", sessionId));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	
	/****************************一元活动 相关********************************/
	/**
	 * 参与一元活动
	 * 
	 * @return 返回是否成功
	 */

	public static boolean SetOneValue(Context context, String user_id, String sessionId) {
		// True only on status 1. Shares its parameters with cancelOneValue and differs only in the
		// action name.
		boolean result = false;

		String url = host + "joinOneCoinActive.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", user_id));
		params.add(new BasicNameValuePair("sessionid", sessionId));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));
	
				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	

	/**
	 * 退出一元活动
	 * 
	 * @return 返回是否成功
	 */

	public static boolean cancelOneValue(Context context, String user_id, String sessionId) {
		// Opposite of SetOneValue: same user id and session id, posted to
		// exitOneCoinActive.action.
		boolean result = false;

		String url = host + "exitOneCoinActive.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", user_id));
		params.add(new BasicNameValuePair("sessionid", sessionId));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));
	
				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取会话评论和评分
	 * 
	 * @return 评论评分，无评论返回null
	 */
	public static DoctorComment getCommentByConversation(Context context, String conversation_id) {
		// Null on failure and also on success when no evaluation exists, so callers cannot tell
		// the two apart from the return value.
		DoctorComment result = null;

		String url = host + "getCurCommentSessionEval.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Only the conversation id is posted, with no session id.
		params.add(new BasicNameValuePair("conversation_id", conversation_id));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));
	
				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					// is_eval must be present even when there is no evaluation; if it is absent,
					// getInt throws and result stays null.
					int isEval = jo.getInt("is_eval");
					if(isEval == 1){
						// The comment is assigned before its fields are read, so a missing comment
						// key returns a partly filled DoctorComment.
						result = new DoctorComment();
						
						result.setTime(jo.getString("comment_date"));
						result.setContent(jo.getString("comment_msg"));
						result.setAttitude(jo.getInt("attitude_star"));
						result.setQuality(jo.getInt("ability_star"));
					}
				}else if(context != null){
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * 获取医生详细信息
	 * @param context
	 * @param user_id
	 * @param sessionid
	 * @return 医生信息
	 */
	public static JSONObject getDotorInfo(Context context, String user_id, String sessionid) {
		// Returns the first row as a raw JSONObject, or null; callers read the keys themselves.
		JSONObject result = null;
		String url = host + "getDoctorUserInfosByDoctor.action";
		HttpPost httpPost = new HttpPost(url);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", user_id));
		params.add(new BasicNameValuePair("sessionid", sessionid));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					JSONArray ja = jo.getJSONArray("rows");
					// An empty rows array throws at getJSONObject(0), leaving result null; the
					// success path logs the whole row.
					result = ja.getJSONObject(0);
					LLog.e(tag, result.toString());
				}else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * 设置电话会话时间
	 * 
	 * @return 返回是否成功
	 */
	public static boolean setPhoneTime(Context context, String id, String PhoneTime,
			String sessionId) {
		// id is a phone conversation id, posted as phone_conversation_id, not a user id. The time
		// string is posted unchanged as doctor_cfg_time.
		boolean result = false;
		String url = host + "setCallPhoneConversationTimeByDoctor.action";
		HttpPost httpPost = new HttpPost(url);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone_conversation_id", id));
		params.add(new BasicNameValuePair("doctor_cfg_time", PhoneTime));
		params.add(new BasicNameValuePair("sessionid", sessionId));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));

				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
				}else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
			// Returns false because result is still unset, the same as the final return.
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * 设置医生的电话咨询费用
	 * 
	 * @return 返回是否成功
	 */
	public static boolean setPhoneCommentFeeByDoctor(Context context, String userid,
			String PhoneCost, String sessionId) {
		// True only on status 1; PhoneCost is posted unchanged under the same key that register
		// uses for the phone fee.
		boolean result = false;
		String url = host + "setPhoneCommentFeeByDoctor.action";
		HttpPost httpPost = new HttpPost(url);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", userid));
		params.add(new BasicNameValuePair("phone_comment_fee", PhoneCost));
		params.add(new BasicNameValuePair("sessionid", sessionId));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			byte[] data = new byte[entity.getContent().available()];
			entity.getContent().read(data);
			LLog.e(tag, new String(data));
			
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));
				
				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = true;
				}else if(context != null){
					LLog.e(tag, "error code:" + status);
					showTipDialog(context, jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
			// Early return on timeout; result is still false at this point.
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取医生的电话咨询费用
	 * 
	 * @return phone_comment_fee
	 */
	public static String getPhoneCommentFeeByDoctor(Context context, String user_id,
			String sessionId) {
		// Returns phone_comment_fee as the server's string, or null. This is the read side of
		// setPhoneCommentFeeByDoctor.
		String result = null;

		String url = host + "getPhoneCommentFeeByDoctor.action";
		HttpPost httpPost = new HttpPost(url);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", user_id));
		params.add(new BasicNameValuePair("sessionid", sessionId));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = CustomerHttpClient.getHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 服务器有响应
				byte[] buff = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(buff, Charset.forName("UTF-8"));
	
				LLog.e(tag, url+":"+json);
				JSONObject jo = new JSONObject(json);
				int status = jo.getInt("status");
				if(status == 1){
					result = jo.getString("phone_comment_fee");
				}else if(context != null){
					// A server failure is only logged, and only when context is non-null; no tip
					// dialog is shown.
					LLog.e(tag, "error code:" + status +"--"+jo.getString("desc"));
				}				
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if(context != null) context.sendBroadcast(new Intent(MyAction.ACTION_SHOW_NETWORK_TIMEOUT));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
}

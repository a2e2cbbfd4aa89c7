/*
 * Runs as a bound service that listens for JPush broadcasts, turns each custom message's JSON
 * extras into a MsgEntity and routes it by type to an open screen or a status-bar notification.
 * The receiver is built in the constructor, registered in onCreate behind the app's JPush
 * permission and unregistered in onDestroy, so messages are handled only while the service lives.
 * Clients reach the instance through CSBinder to call registUserJpush. The shared alias callback
 * stores the result in MyConfig and the config preferences, and uses the timer field to retry
 * after timeouts.
 */
package com.briveto.jiankang2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.briveto.jiankang.constant.MyAction;
import com.briveto.jiankang.entity.Conversation;
import com.briveto.jiankang.entity.MsgEntity;
import com.briveto.jiankang.entity.MyConfig;
import com.briveto.jiankang.entity.User;
import com.briveto.jiankang.until.LLog;
import com.briveto.jiankang2.activity.ChatActivity;
import com.briveto.jiankang2.activity.MessageActivity;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreService extends Service{
	final String tag="CoreService";
	private CSBinder binder=new CSBinder();
	private BroadcastReceiver receiver;
	JKSH2Application app;
	/**
	 * Pending 30-second alias retry, or null when none is scheduled; it is replaced on each
	 * timeout and cleared on success and in onDestroy.
	 */
	Timer timer;
	public class CSBinder extends Binder{
		public CoreService  GetService(){
			return CoreService.this;
		}
	}
	public CoreService(){
		receiver=new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				String action=intent.getAction();
				Bundle bundle=intent.getExtras();
				// Custom messages carry their text in EXTRA_MESSAGE and their metadata as a JSON
				// string in EXTRA_EXTRA. A missing field or a non-numeric msg_src_type throws
				// JSONException, which drops the message before any broadcast is sent.
				if(JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action))//收到了新消息
				{
					// 自定义消息不会展示在通知栏，完全要开发者写代码去处理
					LLog.d(tag, "接受到推送下来的自定义消息" + bundle.getString(JPushInterface.EXTRA_EXTRA));
					try {
						JSONObject json=new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
						LLog.e(tag, "json:"+json.toString());
						MsgEntity msg=new MsgEntity();
						msg.setMsg(bundle.getString(JPushInterface.EXTRA_MESSAGE));
						msg.setTime(json.getString("msg_time"));
						msg.setId(json.getString("message_id"));
						msg.setToId(json.getString("to_user_id"));
						msg.setFromId(json.getString("from_user_id"));
						msg.setType(json.getInt("msg_src_type"));
						// Only chat messages (type 1) carry conversation_id, which distributeMsg
						// later puts into the chat intent.
						if(msg.getType()==1)
						msg.setConversationId(json.getString("conversation_id"));
						// GOT_NEW_MSG goes out for every parsed message before routing; chat
						// messages also get MSG_CHAT_MSG inside distributeMsg.
						sendBroadcast(new Intent(MyAction.GOT_NEW_MSG));//发送广播
						distributeMsg(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else if(JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action))//收到了新通知（消息）
				{
					LLog.d(tag, "接受到推送下来的通知");
					//不做处理
				}
				else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action))//点击打开了通知
				{
					LLog.d(tag, "用户点击打开了通知");
					// The notification JPush showed opens MessageActivity; the bundle's contents
					// are not used.
					openNotification(context, bundle);
				} 
			}};
	}
	private void openNotification(Context context, Bundle bundle){
		Intent intent=new Intent(context, MessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		context.startActivity(intent);
	}
	/**
	 * Does nothing unless MyConfig.isAllowSysPush is set. Every call reuses notification id 1 and
	 * request code 1000 with FLAG_UPDATE_CURRENT, so a newer message replaces the previous
	 * notification and its intent instead of stacking.
	 */
	private void ShowNotification(Context context,String titel,String content){
		if(MyConfig.isAllowSysPush){
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
			builder.setContentTitle(titel)
				.setContentText(content)
				.setTicker(titel)		//第一次出现时显示的通知栏的通知
				.setAutoCancel(true)	//点击后消失
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_ALL)
				.setOngoing(false)
				.setSmallIcon(R.drawable.ic_launcher);
			Intent intent=new Intent();
			// The component name is built from the package name, so it resolves only while
			// MessageActivity stays in the .activity subpackage.
			intent.setComponent(new ComponentName(context.getPackageName(), getPackageName()+".activity.MessageActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
			nm.notify(1,builder.build());
		}
	}
	/**
	 * 显示聊天通知
	 * @param context
	 * @param msg
	 * @param intent 预定义好的响应意图
	 */
	public void ShowChatNotification(Context context,MsgEntity msg,Intent intent){
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
		builder.setContentTitle(msg.getMsg())
			.setContentText(msg.getMsg())
			.setTicker(msg.getMsg())		//第一次出现时显示的通知栏的通知	
			.setAutoCancel(true)	//点击后消失
			.setWhen(System.currentTimeMillis())
			.setDefaults(Notification.DEFAULT_ALL)
			.setOngoing(false)
			.setSmallIcon(R.drawable.ic_launcher);
		// The sender id serves as both request code and notification id, so each sender keeps one
		// notification that their next message replaces. For example, two messages from user 15
		// leave one notification, while messages from users 15 and 16 leave two. A non-integer
		// from_user_id throws NumberFormatException here.
		int fromID = Integer.valueOf(msg.getFromId());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, fromID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		nm.notify(fromID,builder.build());
	}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		LLog.e(tag, "onCreate~~~");
		// The receiver and the alias callback reach the shared preferences, activity list and
		// flags through this field; it stays null until this line runs.
		app=(JKSH2Application)getApplication();
		IntentFilter intentFilter = new IntentFilter();  
		intentFilter.addAction(JPushInterface.ACTION_MESSAGE_RECEIVED);
		intentFilter.addAction(JPushInterface.ACTION_REGISTRATION_ID);
		intentFilter.addAction(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
		intentFilter.addAction(JPushInterface.ACTION_NOTIFICATION_OPENED);
		// With the category and permission, delivery is limited to broadcasts for this package
		// from holders of the app's JPush permission. ACTION_REGISTRATION_ID matches no branch in
		// the receiver, so it has no effect.
		intentFilter.addCategory("com.briveto.jiankang2");
		registerReceiver(receiver, intentFilter, Manifest.permission.JPUSH_MESSAGE, null);		
	}
	// 设置 JPush 别名的结果回调，超时则 30s 后重试
	private final TagAliasCallback  JpushTagAliasCallback=new TagAliasCallback() {
		
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
            switch (code) {
            case 0:
                logs = "Set tag and alias success";
                LLog.i("jpush", logs+alias);
                // A success also cancels any pending retry, so a late retry cannot overwrite the
                // stored result.
                if(timer!=null){
                	timer.cancel();
                	timer.purge();
                	timer=null;
                }
                // An empty alias stores false, so the in-memory MyConfig flag and the persisted
                // is_reg_user_jpush key agree after each success.
                if(alias.length()>0){
                	MyConfig.isRegUserJpush=true;
                	SharedPreferences.Editor editor=app.Config.edit();
                	editor.putBoolean("is_reg_user_jpush", true);
                	editor.commit();
                }else{
                	MyConfig.isRegUserJpush=false;
                	SharedPreferences.Editor editor=app.Config.edit();
                	editor.putBoolean("is_reg_user_jpush", false);
                	editor.commit();
                }
                break;
                
            case 6002:
                logs = "Failed to set alias and tags due to timeout. Try again after 30s.";
                LLog.i("jpush", logs);
                // The previous retry's timer is stopped, so its thread does not stay alive.
                if(timer!=null){
                	timer.cancel();
                }
                // The retry passes the same alias, tags and callback, so a retry that times out
                // schedules another one every 30 s until a non-timeout code arrives.
                timer=new Timer();
                timer.schedule(new TimerTask() {	//30s 后重新设置别名
					public void run() {
						JPushInterface.setAliasAndTags(getApplicationContext(), alias
								, tags, JpushTagAliasCallback);
					}
                }, 30000);
                break;
            
            default:
                logs = "Failed with errorCode = " + code;
                LLog.e("jpush", logs);
            }
		}
	};
	public void registUserJpush(final String alias){
		LLog.e(tag, "registUserJpush ~~~"+alias);
		// The result arrives asynchronously in JpushTagAliasCallback, which persists it and
		// handles retries.
		JPushInterface.setAlias(getApplicationContext(), alias, JpushTagAliasCallback);
	}
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
		// Stops any pending retry so the callback does not fire after the service is gone.
		if(timer!=null){
    		timer.cancel();
    		timer.purge();
    		timer=null;
    	}
	}
	/**
	 * 将消息分发到不同的界面：
	 * 	聊天消息：发送广播；若与发送者的聊天界面处于状态 2 则不再通知，处于状态 3 则关闭该界面，否则发送聊天通知
	 * 	其他消息：若消息界面已开启则不处理，否则标记有新消息并发送通知
	 */
	private void distributeMsg(MsgEntity msg)
	{
		if(msg.getType()==1){
			sendBroadcast(new Intent(MyAction.MSG_CHAT_MSG));//发送广播,交由Activity处理
			// When the first matching status-3 chat is found, break only ends the scan, so the
			// notification below is still posted; return at status 2 skips it.
			for(int i=0;i<app.actList.size();i++){
				Activity act=app.actList.get(i);
				if(act instanceof ChatActivity){	//若该界面为聊天界面
					if(((ChatActivity) act).getLifeStatus()==3
							&&((ChatActivity) act).getToId().equals(msg.getFromId())){
						((ChatActivity) act).finish();
						break;
					}else if(((ChatActivity) act).getLifeStatus()==2
							&&((ChatActivity) act).getToId().equals(msg.getFromId())){
						return;
					}
				}
			}
			//发送聊天通知
			Intent intent=new Intent();
			intent.setClass(getApplicationContext(), ChatActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			// The extras use the keys "Conversation_id" and "User", the latter holding a User with
			// only the sender id set. NEW_TASK together with MULTIPLE_TASK starts a separate task
			// each time.
			intent.putExtra(Conversation.class.getSimpleName()+"_id", msg.getConversationId());
			User u=new User();
			u.setId(msg.getFromId());
			intent.putExtra(User.class.getSimpleName(), u);
			ShowChatNotification(getApplicationContext(), msg, intent);
		}else if(msg.getType()==2){
			// Types 2, 3 and 4 follow the same path; any other type value is dropped without a
			// notification.
			for(int i=0;i<app.actList.size();i++){
				Activity act=app.actList.get(i);
				if(act instanceof MessageActivity){
					return;
				}
			}
			app.haveNewMessage=true;
			ShowNotification(getApplicationContext(), msg.getMsg(), msg.getMsg());
		}else if(msg.getType()==3){
			
			for(int i=0;i<app.actList.size();i++){
				Activity act=app.actList.get(i);
				if(act instanceof MessageActivity){
					return;
				}
			}
			// haveNewMessage is raised even when isAllowSysPush blocks the notification, because
			// that check happens inside ShowNotification.
			app.haveNewMessage=true;
			ShowNotification(getApplicationContext(), msg.getMsg(), msg.getMsg());
		}else if(msg.getType()==4){
			for(int i=0;i<app.actList.size();i++){
				Activity act=app.actList.get(i);
				if(act instanceof MessageActivity){
					return;
				}
			}
			app.haveNewMessage=true;
			ShowNotification(getApplicationContext(), msg.getMsg(), msg.getMsg());
			
		}
	}
}

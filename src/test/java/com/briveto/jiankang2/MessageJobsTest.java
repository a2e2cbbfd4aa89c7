package com.briveto.jiankang2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.briveto.jiankang.entity.MyConfig;
import com.briveto.jiankang2.activity.ChatActivity;
import com.briveto.jiankang2.activity.LoginActivity;
import com.briveto.jiankang2.activity.MainActivity;
import com.briveto.jiankang2.activity.MessageActivity;
import com.briveto.jiankang2.activity.NewsDetailActivity;
import com.briveto.jiankang2.activity.NotificationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Messages and pushes into CoreService. The test plays only the JPush service. */
public class MessageJobsTest extends JobTest {

	/** The JPush service's part: a broadcast in the form CoreService registers for. */
	private void jpush(String action, String message, String extra) {
		Intent i = new Intent(action).addCategory(host.app.getPackageName());
		if (message != null) {
			i.putExtra(JPushInterface.EXTRA_MESSAGE, message).putExtra(JPushInterface.EXTRA_EXTRA, extra);
		}
		// The JPush service runs in the app's package, which holds JPUSH_MESSAGE by its manifest's
		// uses-permission (Robolectric's package manager grants it too), and sends to holders of it.
		host.app.sendBroadcast(i, Manifest.permission.JPUSH_MESSAGE);
		host.settle();
	}

	private void push(int type, String from, String conv, String text) {
		jpush(JPushInterface.ACTION_MESSAGE_RECEIVED, text, "{\"msg_time\":\"2024-05-22 09:00:00\","
				+ "\"message_id\":\"5999\",\"to_user_id\":\"1001\",\"from_user_id\":\"" + from
				+ "\",\"msg_src_type\":" + type + (conv == null ? "" : ",\"conversation_id\":\"" + conv + "\"") + "}");
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private SharedPreferences config() {
		return host.app.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	private boolean redDot() {
		return host.view(R.id.msg_point).getVisibility() == View.VISIBLE;
	}

	/** The system's part: the user taps a posted notification. */
	private void send(Notification n) {
		try {
			n.contentIntent.send();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		host.settle();
	}

	private int broadcasts(String action) {
		int n = 0;
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			n += action.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void readMessages() {
		login("13800000001");
		push(4, "0", null, "平台将于6月1日起开通夜间电话咨询");
		assertTrue(redDot());

		host.click(R.id.home_msg).top(MessageActivity.class);
		assertEquals(4, ((ListView) host.view(R.id.msg_lv)).getCount());
		assertEquals("平台将于6月1日起开通夜间电话咨询 | 2024-05-21 11:45 |", host.item(R.id.msg_lv, 0));
		assertEquals("您的投诉已有回复 | 2024-05-21 10:30 |", host.item(R.id.msg_lv, 1));
		assertEquals("张先生申请您成为他的家庭医生 | 2024-05-21 09:15 |", host.item(R.id.msg_lv, 2));
		assertEquals("小明妈妈：今天早上体温正常了，咳嗽还有一点，需要吃止咳药吗？ | 2024-05-21 08:02 |",
				host.item(R.id.msg_lv, 3));

		host.clickItem(R.id.msg_lv, 3).top(ChatActivity.class);
		assertTrue(host.screen().contains("今天早上体温正常了，咳嗽还有一点"));
		host.back().top(MessageActivity.class);

		host.clickItem(R.id.msg_lv, 2);
		assertEquals("张先生申请您成为他的家庭医生", host.text(R.id.tip_msg));
		host.click(R.id.ok_btn);

		host.clickItem(R.id.msg_lv, 1).top(NotificationActivity.class);
		String shown = host.screen();
		assertTrue(shown, shown.contains("上周有一笔图文咨询费用一直没有结算。 | 2024-05-19 16:40:00"));
		assertTrue(shown, shown.contains("您好，该笔费用已在本周结算，请在收入记录中查看。感谢您的反馈！ | 2024-05-21 10:30:00"));
		host.back();

		host.clickItem(R.id.msg_lv, 0).top(NewsDetailActivity.class);
		assertTrue(host.screen().contains("平台将于6月1日起开通夜间电话咨询"));
		WebView web = (WebView) ((android.view.ViewGroup) host.view(R.id.web_view_container)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("夜间（20:00-23:00）电话咨询服务"));
		host.back().back().top(MainActivity.class);
		assertFalse(redDot());

		// every record opened above is read on the stand-in
		ShadowToast.reset();
		host.click(R.id.home_msg).top(MessageActivity.class);
		assertEquals(0, ((ListView) host.view(R.id.msg_lv)).getCount());
		assertEquals("未有消息", host.toast());
	}

	@Test
	public void receivePushes() {
		login("13800000001");
		push(1, "2001", "3001", "小明妈妈：还是有点咳嗽");
		assertEquals(1, broadcasts("com.briveto.jiankang2.GOT_NEW_MSG"));
		assertEquals(1, broadcasts("com.briveto.jiankang2.MSG_CHAT_MSG"));
		push(1, "2001", "3001", "小明妈妈：晚上要吃药吗？");
		push(1, "2002", "3002", "李女士：血压降下来了");
		assertEquals(2, notifications().size());
		Notification n = notifications().getNotification(2001);
		assertEquals("小明妈妈：晚上要吃药吗？", shadowOf(n).getContentTitle().toString());

		// tapping it opens the chat of consultation 3001; pushes from that patient then post nothing
		send(n);
		host.top(ChatActivity.class);
		assertTrue(host.screen().contains("今天早上体温正常了，咳嗽还有一点"));
		((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		push(1, "2001", "3001", "小明妈妈：好的");
		assertEquals(0, notifications().size());

		// an opened JPush notification opens the messages; the chat below is paused
		jpush(JPushInterface.ACTION_NOTIFICATION_OPENED, null, null);
		Intent opened = host.top(MessageActivity.class).getIntent();
		push(3, "0", null, "您的投诉已有回复");
		assertEquals(0, notifications().size());
		// that patient's paused chat is finished, and the notification is posted all the same
		push(1, "2001", "3001", "小明妈妈：谢谢");
		assertEquals(1, notifications().size());
		assertEquals(2, host.stack.size());
		host.back().top(MainActivity.class);
		assertFalse(redDot());

		push(2, "2003", null, "张先生申请您成为他的家庭医生");
		assertTrue(redDot());
		Notification sys = notifications().getNotification(1);
		assertEquals("张先生申请您成为他的家庭医生", shadowOf(sys).getContentTitle().toString());
		// tapping it opens the messages the same way the opened JPush notification did
		send(sys);
		assertEquals(opened.getFlags(), host.top(MessageActivity.class).getIntent().getFlags());
	}

	@Test
	public void systemPushSwitchBadMessagesAndAlias() {
		login("13800000001");
		assertTrue(config().getBoolean("is_reg_user_jpush", false));
		assertTrue(MyConfig.isRegUserJpush);

		// a message whose JSON lacks a field is dropped: no broadcast, no dot, no notification
		jpush(JPushInterface.ACTION_MESSAGE_RECEIVED, "张先生", "{\"msg_time\":\"2024-05-22 09:00:00\","
				+ "\"message_id\":\"7002\",\"to_user_id\":\"1001\",\"msg_src_type\":2}");
		push(1, "2001", null, "小明妈妈：在吗");
		assertEquals(0, broadcasts("com.briveto.jiankang2.GOT_NEW_MSG"));
		assertFalse(redDot());
		assertEquals(0, notifications().size());

		// with system push switched off in the personal center, the dot but no notification
		host.click(R.id.persional_center).click(R.id.auto_push_btn);
		assertFalse(config().getBoolean("allow_Sys_Push", true));
		push(4, "0", null, "平台将于6月1日起开通夜间电话咨询");
		assertTrue(redDot());
		assertEquals(0, notifications().size());

		// logging out unbinds the alias: the result for "" stores false
		host.click(R.id.login_out).top(LoginActivity.class);
		assertTrue(config().contains("is_reg_user_jpush"));
		assertFalse(config().getBoolean("is_reg_user_jpush", true));
		assertFalse(MyConfig.isRegUserJpush);
	}
}

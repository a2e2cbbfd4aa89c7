/*
 * Covers the consultation lists, the chat screen, the rating view, the large-picture screen and
 * the phone-appointment screen, driven through Host against the backend. Helpers reach the backend
 * directly: post sends a form as another party would, newest reads the latest message of
 * conversation 3001 with the app's current session, and push imitates the push service's broadcast
 * so the app fetches a posted message. Gestures are built from MotionEvents, and the main looper
 * is idled or the host settled so layout, delayed handlers and image loading finish before a
 * check. Rows are compared as the texts Host.texts joins with " | ".
 */
package com.briveto.jiankang2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.ChatContentListview;
import com.briveto.jiankang2.activity.ChatActivity;
import com.briveto.jiankang2.activity.CustomEvaluationActivity;
import com.briveto.jiankang2.activity.LargeImageActivity;
import com.briveto.jiankang2.activity.MainActivity;
import com.briveto.jiankang2.activity.SetPhoneTimeActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

public class ConsultationJobsTest extends JobTest {

	@Test
	public void listsShowTextAndPhoneConsultations() {
		// The text list holds three seeded consultations; switching to the phone tab hides it and
		// shows the phone list.
		login("13800000001").top(MainActivity.class);
		assertEquals("小明妈妈 | 2024-05-20 09:12 | 进行中 |", host.item(R.id.patient_lv, 0));
		assertEquals("李女士 | 2024-05-18 20:03 | 已结束 |", host.item(R.id.patient_lv, 1));
		assertEquals(3, list(R.id.patient_lv).getCount());

		host.click(R.id.phone_ask);
		assertEquals(View.GONE, host.view(R.id.patient_lv).getVisibility());
		assertTrue(host.item(R.id.dinahua_lv, 0).contains("P202405210001 | 进行中 | 张先生"));
		assertTrue(host.item(R.id.dinahua_lv, 0).endsWith("剩余时长： | 15分钟 |"));
		// Only a rated phone consultation shows its comment and stars; row 2 must light 5 and 3
		// stars, and the running row 0 hides the star block.
		View rated = row(R.id.dinahua_lv, 2);
		assertTrue(Host.texts(rated).contains("P202405180002 | 已结束 | 王大爷 | 提问时间： | 24-05-18 20:11 | 预约时间： | "
				+ "2024-05-19 14:00:00 | 通话开始： | 2024-05-19 14:02:10 | 剩余时长： | 0分钟"));
		assertTrue(Host.texts(rated).endsWith("电话里讲得很详细，老人家听明白了。 |"));
		// seed stars 5 and 3
		assertEquals(5, lit(rated, R.id.evaluation_attitude));
		assertEquals(3, lit(rated, R.id.evaluation_quality));
		assertEquals(View.GONE, row(R.id.dinahua_lv, 0).findViewById(R.id.comment_stars_ll).getVisibility());
	}

	@Test
	public void chatWithPatient() throws Exception {
		openChat();
		assertEquals("小明妈妈 |", Host.texts(host.view(R.id.center_area)));
		// The first load shows 15 messages; a second row without a time shows a message sent
		// shortly after the one above gets no time line.
		assertEquals(15, chatList().getCount());
		assertEquals("2024-05-20 09:22:30 | 小明妈妈 | 有一点咳嗽，没有呕吐。嗓子有点红，我拍了照片。 |", chatRow(0));
		assertEquals("小明妈妈 |", chatRow(1)); // a picture 28 s later: no time
		assertEquals("2024-05-20 09:30:02 | 陈明 | 从照片看咽部有些充血，可能是上呼吸道感染。 |", chatRow(2));
		assertTrue(chatRow(14).endsWith("今天早上体温正常了，咳嗽还有一点，需要吃止咳药吗？ |"));

		// A pull from the top loads the three older messages, putting the earliest first.
		chatList().setSelection(0);
		pull(300);
		assertEquals(18, chatList().getCount());
		assertEquals("2024-05-20 09:12:05 | 小明妈妈 | 陈医生您好，我家孩子三岁，昨晚开始发烧。 |", chatRow(0));

		// An empty send is refused with a toast; a typed one is added as row 18 and must be the
		// backend's newest message.
		host.click(R.id.chat_send_btn);
		assertEquals("请输入聊天内容.", host.toast());
		host.type(R.id.chat_content, "可以先观察，多喝温水。").click(R.id.chat_send_btn);
		assertTrue(chatRow(18).endsWith("陈明 | 可以先观察，多喝温水。 |"));
		assertEquals("可以先观察，多喝温水。", newest().getString("content"));

		host.click(R.id.chat_more_btn);
		assertEquals(View.VISIBLE, host.view(R.id.more_fun_ll).getVisibility());
		host.click(R.id.album);
		assertEquals(Intent.ACTION_PICK, host.external.get(0).intent.getAction());
		File pic = picture();
		host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		// A picked picture is sent as type 2 with an uploaded file URL; the uploaded bytes
		// differing from the picked file show the compressed copy went up, and the thumbnail must
		// come from the loader's cache for that URL.
		JSONObject sent = newest();
		assertEquals(2, sent.getInt("type"));
		assertTrue(sent.getString("content").startsWith(NetInterface.host + "files/up"));
		byte[] up = new URL(sent.getString("content")).openStream().readAllBytes();
		assertFalse(Arrays.equals(Files.readAllBytes(pic.toPath()), up)); // the compressed copy went up
		assertEquals(20, chatList().getCount());
		ImageView thumb = (ImageView) chatView(19).findViewById(R.id.chat_msg_content_iv);
		waitForImage(thumb, sent.getString("content").replace("$xxx$", "$xxx$025_025"));

		// The patient's reply goes in through post, and push makes the app fetch it into row 20 by
		// its message id.
		String id = post("sendMessageForChart.action", "conversation_id", "3001", "content_type", "1",
				"from_user_id", "2001", "to_user_id", "1001", "msg_content", "好的，谢谢医生！").getString("message_id");
		push(id);
		assertEquals(21, chatList().getCount());
		assertTrue(chatRow(20).endsWith("小明妈妈 | 好的，谢谢医生！ |"));

		// Closing from the chat ends the consultation, as the list row shows afterwards.
		host.click(R.id.right_area).top(MainActivity.class);
		assertEquals("小明妈妈 | 2024-05-20 09:12 | 已结束 |", host.item(R.id.patient_lv, 0));
	}

	@Test
	public void finishedConsultationShowsHistoryAndRating() {
		// A finished consultation opens the rating screen with its seven messages, the comment and
		// the seeded 5 and 4 stars; an unrated one shows a toast and hides the stars.
		login("13800000001").clickItem(R.id.patient_lv, 1).top(CustomEvaluationActivity.class);
		assertEquals("李女士 |", Host.texts(host.view(R.id.center_area)));
		assertEquals(7, list(R.id.chat_lv).getCount());
		assertTrue(host.item(R.id.chat_lv, 0).endsWith("李女士 | 陈医生，我最近血压经常在150/95左右，头有点晕。 |"));
		assertTrue(host.item(R.id.chat_lv, 6).endsWith("李女士 | 好的，谢谢陈医生！ |"));
		View stars = host.view(R.id.comment_stars_ll);
		assertEquals(View.VISIBLE, stars.getVisibility());
		assertEquals("陈医生非常耐心，讲解很清楚，谢谢！", host.text(R.id.comment_tv));
		assertEquals(5, lit(stars, R.id.evaluation_attitude)); // seed 5
		assertEquals(4, lit(stars, R.id.evaluation_quality)); // seed 4

		host.back().clickItem(R.id.patient_lv, 2).top(CustomEvaluationActivity.class);
		assertEquals("用户还未评价。", host.toast());
		assertEquals(View.GONE, host.view(R.id.comment_stars_ll).getVisibility());
		assertEquals(2, list(R.id.chat_lv).getCount());
	}

	@Test
	public void largePictureLoadsAndClosesOnTap() throws Exception {
		openChat();
		// Tapping the picture in row 1 opens LargeImageActivity with that picture's URL in the
		// image extra; the progress bar going away marks the load as done.
		chatView(1).findViewById(R.id.chat_msg_content_iv).performClick();
		host.settle().top(LargeImageActivity.class);
		assertEquals(NetInterface.host + "files/chat5005$xxx$.png", host.top().getIntent().getStringExtra("image"));
		waitFor(() -> host.view(R.id.load_image_progressBar).getVisibility() == View.GONE);
		ImageView pv = (ImageView) host.view(R.id.zoom_view);
		assertTrue(pv.getDrawable() instanceof BitmapDrawable);
		long t = SystemClock.uptimeMillis();
		// A short down-up tap at one point; idling the looper for 500 ms lets delayed tap handling
		// run, after which the chat must be back on top.
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		host.settle().top(ChatActivity.class);
	}

	@Test
	public void phoneConsultationTime() {
		login("13800000001").click(R.id.phone_ask).clickItem(R.id.dinahua_lv, 1);
		// A consultation that already has a time opens nothing, so only MainActivity is on the
		// stack.
		assertEquals(1, host.stack.size()); // it has a time: nothing opens
		host.clickItem(R.id.dinahua_lv, 0).top(SetPhoneTimeActivity.class);
		host.click(R.id.date);
		DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 5 is shown as 06.
		dd.updateDate(2024, 5, 1);
		dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle().click(R.id.time);
		TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
		td.updateTime(15, 30);
		td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("2024-06-01", host.text(R.id.date_tv));
		assertEquals("15:30", host.text(R.id.time_tv));
		// Saving returns to the list, where the chosen date and time appear with seconds added.
		host.click(R.id.right_area).top(MainActivity.class);
		assertTrue(host.item(R.id.dinahua_lv, 0).contains("P202405210001 | 进行中 | 张先生 | 提问时间： | 24-05-21 08:30 | 预约时间： | 2024-06-01 15:30:00"));
	}

	@Test
	public void chatPullLoadsOlderPagesOnlyOnAFullPullAtTheTop() {
		openChat();
		// Row 14 selected means the list is not at its top, so a full pull must not load.
		chatList().setSelection(14); // scrolled to the newest rows: not at its top
		pull(300);
		assertEquals(15, chatList().getCount());
		chatList().setSelection(0);
		// A 60-pixel pull stays short of the header's height and loads nothing; a later 300-pixel
		// pull loads the older page, and one more finds nothing older, leaving the count and
		// hiding the refreshing icon.
		pull(60); // less than the header's height
		assertEquals(15, chatList().getCount());
		pull(300);
		assertEquals(18, chatList().getCount());
		pull(300); // nothing older
		assertEquals(18, chatList().getCount());
		assertEquals(View.INVISIBLE, host.view(R.id.refreshing_icon).getVisibility());
		assertTrue(chatRow(0).endsWith("陈医生您好，我家孩子三岁，昨晚开始发烧。 |"));
	}

	@Test
	public void chatPullAfterAFailedFirstLoadLoadsTheFirstPage() {
		login("13800000001").top(MainActivity.class);
		String live = NetInterface.host;
		// Port 1 refuses connections, so the chat's first load fails and the list is empty; once
		// the host is restored, a pull must load the first page rather than an older one.
		NetInterface.host = "http://127.0.0.1:1/doctor/"; // nothing listens: the first load fails
		host.clickItem(R.id.patient_lv, 0).top(ChatActivity.class);
		assertEquals(0, chatList().getCount());
		NetInterface.host = live;
		pull(300);
		assertEquals(15, chatList().getCount());
	}

	@Test
	public void chatCancelledPickAndRefusedSend() throws Exception {
		openChat();
		String before = newest().getString("id");
		// A cancelled pick must send nothing, so the newest id and the row count stay.
		host.click(R.id.chat_more_btn).click(R.id.album).answer(Activity.RESULT_CANCELED, null);
		assertEquals(before, newest().getString("id"));
		assertEquals(15, chatList().getCount());

		// a picked file that is no picture: nothing goes up
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: it decodes to nothing
		File text = File.createTempFile("gallery", ".png");
		Files.write(text.toPath(), "no picture".getBytes("UTF-8"));
		host.click(R.id.album).answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		assertEquals("压缩图片失败,上传原图", host.toast());
		assertEquals(before, newest().getString("id"));

		// the consultation is closed elsewhere: the stand-in refuses the next message
		post("closeCommentSession.action", "conversation_id", "3001", "sessionid", ((JKSH2Application) host.app).user.getSessionId());
		host.type(R.id.chat_content, "还在吗？").click(R.id.chat_send_btn);
		assertTrue(host.screen(), host.screen().contains("dialog: 提示 | 该咨询已结束，不能再发送消息"));
		assertEquals(before, newest().getString("id"));
	}

	@Test
	public void chatMessageSentWhileTheLastIsOnItsWayGoesToo() throws Exception {
		openChat();
		EditText in = (EditText) host.view(R.id.chat_content);
		in.setText("第一条");
		// The second send starts before the first returns; both must end as rows 15 and 16 and as
		// the backend's two newest messages, compared as sets because their order is not fixed.
		host.view(R.id.chat_send_btn).performClick();
		in.setText("第二条");
		host.view(R.id.chat_send_btn).performClick(); // the first send has not come back
		host.settle();
		assertEquals(17, chatList().getCount());
		Set<String> sent = new HashSet<String>(Arrays.asList("第一条", "第二条"));
		assertEquals(sent, Stream.of(chatRow(15), chatRow(16)).map(r -> r.replaceAll(".*陈明 \\| (.*) \\|$", "$1")).collect(Collectors.toSet()));
		JSONArray two = post("getCurConversationAllChartMsgList.action", "user_id", "1001", "conversation_id", "3001",
				"sessionid", ((JKSH2Application) host.app).user.getSessionId(), "pagesize", "2")
				.getJSONObject("infos").getJSONArray("msg_list");
		assertEquals(sent, new HashSet<String>(Arrays.asList(two.getJSONObject(0).getString("content"),
				two.getJSONObject(1).getString("content"))));
	}

	@Test
	public void phoneTimeNeedsDateAndTime() {
		login("13800000001").click(R.id.phone_ask).clickItem(R.id.dinahua_lv, 0).top(SetPhoneTimeActivity.class);
		// Saving without a date, then with a date but no time, each gives its own toast; backing
		// out leaves the appointment empty in the list.
		host.click(R.id.right_area);
		assertEquals("请选择日期", host.toast());
		host.click(R.id.date);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle().click(R.id.right_area);
		assertEquals("请选择时间", host.toast());
		host.click(R.id.left_area).top(MainActivity.class);
		assertTrue(host.item(R.id.dinahua_lv, 0).contains("预约时间： | 通话开始："));
	}

	// ---------------------------------------------------------------- helpers

	private ChatActivity openChat() {
		login("13800000001").clickItem(R.id.patient_lv, 0);
		return host.top(ChatActivity.class);
	}

	private ListView chatList() {
		// ChatContentListview wraps the ListView the chat rows live in.
		return ((ChatContentListview) host.view(R.id.chat_lv)).getListView();
	}

	private View chatView(int position) {
		// Builds a fresh row for the position with no convert view, so it does not need to be on
		// screen.
		return chatList().getAdapter().getView(position, null, chatList());
	}

	private String chatRow(int position) {
		return Host.texts(chatView(position));
	}

	/** The newest message of consultation 3001 on the stand-in. */
	private JSONObject newest() throws Exception {
		// With a page size of 1 the list's only entry is the newest message; each call uses the
		// app's current session id.
		return post("getCurConversationAllChartMsgList.action", "user_id", "1001", "conversation_id", "3001",
				"sessionid", ((JKSH2Application) host.app).user.getSessionId(), "pagesize", "1")
				.getJSONObject("infos").getJSONArray("msg_list").getJSONObject(0);
	}

	/** Lets the host draw a frame (layout after data changes). */
	private void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** A finger pulls the chat list down by dy pixels and lets go. */
	private void pull(int dy) {
		// A frame first, so the list has laid out the rows a load just added before the gesture
		// reads its position.
		frame();
		View v = host.view(R.id.chat_lv);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int i = 1; i <= 5; i++) { // moves down, then holds still before letting go (no fling)
			// For dy 300 the moves reach y 85, 160, 235, 310, 310 (integer division), then the
			// finger lifts at 310; the last move repeats the one before so the list sees no speed
			// at release and treats it as a pull, not a fling.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 100, 10 + dy * Math.min(i, 4) / 4, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
		host.settle();
	}

	/** The JPush service's part: the custom-message broadcast CoreService registers for. */
	private void push(String messageId) throws Exception {
		// The extra names the sender, receiver and conversation 3001, as the app's receiver reads
		// them to fetch the message by its id.
		JSONObject extra = new JSONObject().put("msg_time", "2024-05-21 09:00:00").put("message_id", messageId)
				.put("to_user_id", "1001").put("from_user_id", "2001").put("msg_src_type", 1).put("conversation_id", "3001");
		Intent i = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(host.app.getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, "小明妈妈：好的，谢谢医生！").putExtra(JPushInterface.EXTRA_EXTRA, extra.toString());
		host.app.sendBroadcast(i, Manifest.permission.JPUSH_MESSAGE);
		host.settle();
	}

	/** A picture in the gallery: a PNG the stand-in holds. */
	private File picture() throws Exception {
		// Copies a PNG the backend serves into a temporary file, so the gallery hands back real
		// picture bytes.
		File f = File.createTempFile("gallery", ".png");
		try (InputStream in = new URL(NetInterface.host + "files/chat5023$xxx$.png").openStream();
				OutputStream out = new FileOutputStream(f)) {
			in.transferTo(out);
		}
		return f;
	}

	private void waitFor(java.util.function.BooleanSupplier ok) {
		// Gives up after 15 s of wall time with a "timed out" failure, settling the host between
		// checks.
		long end = System.currentTimeMillis() + 15000;
		while (!ok.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.settle();
		}
	}

	/** The loader decoded uri and shows that bitmap in the view. */
	private void waitForImage(ImageView iv, String uri) {
		// Passes only when the shown bitmap is the very one the loader cached for that URI, not
		// just any bitmap.
		waitFor(() -> iv.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(uri,
				ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) iv.getDrawable()).getBitmap()));
	}

	private ListView list(int id) {
		return (ListView) host.view(id);
	}

	private View row(int listId, int position) {
		ListView lv = list(listId);
		return lv.getAdapter().getView(position, null, lv);
	}

	private int lit(View row, int starsId) {
		LinearLayout stars = (LinearLayout) row.findViewById(starsId);
		// Counts a star as lit when its drawable shares star_01's constant state, so every child
		// must be an ImageView with a drawable.
		Object on = host.app.getResources().getDrawable(R.drawable.star_01).getConstantState();
		int n = 0;
		for (int i = 0; i < stars.getChildCount(); i++) {
			n += ((ImageView) stars.getChildAt(i)).getDrawable().getConstantState() == on ? 1 : 0;
		}
		return n;
	}

	/** Posts a form to the stand-in as another party (the patient's app) would. */
	private static JSONObject post(String path, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		// Takes keys and values in pairs; only values are URL-encoded, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(NetInterface.host + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		// The reply is read as UTF-8 JSON; an error status makes getInputStream throw instead.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}
}

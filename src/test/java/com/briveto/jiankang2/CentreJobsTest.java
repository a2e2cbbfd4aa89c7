/*
 * Drives the personal centre tab and the screens it opens through the inherited Host, logging in
 * as one of two seeded doctors and clicking, typing and answering outside intents as a user would.
 * After each change the tests read the doctor back from the backend with the app's own
 * NetInterface calls (standIn), so a passing check shows the change reached the server and not
 * just the screen. Local effects are checked through toasts, shared preferences, MyConfig statics
 * and posted notifications. The update check reads a static latest version on UmengUpdateAgent, so
 * noUpdate clears it after every test to keep one test's value out of the next.
 */
package com.briveto.jiankang2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.briveto.jiankang.entity.MyConfig;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang2.activity.*;
import com.talvalia.ui.widget.calendar.CalendarItem;
import com.umeng.update.UmengUpdateAgent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The personal centre and the screens it opens, from the centre tab. */
public class CentreJobsTest extends JobTest {
	/**
	 * Two seeded phone numbers; every login in these tests uses the password abc123, and D2 is the
	 * doctor the fee checks refuse as not a network doctor.
	 */
	static final String D1 = "13800000001", D2 = "13800000002";

	/**
	 * Runs after each test, also after a failing one, because the latest version is static and
	 * would otherwise show in the next test's centre.
	 */
	@After
	public void noUpdate() {
		UmengUpdateAgent.setLatestVersion(null);
	}

	/**
	 * Logs in and opens the centre tab, returning the Host so further steps chain.
	 */
	private Host centre(String phone) {
		return login(phone).click(R.id.persional_center);
	}

	/** The doctor as the stand-in holds it, asked with the app's own calls. */
	private static JSONObject standIn(String phone) throws Exception {
		// Logs in afresh with no context and reads the doctor with that new session, so the check
		// does not depend on the app's own session.
		JSONObject me = NetInterface.login(null, phone, "abc123");
		return NetInterface.getDotorInfo(null, me.getString("user_id"), me.getString("sessionid"));
	}

	/**
	 * Throws ClassCastException if the id is not a checkable button.
	 */
	private boolean checked(int id) {
		return ((CompoundButton) host.view(id)).isChecked();
	}

	/** Waits for the image loader to put a w x h picture on the view. */
	private void showsPicture(int id, int w, int h) {
		// Polls at most 50 times, settling the host between polls so the loader's work can reach
		// the main thread; a bitmap of another size, such as the 64x64 seeded head when 40x30 is
		// expected, keeps it polling.
		for (int i = 0; i < 50; i++) {
			Drawable d = ((ImageView) host.view(id)).getDrawable();
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == w
					&& ((BitmapDrawable) d).getBitmap().getHeight() == h) {
				return;
			}
			host.settle();
		}
		// Reached only when no poll saw the wanted size.
		fail("no " + w + "x" + h + " picture on the view");
	}

	@Test
	public void centre() throws Exception {
		// Set before the centre opens, because the version text is read when the screen is built.
		UmengUpdateAgent.setLatestVersion("2.0");
		centre(D1);
		assertEquals("陈明", host.text(R.id.name));
		assertEquals("6", host.text(R.id.num_of_visits));
		showsPicture(R.id.head_show, 64, 64);
		assertEquals("新版本 2.0", host.text(R.id.version_tv));

		// The seeded doctor starts online; one tap must turn work_status to 0 on the backend, and
		// the phone switch does the same for phone_line.
		assertTrue(checked(R.id.online_cb));
		host.click(R.id.online_cb);
		assertEquals("成功", host.toast());
		assertEquals(0, standIn(D1).getInt("work_status"));
		assertTrue(checked(R.id.phone_online_cb));
		host.click(R.id.phone_online_cb);
		assertEquals("成功", host.toast());
		assertEquals(0, standIn(D1).getInt("phone_line"));

		Context app = host.app;
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Turning system push off must change both the MyConfig static and the allow_Sys_Push key
		// in the config preferences; a news push then posts no notification, and turning it back
		// on lets the next push post exactly one.
		assertTrue(host.view(R.id.auto_push_btn).isSelected());
		host.click(R.id.auto_push_btn);
		assertFalse(host.view(R.id.auto_push_btn).isSelected());
		assertFalse(MyConfig.isAllowSysPush);
		assertFalse(app.getSharedPreferences("config", 0).getBoolean("allow_Sys_Push", true));
		newsPush();
		assertEquals(0, shadowOf(nm).size());
		host.click(R.id.auto_push_btn);
		assertTrue(MyConfig.isAllowSysPush);
		assertTrue(app.getSharedPreferences("config", 0).getBoolean("allow_Sys_Push", false));
		newsPush();
		assertEquals(1, shadowOf(nm).size());

		// Clearing the latest version before tapping the update row makes the check report none
		// and the version text change.
		UmengUpdateAgent.setLatestVersion(null);
		host.click(R.id.update_rl);
		assertEquals("没有更新", host.toast());
		assertEquals("最新", host.text(R.id.version_tv));

		// Logging out must leave only the login screen on the stack, empty the personal_info
		// preferences, drop versionName and allow_Sys_Push from config, clear the push
		// registration flag and cancel the notification posted above.
		assertTrue(MyConfig.isRegUserJpush);
		host.click(R.id.login_out);
		host.top(LoginActivity.class);
		assertEquals(1, host.stack.size());
		assertTrue(app.getSharedPreferences("personal_info", 0).getAll().isEmpty());
		assertFalse(app.getSharedPreferences("config", 0).contains("versionName"));
		assertFalse(app.getSharedPreferences("config", 0).contains("allow_Sys_Push"));
		assertFalse(MyConfig.isRegUserJpush);
		assertEquals(0, shadowOf(nm).size());
	}

	/** The JPush client delivers a news push to the app. */
	private void newsPush() {
		// The broadcast carries the app's package as its category and needs the app's push-message
		// permission, so only the app's registered receiver gets it; settle lets it post its
		// notification before the count is read.
		host.app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").addCategory(host.app.getPackageName())
				.putExtra("cn.jpush.android.MESSAGE", "新闻").putExtra("cn.jpush.android.EXTRA",
						"{msg_time:'2024-05-22 10:00:00',message_id:'9001',to_user_id:'1001',from_user_id:'0',msg_src_type:4}"),
				host.app.getPackageName() + ".permission.JPUSH_MESSAGE");
		host.settle();
	}

	@Test
	public void refusedOrFailedCallsUndoTheSwitchOnce() throws Exception {
		centre(D1);
		// The stand-in keeps its sessions in memory: restarted, it no longer knows the app's.
		Backend.stop();
		Backend.start();
		ShadowToast.reset();
		host.click(R.id.online_cb);
		assertTrue(checked(R.id.online_cb));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("失败", host.toast());
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("登录已失效"));

		// With the backend down the call fails outright; the switch must still be undone with a
		// single toast, and a complaint sent then must leave DisputeActivity on top.
		Backend.stop();
		ShadowToast.reset();
		host.click(R.id.phone_online_cb);
		assertTrue(checked(R.id.phone_online_cb));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("失败", host.toast());

		host.click(R.id.complaint_rl).type(R.id.dispute_et, "投诉").click(R.id.right_area);
		assertEquals("失败", host.toast());
		host.top(DisputeActivity.class);
	}

	@Test
	public void switchShowsTheStatusSetElsewhere() throws Exception {
		// The doctor goes offline through NetInterface after login but before the centre opens, so
		// the switch must show that state when the centre is built; tapping it then sets
		// work_status back to 1.
		login(D1);
		JSONObject me = NetInterface.login(null, D1, "abc123");
		NetInterface.doctorOffline(null, me.getString("user_id"), me.getString("sessionid"));
		host.click(R.id.persional_center);
		assertFalse(checked(R.id.online_cb));
		host.click(R.id.online_cb);
		assertEquals(1, standIn(D1).getInt("work_status"));
	}

	@Test
	public void profile() throws Exception {
		centre(D1).click(R.id.personal_info_rl);
		host.top(PersonInfoActivity.class);
		assertEquals("陈明", host.text(R.id.name_tv));
		assertEquals("心血管内科", host.text(R.id.sections_tv));
		assertEquals("30", host.text(R.id.chat_msg_cost));
		assertEquals("chenming@example.com", host.text(R.id.alpay_account));
		host.type(R.id.specialty_et, "心律失常").type(R.id.alpay_account, "cm@pay.example").type(R.id.desc, "副主任医师");

		// The gallery hands back a picture, the crop screen writes its crop where it was told.
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
		// The DCIM folder need not exist under the test's external storage, and ImageIO.write
		// would fail without it.
		picked.getParentFile().mkdirs();
		// A 40x30 picture, so showsPicture can tell it apart from the seeded 64x64 head.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picked);
		host.click(R.id.head_show).click(R.id.photo_pop_album);
		// host.external records intents sent to other apps; after the pick is answered, the first
		// record is the crop request, which must name the picked file.
		assertEquals(Intent.ACTION_PICK, host.external.get(0).intent.getAction());
		host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = host.external.get(0).intent;
		assertEquals(Uri.fromFile(picked), crop.getData());
		// Plays the crop app: writing the file to the EXTRA_OUTPUT path the app chose is what the
		// app reads back on the OK result.
		Files.copy(picked.toPath(), new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath());
		host.answer(Activity.RESULT_OK, new Intent());
		assertEquals("成功", host.toast());
		showsPicture(R.id.head_show, 40, 30);
		host.click(R.id.right_area);
		assertEquals("修改成功", host.toast());
		JSONObject d = standIn(D1);
		assertEquals("心律失常", d.getString("doctor_subject"));
		assertEquals("cm@pay.example", d.getString("ali_pay_card"));
		assertEquals("副主任医师", d.getString("doctor_desc"));

		// Back on the centre after a new login, the saved values and picture come from the stand-in.
		host.back().click(R.id.login_out).type(R.id.login_user, D1).type(R.id.login_pwd, "abc123")
				.click(R.id.login_login_btn).click(R.id.persional_center);
		showsPicture(R.id.head_show, 40, 30);
		host.click(R.id.personal_info_rl);
		assertEquals("心律失常", host.text(R.id.specialty_et));
		assertEquals("cm@pay.example", host.text(R.id.alpay_account));
		assertEquals("副主任医师", host.text(R.id.desc));
		showsPicture(R.id.head_show, 40, 30);
	}

	@Test
	public void emptyProfileFieldsEachGetTheirToastAndNothingIsSent() throws Exception {
		centre(D1).click(R.id.personal_info_rl);
		// The fields are checked in order and the first empty one stops the save, so each step
		// fills the field before it to reach the next check.
		host.type(R.id.specialty_et, "").click(R.id.right_area);
		assertEquals("请填写专长", host.toast());
		host.type(R.id.specialty_et, "x").type(R.id.alpay_account, "").click(R.id.right_area);
		assertEquals("请填写支付宝账号", host.toast());
		host.type(R.id.alpay_account, "y").type(R.id.desc, "").click(R.id.right_area);
		assertEquals("请填写简介", host.toast());
		// The pay account still holding the seeded value shows no save went through.
		assertEquals("chenming@example.com", standIn(D1).getString("ali_pay_card"));
	}

	@Test
	public void textFeeAndOneYuanClinic() throws Exception {
		centre(D1).click(R.id.personal_info_rl).click(R.id.ask_cost_rl);
		host.top(ChangeMsgCostActivity.class);
		assertEquals("30", host.text(R.id.cost_et));
		// The new text fee comes back to the profile screen without a save there.
		host.type(R.id.cost_et, "45").click(R.id.ok_btn);
		host.top(PersonInfoActivity.class);
		assertEquals("45", host.text(R.id.chat_msg_cost));

		host.click(R.id.ask_cost_rl);
		assertEquals("加入“1元义诊”", host.text(R.id.one_yuan_btn));
		// Joining sets the shown fee to 1 and join_one_coin to 1; leaving restores the 45 set
		// before, so the app keeps the earlier fee, and the button label flips each time.
		host.click(R.id.one_yuan_btn);
		assertEquals("1", host.text(R.id.chat_msg_cost));
		assertEquals(1, standIn(D1).getInt("join_one_coin"));
		host.click(R.id.ask_cost_rl);
		assertEquals("退出“1元义诊”", host.text(R.id.one_yuan_btn));
		host.click(R.id.one_yuan_btn);
		assertEquals("45", host.text(R.id.chat_msg_cost));
		assertEquals(0, standIn(D1).getInt("join_one_coin"));
		host.click(R.id.ask_cost_rl);
		assertEquals("加入“1元义诊”", host.text(R.id.one_yuan_btn));
	}

	@Test
	public void feesAreRefusedEmptyAndOnlyNetworkDoctorsSetThem() throws Exception {
		centre(D1).click(R.id.personal_info_rl).click(R.id.ask_cost_rl);
		// An empty fee is refused on the fee screen, which stays open, and the backend keeps 30.
		host.type(R.id.cost_et, "").click(R.id.ok_btn);
		assertEquals("请填入咨询费用", host.toast());
		host.top(ChangeMsgCostActivity.class);
		assertEquals("30", standIn(D1).getString("comment_fee"));

		host.back().back().click(R.id.login_out).type(R.id.login_user, D2).type(R.id.login_pwd, "abc123")
				.click(R.id.login_login_btn).click(R.id.persional_center).click(R.id.personal_info_rl);
		// For D2 the phone fee row only shows a refusal toast, and the text fee screen hides the
		// input and OK button, leaving only the one-yuan button.
		host.click(R.id.phone_ask_cost_rl);
		assertEquals("您不是网络医生,不能自助设置电话咨询费用", host.toast());
		host.click(R.id.ask_cost_rl);
		assertEquals(View.GONE, host.view(R.id.cost_et).getVisibility());
		assertEquals(View.GONE, host.view(R.id.ok_btn).getVisibility());
		assertEquals(View.VISIBLE, host.view(R.id.one_yuan_btn).getVisibility());
	}

	@Test
	public void phoneFee() throws Exception {
		centre(D1).click(R.id.personal_info_rl).click(R.id.phone_ask_cost_rl);
		host.top(ChangePhoneCostActivity.class);
		host.type(R.id.cost_et, "60").click(R.id.ok_btn);
		host.top(PersonInfoActivity.class);
		assertEquals("60", host.text(R.id.phone_ask_cost));
		assertEquals("60", standIn(D1).getString("phone_comment_fee"));
	}

	/** Taps day n of the month the calendar shows. */
	private void tapDay(int n) {
		// Scans the adapter's items and taps the first one in the shown month, skipping days of
		// neighbouring months that share the number; if none matches, nothing is tapped and no
		// error is raised.
		ViewGroup grid = (ViewGroup) host.view(R.id.widget_common_calendar_gv);
		android.widget.Adapter a = ((android.widget.AdapterView<?>) grid).getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			CalendarItem c = (CalendarItem) a.getItem(i);
			if (c.monthPos == CalendarItem.MONTH_CURRENT && c.calendar.get(Calendar.DAY_OF_MONTH) == n) {
				host.clickItem(R.id.widget_common_calendar_gv, i);
				return;
			}
		}
	}

	/** Ticks the Modify screen's hours exactly as given. */
	private void tick(int... hours) {
		ViewGroup ll = (ViewGroup) host.view(R.id.visit_hour_ll);
		// The checkbox for hour h sits in child 2*h of the hours layout; performClick is used only
		// where the state differs so the app's listeners see each change.
		for (int h = 0; h < 24; h++) {
			CompoundButton cb = (CompoundButton) ll.getChildAt(2 * h).findViewById(R.id.hours_cb);
			boolean want = false;
			for (int x : hours) {
				want |= x == h;
			}
			if (cb.isChecked() != want) {
				cb.performClick();
			}
		}
	}

	@Test
	public void visitHours() {
		centre(D1).click(R.id.visits_time_rl);
		// The seeded hours, shown for any day without its own setting.
		String all = "08:00至11:00、14:00至17:00";
		assertEquals(all, host.text(R.id.diagnosis_time_tv));
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		// Right twice then left once must leave the next month; Calendar.MONTH counts from zero,
		// hence the +1, and in December the expected text rolls to January of the next year.
		host.click(R.id.widget_common_calendar_view_right).click(R.id.widget_common_calendar_view_right)
				.click(R.id.widget_common_calendar_view_left);
		assertEquals(next.get(Calendar.YEAR) + "-" + (next.get(Calendar.MONTH) + 1),
				host.text(R.id.widget_common_calendar_view_date));
		tapDay(15);
		assertEquals(all, host.text(R.id.diagnosis_time_tv));

		host.click(R.id.modity);
		// Hour 16 starts ticked because it lies in the seeded 14:00 to 17:00 span.
		assertTrue(((CompoundButton) ((ViewGroup) host.view(R.id.visit_hour_ll)).getChildAt(2 * 16)
				.findViewById(R.id.hours_cb)).isChecked());
		// Each ticked hour h stands for h:00 to h+1:00 and adjacent hours merge, so 8, 9, 10 and
		// 14 show as 08:00 to 11:00 and 14:00 to 15:00; the one-date box limits the save to day
		// 15, and day 16 still shows the seeded hours.
		tick(8, 9, 10, 14);
		host.click(R.id.one_date_cb).click(R.id.right_area);
		host.top(VisitsTimeActivity.class);
		assertEquals("08:00至11:00、14:00至15:00", host.text(R.id.diagnosis_time_tv));

		tapDay(16);
		assertEquals(all, host.text(R.id.diagnosis_time_tv));
		host.click(R.id.modity);
		// Unticking every hour and saving without the one-date box empties day 16 and day 17 too,
		// while day 15 keeps its own hours.
		tick();
		host.click(R.id.right_area);
		assertEquals("暂无", host.text(R.id.diagnosis_time_tv));
		tapDay(15);
		assertEquals("08:00至11:00、14:00至15:00", host.text(R.id.diagnosis_time_tv));
		tapDay(17);
		assertEquals("暂无", host.text(R.id.diagnosis_time_tv));
	}

	@Test
	public void income() {
		// Row 0 must show dark text with a red price and row 4 grey for both; the colours are read
		// from rows built freshly by the adapter.
		centre(D1).click(R.id.income_rl);
		host.top(IncomeRecActivity.class);
		assertEquals("电话咨询-张先生 | 24-05-21 08:30 | ￥50 |", host.item(R.id.consumption_rec_lv, 0));
		assertEquals("图文咨询-李女士 | 24-05-18 20:03 | ￥30 |", host.item(R.id.consumption_rec_lv, 4));
		assertRow(0, 0xFF3F3F3F, 0xFFF27665);
		assertRow(4, 0xFF8F8F8F, 0xFF8F8F8F);
	}

	private void assertRow(int position, int titleColour, int priceColour) {
		android.widget.ListView lv = (android.widget.ListView) host.view(R.id.consumption_rec_lv);
		// A null convert view makes the adapter inflate a new row, so no recycled state affects
		// the colours.
		View row = lv.getAdapter().getView(position, null, lv);
		assertEquals(titleColour, ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
		assertEquals(priceColour, ((TextView) row.findViewById(R.id.price)).getCurrentTextColor());
	}

	@Test
	public void complaint() throws Exception {
		// An empty complaint is refused and the screen stays; a sent one returns to MainActivity,
		// and the backend's system message 8002 must hold its text.
		centre(D1).click(R.id.complaint_rl).click(R.id.right_area);
		assertEquals("请输入您的投诉内容", host.toast());
		host.top(DisputeActivity.class);
		host.type(R.id.dispute_et, "患者恶意差评").click(R.id.right_area);
		assertEquals("成功", host.toast());
		host.top(MainActivity.class);
		JSONObject me = NetInterface.login(null, D1, "abc123");
		assertEquals("患者恶意差评", NetInterface.getSysMsg(null, "8002", me.getString("sessionid")).get("dispute_content"));
	}
}

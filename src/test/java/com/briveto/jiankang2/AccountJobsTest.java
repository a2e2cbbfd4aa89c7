/*
 * Drives the account screens end to end through the inherited host field: start with saved
 * credentials, login, registration with its picture uploads, password reset, the agreement page
 * and the department list. It also covers the checks that refuse a form. smsCode reads
 * verification codes back from the app's NetInterface log lines, and several tests reach the form
 * through the registration helper. Results are checked in SharedPreferences, in the logged-in user
 * held by JKSH2Application, and in toasts, dialog text and which activity ends up on top.
 */
package com.briveto.jiankang2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.briveto.jiankang.entity.MyConfig;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang2.activity.ChoseSectionActivity;
import com.briveto.jiankang2.activity.LoginActivity;
import com.briveto.jiankang2.activity.MainActivity;
import com.briveto.jiankang2.activity.ProtocolActivity;
import com.briveto.jiankang2.activity.RegWriteInfoActivity;
import com.briveto.jiankang2.activity.RegistrationActivity;
import com.briveto.jiankang2.activity.ResetPwdActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Start, login, registration, password reset, agreement, department. */
public class AccountJobsTest extends JobTest {

	private SharedPreferences prefs(String name) {
		// Mode 0 is Context.MODE_PRIVATE; these are the same preference files the app reads and
		// writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/** The SMS the phone receives: the last code the stand-in handed out (the app logs its reply). */
	private String smsCode() {
		// Keeps the last match across all log lines, so after several requests it returns the
		// newest code; e.g. a line containing "code": "123456" yields 123456. Returns null when no
		// line matches.
		String code = null;
		for (ShadowLog.LogItem li : ShadowLog.getLogsForTag("NetInterface")) {
			Matcher m = Pattern.compile("\"code\": *\"(\\d+)\"").matcher(li.msg);
			if (m.find()) {
				code = m.group(1);
			}
		}
		return code;
	}

	/** Registration from entry, the code for phone asked for and typed, the password twice. */
	private void registration(int entry, String phone, String pwd) {
		// entry is the control that opens RegistrationActivity from the login screen,
		// R.id.right_area or R.id.login_registration in the tests below.
		host = Host.launch();
		host.click(entry).top(RegistrationActivity.class);
		host.type(R.id.registration_phone_num, phone).click(R.id.registration_sms_code_btn);
		// smsCode is evaluated after the code button has been clicked, so it picks up the code
		// just issued for this phone.
		host.type(R.id.registration_sms_code, smsCode()).type(R.id.registration_pwd, pwd)
				.type(R.id.registration_pwd_confirm, pwd);
	}

	/** Taps a picture slot, picks the album; plays the gallery and the crop screen. */
	private void pickPicture(int slot) throws Exception {
		host.click(slot).click(R.id.photo_pop_album);
		assertEquals(Intent.ACTION_PICK, host.external.get(0).intent.getAction());
		File picked = new File(host.app.getCacheDir(), "picked.jpg");
		// Writes a real 8x8 JPEG so the picked Uri points at a readable image file.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", picked);
		host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = host.external.get(0).intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri out = crop.getParcelableExtra("output");
		// Plays the crop screen: the app names its output file in the "output" extra, and copying
		// the picked image there makes that file exist before the result is returned.
		Files.copy(picked.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		host.answer(Activity.RESULT_OK, new Intent().setData(out));
		// The 成功 toast is required after each picture, so a picture that is not handled fails the
		// caller's test at that slot.
		assertEquals("成功", host.toast());
	}

	private String tip() {
		return host.text(android.R.id.message);
	}

	@Test
	public void storedCredentialsLogInByThemselves() {
		// Only personal_info's name and password are seeded; launching must then reach
		// MainActivity on its own, with a single activity on the stack.
		prefs("personal_info").edit().putString("user_login_name", "13800000001").putString("pwd", "abc123").commit();
		host = Host.launch();
		host.top(MainActivity.class);
		assertEquals(1, host.stack.size());
		assertEquals("陈明", ((JKSH2Application) host.app).user.getName());
	}

	@Test
	public void storedPasswordRefusedOpensLogin() {
		// Same setup as the test above, but the stored password is one the server does not accept.
		prefs("personal_info").edit().putString("user_login_name", "13800000001").putString("pwd", "old999").commit();
		host = Host.launch();
		host.top(LoginActivity.class);
		assertEquals("登录失败", host.toast());
		assertEquals(1, host.stack.size());
	}

	@Test
	public void login() {
		host = Host.launch();
		host.type(R.id.login_user, "13800000001").type(R.id.login_pwd, "wrong9").click(R.id.login_login_btn);
		host.top(LoginActivity.class);
		assertEquals("密码错误", tip());
		// android.R.id.button1 is the error dialog's positive button; it is pressed before the
		// password is retyped.
		host.click(android.R.id.button1).type(R.id.login_pwd, "abc123").click(R.id.login_login_btn);
		host.top(MainActivity.class);
		JKSH2Application app = (JKSH2Application) host.app;
		assertEquals("doc1001", app.user.getUserCode());
		assertEquals("心血管内科", app.user.getSection().getName());
		assertEquals(2, app.user.getDoctorType());
		// A successful login writes the credentials to personal_info, which the automatic login
		// above reads, and to login_config, which fills the form while remember-me is on.
		assertEquals("13800000001", prefs("personal_info").getString("user_login_name", null));
		assertEquals("abc123", prefs("personal_info").getString("pwd", null));
		assertEquals(app.user.getSessionId(), prefs("personal_info").getString("session", null));
		assertEquals("13800000001", prefs("login_config").getString("login_name", null));
		assertEquals("abc123", prefs("login_config").getString("login_pwd", null));
		// BeginActivity's and LoginActivity's bindings to CoreService, each released as its screen closes
		assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
		// the alias is set once LoginActivity's binding connects
		assertTrue(MyConfig.isRegUserJpush);
		assertTrue(prefs("config").getBoolean("is_reg_user_jpush", false));
		assertTrue(ShadowLog.getLogsForTag("jpush").get(0).msg.endsWith("doc1001"));
	}

	@Test
	public void register() throws Exception {
		registration(R.id.right_area, "13912345678", "pass88");
		host.click(R.id.registration_protocol_cb).click(R.id.registration_register);
		host.top(RegWriteInfoActivity.class);
		pickPicture(R.id.head_show);
		host.type(R.id.name, "王医生").type(R.id.connect_phone, "13912345678").type(R.id.age_et, "36")
				.type(R.id.cost_et, "20").type(R.id.phone_cost_et, "30");
		// Item 2 of the section list is the one that the later login reports as 呼吸内科.
		host.click(R.id.sections_rl).clickItem(R.id.section_lv, 2).click(R.id.right_area);
		host.type(R.id.shenfen_no_et, "110101198801010022").type(R.id.zhiye_no_et, "P2012").type(R.id.zige_no_et, "Q2010");
		for (int slot : new int[] { R.id.zige_iv, R.id.zhiye_iv, R.id.shenfen_iv, R.id.work_iv }) {
			pickPicture(slot);
		}
		JKSH2Application app = (JKSH2Application) host.app;
		for (String pic : new String[] { app.user.getHeadShow(), app.user.getZigePic(), app.user.getZhiyePic(),
				app.user.getShenfenPic(), app.user.getWorkPic() }) {
			// Each of the five pictures must now be a server URL under files/up, so the loop
			// checks that every pick was uploaded; pic as the message shows the failing value.
			assertTrue(pic, pic.startsWith(NetInterface.host + "files/up"));
		}
		// Finishing registration returns to LoginActivity with the new phone and password already
		// typed in.
		host.click(R.id.right_area).top(LoginActivity.class);
		assertEquals("13912345678", host.text(R.id.login_user));
		assertEquals("pass88", host.text(R.id.login_pwd));
		host.click(R.id.login_login_btn).top(MainActivity.class);
		assertEquals("王医生", app.user.getName());
		assertTrue(app.user.getHeadShow().startsWith(NetInterface.host + "files/up"));
		assertEquals("呼吸内科", app.user.getSection().getName());
	}

	@Test
	public void resetPassword() {
		host = Host.launch();
		host.click(R.id.login_forgot_pwd).top(ResetPwdActivity.class);
		host.type(R.id.reset_pwd_phone, "13800000002").click(R.id.reset_pwd_sms_code_btn);
		host.type(R.id.reset_pwd_sms_code, smsCode()).type(R.id.reset_pwd_pwd, "new456")
				.type(R.id.reset_pwd_pwd_confirm, "new456").click(R.id.reset_pwd_change_pwd);
		host.top(LoginActivity.class);
		assertEquals("13800000002", host.text(R.id.login_user));
		assertEquals("new456", host.text(R.id.login_pwd));
		// The old password abc123 must now be refused, which shows that the reset changed it on
		// the server.
		host.type(R.id.login_pwd, "abc123").click(R.id.login_login_btn).top(LoginActivity.class);
		assertEquals("密码错误", tip());
		host.click(android.R.id.button1).type(R.id.login_pwd, "new456").click(R.id.login_login_btn);
		host.top(MainActivity.class);
	}

	@Test
	public void agreement() {
		host = Host.launch();
		host.click(R.id.login_registration).click(R.id.registration_protocol).top(ProtocolActivity.class);
		WebView web = (WebView) ((ViewGroup) host.view(R.id.protocol_content_ll)).getChildAt(0);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h3>医生用户注册协议</h3>"));
	}

	@Test
	public void agreementThatArrivesAfterTheScreenClosedIsDropped() {
		host = Host.launch();
		List<Runnable> held = new ArrayList<Runnable>();
		// The background work of every AsyncTask is held in the list instead of running, so the
		// page's load can complete only after the activity is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<ProtocolActivity> c = Robolectric.buildActivity(ProtocolActivity.class).setup();
		WebView web = (WebView) ((ViewGroup) c.get().findViewById(R.id.protocol_content_ll)).getChildAt(0);
		c.pause().stop().destroy();
		held.forEach(Runnable::run);
		// Idling the main looper delivers the held tasks' results, so the assertion sees whatever
		// onPostExecute did after destroy.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
	}

	@Test
	public void department() {
		registration(R.id.login_registration, "13912345678", "pass88");
		host.click(R.id.registration_protocol_cb).click(R.id.registration_register);
		host.click(R.id.sections_rl).top(ChoseSectionActivity.class);
		assertEquals(5, ((AdapterView<?>) host.view(R.id.section_lv)).getCount());
		// The row text carries a trailing " |" in the list, while the chosen name shown on
		// RegWriteInfoActivity has none.
		assertEquals("儿科 |", host.item(R.id.section_lv, 1));
		host.clickItem(R.id.section_lv, 1);
		int gray = host.app.getResources().getColor(R.color.bg_gray);
		assertEquals(gray, ((ColorDrawable) row(1).getBackground()).getColor());
		assertEquals(Color.WHITE, ((ColorDrawable) row(0).getBackground()).getColor());
		host.click(R.id.right_area).top(RegWriteInfoActivity.class);
		assertEquals("儿科", host.text(R.id.section_tv));
	}

	private View row(int position) {
		AdapterView<?> list = (AdapterView<?>) host.view(R.id.section_lv);
		// Builds a fresh row with a null convertView, so its background reflects the adapter's
		// current selection rather than a recycled view.
		return ((ListAdapter) list.getAdapter()).getView(position, null, list);
	}

	@Test
	public void loginInputIsCheckedBeforeSending() {
		host = Host.launch();
		String[][] cases = { { "", "abc123", "请输入手机号" }, { "1380000000", "abc123", "请输入正确格式的手机号码" },
				{ "23800000001", "abc123", "请输入正确格式的手机号码" }, { "13800000001", "", "密码不能为空" } };
		for (String[] c : cases) {
			host.type(R.id.login_user, c[0]).type(R.id.login_pwd, c[1]).click(R.id.login_login_btn);
			assertEquals(c[0], c[2], host.toast());
			host.top(LoginActivity.class);
		}
		// No dialog is ever shown, not even the error dialog that a refused login produces.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void rememberedCredentialsFillTheFormUntilRememberMeIsTurnedOff() {
		prefs("login_config").edit().putString("login_name", "13800000002").putString("login_pwd", "abc123").commit();
		host = Host.launch();
		assertEquals("13800000002", host.text(R.id.login_user));
		assertEquals("abc123", host.text(R.id.login_pwd));
		// Unticking remember-me empties login_config at once and stores remember_me=false in
		// config. The login afterwards still saves personal_info but leaves login_config empty.
		host.click(R.id.remember_me_cb);
		assertTrue(prefs("login_config").getAll().isEmpty());
		assertEquals(false, prefs("config").getBoolean("remember_me", true));
		host.click(R.id.login_login_btn).top(MainActivity.class);
		assertTrue(prefs("login_config").getAll().isEmpty());
		assertEquals("13800000002", prefs("personal_info").getString("user_login_name", null));
	}

	@Test
	public void registrationRefusals() {
		host = Host.launch();
		host.click(R.id.login_registration);
		host.type(R.id.registration_phone_num, "13800000001").click(R.id.registration_sms_code_btn);
		assertEquals("该手机号已注册", tip());
		assertEquals("获取验证码失败", host.toast());
		host.click(android.R.id.button1);
		host.type(R.id.registration_phone_num, "13912345678").click(R.id.registration_sms_code_btn);
		String code = smsCode();
		// Each row retypes all three fields, and the agreement box is never ticked in this test.
		// The earlier rows therefore show that the code, password length and characters, and
		// matching passwords are checked before the agreement. "ab" is below the 4-character
		// minimum, and "pass-88" fails on the hyphen.
		String[][] cases = { { "000000x", "pass88", "pass88", "验证码错误" }, { code, "ab", "ab", "密码为4-20位字母或数字" },
				{ code, "pass-88", "pass-88", "密码为4-20位字母或数字" }, { code, "pass88", "pass89", "两次输入的密码不一致" },
				{ code, "pass88", "pass88", "请阅读并同意用户协议" } };
		for (String[] c : cases) {
			host.type(R.id.registration_sms_code, c[0]).type(R.id.registration_pwd, c[1])
					.type(R.id.registration_pwd_confirm, c[2]).click(R.id.registration_register);
			assertEquals(c[3], host.toast());
			host.top(RegistrationActivity.class);
		}
	}

	@Test
	public void resetRefusals() {
		host = Host.launch();
		host.click(R.id.login_forgot_pwd);
		host.type(R.id.reset_pwd_phone, "13912345678").click(R.id.reset_pwd_sms_code_btn);
		assertEquals("该手机号未注册", tip());
		host.top(ResetPwdActivity.class);
	}

	@Test
	public void writeInfoChecks() throws Exception {
		registration(R.id.login_registration, "13912345678", "pass88");
		host.click(R.id.registration_protocol_cb).click(R.id.registration_register);
		host.click(R.id.right_area);
		assertEquals("请选择头像", host.toast());
		pickPicture(R.id.head_show);
		host.type(R.id.name, "王医生").type(R.id.connect_phone, "13912345678").type(R.id.age_et, "36")
				.type(R.id.cost_et, "20").type(R.id.phone_cost_et, "8");
		assertEquals("￥8", host.text(R.id.phone_cost_et));
		host.click(R.id.right_area);
		assertEquals("电话咨询费用不能低于10元", host.toast());
		// Opening the department list and confirming without a choice must return to
		// RegWriteInfoActivity.
		host.click(R.id.sections_rl).click(R.id.right_area).top(RegWriteInfoActivity.class);
		// A fee of 10 passes the fee check, so the limit is inclusive; the next refusal is the
		// missing department, because the section screen was left without a choice.
		host.type(R.id.phone_cost_et, "10").click(R.id.right_area);
		assertEquals("请填写科室还没选择", host.toast());
		host.top(RegWriteInfoActivity.class);
	}
}

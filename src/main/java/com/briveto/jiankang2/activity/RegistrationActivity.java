/*
 * Registration runs as two requests with a hand-off between them. Tapping the code button
 * validates the phone and starts SmsCodeTask, which stores the code the server returns. Tapping
 * register checks the phone, the stored code, the password format, the matching confirmation and
 * the protocol box. It then saves the phone and password in fields and opens RegWriteInfoActivity
 * for a result. Only when that screen returns RESULT_OK does RegisterTask send the phone, password
 * and app.user.
 */
package com.briveto.jiankang2.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briveto.jiankang.constant.MyValue;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;

/**
 * 注册：手机号、短信验证码、密码，再到RegWriteInfoActivity填写资料，最后提交注册。
 * Finishes with RESULT_OK and the extras "phone" and "pwd" once the server gives a user_id.
 */
public class RegistrationActivity extends BaseActivity implements View.OnClickListener {
	EditText phoneET, smsCodeET, pwdET, pwdConfirmET;
	CheckBox protocolCB;

	/**
	 * Request code that marks the info-form result in onActivityResult.
	 */
	static final int reqWriteInfo = 3001;

	// 收到的验证码
	String smsCode;
	// 通过检查、等待资料填写的手机号和密码
	String phoneStr, pwdStr;

	/**
	 * Last task of each kind, kept so that a second tap while one is running starts nothing.
	 */
	SmsCodeTask smsCodeTask;
	RegisterTask registerTask;

	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView title = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview, null);
		title.setText("注册");
		titleBar.setCenterView(title);

		View back = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back, null);
		titleBar.setLeftView(back);

		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {

			@Override
			public void onRightClick(View v) {

			}

			@Override
			public void onLeftClick(View v) {
				// Sets RESULT_CANCELED before leaving, so the caller gets no phone or password
				// back.
				setResult(RESULT_CANCELED);
				RegistrationActivity.super.onBackPressed();
			}
		});
	}

	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_registration);
		phoneET = (EditText) findViewById(R.id.registration_phone_num);
		smsCodeET = (EditText) findViewById(R.id.registration_sms_code);
		pwdET = (EditText) findViewById(R.id.registration_pwd);
		pwdConfirmET = (EditText) findViewById(R.id.registration_pwd_confirm);
		protocolCB = (CheckBox) findViewById(R.id.registration_protocol_cb);

		Button smsCodeBtn = (Button) findViewById(R.id.registration_sms_code_btn);
		Button register = (Button) findViewById(R.id.registration_register);
		TextView protocol = (TextView) findViewById(R.id.registration_protocol);
		smsCodeBtn.setOnClickListener(this);
		register.setOnClickListener(this);
		protocol.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.registration_sms_code_btn:
			// 获取验证码
			String phone = checkPhone();
			if (phone != null) {
				getSMSCode(phone);
			}
			break;
		case R.id.registration_register:
			// 注册
			checkAndWriteInfo();
			break;
		case R.id.registration_protocol:
			// 用户协议
			startActivity(new Intent(this, ProtocolActivity.class));
			break;

		default:
			break;
		}
	}

	/**
	 * 检查手机号，不合格时提示并返回null
	 */
	private String checkPhone() {
		String phone = phoneET.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
			return null;
		}
		if (!phone.matches(MyValue.phoneNo_regular_expression)) {
			Toast.makeText(getApplicationContext(), "请输入正确格式的手机号码", Toast.LENGTH_SHORT).show();
			return null;
		}
		return phone;
	}

	private void checkAndWriteInfo() {
		// Checks stop at the first failure, so one tap shows at most one toast, in this order:
		// phone, code present, code match, password present, password pattern, confirmation, then
		// protocol.
		String phone = checkPhone();
		if (phone == null) {
			return;
		}
		String code = smsCodeET.getText().toString();
		if (TextUtils.isEmpty(code)) {
			Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		// smsCode stays null until a code request succeeds, so before that every entered code
		// fails here as wrong.
		if (!code.equals(smsCode)) {
			Toast.makeText(getApplicationContext(), "验证码错误", Toast.LENGTH_SHORT).show();
			return;
		}
		String pwd = pwdET.getText().toString();
		if (TextUtils.isEmpty(pwd)) {
			Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!pwd.matches(MyValue.password_regular_expression)) {
			Toast.makeText(getApplicationContext(), "密码为4-20位字母或数字", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!pwd.equals(pwdConfirmET.getText().toString())) {
			Toast.makeText(getApplicationContext(), "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!protocolCB.isChecked()) {
			Toast.makeText(getApplicationContext(), "请阅读并同意用户协议", Toast.LENGTH_SHORT).show();
			return;
		}
		// Kept in fields because register() runs later from onActivityResult, after this method
		// has returned.
		phoneStr = phone;
		pwdStr = pwd;
		// 资料写入app.user，返回RESULT_OK后再提交注册
		Intent intent = new Intent(this, RegWriteInfoActivity.class);
		startActivityForResult(intent, reqWriteInfo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both values must match. Any other result, such as backing out of the form, leaves the
		// fields set, so a later tap on register re-checks and reopens the form.
		if (resultCode == RESULT_OK && requestCode == reqWriteInfo) {
			register();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void getSMSCode(String phone) {
		// An AsyncTask runs only once, so each request builds a new one; while the previous one is
		// still RUNNING, the tap is ignored.
		if (smsCodeTask == null || smsCodeTask.getStatus() != AsyncTask.Status.RUNNING) {
			smsCodeTask = new SmsCodeTask();
			TaskList.add(smsCodeTask);
			smsCodeTask.execute(phone);
		}
	}

	private void register() {
		if (registerTask == null || registerTask.getStatus() != AsyncTask.Status.RUNNING) {
			registerTask = new RegisterTask();
			TaskList.add(registerTask);
			// Sends the phone and password saved by checkAndWriteInfo, not the current text of the
			// fields.
			registerTask.execute(phoneStr, pwdStr);
		}
	}

	class SmsCodeTask extends AsyncTask<String, Void, String> {
		String phone;

		@Override
		protected void onPreExecute() {
			showProcessDialog("获取验证码...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			phone = params[0];
			// 类型1：注册
			return NetInterface.getSMSCode(RegistrationActivity.this, phone, 1);
		}

		@Override
		protected void onPostExecute(String result) {
			// When the task was cancelled, the dialog and toasts are skipped.
			if (!isCancelled()) {
				dismissProcessDialog();
				if (result != null) {
					// Each success overwrites the stored code, so only the latest one passes
					// checkAndWriteInfo.
					smsCode = result;
					Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "获取验证码失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
	}

	class RegisterTask extends AsyncTask<String, Void, String> {
		String phone, pwd;

		@Override
		protected void onPreExecute() {
			showProcessDialog("正在注册...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			phone = params[0];
			pwd = params[1];
			// Runs on a worker thread; a null result is treated as a failed registration.
			return NetInterface.register(RegistrationActivity.this, phone, pwd, app.user);
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				dismissProcessDialog();
				// result是服务器返回的user_id
				if (result != null) {
					Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
					Intent data = new Intent();
					// The caller gets the phone and password that were actually sent, read from
					// this task's fields.
					data.putExtra("phone", phone);
					data.putExtra("pwd", pwd);
					setResult(RESULT_OK, data);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
	}
}

/*
 * Password reset follows the same steps as registration, minus the info form. The code button
 * validates the phone and runs SmsCodeTask, which keeps the server's code. The change button
 * checks the phone, that code, the new password's format and its confirmation, then runs
 * ResetPwdTask directly. A false result keeps the user on this screen with a toast.
 */
package com.briveto.jiankang2.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
 * 忘记密码：手机号、短信验证码、新密码两次。
 * Finishes with RESULT_OK and the extras "phone" and "pwd" once the server accepts the new password.
 */
public class ResetPwdActivity extends BaseActivity implements View.OnClickListener {
	EditText phoneET, smsCodeET, pwdET, pwdConfirmET;

	// 收到的验证码
	String smsCode;

	/**
	 * Last task of each kind, kept so that a tap while one is RUNNING starts no second request.
	 */
	SmsCodeTask smsCodeTask;
	ResetPwdTask resetPwdTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView title = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview, null);
		title.setText("重置密码");
		titleBar.setCenterView(title);

		View back = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back, null);
		titleBar.setLeftView(back);

		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {

			@Override
			public void onRightClick(View v) {

			}

			@Override
			public void onLeftClick(View v) {
				// Leaves with RESULT_CANCELED, so the caller gets no new credentials.
				setResult(RESULT_CANCELED);
				ResetPwdActivity.super.onBackPressed();
			}
		});
	}

	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_reset_pwd);
		phoneET = (EditText) findViewById(R.id.reset_pwd_phone);
		smsCodeET = (EditText) findViewById(R.id.reset_pwd_sms_code);
		pwdET = (EditText) findViewById(R.id.reset_pwd_pwd);
		pwdConfirmET = (EditText) findViewById(R.id.reset_pwd_pwd_confirm);

		Button smsCodeBtn = (Button) findViewById(R.id.reset_pwd_sms_code_btn);
		Button changePwd = (Button) findViewById(R.id.reset_pwd_change_pwd);
		smsCodeBtn.setOnClickListener(this);
		changePwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reset_pwd_sms_code_btn:
			// 获取验证码
			String phone = checkPhone();
			if (phone != null) {
				getSMSCode(phone);
			}
			break;
		case R.id.reset_pwd_change_pwd:
			// 修改密码
			checkAndReset();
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

	private void checkAndReset() {
		// Checks stop at the first failure, one toast per tap, in this order: phone, code present,
		// code matching the last one received, new password present, its pattern, then the
		// confirmation.
		String phone = checkPhone();
		if (phone == null) {
			return;
		}
		String code = smsCodeET.getText().toString();
		if (TextUtils.isEmpty(code)) {
			Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		// smsCode stays null until a code request succeeds, so before that every code fails here.
		if (!code.equals(smsCode)) {
			Toast.makeText(getApplicationContext(), "验证码错误", Toast.LENGTH_SHORT).show();
			return;
		}
		String pwd = pwdET.getText().toString();
		if (TextUtils.isEmpty(pwd)) {
			Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_SHORT).show();
			return;
		}
		// The format is decided by MyValue.password_regular_expression; the toast text only
		// describes it.
		if (!pwd.matches(MyValue.password_regular_expression)) {
			Toast.makeText(getApplicationContext(), "密码为4-20位字母或数字", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!pwd.equals(pwdConfirmET.getText().toString())) {
			Toast.makeText(getApplicationContext(), "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		// The values validated above go straight to the task, and nothing is stored in fields
		// between steps.
		resetPwd(phone, pwd);
	}

	private void getSMSCode(String phone) {
		// A finished AsyncTask cannot run again, so each request builds a new one; a running one
		// makes the tap a no-op.
		if (smsCodeTask == null || smsCodeTask.getStatus() != AsyncTask.Status.RUNNING) {
			smsCodeTask = new SmsCodeTask();
			TaskList.add(smsCodeTask);
			smsCodeTask.execute(phone);
		}
	}

	private void resetPwd(String phone, String pwd) {
		if (resetPwdTask == null || resetPwdTask.getStatus() != AsyncTask.Status.RUNNING) {
			resetPwdTask = new ResetPwdTask();
			TaskList.add(resetPwdTask);
			resetPwdTask.execute(phone, pwd);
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
			// 类型2：重置密码
			return NetInterface.getSMSCode(ResetPwdActivity.this, phone, 2);
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				dismissProcessDialog();
				if (result != null) {
					// Each success replaces the stored code, so only the latest one is accepted.
					smsCode = result;
					Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "获取验证码失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
	}

	class ResetPwdTask extends AsyncTask<String, Void, Boolean> {
		String phone, pwd;

		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			phone = params[0];
			pwd = params[1];
			// Runs on a worker thread, and the returned boolean decides success in onPostExecute.
			return NetInterface.resetUserPwd(ResetPwdActivity.this, phone, pwd);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// When the task was cancelled, the dialog and toasts are skipped.
			if (!isCancelled()) {
				dismissProcessDialog();
				if (result) {
					Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
					Intent data = new Intent();
					// Returns the phone and password this task actually sent, taken from its
					// fields rather than from the edit texts.
					data.putExtra("phone", phone);
					data.putExtra("pwd", pwd);
					setResult(RESULT_OK, data);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
	}
}

/*
 * Signs a user in with a phone number and password, then hands off to the main screen. onClick
 * validates the form, LoginTask sends the credentials off the UI thread, and a successful JSON
 * reply is copied into app.user and saved to the PersonalInfo and login_config preferences. The
 * activity then binds CoreService; only when onServiceConnected fires does it open MainActivity
 * and finish. userStr and pwdStr carry the last submitted credentials between onClick, the
 * remember-me listener and the task.
 */
package com.briveto.jiankang2.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briveto.jiankang.constant.MyValue;
import com.briveto.jiankang.entity.MyConfig;
import com.briveto.jiankang.entity.Sections;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang.until.LLog;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.CoreService;
import com.briveto.jiankang2.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created lazily by showProgressDialog and reset to null on dismissal, so null means no dialog
	 * is showing.
	 */
	private ProgressDialog progressDialog;
	EditText user, pwd;
	/**
	 * userStr is set on every login tap, even when empty; pwdStr only after the phone number
	 * passes validation. Both are null before the first tap.
	 */
	String userStr, pwdStr;
	CheckBox rememberMe;

	/**
	 * Request codes for startActivityForResult; onActivityResult treats both results the same way.
	 */
	static final int requstRegister = 1000;
	static final int requstRestPwd = 1001;

	LoginTask loginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Holds the remembered name and password; assigned ahead of super.onCreate so it is
		// already available to initView and the remember-me listener.
		loginConfig = getSharedPreferences("login_config", MODE_PRIVATE);
		super.onCreate(savedInstanceState);
	}

	SharedPreferences loginConfig;

	@SuppressLint("InflateParams")
	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView title = (TextView) LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.title_c_textview, null);
		title.setText("登录");
		titleBar.setCenterView(title);
		TextView tv = (TextView) LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.title_rl_textview, null);
		tv.setText("注册");
		titleBar.setRightView(tv);
		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {

			@Override
			public void onRightClick(View v) {
				// 注册
				Intent intent2 = new Intent(LoginActivity.this,
						RegistrationActivity.class);
				// Registration hands the new phone and password back through onActivityResult
				// under requstRegister.
				startActivityForResult(intent2, requstRegister);
			}

			@Override
			public void onLeftClick(View v) {
				// Uses the inherited back handling directly, so the left title button just leaves
				// the screen.
				LoginActivity.super.onBackPressed();
			}
		});
	}

	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_login);
		user = (EditText) findViewById(R.id.login_user);
		pwd = (EditText) findViewById(R.id.login_pwd);
		Button login = (Button) findViewById(R.id.login_login_btn);
		TextView forgotPwd = (TextView) findViewById(R.id.login_forgot_pwd);
		TextView registration = (TextView) findViewById(R.id.login_registration);
		login.setOnClickListener(this);
		forgotPwd.setOnClickListener(this);
		registration.setOnClickListener(this);

		rememberMe = (CheckBox) findViewById(R.id.remember_me_cb);
		// Prefill happens only when remember-me is on, and each saved value is applied only if its
		// key exists, so a missing key leaves that field blank.
		if (MyConfig.RemeberMe) {
			rememberMe.setChecked(true);
			String loginName = loginConfig.getString("login_name", null);
			if (loginName != null) {
				user.setText(loginName);
			}
			String loginPwd = loginConfig.getString("login_pwd", null);
			if (loginPwd != null) {
				pwd.setText(loginPwd);
			}
		} else {
			rememberMe.setChecked(false);
		}
		rememberMe
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Two stores change together: the flag in app.Config and the saved
						// credentials in loginConfig.
						SharedPreferences.Editor e = app.Config.edit();
						SharedPreferences.Editor e2 = loginConfig.edit();
						if (isChecked) {
							MyConfig.RemeberMe = true;
							e.putBoolean("remember_me", true);

							// Saves the credentials from the last login tap, not the current text
							// of the fields.
							e2.putString("login_name", userStr);
							e2.putString("login_pwd", pwdStr);
						} else {
							MyConfig.RemeberMe = false;
							e.putBoolean("remember_me", false);

							// Unchecking erases every key in login_config, not only the two
							// credential entries.
							e2.clear();
						}
						e.commit();
						e2.commit();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_login_btn:
			// 登陆

			userStr = user.getText().toString();
			// Checks run in order: non-empty phone, then exactly 11 characters matching
			// MyValue.phoneNo_regular_expression, then a non-empty password. A 10-character entry
			// fails the length test and shows the format message without the password being read.
			if (TextUtils.isEmpty(userStr)) {
				Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT)
						.show();
			} else {
				if (userStr.length() == 11 && userStr.matches(MyValue.phoneNo_regular_expression)) {
					pwdStr = pwd.getText().toString();
					if (TextUtils.isEmpty(pwdStr)) {
						Toast.makeText(getApplicationContext(), "密码不能为空",
								Toast.LENGTH_SHORT).show();
					} else {
						login(userStr, pwdStr);
					}
				} else {
					Toast.makeText(getApplicationContext(), "请输入正确格式的手机号码",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.login_forgot_pwd:
			// 忘记密码
			Intent intent1 = new Intent(this, ResetPwdActivity.class);
			startActivityForResult(intent1, requstRestPwd);
			break;
		case R.id.login_registration:
			// 注册
			Intent intent2 = new Intent(this, RegistrationActivity.class);
			startActivityForResult(intent2, requstRegister);
			break;

		default:
			break;
		}
	}

	// 登录网络请求
	private void login(String name, String password) {
		// At most one login task runs at a time. A tap while one is RUNNING is ignored; a finished
		// task is replaced by a new one.
		if (loginTask == null || loginTask.getStatus() != AsyncTask.Status.RUNNING) {
			loginTask = new LoginTask();
			loginTask.execute(name, password);
		}
	}

	class LoginTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			showProgressDialog("正在登录...");
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return NetInterface.login(LoginActivity.this,
					params[0],
					params[1]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (!isCancelled()) {
				dismissProcessDialog();
				if (result != null) {
					// Every key is required. The first missing or mistyped key throws
					// JSONException and skips the rest, leaving app.user partly filled.
					try {
						app.user.setId(result.getString("user_id"));
						app.user.setName(result.getString("user_name"));
						app.user.setPhone(result.getString("user_phone"));
						app.user.setSex(result.getInt("sex"));
						app.user.setAge(result.getInt("age"));
						app.user.setSessionId(result.getString("sessionid"));
						// An empty photo string is stored as null; any other value is stored as
						// given.
						app.user.setHeadShow(result.getString("photo").length() == 0 ? null
								: result.getString("photo"));
						app.user.setMsgCost(result.getString("comment_fee"));
						app.user.setUserCode(result.getString("user_code"));
						Sections s = new Sections();
						s.setId(result.getString("hospital_depart_id"));
						s.setName(result.getString("depart_name"));
						app.user.setSection(s);
						app.user.setSpecialty(result
								.getString("doctor_subject"));
						app.user.setStatus(result.getInt("work_status"));
						app.user.setPhone_staus(result.getInt("phone_line"));

						app.user.setIsJionOneYuan(result.getInt("join_one_coin"));

						app.user.setDoctorType(result.getInt("doctor_type"));
						// Written to PersonalInfo on every successful login, whatever the
						// remember-me setting. The pwd key is written only when pwdStr is
						// non-null.
						SharedPreferences.Editor e = app.PersonalInfo.edit();
						e.putString("user_login_name", userStr);
						if (pwdStr != null) {
							e.putString("pwd", pwdStr);
						}
						e.putString("session", app.user.getSessionId());
						e.commit();

						// With remember-me on, the submitted credentials also refresh login_config
						// so the next launch prefills them.
						if (MyConfig.RemeberMe) {
							SharedPreferences.Editor e2 = loginConfig.edit();
							e2.putString("login_name", userStr);
							e2.putString("login_pwd", pwdStr);
							e2.commit();
						}
					} catch (JSONException e) {
						// A reply missing a field is a failed login: nothing is bound or opened.
						e.printStackTrace();
						dismissProgressDialog();
						Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
						return;
					}
					// Binding is the last step of a successful login: onServiceConnected opens
					// MainActivity, and isBind lets onDestroy unbind. The dialog from
					// showProgressDialog stays up until onServiceConnected dismisses it.
					Intent intent = new Intent(LoginActivity.this, CoreService.class);
					bindService(intent, conn, Context.BIND_AUTO_CREATE);
					isBind = true;
				} else {
					dismissProgressDialog();
				}

				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Guards unbindService in onDestroy, which throws if the connection was never bound.
	 */
	boolean isBind = false;
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			app.coreService = ((CoreService.CSBinder) service).GetService();
			// Push registration reads app.user's user code, so it relies on the parsing done in
			// onPostExecute. It is skipped once MyConfig.isRegUserJpush is true.
			if (!MyConfig.isRegUserJpush) {
				app.coreService.registUserJpush(app.user.getUserCode());
			}
			dismissProgressDialog();
			Intent intent = new Intent(LoginActivity.this,
					MainActivity.class);
			// NEW_TASK together with CLEAR_TASK discards the current task, so Back from
			// MainActivity does not return to login.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes expect phone and pwd extras and copy them into the form. Any result
		// other than RESULT_OK leaves the fields unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case requstRegister:
				user.setText(data.getStringExtra("phone"));
				pwd.setText(data.getStringExtra("pwd"));
				break;
			case requstRestPwd:
				user.setText(data.getStringExtra("phone"));
				pwd.setText(data.getStringExtra("pwd"));
				break;

			default:
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		LLog.e("loginActivity", "onDestroy~~");
		// Cancels an in-flight login so its result is not applied after the activity is gone, then
		// releases the binding made on success.
		if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
			loginTask.cancel(true);
			loginTask = null;
		}
		if (isBind) {
			unbindService(conn);
			isBind = false;
		}
		super.onDestroy();
	}

	private void showProgressDialog(String msg) {
		// A second call while a dialog is showing only changes its message instead of stacking
		// another dialog.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(msg);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		} else {
			progressDialog.setMessage(msg);
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the reference lets the next showProgressDialog create and show a fresh
			// dialog.
			progressDialog = null;
		}
	}
}

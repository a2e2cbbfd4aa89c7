/*
 * Builds the doctor's personal center screen: profile header, switches for taking consultations
 * and phone consultations, a push-notification toggle, update checks and logout. The host
 * activity's shared user object is the source of truth. A profile request at view creation fills
 * it in, and the status tasks write to it only after the server accepts a change. Each checkbox
 * listener sends a request only when the new checked state differs from the stored status, so code
 * that resets a box to match the stored status sends nothing. onAttach must run before
 * onCreateView, because every step reads through the cast host activity.
 */
package com.briveto.jiankang2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ui.CircleImageView;
import com.briveto.jiankang.constant.MyValue;
import com.briveto.jiankang.entity.Doctor;
import com.briveto.jiankang.entity.MyConfig;
import com.briveto.jiankang.entity.Sections;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.until.CheckUpdateUntil;
import com.briveto.jiankang.until.LLog;
import com.briveto.jiankang2.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every row click itself through onClick. It keeps one field per background task so that
 * each kind of request has at most one running copy.
 */
public class PersonalCenterFragment extends Fragment implements View.OnClickListener {
	/**
	 * Set in onAttach and used for app state, dialogs and toasts; any host that is not a
	 * MainActivity fails the cast.
	 */
	MainActivity activity;
	Button allowSysPush;
	TextView versionTV;
	CheckUpdateTask checkUpdateTask;
	GetDoctorInfoTask getDoctorInfoTask;
	SetDoctorOnlineTask setDoctorOnlineTask;
	SetDoctorOfflineTask setDoctorOfflineTask;
	SetDoctorPhoneOnlineTask setDoctorPhoneOnlineTask;
	/**
	 * Checked means the stored status equals Doctor.online; the listeners and task results keep
	 * the boxes and the stored statuses in step.
	 */
	CheckBox online, phoneOnline;
	PopupWindow popWindow;
	WindowManager.LayoutParams lp;
	TextView visits_num;// 接诊量

	@Override
	public void onAttach(Activity activity) {
		this.activity = (MainActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the layout params of the layout's root element are not applied.
		View v = inflater.inflate(R.layout.fragment_p_center, null);
		CircleImageView headShow = (CircleImageView) v
				.findViewById(R.id.head_show);
		activity.app.IMAGE_LOADER.displayImage(activity.app.user.getHeadShow(),
				headShow, activity.app.displayImageOptions);
		TextView name = (TextView) v.findViewById(R.id.name);
		name.setText(activity.app.user.getName());

		// 医生接诊状态
		online = (CheckBox) v.findViewById(R.id.online_cb);
		// 接口数据判断
		if (activity.app.user.getStatus() == Doctor.online)
			online.setChecked(true);
		else
			online.setChecked(false);
		// Compares the new state with the stored status rather than the previous check state. For
		// example, with the stored status offline, checking the box calls setDoctorOnline; if that
		// request fails, the task unchecks the box, and because the status is still offline no
		// second request goes out.
		online.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == true) {
					if (activity.app.user.getStatus() == Doctor.offline) {
						setDoctorOnline();
					}
				} else {
					if (activity.app.user.getStatus() == Doctor.online) {
						setDoctorOffline();
					}
				}
			}
		});
		// 医生电话接诊状态
		phoneOnline = (CheckBox) v.findViewById(R.id.phone_online_cb);
		// 接口数据判断
		if (activity.app.user.getPhone_staus() == Doctor.online)
			phoneOnline.setChecked(true);
		else
			phoneOnline.setChecked(false);
		// Same guard as the consultation switch, but it sends the target status itself, online or
		// offline, to one shared task type.
		phoneOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == true) {
					if (activity.app.user.getPhone_staus() == Doctor.offline) {
						setDoctorPhoneline(Doctor.online);
					}
				} else {
					if (activity.app.user.getPhone_staus() == Doctor.online) {
						setDoctorPhoneline(Doctor.offline);
					}
				}
			}
		});

		RelativeLayout p_info = (RelativeLayout) v
				.findViewById(R.id.personal_info_rl);
		RelativeLayout visits_time = (RelativeLayout) v
				.findViewById(R.id.visits_time_rl);
		visits_num = (TextView) v.findViewById(R.id.num_of_visits);
		RelativeLayout income = (RelativeLayout) v.findViewById(R.id.income_rl);
		RelativeLayout complaint = (RelativeLayout) v
				.findViewById(R.id.complaint_rl);
		// The selected state stands for the push setting, read from the static MyConfig flag.
		allowSysPush = (Button) v.findViewById(R.id.auto_push_btn);
		// 判断当前选中状态
		if (MyConfig.isAllowSysPush) {
			allowSysPush.setSelected(true);
		} else {
			allowSysPush.setSelected(false);
		}
		RelativeLayout update = (RelativeLayout) v.findViewById(R.id.update_rl);
		Button loginOut = (Button) v.findViewById(R.id.login_out);
		headShow.setOnClickListener(this);
		p_info.setOnClickListener(this);
		visits_time.setOnClickListener(this);
		income.setOnClickListener(this);
		complaint.setOnClickListener(this);
		allowSysPush.setOnClickListener(this);
		update.setOnClickListener(this);
		loginOut.setOnClickListener(this);
		versionTV = (TextView) v.findViewById(R.id.version_tv);
		// Shows the version text stored by an earlier update check; if none is stored, it falls
		// back to the default text.
		versionTV.setText(activity.app.Config.getString(MyValue.versionName, "最新"));
		// The profile is fetched again each time the view is created, and the result overwrites
		// the fields of the shared user.
		getDoctorInfo();
		return v;
	}

	@Override
	public void onClick(View v) {
		// One intent is reused for whichever navigation row was clicked; the other cases ignore
		// it.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.personal_info_rl:
			intent.setClass(activity, PersonInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.visits_time_rl:
			intent.setClass(activity, VisitsTimeActivity.class);
			startActivity(intent);
			break;
		case R.id.income_rl:
			intent.setClass(activity, IncomeRecActivity.class);
			startActivity(intent);
			break;
		case R.id.complaint_rl:
			intent.setClass(activity, DisputeActivity.class);
			startActivity(intent);
			break;
		case R.id.update_rl:
			// Resets the agent, allows checks on any network and turns off its automatic dialog,
			// so the listener below decides what to show for each result.
			UmengUpdateAgent.setDefault();
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					// Status codes 0 to 3 are handled; any other value does nothing.
					switch (updateStatus) {

					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(getActivity(),
								updateInfo);
						// The label and the stored preference get the same text, so onCreateView
						// restores it the next time the view is built.
						versionTV.setText("新版本 " + updateInfo.version);
						SharedPreferences.Editor editor = activity.app.Config
								.edit();
						editor.putString(MyValue.versionName, "新版本 "
								+ updateInfo.version);
						editor.commit();
						break;
					case 1: // has no update
						Toast.makeText(getActivity(), "没有更新", Toast.LENGTH_SHORT)
								.show();
						versionTV.setText("最新");
						SharedPreferences.Editor editor1 = activity.app.Config
								.edit();
						editor1.putString(MyValue.versionName, "最新");
						editor1.commit();
						break;
					case 2: // none wifi
						Toast.makeText(getActivity(), "没有wifi连接， 只在wifi下更新",
								Toast.LENGTH_SHORT).show();
						break;
					case 3: // time out
						Toast.makeText(getActivity(), "超时", Toast.LENGTH_SHORT)
								.show();
						break;
					}

				}
			});
			UmengUpdateAgent.update(getActivity());
			break;
		case R.id.auto_push_btn:
			// Flips the button state, the static flag and the stored preference together, then
			// commits once.
			SharedPreferences.Editor editor = activity.app.Config.edit();
			if (allowSysPush.isSelected()) {
				allowSysPush.setSelected(false);
				MyConfig.isAllowSysPush = false;
				editor.putBoolean("allow_Sys_Push", false);
			} else {
				allowSysPush.setSelected(true);
				MyConfig.isAllowSysPush = true;
				editor.putBoolean("allow_Sys_Push", true);
			}
			editor.commit();
			break;
		case R.id.login_out:
			// Logging out swaps in an empty Doctor and clears both preference files. It registers
			// push with an empty value, cancels all notifications, then opens the login screen and
			// finishes the host.
			activity.app.user = new Doctor();
			SharedPreferences.Editor editor1 = activity.app.PersonalInfo.edit();
			editor1.clear();
			editor1.commit();
			SharedPreferences.Editor editor2 = activity.app.Config.edit();
			editor2.clear();
			editor2.commit();
			activity.app.coreService.registUserJpush("");
			NotificationManager nMgr = (NotificationManager) activity
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nMgr.cancelAll();
			Intent intent2 = new Intent(activity, LoginActivity.class);
			activity.startActivity(intent2);
			activity.finish();
			break;
		}
	}

	// 检查版本更新

	private void checkUpdate() {
		// An AsyncTask instance can run only once, so a new one is made unless the previous one is
		// still RUNNING; calls made while it runs are ignored.
		if (checkUpdateTask == null
				|| checkUpdateTask.getStatus() != AsyncTask.Status.RUNNING) {
			checkUpdateTask = new CheckUpdateTask();
			checkUpdateTask.execute();
		}
	}

	class CheckUpdateTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			activity.showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			try {
				object = CheckUpdateUntil.getIndtence(activity)
						.checkLastVersionByNet();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// If the task was cancelled, everything is skipped, including dismissing the progress
			// dialog.
			if (!isCancelled()) {
				activity.dismissProcessDialog();
				if (result != null) {
					int curVer = CheckUpdateUntil.getIndtence(activity)
							.getCurVersion();
					int lastVer = 0;
					try {
						lastVer = result.getInt("version_code");
						LLog.e("check update", "curVer:" + curVer + "lastVer:"
								+ lastVer);
						// Integer version codes are compared. For example, current 12 and latest
						// 13 store the new name and code, change the label and show the dialog; 13
						// against 13 shows the up-to-date toast.
						if (lastVer > curVer) {
							// 发现新版本
							SharedPreferences.Editor editor = activity.app.Config
									.edit();
							editor.putString(MyValue.versionName,
									result.getString("version_name"));
							editor.putInt(MyValue.versionCode, lastVer);
							editor.commit();
							versionTV.setText("有新版本");
							showUpdataDialog(result.getString("version_name"),
									result.getString("version_path"),
									result.getString("last_update_date"),
									result.getString("version_desc"));
						} else {
							Toast.makeText(activity.getApplicationContext(),
									"已经是最新版本", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(activity.getApplicationContext(),
							"无法从网络获取最新版本信息", Toast.LENGTH_SHORT).show();
				}

				super.onPostExecute(result);
			}

		}

	}

	// 检测到新版本，提示下载新版本.

	private void showUpdataDialog(String ver, final String downloadLink,
			String updataDate, String desc) {
		// Shows the version name, date and description. Only the positive button acts, opening the
		// download link.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("新版本");
		builder.setMessage("检查到新版本" + "\n " + ver + "\n" + updataDate + "\n"
				+ desc);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// ACTION_VIEW gives the link to whatever app handles it; the catch turns a
					// missing handler into a toast.
					Uri content_url = Uri.parse(downloadLink);
					Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
					activity.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(activity.getApplicationContext(),
							"手机内没有用于此操作的应用.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		AlertDialog dialog = builder.create();
		// Touching outside does not close the dialog; one of the two buttons must be pressed.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	// 接诊状态
	private void setDoctorOnline() {
		// Uses the same single-run guard as checkUpdate, shared only by online requests.
		if (setDoctorOnlineTask == null
				|| setDoctorOnlineTask.getStatus() != AsyncTask.Status.RUNNING) {
			setDoctorOnlineTask = new SetDoctorOnlineTask();
			setDoctorOnlineTask.execute();
		}
	}

	/**
	 * Guarded separately from setDoctorOnline, so an online request and an offline request can run
	 * at the same time.
	 */
	private void setDoctorOffline() {
		if (setDoctorOfflineTask == null
				|| setDoctorOfflineTask.getStatus() != AsyncTask.Status.RUNNING) {
			setDoctorOfflineTask = new SetDoctorOfflineTask();
			setDoctorOfflineTask.execute();
		}
	}

	private void getDoctorInfo() {
		if (getDoctorInfoTask == null
				|| getDoctorInfoTask.getStatus() != AsyncTask.Status.RUNNING) {
			getDoctorInfoTask = new GetDoctorInfoTask();
			getDoctorInfoTask.execute();
		}
	}

	class GetDoctorInfoTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			activity.showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// The result is parsed in onPostExecute; a null result there shows the failure toast.
			return NetInterface.getDotorInfo(activity, activity.app.user
					.getId(), activity.app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if (!isCancelled()) {
				activity.dismissProcessDialog();
				if (result != null) {
					try {
						// Fields are copied in order; a missing key raises JSONException, which
						// leaves earlier fields set and later ones unchanged.
						activity.app.user.setId(result.getString("user_id"));
						activity.app.user.setName(result.getString("user_name"));
						activity.app.user.setPhone(result.getString("user_phone"));
						activity.app.user.setSex(result.getInt("sex"));
						activity.app.user.setAge(result.getInt("age")); //年龄
						// An empty photo string is stored as null instead of "".
						activity.app.user
								.setHeadShow(result.getString("photo").length() == 0 ? null
										: result.getString("photo"));
						activity.app.user.setMsgCost(result
								.getString("comment_fee"));
						activity.app.user.setUserCode(result
								.getString("user_code"));
						Sections s = new Sections();
						s.setId(result.getString("hospital_depart_id"));
						s.setName(result.getString("depart_name"));
						activity.app.user.setSection(s);
						activity.app.user.setSpecialty(result
								.getString("doctor_subject"));
						// The online checkbox follows the stored status; its listener sends nothing,
						// since the status already matches.
						activity.app.user.setStatus(result.getInt("work_status"));
						online.setChecked(activity.app.user.getStatus() == Doctor.online);
						activity.app.user.setAlipayAccount(result.getString("ali_pay_card"));
						activity.app.user.setDesc(result.getString("doctor_desc"));
						// The visit count is shown as the server's raw text.
						visits_num.setText(result.getString("comment_count"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(activity.getApplicationContext(), "获取信息失败",
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}

	}

	class SetDoctorOnlineTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			activity.showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return NetInterface.doctorOnline(activity, activity.app.user
					.getId(), activity.app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (!isCancelled()) {
				activity.dismissProcessDialog();
				// The stored status changes only on success, so the checkbox listener keeps
				// comparing against the server-confirmed value.
				if (result) {
					activity.app.user.setStatus(Doctor.online);
					Toast.makeText(activity.getApplicationContext(), "成功",
							Toast.LENGTH_SHORT).show();
				} else {
					// Sets the box back to unchecked; the stored status is still offline, so the
					// listener sends nothing.
					online.setChecked(false);
					Toast.makeText(activity.getApplicationContext(), "失败",
							Toast.LENGTH_SHORT).show();

				}
				super.onPostExecute(result);
			}
		}

	}

	class SetDoctorOfflineTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			activity.showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return NetInterface.doctorOffline(activity, activity.app.user
					.getId(), activity.app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (!isCancelled()) {
				activity.dismissProcessDialog();
				if (result) {
					activity.app.user.setStatus(Doctor.offline);
					Toast.makeText(activity.getApplicationContext(), "成功",
							Toast.LENGTH_SHORT).show();
				} else {
					// Sets the box back to checked; the stored status is still online, so the
					// listener makes no offline call.
					online.setChecked(true);
					Toast.makeText(activity.getApplicationContext(), "失败",
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}

	}

	// 设置电话接诊状态
	private void setDoctorPhoneline(int status) {
		if (setDoctorPhoneOnlineTask == null
				|| setDoctorPhoneOnlineTask.getStatus() != AsyncTask.Status.RUNNING) {
			// The target status goes to the new task; while a phone request is running, further
			// toggles are ignored.
			setDoctorPhoneOnlineTask = new SetDoctorPhoneOnlineTask(status);
			setDoctorPhoneOnlineTask.execute();
		}
	}

	class SetDoctorPhoneOnlineTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * The phone status this task asks the server for, either Doctor.online or Doctor.offline.
		 */
		int status;

		public SetDoctorPhoneOnlineTask(int status) {
			this.status = status;
		}

		@Override
		protected void onPreExecute() {
			activity.showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The status is sent as its decimal string.
			return NetInterface.doctorPhoneOnlineStatus(activity,
					String.valueOf(status), activity.app.user.getId(),
					activity.app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (!isCancelled()) {
				activity.dismissProcessDialog();

				// On failure the box goes back to the opposite of the target. For example, target
				// online gives setChecked(false), and the stored phone status, still offline,
				// makes the listener stay quiet.
				if (result) {
					// Store the target only after the server accepts it.
					activity.app.user.setPhone_staus(status);
					Toast.makeText(activity.getApplicationContext(), "成功",
							Toast.LENGTH_SHORT).show();
				} else {
					// 失败时恢复电话接诊开关的原状态
					phoneOnline.setChecked(status == Doctor.offline);
					Toast.makeText(activity.getApplicationContext(), "失败",
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}

	}
}

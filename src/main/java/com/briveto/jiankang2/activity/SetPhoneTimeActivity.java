/*
 * Lets the user pick a date and a time for a phone consultation and sends them to the server. Both
 * pickers write into one shared Calendar, and the dateSet and timeSet flags record which of the
 * two has been chosen. The title bar's right button refuses to save until both are set. Saving
 * runs SetPhoneTimeTask, which calls NetInterface.setPhoneTime off the main thread and finishes
 * with RESULT_OK on success. The left button closes with RESULT_CANCELED.
 */
package com.briveto.jiankang2.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 设置电话咨询的预约时间。The extra "phone_conv" is the phone_conversation_id; "确定" saves the
 * chosen date and time as "yyyy-MM-dd HH:mm:ss" and finishes with RESULT_OK.
 */
public class SetPhoneTimeActivity extends BaseActivity implements View.OnClickListener {
	TextView dateTV, timeTV;
	String phoneConvId;
	/**
	 * Starts at the current moment, so both pickers first open on now; after a choice they reopen
	 * on the chosen values.
	 */
	Calendar calendar = Calendar.getInstance();
	/**
	 * Only the picker callbacks set these. The Calendar holds a full date and time from the start,
	 * so the flags are what separates a chosen value from the default.
	 */
	boolean dateSet = false, timeSet = false;

	SetPhoneTimeTask setPhoneTimeTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView title = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview, null);
		title.setText("预约时间");
		titleBar.setCenterView(title);

		View back = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back, null);
		titleBar.setLeftView(back);

		TextView ok = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_rl_textview, null);
		ok.setText("确定");
		titleBar.setRightView(ok);

		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {

			@Override
			public void onRightClick(View v) {
				if (!dateSet) {
					Toast.makeText(getApplicationContext(), "请选择日期", Toast.LENGTH_SHORT).show();
				} else if (!timeSet) {
					Toast.makeText(getApplicationContext(), "请选择时间", Toast.LENGTH_SHORT).show();
				} else {
					// Zeroes the seconds so the saved value is exactly the chosen minute, e.g.
					// 14:05 picked is saved with time 14:05:00 no matter when the screen was
					// opened.
					calendar.set(Calendar.SECOND, 0);
					setPhoneTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime()));
				}
			}

			@Override
			public void onLeftClick(View v) {
				setResult(RESULT_CANCELED);
				// RESULT_CANCELED has to be set before the activity closes for the caller to
				// receive it.
				SetPhoneTimeActivity.super.onBackPressed();
			}
		});
	}

	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_set_phone_time);
		phoneConvId = getIntent().getStringExtra("phone_conv");
		dateTV = (TextView) findViewById(R.id.date_tv);
		timeTV = (TextView) findViewById(R.id.time_tv);
		findViewById(R.id.date).setOnClickListener(this);
		findViewById(R.id.time).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.date:
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Sets only year, month and day, keeping any hour and minute already chosen;
					// monthOfYear is 0-based like Calendar.MONTH, so it passes through unchanged.
					calendar.set(year, monthOfYear, dayOfMonth);
					dateSet = true;
					dateTV.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.time:
			// The final true opens the picker in 24-hour mode, matching the HH pattern used for
			// display and saving.
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendar.set(Calendar.MINUTE, minute);
					timeSet = true;
					timeTV.setText(new SimpleDateFormat("HH:mm").format(calendar.getTime()));
				}
			}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			break;

		default:
			break;
		}
	}

	private void setPhoneTime(String time) {
		// Starts a new task only when none is running, so a second tap on 确定 during the request is
		// ignored. A finished task is replaced by a fresh one because an AsyncTask can execute
		// only once.
		if (setPhoneTimeTask == null || setPhoneTimeTask.getStatus() != AsyncTask.Status.RUNNING) {
			setPhoneTimeTask = new SetPhoneTimeTask();
			TaskList.add(setPhoneTimeTask);
			setPhoneTimeTask.execute(time);
		}
	}

	class SetPhoneTimeTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Runs on a background thread; phoneConvId is the "phone_conv" extra read in initView.
			return NetInterface.setPhoneTime(SetPhoneTimeActivity.this, phoneConvId, params[0], app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Nothing is touched after cancellation. On failure the screen stays open with its
			// chosen date and time, so the user can press 确定 again.
			if (!isCancelled()) {
				dismissProcessDialog();
				if (result) {
					Toast.makeText(getApplicationContext(), "成功", Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
	}
}

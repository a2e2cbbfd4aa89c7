package com.briveto.jiankang2.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvalia.ui.widget.calendar.CalendarCardView;
import com.talvalia.ui.widget.calendar.CalendarGridViewAdapter;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;

import java.util.ArrayList;
import java.util.Calendar;

public class ModifyVisitTimeActivity extends BaseActivity {

	private CalendarCardView mCalendarCardView;
	private Calendar selectDate;
	LinearLayout visitHoursLL;
	CheckBox forAllCB;
	CheckBox forOneDateCB;

	WorkTask workTask;
	GetVisitTimeTask getVisitTimeTask;
	
	private StringBuffer selectHours = new StringBuffer();
	private int[] hours = new int[24];
	private ArrayList<CheckBox> checkboxList = new ArrayList<CheckBox>();
	boolean isOnedate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		selectDate = (Calendar) getIntent().getSerializableExtra(
				Calendar.class.getSimpleName());
		String time = getIntent().getStringExtra("time");
		if (!TextUtils.isEmpty(time)) {
			String[] t1 = time.split(",");
			for (int i = 0; i < t1.length; i++) {
				hours[Integer.valueOf(t1[i])] = 1;
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView title = (TextView) LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.title_c_textview, null);
		title.setText("出诊时间");
		titleBar.setCenterView(title);

		View leftView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.title_back, null);
		titleBar.setLeftView(leftView);

		TextView okView = (TextView) LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.title_rl_textview, null);
		okView.setText("保存");
		titleBar.setRightView(okView);

		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {
			@Override
			public void onLeftClick(View view) {
				ModifyVisitTimeActivity.super.onBackPressed();
			}

			@Override
			public void onRightClick(View view) {
				String s = selectDate.get(Calendar.YEAR) + "-"
						+ (selectDate.get(Calendar.MONTH) + 1) + "-"
						+ selectDate.get(Calendar.DAY_OF_MONTH);
				selectHours.setLength(0);
				for (int i = 0; i < hours.length; i++) {
					if (hours[i] == 1) {
						selectHours.append(i + ",");
					}
				}
				if(selectHours.length()>0){
					selectHours.deleteCharAt(selectHours.lastIndexOf(","));}
				if (isOnedate) {
					setVisitTime(s, selectHours.toString(), "1");
				} else {
					setVisitTime(s, selectHours.toString(), "2");
				}
			}

		});
	}

	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_modify_visit_time);

		mCalendarCardView = (CalendarCardView) findViewById(R.id.custom_calendar);
		mCalendarCardView.setCurrentDate(selectDate);
		mCalendarCardView.setCanFling(false);
		mCalendarCardView
				.setOnDaySelectListener(new CalendarGridViewAdapter.OnDaySelectListener() {

					@Override
					public void onDaySelectListener(Calendar mOldDate) {
						selectDate = mOldDate;
						String s = selectDate.get(Calendar.YEAR) + "-"
								+ (selectDate.get(Calendar.MONTH) + 1) + "-"
								+ selectDate.get(Calendar.DAY_OF_MONTH);
						getVisitTime(s);
					}
				});

		visitHoursLL = (LinearLayout) findViewById(R.id.visit_hour_ll);
		for (int i = 0; i < hours.length; i++) {
			View v = LayoutInflater.from(this).inflate(
					R.layout.visit_time_ll_item, null);
			TextView tv = (TextView) v.findViewById(R.id.hours_tv);
			if (i < 10) {
				if (i + 1 == 10) {
					tv.setText("0" + i + ":00至" + (i + 1) + ":00");
				} else {
					tv.setText("0" + i + ":00至0" + (i + 1) + ":00");
				}
			} else {
				if (i + 1 == 24) {
					tv.setText(i + ":00至00:00");
				} else {
					tv.setText(i + ":00至" + (i + 1) + ":00");
				}
			}
			CheckBox cb = (CheckBox) v.findViewById(R.id.hours_cb);
			cb.setTag(i);
			if (hours[i] == 1) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
			checkboxList.add(cb);
			cb.setOnCheckedChangeListener(checkChangeListener);

			visitHoursLL.addView(v, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.line_h);
			visitHoursLL.addView(iv, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		forAllCB = (CheckBox) findViewById(R.id.all_date_cb);
		forAllCB.setChecked(true);
		forAllCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					forOneDateCB.setChecked(false);
					isOnedate = false;
				} else {
					isOnedate = true;
				}
			}
		});

		forOneDateCB = (CheckBox) findViewById(R.id.one_date_cb);
		forOneDateCB
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							forAllCB.setChecked(false);
							isOnedate = true;
						} else {
							isOnedate = false;
						}
					}
				});
	}

	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			int position = (Integer) buttonView.getTag();
			if (isChecked) {
				hours[position] = 1;
			} else {
				hours[position] = 0;
			}

		}
	};

	private void setVisitTime(String day, String dayTime, String isall) {
		if (workTask == null
				|| workTask.getStatus() != AsyncTask.Status.RUNNING) {
			workTask = new WorkTask();
			TaskList.add(workTask);
			workTask.execute(day, dayTime, isall);

		}
	}

	private void getVisitTime(String day) {
		if (getVisitTimeTask == null
				|| getVisitTimeTask.getStatus() != AsyncTask.Status.RUNNING) {
			getVisitTimeTask = new GetVisitTimeTask();
			TaskList.add(getVisitTimeTask);
			getVisitTimeTask.execute(day);

		}
	}

	class WorkTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return NetInterface.setVisitTime(ModifyVisitTimeActivity.this, app.user,
					params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!this.isCancelled()) {
				ModifyVisitTimeActivity.this.dismissProcessDialog();
				if (result) {
					Intent data = new Intent();
					data.putExtra(Calendar.class.getSimpleName(), selectDate);
					setResult(RESULT_OK, data);
					finish();
					Toast.makeText(getApplicationContext(), "成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "失败",
							Toast.LENGTH_SHORT).show();
				}

				super.onPostExecute(result);
			}
		}

	}

	class GetVisitTimeTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return NetInterface.getVisitTime(ModifyVisitTimeActivity.this, app.user, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (!this.isCancelled()) {
				ModifyVisitTimeActivity.this.dismissProcessDialog();
				if (result != null) {
					if (TextUtils.isEmpty(result)) {
						for (int i = 0; i < hours.length; i++) {
							hours[i] = 0;
							CheckBox cb = checkboxList.get(i);
							cb.setChecked(false);
						}
					} else {
						String[] t1 = result.split(",");
						for (int i = 0; i < hours.length; i++) {
							hours[i] = 0;
						}
						for (int i = 0; i < t1.length; i++) {
							hours[Integer.valueOf(t1[i])] = 1;
						}
						for (int i = 0; i < hours.length; i++) {
							CheckBox cb = checkboxList.get(i);
							if (hours[i] == 1) {
								cb.setChecked(true);
							} else {
								cb.setChecked(false);
							}
						}
					}

				} else {
					for (int i = 0; i < hours.length; i++) {
						hours[i] = 0;
						CheckBox cb = checkboxList.get(i);
						cb.setChecked(false);
					}
				}

				super.onPostExecute(result);
			}
		}

	}
}

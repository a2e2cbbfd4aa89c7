/*
 * Shows a calendar and, for the chosen day, fetches a comma-separated list of hour numbers in a
 * background task and displays them as merged hour ranges. The day comes from today at start, from
 * a calendar tap, or from the Calendar returned by ModifyVisitTimeActivity. selectCalendar and the
 * raw server string in time are shared between the fetch and onClick, which hands both to the edit
 * screen.
 */
package com.briveto.jiankang2.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.ui.widget.calendar.CalendarCardView;
import com.talvalia.ui.widget.calendar.CalendarGridViewAdapter;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;

import java.util.Calendar;

public class VisitsTimeActivity extends BaseActivity implements View.OnClickListener{

	private CalendarCardView mCalendarCardView;
	
	/**
	 * Day whose hours are shown; replaced on each calendar tap or edit result and passed to the
	 * edit screen under the Calendar class's simple name.
	 */
	Calendar selectCalendar;
	
	TextView timeTV;
	
	/**
	 * Raw server string from the last fetch, set to an empty string when the server returns null.
	 */
	String time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView title = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview, null);
		title.setText("出诊时间");
		titleBar.setCenterView(title);
		View back = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back, null);
		titleBar.setLeftView(back);
		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {
			
			@Override
			public void onRightClick(View v) {
				
			}
			
			@Override
			public void onLeftClick(View v) {
				VisitsTimeActivity.super.onBackPressed();
			}
		});
	}

	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_visits_time);
		selectCalendar = Calendar.getInstance();
		mCalendarCardView = (CalendarCardView)findViewById(R.id.custom_calendar);
		mCalendarCardView.setCurrentDate(selectCalendar);
		mCalendarCardView.setCanFling(false);
		mCalendarCardView.setOnDaySelectListener(new CalendarGridViewAdapter.OnDaySelectListener() {

			@Override
			public void onDaySelectListener(Calendar date) {
				selectCalendar = date;
				// Calendar.MONTH is zero-based, so a MONTH of 2 and a day of 5 give "...-3-5",
				// with no zero padding.
				String dateStr = date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH); 
				getVisitTime(dateStr);
			}
		});
		timeTV = (TextView) findViewById(R.id.diagnosis_time_tv);
		
		Button modify = (Button) findViewById(R.id.modity);
		modify.setOnClickListener(this);
		
		String dateStr = selectCalendar.get(Calendar.YEAR) + "-" + (selectCalendar.get(Calendar.MONTH) + 1) + "-" + selectCalendar.get(Calendar.DAY_OF_MONTH); 
		// Loads the hours for today as soon as the view is built.
		getVisitTime(dateStr);
	}

	WorkTask workTask;
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this,ModifyVisitTimeActivity.class);
		intent.putExtra(Calendar.class.getSimpleName(), selectCalendar);
		intent.putExtra("time", time);
		// Request code 10002 is the one onActivityResult checks before reading the returned
		// Calendar.
		startActivityForResult(intent, 10002);
	}
	
	private void getVisitTime(String day){
		// A request made while a task is still running is skipped, so a quick second tap keeps the
		// first day's hours.
		if(workTask == null || workTask.getStatus() != AsyncTask.Status.RUNNING){
			workTask = new WorkTask();
			TaskList.add(workTask);
			workTask.execute(day);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK && requestCode == 10002){
			// Reads the Calendar back under the same key onClick used to send it.
			selectCalendar = (Calendar) data.getSerializableExtra(Calendar.class.getSimpleName());
			mCalendarCardView.setCurrentDate(selectCalendar);
			String dateStr = selectCalendar.get(Calendar.YEAR) + "-" + (selectCalendar.get(Calendar.MONTH) + 1) + "-" + selectCalendar.get(Calendar.DAY_OF_MONTH); 
			getVisitTime(dateStr);
		}
	}
	
	class WorkTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return NetInterface.getVisitTime(VisitsTimeActivity.this, app.user, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// A cancelled task leaves the progress dialog and the views untouched.
			if(!isCancelled()){
				dismissProcessDialog();
				if(result != null){
					time = result;
					// An empty string shows "暂无", while time keeps the empty value.
					if(result.length()<1){
						timeTV.setText("暂无");
						return;
					}
					String titleStr = "";
					String temp1 = "";
					String outStr = "";
					// result is a comma-separated list of hour slots; consecutive hours are merged into one range
					String[] timeParts = result.split(",");
					// Starting lastIndex at the first value makes its difference 0, so the first
					// slot always begins a run.
					int lastIndex = Integer.valueOf(timeParts[0]);
					for(int i = 0; i < timeParts.length; i++){
						int index = Integer.valueOf(timeParts[i]);
						// A value outside 0 to 23 matches no case, so titleStr keeps the previous
						// slot's text.
						switch (index) {
						case 0:
							titleStr = "00:00至01:00";
							break;
						case 1:
							titleStr = "01:00至02:00";
							break;
						case 2:
							titleStr = "02:00至03:00";
							break;
						case 3:
							titleStr = "03:00至04:00";
							break;
						case 4:
							titleStr = "04:00至05:00";
							break;
						case 5:
							titleStr = "05:00至06:00";
							break;
						case 6:
							titleStr = "06:00至07:00";
							break;
						case 7:
							titleStr = "07:00至08:00";
							break;
						case 8:
							titleStr = "08:00至09:00";
							break;
						case 9:
							titleStr = "09:00至10:00";
							break;
						case 10:
							titleStr = "10:00至11:00";
							break;
						case 11:
							titleStr = "11:00至12:00";
							break;
						case 12:
							titleStr = "12:00至13:00";
							break;
						case 13:
							titleStr = "13:00至14:00";
							break;
						case 14:
							titleStr = "14:00至15:00";
							break;
						case 15:
							titleStr = "15:00至16:00";
							break;
						case 16:
							titleStr = "16:00至17:00";
							break;
						case 17:
							titleStr = "17:00至18:00";
							break;
						case 18:
							titleStr = "18:00至19:00";
							break;
						case 19:
							titleStr = "19:00至20:00";
							break;
						case 20:
							titleStr = "20:00至21:00";
							break;
						case 21:
							titleStr = "21:00至22:00";
							break;
						case 22:
							titleStr = "22:00至23:00";
							break;
						case 23:
							titleStr = "23:00至00:00";
							break;
						}
						// A difference of 1 or less, including a smaller value than the previous
						// one, extends the run. For "8,9,10,14", temp1 grows to
						// "08:00至09:0009:00至10:0010:00至11:00".
						if(index - lastIndex <= 1){
							temp1 += titleStr;
						}
						if(index - lastIndex > 1){
							// At 14 the run is flushed by keeping the text before the first 至 and
							// from the last 至 on, giving "08:00至11:00、", and temp1 restarts with
							// "14:00至15:00".
							outStr += temp1.substring(0, temp1.indexOf("至")) + temp1.substring(temp1.lastIndexOf("至"), temp1.length());
							outStr += "、";
							temp1 = titleStr;
						}
						lastIndex = index;
					}
					// Flushes the last run, so the example ends as "08:00至11:00、14:00至15:00".
					outStr += temp1.substring(0, temp1.indexOf("至")) + temp1.substring(temp1.lastIndexOf("至"), temp1.length());
					timeTV.setText(outStr);
				} else {
					time = "";
					timeTV.setText("暂无");
				}
				
				super.onPostExecute(result);
			}
		}
		
	}
	
}

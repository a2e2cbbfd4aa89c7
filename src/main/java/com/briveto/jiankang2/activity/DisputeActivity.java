/*
 * Collects complaint text and sends it in the background. An empty field is rejected with a toast.
 * Otherwise sendComplaint starts WorkTask, which submits app.user and the text. On success the
 * screen closes and a toast reports it; on failure the screen stays open with its text.
 */
package com.briveto.jiankang2.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;

public class DisputeActivity extends BaseActivity {
	
	WorkTask workTask;
	EditText disputeET;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView title = (TextView)LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview, null);
		title.setText("纠纷投诉");
		titleBar.setCenterView(title);
		
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back, null);
		titleBar.setLeftView(view);
		
		TextView rComplete = (TextView)LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_rl_textview, null);
		rComplete.setText("提交");
		titleBar.setRightView(rComplete);
		
		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {
			
			@Override
			public void onRightClick(View v) {
				String str = disputeET.getText().toString();
				// TextUtils.isEmpty rejects only empty text, so whitespace-only input passes and
				// is sent.
				if(TextUtils.isEmpty(str)) {
					Toast.makeText(getApplicationContext(), "请输入您的投诉内容", Toast.LENGTH_SHORT).show();
				} else {
					sendComplaint(str);
				}
			}
			
			@Override
			public void onLeftClick(View v) {
				DisputeActivity.super.onBackPressed();
			}
		});
	}

	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_dispute);
		disputeET = (EditText) findViewById(R.id.dispute_et);
	}
	
	private void sendComplaint(String content) {
		// A tap made while a submission is RUNNING is ignored. Each send uses a fresh task because
		// an AsyncTask instance runs only once.
		if(workTask == null || workTask.getStatus() != AsyncTask.Status.RUNNING) {
			workTask = new WorkTask();
			
			workTask.execute(content);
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
			// params[0] is the text passed to execute in sendComplaint.
			return NetInterface.sendcomplaint(DisputeActivity.this, app.user, params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!isCancelled()) {
				dismissProcessDialog();
				if(result) {
					// The toast uses the application context, so it still shows after finish
					// closes this activity.
					finish();
					Toast.makeText(getApplicationContext(), "成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
		
	}
}

/*
 * Lets the user set the text-consultation fee and join or leave the one-yuan program. initView
 * fills the fee field from app.user, shows the fee editor only for net doctors, and labels the
 * program button from the join flag. Each of the three actions runs its own AsyncTask, which is
 * skipped while a previous one is still running and is added to the inherited TaskList. Each task
 * shows a progress dialog while it runs. On success it updates app.user, returns RESULT_OK and
 * finishes; on failure it shows a toast and the screen stays open. The title bar's back view
 * returns RESULT_CANCELED.
 */
package com.briveto.jiankang2.activity;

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

import com.briveto.jiankang.entity.Doctor;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;

public class ChangeMsgCostActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}


	
	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView title=	(TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview, null);
		title.setText("设置图文咨询费用");
		titleBar.setCenterView(title);
		
		View back=LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back, null);
		titleBar.setLeftView(back);
		
		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {
			
			@Override
			public void onRightClick(View v) {
	
				
			}
			
			@Override
			public void onLeftClick(View v) {
	
				// The result is set before going back so the caller sees a cancel.
				ChangeMsgCostActivity.this.setResult(RESULT_CANCELED);
				ChangeMsgCostActivity.super.onBackPressed();
			}
		});
		
	}

	@Override
	protected void initView(RelativeLayout mContentView) {

		setMyContentView(R.layout.activity_change_msg_cost);

		
		cost=(EditText)findViewById(R.id.cost_et);
		
		// Prefilled with the fee currently held on the shared user.
		cost.setText(app.user.getMsgCost());
		
		Button okBtn=(Button)findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				String str=cost.getText().toString();
				// Only empty text is refused; any other text is sent as entered.
				if(TextUtils.isEmpty(str))
				{
					Toast.makeText(getApplicationContext(), "请填入咨询费用", Toast.LENGTH_SHORT).show();
				}
				else {
				
					// Kept so onPostExecute can copy the same value into app.user, since the
					// task's parameter is not passed there.
					comment_fee=str;
					setMsgChatCost(str);
					
				}
			
			}
		});
		
		// Only net doctors can edit the fee; other doctors see just the program button.
		if(app.user.getDoctorType()==Doctor.net_Doctor)
		{
			cost.setVisibility(View.VISIBLE);
			okBtn.setVisibility(View.VISIBLE);
		}
		else {
			cost.setVisibility(View.GONE);
			okBtn.setVisibility(View.GONE);
		}
		
		
		oneYuanBtn=(Button)findViewById(R.id.one_yuan_btn);

		if(app.user.getIsJionOneYuan()==Doctor.No)
		{
			oneYuanBtn.setText("加入“1元义诊”");
		}
		else {
			oneYuanBtn.setText("退出“1元义诊”");
		}
		
		oneYuanBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The label and the action both follow the same flag, which the tasks update only
				// on success.
				if(app.user.getIsJionOneYuan()==Doctor.No)
				{
					setOneCost();
				}
				else {
					cancelOneCost();
				}
			}
		});
		
	}
	

	
	String comment_fee;

	SetMsgChatCostTask setMsgChatCostTask;
	private void setMsgChatCost(String cost)
	{
		// A new task is made unless one is running, because an AsyncTask instance can execute only
		// once.
		if(setMsgChatCostTask==null||setMsgChatCostTask.getStatus()!=AsyncTask.Status.RUNNING)
		{
			setMsgChatCostTask=new SetMsgChatCostTask();
			TaskList.add(setMsgChatCostTask);
			setMsgChatCostTask.execute(cost);
			
		}
	}
	//更新消息收费
	class SetMsgChatCostTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The new fee is sent together with the user's id and session id.
			return NetInterface.SetDoctorUserCommentValue(ChangeMsgCostActivity.this, app.user.getId(), params[0], app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!isCancelled())
			{
				dismissProcessDialog();
				if(result)
				{
					// app.user is changed only after the server confirms.
					app.user.setMsgCost(comment_fee);
					setResult(RESULT_OK);
					finish();
					Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}

		}
		
	}
	
	
	SetOneCostTask setOneCostTask;
	private void setOneCost()
	{
		if(setOneCostTask==null||setOneCostTask.getStatus()!=AsyncTask.Status.RUNNING)
		{
			setOneCostTask=new SetOneCostTask();
			TaskList.add(setOneCostTask);
			setOneCostTask.execute();
			
		}
	}
	//加入“1元义诊”
	class SetOneCostTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return NetInterface.SetOneValue(ChangeMsgCostActivity.this, app.user.getId(), app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!isCancelled())
			{
				dismissProcessDialog();
				if(result)
				{
					// Joining also sets the local fee to "1".
					app.user.setMsgCost("1");
					app.user.setIsJionOneYuan(Doctor.Yes);
					oneYuanBtn.setText("退出“1元义诊”");
					setResult(RESULT_OK);
					finish();
					Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}

		}
		
	}
	
	
	CancelOneCostTask cancelOneCostTask;
	private void cancelOneCost()
	{
		if(cancelOneCostTask==null||cancelOneCostTask.getStatus()!=AsyncTask.Status.RUNNING)
		{
			cancelOneCostTask=new CancelOneCostTask();
			TaskList.add(cancelOneCostTask);
			cancelOneCostTask.execute();
			
		}
	}
	//退出“1元义诊”
	class CancelOneCostTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return NetInterface.cancelOneValue(ChangeMsgCostActivity.this, app.user.getId(), app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!isCancelled())
			{
				dismissProcessDialog();
				if(result)
				{
					// Leaving resets only the join flag; the local fee keeps the value it had.
					app.user.setIsJionOneYuan(Doctor.No);
					oneYuanBtn.setText("加入“1元义诊”");
					
					
					setResult(RESULT_OK);
					finish();
					Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}

		}
		
	}
	
	/**
	 * Shared by initView and the two program tasks, which relabel it on success.
	 */
	Button oneYuanBtn;
		
	
	
	/**
	 * Fee input field, read when the OK button is tapped.
	 */
	EditText cost;

}

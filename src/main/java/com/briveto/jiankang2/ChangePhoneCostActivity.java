/*
 * Screen where the user sets a phone consultation fee, with the field prefilled from app.user. The
 * OK button rejects empty input and otherwise starts SetPhoneAskCostTask. That task sends the user
 * id, the fee and the session id through NetInterface. On success it stores the fee on app.user,
 * returns RESULT_OK and finishes. The back button returns RESULT_CANCELED.
 */
package com.briveto.jiankang2;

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

import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;

public class ChangePhoneCostActivity extends BaseActivity {
	EditText cost;
	 String comment_fee;
	SetPhoneAskCostTask setPhoneAskCostTask;
	Button oneYuanBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView title=(TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview, null);
		title.setText("设置电话咨询费用");
		titleBar.setCenterView(title);
		View back=LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back, null);
		titleBar.setLeftView(back);
		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {
			@Override
			public void onRightClick(View v) {

			}

			@Override
			public void onLeftClick(View v) {
				setResult(RESULT_CANCELED);
				ChangePhoneCostActivity.super.onBackPressed();
			}
		});
	}

	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_change_phone_cost);
		cost=(EditText) findViewById(R.id.cost_et);
		cost.setText(app.user.getPhoneCost());
		Button okBtn=(Button) findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String str=cost.getText().toString();
				if(TextUtils.isEmpty(str)){
					Toast.makeText(getApplicationContext(), "请填入咨询费用", Toast.LENGTH_SHORT).show();
				}else{
					// Stored so that onPostExecute saves the same value that was sent.
					comment_fee=str;
					setMsgChatCost(str);
				}
				
			}
		});
		
	}
	private void setMsgChatCost(String cost){
		// A second tap while a request is running is ignored.
		if(setPhoneAskCostTask==null||setPhoneAskCostTask.getStatus()!=AsyncTask.Status.RUNNING){
			setPhoneAskCostTask=new SetPhoneAskCostTask();
			// Registered so that BaseActivity cancels the task in onDestroy.
			TaskList.add(setPhoneAskCostTask);
			setPhoneAskCostTask.execute(cost);
		}
	}

	class SetPhoneAskCostTask extends AsyncTask<String, Void, Boolean>{

		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Runs off the main thread and returns whether the server accepted the fee.
			return NetInterface.setPhoneCommentFeeByDoctor(ChangePhoneCostActivity.this, app.user.getId(), params[0], app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!isCancelled()){
			dismissProcessDialog();
			// On a false result the dialog closes and the screen stays open with no message.
			if(result){
				app.user.setPhoneCost(comment_fee);
				setResult(RESULT_OK);
				finish();
			}
			
			super.onPostExecute(result);}
		};
		
	};
}

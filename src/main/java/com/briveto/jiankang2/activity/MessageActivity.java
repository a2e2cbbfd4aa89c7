package com.briveto.jiankang2.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briveto.jiankang.constant.MyAction;
import com.briveto.jiankang.entity.ChatMsgEntity;
import com.briveto.jiankang.entity.Conversation;
import com.briveto.jiankang.entity.MsgEntity;
import com.briveto.jiankang.entity.User;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	ArrayList<MsgEntity> msgs = new ArrayList<MsgEntity>();
	MyAdapter adapter;
	
	IntentFilter filter;
	
	GetUnreadMsgTask getUnreadMsgTask;
	GetChatMsgTask getChatMsgTask;
	GetFamilyMsgTask getFamilyMsgTask;
	GetSysMsgTask getSysMsgTask;
	GetNewsMsgTask getNewsMsgTask;
		
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(MyAction.GOT_NEW_MSG)){
				getUnreadMsgList();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		filter = new IntentFilter(MyAction.GOT_NEW_MSG);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView title = (TextView) LayoutInflater.from(
				getApplicationContext()).inflate(
						R.layout.title_c_textview, null);
		title.setText("消息");
		titleBar.setCenterView(title);

		View leftView = LayoutInflater.from(
				getApplicationContext()).inflate(
						R.layout.title_back, null);
		titleBar.setLeftView(leftView);

		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {
			@Override
			public void onLeftClick(View view) {
				MessageActivity.super.onBackPressed();
			}

			@Override
			public void onRightClick(View view) {

			}

		});
		
	}

	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_message);
		
		ListView lv = (ListView) findViewById(R.id.msg_lv);
		lv.setOnItemClickListener(this);
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		app.haveNewMessage = false;
		getUnreadMsgList();
		registerReceiver(receiver, filter);
		app.actList.add(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		app.actList.remove(this);
		super.onPause();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MsgEntity msg = msgs.get(position);
		// 1: chat, 2: family, 3: system, 4: news
		switch (msg.getType()) {
		case 1:
			getChatMsg(msg);
			break;

		case 2:
			getFamilyMsg(msg);
			break;
			
		case 3:
			getSysMsg(msg);
			break;
			
		case 4:
			getNewsMsg(msg);
			break;
			
		}		
	}
	
	private void ShowFamilyChose(final MsgEntity msg) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.family_chose_dialog);
		
		TextView msgTV = (TextView) dialog.findViewById(R.id.tip_msg);
		msgTV.setText(msg.getMsg());
		
		Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button refuseBtn = (Button) dialog.findViewById(R.id.refuse_btn);
		refuseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	private void getUnreadMsgList() {
		if (getUnreadMsgTask == null
				|| getUnreadMsgTask.getStatus() != AsyncTask.Status.RUNNING) {
			getUnreadMsgTask = new GetUnreadMsgTask();
			TaskList.add(getUnreadMsgTask);
			getUnreadMsgTask.execute();
		}
	}

	private void getChatMsg(MsgEntity msg) {
		if (getChatMsgTask == null
				|| getChatMsgTask.getStatus() != AsyncTask.Status.RUNNING) {
			getChatMsgTask = new GetChatMsgTask(msg);
			TaskList.add(getChatMsgTask);
			getChatMsgTask.execute();
		}
	}

	private void getFamilyMsg(MsgEntity msg) {
		if (getFamilyMsgTask == null
				|| getFamilyMsgTask.getStatus() != AsyncTask.Status.RUNNING) {
			getFamilyMsgTask = new GetFamilyMsgTask(msg);
			TaskList.add(getFamilyMsgTask);
			getFamilyMsgTask.execute();
		}
	}

	private void getSysMsg(MsgEntity msg) {
		if (getSysMsgTask == null
				|| getSysMsgTask.getStatus() != AsyncTask.Status.RUNNING) {
			getSysMsgTask = new GetSysMsgTask(msg);
			TaskList.add(getSysMsgTask);
			getSysMsgTask.execute();
		}
	}

	private void getNewsMsg(MsgEntity msg) {
		if (getNewsMsgTask == null
				|| getNewsMsgTask.getStatus() != AsyncTask.Status.RUNNING) {
			getNewsMsgTask = new GetNewsMsgTask(msg);
			TaskList.add(getNewsMsgTask);
			getNewsMsgTask.execute();
		}
	}
	
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return msgs.size();
		}

		@Override
		public Object getItem(int position) {
			return msgs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MsgEntity msg = msgs.get(position);
			
			if (convertView == null) {
				convertView = LayoutInflater.from(MessageActivity.this).inflate(
						R.layout.msg_lv_item, null);
			}
			
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(msg.getMsg());

			TextView time = (TextView) convertView.findViewById(R.id.time);
			String str = msg.getTime();
			if(!TextUtils.isEmpty(str)){
				time.setText(str.substring(0, str.lastIndexOf(":")));
			}else{
				time.setText("");
			}
			
			return convertView;
		}

	}
	
	class GetChatMsgTask  extends AsyncTask<String, Void, ChatMsgEntity>{

		MsgEntity msg;
		
		public GetChatMsgTask(MsgEntity msg) {
			super();
			this.msg = msg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected ChatMsgEntity doInBackground(String... params) {
			return NetInterface.getChatMsg(
					MessageActivity.this.getApplicationContext(),
					msg.getMsg_id(),
					app.user.getSessionId());
		}
		
		@Override
		protected void onPostExecute(ChatMsgEntity result) {
			if(!this.isCancelled()){
				if(result != null){
					Intent intent = new Intent(MessageActivity.this, ChatActivity.class);
					intent.putExtra(Conversation.class.getSimpleName() + "_id", result.getConversationId());
					User u = new User();
					u.setId(result.getFrom());
					intent.putExtra(User.class.getSimpleName(), u);
					MessageActivity.this.startActivity(intent);
				}else{
					Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT).show();
				}
				
				super.onPostExecute(result);
			}
		}
		
	}
	
	class GetFamilyMsgTask extends AsyncTask<String, Void, HashMap<String, String>>{
		
		MsgEntity msg;
		
		public GetFamilyMsgTask(MsgEntity msg) {
			super();
			this.msg = msg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			return NetInterface.getFamilytMsg(
					MessageActivity.this.getApplicationContext(),
					msg.getMsg_id(),
					app.user.getSessionId());
		}
		
		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			if(!this.isCancelled()){
				if(result != null){
					msg.setObjAttr(result);
					MessageActivity.this.ShowFamilyChose(msg);
				}
				
				super.onPostExecute(result);
			}
		}
		
	}
	
	class GetSysMsgTask extends AsyncTask<String, Void, HashMap<String, String>>{

		MsgEntity msg;
		
		public GetSysMsgTask(MsgEntity msg) {
			super();
			this.msg = msg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			return NetInterface.getSysMsg(
					MessageActivity.this.getApplicationContext(),
					msg.getMsg_id(),
					app.user.getSessionId());
		}
		
		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			if(!this.isCancelled()){
				if(result != null){
					msg.setObjAttr(result);
					Intent intent = new Intent(MessageActivity.this, NotificationActivity.class);
					intent.putExtra(MsgEntity.class.getSimpleName(), msg);
					MessageActivity.this.startActivity(intent);
				}
				
				super.onPostExecute(result);
			}
		}
		
	}
	
	class GetNewsMsgTask extends AsyncTask<String, Void, HashMap<String, String>>{

		MsgEntity msg;
		
		public GetNewsMsgTask(MsgEntity msg) {
			super();
			this.msg = msg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			return NetInterface.getNewsMsg(
					MessageActivity.this.getApplicationContext(),
					msg.getMsg_id(),
					app.user.getSessionId());
		}
		
		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			if(!this.isCancelled()){
				if(result != null){
					msg.setObjAttr(result);
					Intent intent = new Intent(MessageActivity.this, NewsDetailActivity.class);
					intent.putExtra(MsgEntity.class.getSimpleName(), msg);
					MessageActivity.this.startActivity(intent);
				}
				
				super.onPostExecute(result);
			}
		}
	}
	
	class GetUnreadMsgTask extends AsyncTask<String, Void, ArrayList<MsgEntity>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<MsgEntity> doInBackground(String... params) {
			return NetInterface.getUnreadMsg(MessageActivity.this ,app.user);
		}
		
		@Override
		protected void onPostExecute(ArrayList<MsgEntity> result) {
			if(!this.isCancelled()){
				if(result != null){
					if(result.size() > 0){
						app.haveNewMessage = false;
						msgs = result;
						adapter.notifyDataSetChanged();
					}else{
						msgs = result;
						adapter.notifyDataSetChanged();
						Toast.makeText(getApplicationContext(), "未有消息", Toast.LENGTH_SHORT).show();
					}
				}
				
				super.onPostExecute(result);
			}
		}
	}
	
}

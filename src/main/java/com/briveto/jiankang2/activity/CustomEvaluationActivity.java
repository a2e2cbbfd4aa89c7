/*
 * Shows one conversation read-only, together with the rating left for it. onCreate reads the
 * conversation id from the Intent. initView then starts two independent tasks: one loads the
 * messages and both participants, the other loads the comment and fills in its text and two star
 * rows. ChatAdapt reads the shared fields data, to and from on every call. It picks the left or
 * right layout by comparing each message's sender with to, so it depends on the conversation task
 * having set to. Both tasks are added to TaskList when they start.
 */
package com.briveto.jiankang2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ui.CircleImageView;
import com.briveto.jiankang.entity.ChatMsgEntity;
import com.briveto.jiankang.entity.Conversation;
import com.briveto.jiankang.entity.Doctor;
import com.briveto.jiankang.entity.DoctorComment;
import com.briveto.jiankang.entity.User;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;

import java.util.ArrayList;
import java.util.Collections;

public class CustomEvaluationActivity extends BaseActivity {
	
	/**
	 * Taken from the Intent extra keyed by the Conversation simple class name plus "_id". Both
	 * tasks send it in their requests.
	 */
	String conversationId;
	private ChatAdapt adapter;
	ListView chatLV;
	TextView title;
	/**
	 * Replaced by the conversation task rather than filled in place. ChatAdapt reads this field on
	 * every call, so it sees the new list.
	 */
	private ArrayList<ChatMsgEntity> data = new ArrayList<ChatMsgEntity>();
	GetConversationTask getConversationTask;
	GetCommentTask getCommentTask;
	/**
	 * The conversation's cs_user, drawn on the left. It is set only when the conversation loads.
	 */
	User to;
	/**
	 * The conversation's doctor_user, drawn on the right.
	 */
	Doctor from;
	LinearLayout comment_stars_ll;
	TextView commentTV;
	LinearLayout attitude, quality;
	DoctorComment comment;
	int att, qual;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Read before super.onCreate, so the id is in place before any of the base class's startup
		// code runs.
		conversationId = intent.getStringExtra(Conversation.class.getSimpleName() + "_id");
		
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initTitle(CustomTitleBar mTitleBar) {
		title = (TextView)LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview, null);
		title.setText("评价");
		mTitleBar.setCenterView(title);
		
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back, null);
		mTitleBar.setLeftView(view);
		
		mTitleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {
			
			@Override
			public void onRightClick(View v) {
				
			}
			
			@Override
			public void onLeftClick(View v) {
				CustomEvaluationActivity.super.onBackPressed();
			}
		});
	}
	
	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_custom_evaluation);
		
		chatLV = (ListView) findViewById(R.id.chat_lv);
		
		adapter = new ChatAdapt(this);
		chatLV.setAdapter(adapter);
		
		comment_stars_ll = (LinearLayout) findViewById(R.id.comment_stars_ll);
		commentTV = (TextView) findViewById(R.id.comment_tv);
		
		attitude = (LinearLayout) findViewById(R.id.evaluation_attitude);
		quality = (LinearLayout) findViewById(R.id.evaluation_quality);
		// Each star gets two tags: the id of the row it sits in, and its index counted from 0.
		for(int i=0;i<attitude.getChildCount();i++) {
			ImageView iv = (ImageView) attitude.getChildAt(i);
			iv.setTag(R.id.tag_first, R.id.evaluation_attitude);
			iv.setTag(R.id.tag_second, i);
		}
		
		for(int i=0;i<quality.getChildCount();i++) {
			ImageView iv = (ImageView) quality.getChildAt(i);
			iv.setTag(R.id.tag_first, R.id.evaluation_quality);
			iv.setTag(R.id.tag_second, i);
		}
		// The two requests run independently and may finish in either order. Both of them scroll
		// the list to its last row.
		getConversation();
		getComment();
	}
	
	private void getConversation() {
		if(getConversationTask == null || getConversationTask.getStatus() != AsyncTask.Status.RUNNING) {
			getConversationTask = new GetConversationTask();
			TaskList.add(getConversationTask);
			getConversationTask.execute();
		}
	}
	
	private void getComment() {
		if(getCommentTask == null || getCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
			getCommentTask = new GetCommentTask();
			TaskList.add(getCommentTask);
			getCommentTask.execute();
		}
	}
	
	class GetConversationTask extends AsyncTask<String, Void, Conversation> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Conversation doInBackground(String... params) {
			return NetInterface.getConversation(CustomEvaluationActivity.this, null, null, app.user.getId(), conversationId, app.user.getSessionId());
		}

		@Override
		protected void onPostExecute(Conversation result) {
			if(!isCancelled()) {
				if(result != null) {
					to = result.getCs_user();
					from = result.getDoctor_user();
					// The title changes from the static heading to the other user's nickname.
					title.setText(to.getNickName());
					data = result.getChatMsgs();
					// Reverses the received order in place, so [c, b, a] becomes [a, b, c]. The
					// scroll below then lands on the final element.
					Collections.reverse(data);
					adapter.notifyDataSetChanged();
					chatLV.setSelection(chatLV.getCount()-1);
				}
				super.onPostExecute(result);
			}
		}
		
	}
	
	class ChatAdapt extends BaseAdapter {
		private int IMVT_COM_MSG = 0;
		private int IMVT_TO_MSG = 1;
		Context context = null;
		public ChatAdapt(Context context) {
			this.context = context;
		}
		
		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			ChatMsgEntity entity = data.get(position);			
			// Returns 0 when the sender id equals to's id and 1 otherwise. The value must stay
			// within the two types reported by getViewTypeCount, so a recycled convertView always
			// has the layout its type needs.
			if (entity.getFrom().equals(to.getId())) {
				return IMVT_COM_MSG;
			} else {
				return IMVT_TO_MSG;
			}

		}

		public int getViewTypeCount() {
			return 2;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ChatMsgEntity msg = data.get(position);
			ViewHolder holder;
			if (convertView == null) {
				if (getItemViewType(position) == IMVT_COM_MSG) {
					// 创建布局,并且保存数据
					convertView = LayoutInflater.from(context).inflate(R.layout.chat_item_msg_left, null);
					CircleImageView iv = (CircleImageView) convertView.findViewById(R.id.msg_user_avatar_iv);
					// The avatar is set only when a row is inflated. Views are recycled only
					// within the same type, and every row of one type shows the same participant.
					if(to.getHeadShow() != null) {
						app.IMAGE_LOADER.displayImage(to.getHeadShow(), iv, app.displayImageOptions);
					}
				} else if (getItemViewType(position) == IMVT_TO_MSG) {
					convertView = LayoutInflater.from(context).inflate(R.layout.chat_item_msg_right, null);
					CircleImageView iv = (CircleImageView) convertView.findViewById(R.id.msg_user_avatar_iv);
					if(from.getHeadShow() != null) {
						app.IMAGE_LOADER.displayImage(from.getHeadShow(), iv, app.displayImageOptions);
					}
				}

				holder = new ViewHolder();
				holder.msgContentTV = (TextView) convertView.findViewById(R.id.chat_msg_content_tv);
				holder.nameTV = (TextView) convertView.findViewById(R.id.tv_username);
				holder.timeTV = (TextView) convertView.findViewById(R.id.chat_msg_time);
				holder.photo = (ImageView) convertView.findViewById(R.id.chat_msg_content_iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A msgtype of 1 shows text and 2 shows an image. Any other value leaves the holder's
			// views as they were last bound.
			if (getItemViewType(position) == IMVT_COM_MSG) {
				holder.nameTV.setText(to.getNickName());
				holder.timeTV.setText(msg.getSendtime());
				if(msg.getMsgtype() == 1) {
					holder.msgContentTV.setVisibility(View.VISIBLE);
					holder.photo.setVisibility(View.GONE);
					holder.msgContentTV.setText(msg.getChatcontent());
				} else if(msg.getMsgtype() == 2) {
					holder.msgContentTV.setVisibility(View.GONE);
					holder.photo.setVisibility(View.VISIBLE);
					// The listener is rebuilt on every bind so that it captures this row's msg,
					// not the message a recycled view showed before.
					holder.photo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(CustomEvaluationActivity.this, LargeImageActivity.class);
							intent.putExtra("image", msg.getChatcontent());
							startActivity(intent);
						}
					});
					// The inline image loads from the content with the "$xxx$" marker replaced,
					// while a click passes the content unchanged to LargeImageActivity.
					app.IMAGE_LOADER.displayImage(msg.getChatcontent().replace("$xxx$", "$xxx$05_05"), holder.photo, app.displayImageOptions);
				}
			} else if (getItemViewType(position) == IMVT_TO_MSG) {
				// Right-side rows show from.getName(), while left-side rows show to.getNickName().
				holder.nameTV.setText(from.getName());
				holder.timeTV.setText(msg.getSendtime());
				if(msg.getMsgtype() == 1) {
					holder.msgContentTV.setVisibility(View.VISIBLE);
					holder.photo.setVisibility(View.GONE);
					holder.msgContentTV.setText(msg.getChatcontent());
				} else if(msg.getMsgtype() == 2) {
					holder.msgContentTV.setVisibility(View.GONE);
					holder.photo.setVisibility(View.VISIBLE);
					holder.photo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(CustomEvaluationActivity.this, LargeImageActivity.class);
							intent.putExtra("image", msg.getChatcontent());
							startActivity(intent);
						}
					});
					app.IMAGE_LOADER.displayImage(msg.getChatcontent().replace("$xxx$", "$xxx$05_05"), holder.photo, app.displayImageOptions);
				}
			}
			return convertView;
		}

		/**
		 * Appends at the end of the list, after the reversed history, and refreshes the view.
		 */
		public void addmsg(ChatMsgEntity entity) {
			data.add(entity);
			this.notifyDataSetChanged();
		}

		class ViewHolder {
			TextView nameTV,timeTV;
			ImageView photo;
			CircleImageView userAvatar;
			TextView msgContentTV;
		}
	}
	
	class GetCommentTask extends AsyncTask<String, Void, DoctorComment> {

		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected DoctorComment doInBackground(String... params) {
			return NetInterface.getCommentByConversation(CustomEvaluationActivity.this, conversationId);
		}

		@Override
		protected void onPostExecute(DoctorComment result) {
			if(!isCancelled()) {
				dismissProcessDialog();
				if(result != null) {
					// The comment also goes into the comment field, where it stays after this
					// method returns.
					comment = result;
					comment_stars_ll.setVisibility(View.VISIBLE);
					titleBar.getRightView().setVisibility(View.GONE);
					commentTV.setText(comment.getContent());
					for(int i=0;i<attitude.getChildCount();i++) {
						ImageView iv = (ImageView) attitude.getChildAt(i);
						// A rating of n fills the first n stars, so 3 fills stars 0 to 2.
						if(i < comment.getAttitude()) {
							iv.setImageResource(R.drawable.star_01);
						} else {
							iv.setImageResource(R.drawable.star_02);
						}
					}
					for(int i=0;i<quality.getChildCount();i++) {
						ImageView iv = (ImageView) quality.getChildAt(i);
						// Quality stars follow the same rule, counted from the quality score.
						if(i < comment.getQuality()) {
							iv.setImageResource(R.drawable.star_01);
						} else {
							iv.setImageResource(R.drawable.star_02);
						}
					}
					chatLV.setSelection(chatLV.getCount()-1);
				} else {
					// A null result is read as "not rated yet"; the star rows and comment text
					// stay as the layout defines them.
					Toast.makeText(getApplicationContext(), "用户还未评价。", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
		
	}
}

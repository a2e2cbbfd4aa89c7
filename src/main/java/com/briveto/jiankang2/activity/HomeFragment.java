/*
 * Shows the home screen's two consultation lists, picture-and-text and phone, and switches between
 * them with two tab headers. Both adapters read their rows straight from lists held by the host
 * MainActivity, and each tab click asks that activity for its list again. The last clicked tab is
 * kept in selectView, and onResume replays that click, so returning to the screen restores the
 * chosen tab and requests fresh data. Row clicks open the chat, evaluation or appointment-time
 * screen, depending on the row's state.
 */
package com.briveto.jiankang2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.ui.CircleImageView;
import com.briveto.jiankang.entity.Conversation;
import com.briveto.jiankang.entity.DoctorComment;
import com.briveto.jiankang.entity.User;
import com.briveto.jiankang.until.LLog;
import com.briveto.jiankang2.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 首页的Fragment
 */

public class HomeFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	@Override
	public void onAttach(Activity activity) {
		// The host must be a MainActivity, or this cast throws; the adapters and click handlers
		// all read its conversation lists and image loader through this field.
		this.activity=(MainActivity) activity;
		super.onAttach(activity);
	}
	
	MainActivity activity;
	RelativeLayout tuwenAsk,phoneAsk;//选择图文咨询，电话咨询
	ListView tuwenAskLV,phoneAskLV;//图文咨询，电话咨询列表
	MyAdapter adapter;
	PhoneConvAdapter phoneConvAdapter;

	final String tag=HomeFragment.class.getSimpleName();
	/**
	 * Tab to replay on resume; it starts as the picture-and-text tab, so the first resume shows
	 * that list.
	 */
	View selectView=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_home, null);
		tuwenAsk=(RelativeLayout) view.findViewById(R.id.tuwen_ask);
		phoneAsk=(RelativeLayout) view.findViewById(R.id.phone_ask);
		tuwenAsk.setOnClickListener(this);
		phoneAsk.setOnClickListener(this);
		
		tuwenAskLV=(ListView) view.findViewById(R.id.patient_lv);
		adapter=new MyAdapter();
		tuwenAskLV.setAdapter(adapter);
		// Both lists share this fragment as their item listener, and onItemClick tells them apart
		// by list id.
		tuwenAskLV.setOnItemClickListener(this);
		
		phoneAskLV=(ListView) view.findViewById(R.id.dinahua_lv);
		phoneConvAdapter=new PhoneConvAdapter();
		phoneAskLV.setAdapter(phoneConvAdapter);
		phoneAskLV.setOnItemClickListener(this);
		
		selectView=tuwenAsk;
		return view;
	}
	@Override
	public void onClick(View v) {
		// Each tab's layout must have a TextView as child 0 and an indicator ImageView as child 1;
		// the chosen tab's text is selected and its indicator shown, the other tab's are cleared,
		// and only the matching list stays visible.
		int id=v.getId();
		selectView=v;
		if(id==R.id.tuwen_ask){
			TextView tv=(TextView) tuwenAsk.getChildAt(0);
			tv.setSelected(true);
			ImageView iv=(ImageView) tuwenAsk.getChildAt(1);
			iv.setVisibility(View.VISIBLE);
			
			TextView tv2=(TextView) phoneAsk.getChildAt(0);
			tv2.setSelected(false);
			ImageView iv2=(ImageView) phoneAsk.getChildAt(1);
			iv2.setVisibility(View.INVISIBLE);
			
			tuwenAskLV.setVisibility(View.VISIBLE);
			phoneAskLV.setVisibility(View.GONE);
			// Every switch, including the replay from onResume, requests this list from the host
			// again.
			activity.getConversationList();
			
		}else if(id==R.id.phone_ask){
			TextView tv=(TextView) tuwenAsk.getChildAt(0);
			tv.setSelected(false);
			ImageView iv=(ImageView) tuwenAsk.getChildAt(1);
			iv.setVisibility(View.INVISIBLE);
			
			TextView tv2=(TextView) phoneAsk.getChildAt(0);
			tv2.setSelected(true);
			ImageView iv2=(ImageView) phoneAsk.getChildAt(1);
			iv2.setVisibility(View.VISIBLE);
			
			tuwenAskLV.setVisibility(View.GONE);
			phoneAskLV.setVisibility(View.VISIBLE);
			activity.getPhoneAskHisList();
		}
		
	}
	@Override
	public void onResume() {
		fetchData();
		super.onResume();
	}
	/**
	 * Replays the stored tab click, so it needs onCreateView to have run first, because selectView
	 * and the tab views are set there.
	 */
	public void fetchData(){
		onClick(selectView);
	}

	/**
	 * Holds no copy: the count and the rows come straight from activity.conversations, so they
	 * follow that list as the host changes it.
	 */
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return activity.conversations.size();
		}

		@Override
		public Object getItem(int position) {
			return activity.conversations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Conversation c=activity.conversations.get(position);
			User user=c.getCs_user();
			if(convertView==null){
				convertView=LayoutInflater.from(activity).inflate(R.layout.patient_lv_item, null);
			}
			ImageView headShow =(ImageView) convertView.findViewById(R.id.head_show);
			activity.app.IMAGE_LOADER.displayImage(user.getHeadShow(), headShow,activity.app.displayImageOptions);
			TextView name =(TextView) convertView.findViewById(R.id.name);
			name.setText(user.getNickName());
			TextView time =(TextView) convertView.findViewById(R.id.time);
			String str=c.getComment_start_time();
			// Cuts the text at its last colon, so "12:30:45" shows as "12:30"; an empty value
			// clears the field, because row views are reused.
			if(!TextUtils.isEmpty(str))
			     	time.setText(str.substring(0,str.lastIndexOf(":")));
			else
				time.setText("");
			
			TextView status=(TextView)convertView.findViewById(R.id.patient_status);
			// Only these two statuses set the label and its enabled state.
			if(c.getStatus()==Conversation.S_CONTINUANCE){ // 进行中
				status.setEnabled(true);
				status.setText("进行中");
			}else if(c.getStatus()==Conversation.S_FINISH){ // 已结束
				status.setEnabled(false);
				status.setText("已结束");
			}
			return convertView;
		}
		
	}

	/**
	 * Rows are JSON objects from activity.phoneConversations, read one field at a time.
	 */
	class PhoneConvAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return activity.phoneConversations.size();
		}

		@Override
		public Object getItem(int position) {
			return activity.phoneConversations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject conv=activity.phoneConversations.get(position);
			if(convertView==null){
				convertView=LayoutInflater.from(activity).inflate(R.layout.phone_ask_his_lv_item, null);
			}
			// 订单编号
			TextView orderNO=(TextView)convertView.findViewById(R.id.order_no);
			// Each field is read in its own try, so a missing key skips only that one view and the
			// rest of the row is still filled.
			try {
				orderNO.setText(conv.getString("consume_no"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// 设置预约的医生上班时间
			TextView docTime=(TextView)convertView.findViewById(R.id.doc_time);
			try {
				docTime.setText(conv.getString("doctor_cfg_time"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// 通话开始时间
			TextView beginTime=(TextView)convertView.findViewById(R.id.begin_time);
			try {
				beginTime.setText(conv.getString("phone_start_time"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// 通话剩余时间
			TextView remainTime=(TextView)convertView.findViewById(R.id.remain_time);
			try {
				// Appends the minutes unit to the value, so "15" shows as "15分钟".
				remainTime.setText(conv.getString("remain_time")+"分钟");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// 咨询人头像
			CircleImageView headshow=(CircleImageView)convertView.findViewById(R.id.head_show);
			try {
				activity.app.IMAGE_LOADER.displayImage(conv.getString("photo"),headshow,activity.app.displayImageOptions);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// 咨询人nickname
			TextView name=(TextView)convertView.findViewById(R.id.name);
			try {
				name.setText(conv.getString("user_nick"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// 提问时间
			TextView Paytime=(TextView)convertView.findViewById(R.id.pay_time);
			try {
				// Drops the first two characters and everything from the last colon on, so
				// "AB12:30:45" becomes "12:30"; an empty value leaves the text as it was.
				String str=conv.getString("pay_time");
				if(!TextUtils.isEmpty(str))
					Paytime.setText(str.substring(2,str.lastIndexOf(":")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			////////////////////////////处理状态///////////////////////////////////
			TextView status=(TextView)convertView.findViewById(R.id.status);
			try {
				// A chart_status of 0 marks the call ongoing and 1 marks it finished; any other
				// value leaves the label untouched.
				if(conv.getInt("chart_status")==0){ // 进行中
					status.setEnabled(true);
					status.setText("进行中");
				}else if(conv.getInt("chart_status")==1){ // 已结束
					status.setEnabled(false);
					status.setText("已结束");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			////////////////////////5星评价//////////////////////////////////
			LinearLayout comment_stars_ll=(LinearLayout)convertView.findViewById(R.id.comment_stars_ll);
			
			try {
				// A nonzero is_eval shows the rating block, whose comment text and two star rows
				// are filled from comment_msg, attitude_star and ability_star; a missing key stops
				// the rest of the block.
				if(conv.getInt("is_eval")!=0){
					comment_stars_ll.setVisibility(View.VISIBLE);
					TextView commentTV=(TextView)convertView.findViewById(R.id.comment_tv);
					LinearLayout attitude=(LinearLayout)convertView.findViewById(R.id.evaluation_attitude);
					LinearLayout quality=(LinearLayout)convertView.findViewById(R.id.evaluation_quality);
					DoctorComment comment=new DoctorComment();
					comment.setContent(conv.getString("comment_msg"));
					comment.setAttitude(conv.getInt("attitude_star"));
					comment.setQuality(conv.getInt("ability_star"));
					commentTV.setText(comment.getContent());
					for(int i=0;i<attitude.getChildCount();i++){
						ImageView iv=(ImageView) attitude.getChildAt(i);
						// Lights every child whose index is below the rating, so an attitude of 3
						// lights children 0 through 2.
						if(i<comment.getAttitude()){
							iv.setImageResource(R.drawable.star_01);
						}else{
							iv.setImageResource(R.drawable.star_02);
						}
					}
					// Quality stars follow the same below-the-rating rule, using ability_star.
					for(int i=0;i<quality.getChildCount();i++){
						ImageView iv=(ImageView) quality.getChildAt(i);
						if(i<comment.getQuality()){
							iv.setImageResource(R.drawable.star_01);
						}else{
							iv.setImageResource(R.drawable.star_02);
						}
					}
				}else{
					comment_stars_ll.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			////////////5星评价结束///////////////////
			return convertView;
		}
	}
	@Override
	public void onDestroy() {
		LLog.e(tag,"onDestroy~~~");
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,final int position,
			long id) {
		// The list's view id picks the branch, and position indexes the host list that backs that
		// list's adapter.
		int lvId=parent.getId();
		switch (lvId) {
		// 点击的是图文咨询
			case R.id.patient_lv:
				Conversation conv=activity.conversations.get(position);
				// An ongoing conversation opens the chat with its id under "Conversation_id" and
				// its user under "User"; a finished one opens the evaluation screen with only the
				// id; any other status does nothing.
				if(conv.getStatus()==Conversation.S_CONTINUANCE){ // 进行中
					Intent ChatActIntent=new Intent(activity,ChatActivity.class);
					ChatActIntent.putExtra(Conversation.class.getSimpleName()+"_id", conv.getId());
					ChatActIntent.putExtra(User.class.getSimpleName(), conv.getCs_user());
					startActivity(ChatActIntent);
				}else if(conv.getStatus()==Conversation.S_FINISH){ // 已结束
					Intent EvalActIntent=new Intent(activity,CustomEvaluationActivity.class);
					EvalActIntent.putExtra(Conversation.class.getSimpleName()+"_id", conv.getId());
					startActivity(EvalActIntent);
				}
				
				break;
			case R.id.dinahua_lv:
				// 电话咨询：还没有预约时间时跳转到预约时间填写页面
				JSONObject jo=activity.phoneConversations.get(position);
				try {
					// An empty doctor_cfg_time means no appointment time is set yet, so the
					// time-setting screen opens with phone_conversation_id passed as "phone_conv";
					// a row that already has a time does nothing on click.
					String doctor_cfg_time=jo.getString("doctor_cfg_time");
					// 没有填写预约时间
					if(TextUtils.isEmpty(doctor_cfg_time)){				
						Intent intent=new Intent(activity,SetPhoneTimeActivity.class);
						intent.putExtra("phone_conv", jo.getString("phone_conversation_id"));
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}					
			default:
				break;
		}
		
	}

}

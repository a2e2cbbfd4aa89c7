/*
 * Shows one system message, a complaint and its reply, on a screen with a fixed title and a back
 * button. initTitle sets up the title bar. initView inflates the layout and copies four detail
 * strings from the objAttr of the MsgEntity extra into its text views.
 */
package com.briveto.jiankang2.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briveto.jiankang.entity.MsgEntity;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;

import java.util.Map;

/**
 * 系统消息：投诉及其回复。The MsgEntity comes in the extra "MsgEntity", its objAttr filled from
 * NetInterface.getSysMsg (dispute_content, dispute_time, reply_content, reply_date).
 */
public class NotificationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView title = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview, null);
		title.setText("投诉回复");
		titleBar.setCenterView(title);

		View back = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back, null);
		titleBar.setLeftView(back);

		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {

			@Override
			public void onRightClick(View v) {

			}

			@Override
			public void onLeftClick(View v) {
				NotificationActivity.super.onBackPressed();
			}
		});
	}

	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_notification);
		// The extra key is the class's simple name, and the code assumes both the extra and its
		// objAttr are present.
		MsgEntity msg = (MsgEntity) getIntent().getSerializableExtra(MsgEntity.class.getSimpleName());
		Map<String, String> attr = msg.getObjAttr();

		// 投诉内容和时间
		TextView disputeContent = (TextView) findViewById(R.id.text);
		// A key the server did not send reads as null from the map.
		disputeContent.setText(attr.get("dispute_content"));
		TextView disputeTime = (TextView) findViewById(R.id.time);
		disputeTime.setText(attr.get("dispute_time"));

		// 回复内容和时间
		TextView replyContent = (TextView) findViewById(R.id.desc);
		replyContent.setText(attr.get("reply_content"));
		TextView replyDate = (TextView) findViewById(R.id.date);
		replyDate.setText(attr.get("reply_date"));
	}
}

/*
 * Shows one news message taken from the launching intent: its "title" attribute goes into a custom
 * title bar with a back button, and its "msg_content" HTML is rendered in a WebView built in code.
 * The attribute map is the state that initTitle fills and initView reads; onDestroy releases the
 * WebView.
 */
package com.briveto.jiankang2.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briveto.jiankang.entity.MsgEntity;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;

import java.util.Map;

/**
 * 新闻消息。The MsgEntity comes in the extra "MsgEntity", its objAttr filled from
 * NetInterface.getNewsMsg: the title goes into the title bar, msg_content (HTML) into a WebView.
 */
public class NewsDetailActivity extends BaseActivity {
	/**
	 * Set in initTitle from the intent's MsgEntity and read again in initView for the HTML body.
	 */
	Map<String, String> attr;
	WebView myWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		// initTitle runs before initView, so the message is read here.
		MsgEntity msg = (MsgEntity) getIntent().getSerializableExtra(MsgEntity.class.getSimpleName());
		attr = msg.getObjAttr();

		TextView title = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview, null);
		title.setText(attr.get("title"));
		titleBar.setCenterView(title);

		View back = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back, null);
		titleBar.setLeftView(back);

		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {

			@Override
			public void onRightClick(View v) {

			}

			@Override
			public void onLeftClick(View v) {
				// The qualified super call runs BaseActivity's back handling from inside the
				// anonymous listener.
				NewsDetailActivity.super.onBackPressed();
			}
		});
	}

	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_news_detail);
		ViewGroup container = (ViewGroup) findViewById(R.id.web_view_container);

		// The WebView is created here rather than in the layout, so this activity alone owns it
		// and must destroy it.
		myWebView = new WebView(this);
		myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		container.addView(myWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// A null base URL loads the HTML string as inline data, decoded as UTF-8.
		myWebView.loadDataWithBaseURL(null, attr.get("msg_content"), "text/html", "utf-8", null);
	}

	@Override
	protected void onDestroy() {
		// Child views are cleared and the WebView destroyed before the activity itself is torn
		// down.
		myWebView.removeAllViews();
		myWebView.destroy();
		super.onDestroy();
	}
}

/*
 * Shows the user agreement screen: a title bar with a centred title and a back view, plus a
 * WebView that displays agreement text fetched in the background. initView creates the WebView,
 * puts it in the layout's container and then starts the fetch. When the fetch finishes, WorkTask
 * wraps the returned HTML fragment in a fixed page shell and loads it into that WebView. onDestroy
 * then tears the WebView down.
 */
package com.briveto.jiankang2.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;

public class ProtocolActivity extends BaseActivity {
	WebView myWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    protected void initTitle(CustomTitleBar titleBar) {
        TextView title = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview, null);
        title.setText("用户协议");
        titleBar.setCenterView(title);

        View back = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back, null);
        titleBar.setLeftView(back);

        titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {

            @Override
            public void onLeftClick(View v) {
                // Runs the inherited back behaviour directly; the left view is the only way out
                // offered by the title bar.
                ProtocolActivity.super.onBackPressed();
            }

            @Override
            public void onRightClick(View v) {

            }
        });
    }

    @Override
    protected void initView(RelativeLayout mContentView) {
        setMyContentView(R.layout.activity_protocol);
        LinearLayout content_LL = (LinearLayout) findViewById(R.id.protocol_content_ll);

        // Built in code and added with MATCH_PARENT both ways, so it fills the container
        // LinearLayout.
        myWebView = new WebView(this);
        myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // Transparent, so the layout behind shows through.
        myWebView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
        // With overview mode, the page is laid out at its viewport width and zoomed out to fit the
        // screen; the shell's viewport meta sets that width to the device width.
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        content_LL.addView(myWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        myWebView.setFocusable(false);
        // Must come after myWebView is assigned, because onPostExecute writes into it.
        getProtocol();
    }

    @Override
    protected void onDestroy() {
        myWebView.removeAllViews();
        myWebView.destroy();
        super.onDestroy();
    }

    private void getProtocol() {
		// Starts a fetch only when none is running; a finished or never-run task is replaced,
		// since an AsyncTask can execute only once. Listed so that onDestroy cancels it.
		if (workTask == null || workTask.getStatus() != AsyncTask.Status.RUNNING) {
			workTask = new WorkTask();
			TaskList.add(workTask);
			workTask.execute();
		}
	}
	
	WorkTask workTask;
	class WorkTask extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		protected String doInBackground(String... params) {
			return NetInterface.getProtocol(ProtocolActivity.this);
		}

		protected void onPostExecute(String result) {
			// When the task was cancelled, the dialog and the WebView are left alone.
			if (!isCancelled()) {
				dismissProcessDialog();
				// A null result is treated as a failed fetch and only shown as a toast.
				if (result != null) {
					StringBuffer sb = new StringBuffer("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0;\" name=\"viewport\" /><meta content=\"telephone=no\" name=\"format-detection\" /><meta content=\"email=no\" name=\"format-detection\" /><style type=\"text/css\">a,button,input{-webkit-tap-highlight-color: rgba(0,0,0,0);-webkit-tap-highlight-color: transparent; }</style><style type=\"text/css\">td {border-style: solid;}</style></head><body></body></html>");
					// The shell contains "</body>" once, so the fragment becomes the whole body:
					// "<p>x</p>" gives "<body><p>x</p></body>".
					sb.insert(sb.indexOf("</body>"), result);
					// Passes an empty base and history URL, with UTF-8 matching the shell's
					// charset meta.
					myWebView.loadDataWithBaseURL("", sb.toString(), "text/html", "UTF-8", "");
				} else {
					Toast.makeText(getApplicationContext(), "获取用户协议失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}

	}
}

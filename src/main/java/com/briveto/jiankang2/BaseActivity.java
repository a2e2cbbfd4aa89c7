/*
 * Gives every screen a shared frame with a title bar above a content container. onCreate first
 * lets addAction build the broadcast filter and registers the receiver. It then inflates the frame
 * and calls the subclass hooks in order, initTitle before initView. Broadcasts asking for a tip
 * dialog or reporting a network timeout are acted on only while the screen is resumed, tracked
 * through canSee. onDestroy unregisters the receiver and cancels every task that subclasses put in
 * TaskList.
 */
package com.briveto.jiankang2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.briveto.jiankang.constant.MyAction;
import com.briveto.jiankang.ui.CustomTitleBar;

import java.util.ArrayList;

public abstract class BaseActivity extends FragmentActivity {
	protected CustomTitleBar titleBar;
	protected RelativeLayout mContentView;
	protected IntentFilter intentFilter;
	public JKSH2Application app;
	ProgressDialog progressDialog;
	//界面是否处于前台可见
	private boolean canSee=false;
	/**
	 * Subclasses add each task they start here so that onDestroy can cancel it.
	 */
	protected ArrayList<AsyncTask<? extends Object, Void, ? extends Object>> TaskList=new ArrayList<AsyncTask<? extends Object, Void, ? extends Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=(JKSH2Application) getApplication();
		intentFilter=new IntentFilter();
		// Runs before registration, so actions a subclass adds in an addAction override are
		// included.
		addAction(intentFilter);
		registerReceiver(receiver, intentFilter);
		setContentView(R.layout.activity_base);
		titleBar=(CustomTitleBar) findViewById(R.id.title_bar);
		// mContentView is still null at this point, so initTitle must not use it.
		initTitle(titleBar);
		mContentView=(RelativeLayout) findViewById(R.id.content_view);
		initView(mContentView);
		
		
	}
	
	@Override
	protected void onResume() {
		canSee=true;
		JPushInterface.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		canSee=false;
		JPushInterface.onPause(this);
		super.onPause();
	}
	
	/**
	 * An override should call super to keep the two base actions.
	 */
	protected void addAction(IntentFilter in){
		in.addAction(MyAction.ACTION_SHOW_TIP_DIALOG);
		in.addAction(MyAction.ACTION_SHOW_NETWORK_TIMEOUT);
	}
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onMyReceive(context, intent);
		}
	};
	
	/**
	 * Broadcasts that arrive while the screen is paused are dropped, not queued. The tip dialog is
	 * shown with status 0.
	 */
	protected void onMyReceive(Context context, Intent intent){
		if(canSee){
			if(intent.getAction().equals(MyAction.ACTION_SHOW_TIP_DIALOG)){
				String msg=intent.getStringExtra("msg");
				showTipDialog(msg, 0);
			}
			else if(intent.getAction().equals(MyAction.ACTION_SHOW_NETWORK_TIMEOUT)){
				Toast.makeText(getApplicationContext(), "网络不给力", Toast.LENGTH_SHORT).show();
			}
		}
		
		
	}

	protected abstract void initTitle(CustomTitleBar titleBar);

	protected abstract void initView(RelativeLayout mContentView);

	/**
	 * 设置自定义的布局
	 * 
	 * @param res
	 */
	public void setMyContentView(int res) {
		// The view is inflated without a parent and then added with MATCH_PARENT params so that it
		// fills the container.
		View v = LayoutInflater.from(getApplicationContext()).inflate(res,
				null);
		mContentView.addView(v, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 返回自定义的布局
	 */
	public View getMyContentView() {
		// Returns the first view added by setMyContentView, or null if none has been added.
		return mContentView.getChildAt(0);

	}

	
	/**
	 * 提示对话框
	 * @param msg
	 */
	public void showTipDialog(String msg,final int status){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The status given to showTipDialog travels through to this hook after the user
				// confirms.
				DoAfterDialogDismiss(status);
			}
		});
		AlertDialog dialog=builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * 提示对话框
	 * @param msg
	 */
	public void showCustomTipDialog(String title,String msg,String btnTxt,final int status){
		final Dialog d=new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.tip_dialog);
		
		 TextView tit=(TextView) d.findViewById(R.id.title);
		 tit.setText(title);
		
		 TextView content=(TextView) d.findViewById(R.id.tip_msg);
		content.setText(msg);
		
		Button btn=(Button) d.findViewById(R.id.ok_btn);
		btn.setText(btnTxt);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				d.dismiss();
				DoAfterDialogDismiss(status);
			}
		});
		
		d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	/**
	 * Empty by default; subclasses override it to react to the status of a dismissed dialog.
	 */
	public void DoAfterDialogDismiss(int status){
		
	}
	/**
	 * A single ProgressDialog is reused, and only its message changes between calls.
	 */
	public void showProcessDialog(String msg) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(msg);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	public void dismissProcessDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		app=null;
		for(int i=0;i<TaskList.size();i++){
			// cancel(true) also interrupts the background thread if one is running.
			TaskList.get(i).cancel(true);
		}
		super.onDestroy();
	}

}

/*
 * Shows income records in a list, loaded in the background when the view is built. A WorkTask
 * fetches the records through NetInterface and shows a progress dialog while it runs. On success
 * it swaps the result into consumptions, which MyAdapter reads directly. Each row is coloured by
 * whether its amount is settled.
 */
package com.briveto.jiankang2.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * @description 收入记录
 */
public class IncomeRecActivity extends BaseActivity{
	/**
	 * Starts empty, so the adapter reports zero rows before the first load; a load replaces this
	 * list and never appends to it.
	 */
	ArrayList<HashMap<String, String>>  consumptions=new ArrayList<HashMap<String,String>>();
	MyAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView cv = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview, null);
		cv.setText("我的资金");
		titleBar.setCenterView(cv);
		View left=LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back, null);
		titleBar.setLeftView(left);
		// The back arrow in the title bar acts like the system back button.
		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener(){
			@Override
			public void onLeftClick(View v) {
				IncomeRecActivity.super.onBackPressed();
			}

			@Override
			public void onRightClick(View v) {
			}});
	}
	
	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_income_rec);
		ListView lv=(ListView) this.findViewById(R.id.consumption_rec_lv);
		adapter=new MyAdapter();
		lv.setAdapter(adapter);
		
		// The load starts only after the adapter is attached, so the later notifyDataSetChanged
		// has a list to refresh.
		getIncomeList();
	}
	
	WorkTask workTask;
	private void getIncomeList(){
		// Starts a new task unless one is still running, so calls made during a load are ignored;
		// a new WorkTask is created each time because an AsyncTask can run only once.
		if(workTask==null||workTask.getStatus()!=AsyncTask.Status.RUNNING){
			workTask=new WorkTask();
			workTask.execute();
		}
	}
	
	class WorkTask extends AsyncTask<String,Void,ArrayList<HashMap<String,String>>>{
		
		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... params) {
			return NetInterface.getIncomeList(IncomeRecActivity.this,app.user);
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// A cancelled task leaves the dialog and the list alone. A null result means the
			// request failed; an empty list keeps the old rows and shows the no-records toast,
			// followed by the success toast.
			if(!isCancelled()){
				dismissProcessDialog();
				if(result!=null){
					if(result.size()>0){
						consumptions=result;
						adapter.notifyDataSetChanged();
					}else{
						Toast.makeText(getApplicationContext(), "还没有记录", Toast.LENGTH_SHORT).show();
					}
					Toast.makeText(getApplicationContext(), "成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);	
			}
		}
		
	}
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return consumptions.size();
		}

		@Override
		public Object getItem(int position) {
			return consumptions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, String> item=consumptions.get(position);
			if(convertView==null){
				convertView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.consumpion_lv_item, null);
			}
			TextView title=(TextView) convertView.findViewById(R.id.title);
			TextView time =(TextView) convertView.findViewById(R.id.time);
			TextView price = (TextView) convertView.findViewById(R.id.price);
			
			// A settle_status of "0" (unsettled) gives a dark title and a red price, and "1"
			// (settled) greys both.
			if(item.get("settle_status").equals("0")){ // 未结算
				title.setTextColor(getResources().getColor(R.color.text_3f3f3f));
				price.setTextColor(getResources().getColor(R.color.text_red_f27665));
			} else if(item.get("settle_status").equals("1")){ // 已结算
				title.setTextColor(getResources().getColor(R.color.text_8f8f8f));
				price.setTextColor(getResources().getColor(R.color.text_8f8f8f));
			}
			
			title.setText(item.get("consume_title"));
			String str=item.get("create_date");
			if(!TextUtils.isEmpty(str)){
				// Drops the first two characters and everything from the last colon on, so
				// "AB12:30:45" shows as "12:30".
				time.setText(str.substring(2,str.lastIndexOf(":")));
			}
			// The price is the comment_fee value with the yuan sign in front.
			price.setText("￥"+item.get("comment_fee"));
			return convertView;
		}
		
	}
}

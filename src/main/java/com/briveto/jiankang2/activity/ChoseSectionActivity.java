/*
 * Shows a list of sections fetched in the background, lets the user highlight one, and returns it
 * to the caller as the activity result. initView attaches the adapter and starts WorkTask through
 * getSections. When the task finishes, it swaps in the fetched list and refreshes the adapter. A
 * row tap stores that row in selected and refreshes again, so getView shades the row whose id
 * matches. The right title view puts selected into the result Intent under the Sections simple
 * class name, and the left one closes the screen as cancelled.
 */
package com.briveto.jiankang2.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briveto.jiankang.entity.Sections;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;

import java.util.ArrayList;

public class ChoseSectionActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Starts empty, so the adapter reports zero rows until the fetch returns; the task replaces
	 * the whole list rather than appending to it.
	 */
	ArrayList<Sections> sections = new ArrayList<Sections>();
	MyAdapter adapter;
	WorkTask workTask;
	/**
	 * The last tapped row. It is null until a tap, and getView compares rows with it by id, not by
	 * reference.
	 */
	Sections selected;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTitle(CustomTitleBar titleBar) {
		TextView title = (TextView)LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_c_textview, null);
		title.setText("科室");
		titleBar.setCenterView(title);
		
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_back, null);
		titleBar.setLeftView(view);
		
		TextView rComplete = (TextView)LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_rl_textview, null);
		rComplete.setText("确定");
		titleBar.setRightView(rComplete);
		
		titleBar.setOnTitleListener(new CustomTitleBar.TitleClickListener() {
			
			@Override
			public void onLeftClick(View v) {
				// The result code is set before closing so that the caller receives it when this
				// screen finishes.
				setResult(RESULT_CANCELED);
				ChoseSectionActivity.super.onBackPressed();
			}
			
			@Override
			public void onRightClick(View v) {
				Intent data = new Intent();
				// If no row was tapped, selected is still null, and the screen closes as cancelled.
				data.putExtra(Sections.class.getSimpleName(), selected);
				// Tapping a row and then this view returns RESULT_OK with that row; with no tap,
				// selected is null and the result is RESULT_CANCELED.
				setResult(selected == null ? RESULT_CANCELED : RESULT_OK, data);
				ChoseSectionActivity.super.onBackPressed();
			}
		});
	}

	@Override
	protected void initView(RelativeLayout mContentView) {
		setMyContentView(R.layout.activity_chose_section);
		ListView lv = (ListView)findViewById(R.id.section_lv);
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		
		// The fetch starts only after the adapter is attached, so notifyDataSetChanged in
		// onPostExecute has a list to refresh.
		getSections();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position maps straight into sections, because getItemId returns the position and the
		// shown code adds no header rows. The refresh then redraws the visible rows, which moves
		// the highlight.
		selected = sections.get(position);
		adapter.notifyDataSetChanged();
	}
	
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return sections.size();
		}

		@Override
		public Object getItem(int position) {
			return sections.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Sections section = sections.get(position);
			// Recycled rows keep their old background, so both branches below always set a colour.
			if(convertView == null) {
				convertView = LayoutInflater.from(ChoseSectionActivity.this).inflate(R.layout.sections_lv_item, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			app.IMAGE_LOADER.displayImage(section.getIcon(), icon, app.displayImageOptions);
			
			TextView text = (TextView) convertView.findViewById(R.id.text);
			text.setText(section.getName());
			// Matching by id keeps a row highlighted even when the list holds new objects that
			// carry the same id.
			if(selected != null && selected.getId().equals(section.getId())) {
				convertView.setBackgroundColor(getResources().getColor(R.color.bg_gray));
			} else {
				convertView.setBackgroundColor(Color.WHITE);
			}
			return convertView;
		}
		
	}
	
	class WorkTask extends AsyncTask<String, Void, ArrayList<Sections>> {

		@Override
		protected void onPreExecute() {
			showProcessDialog("处理中...");
			super.onPreExecute();
		}

		@Override
		protected ArrayList<Sections> doInBackground(String... params) {
			return NetInterface.getSections(ChoseSectionActivity.this);
		}

		@Override
		protected void onPostExecute(ArrayList<Sections> result) {
			// A cancelled task skips every UI step here.
			if(!isCancelled()) {
				dismissProcessDialog();
				if(result != null) {
					// A non-null but empty list keeps the current rows and shows no message; only
					// a null result counts as a failure.
					if(result.size() > 0) {
						sections = result;
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
		
	}
	
	private void getSections() {
		
		// An AsyncTask instance runs only once, so each fetch needs a fresh one. A call made while
		// the previous task is still RUNNING is ignored.
		if(workTask == null || workTask.getStatus() != AsyncTask.Status.RUNNING) {
			workTask = new WorkTask();
			
			workTask.execute();
		}
		
	}
}

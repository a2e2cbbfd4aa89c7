/*
 * Renders the 42 CalendarItem cells that CalendarCard passes in through setData, coloring each one
 * by comparing it with the selected date. It keeps the list and the selected Calendar by
 * reference, and it redraws only when setData calls notifyDataSetChanged.
 */
package com.talvalia.ui.widget.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briveto.jiankang2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 月历格子的适配器：每格一个 CalendarItem。选中的日子绿底白字，今天绿字，
 * 不在本月的日子灰字。
 */
public class CalendarGridViewAdapter extends BaseAdapter {

	public interface OnDaySelectListener {
		void onDaySelectListener(Calendar date);
	}

	private Context mContext;
	private List<CalendarItem> mItems = new ArrayList<CalendarItem>();
	private Calendar mSelectedDate;

	public CalendarGridViewAdapter(Context context) {
		mContext = context;
	}

	/** 换成新的格子和选中日期并刷新 */
	public void setData(List<CalendarItem> items, Calendar selectedDate) {
		mItems = items;
		mSelectedDate = selectedDate;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public CalendarItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.widget_common_calendar_gridview_item, parent, false);
		}
		View ll = convertView.findViewById(R.id.widget_common_calendar_gridview_item_ll);
		TextView dateTV = (TextView) convertView.findViewById(R.id.widget_common_calendar_gridview_item_date);
		CalendarItem item = mItems.get(position);
		dateTV.setText(String.valueOf(item.calendar.get(Calendar.DAY_OF_MONTH)));

		// Every branch sets both the background and the text color, because a recycled convertView
		// may still carry another cell's colors. The selected day comes first, then days outside
		// the shown month, then today, then ordinary days; a selected day in a neighboring month
		// is still drawn green.
		if (isSameDay(item.calendar, mSelectedDate)) {
			ll.setBackgroundColor(mContext.getResources().getColor(R.color.main_green));
			dateTV.setTextColor(Color.WHITE);
		} else {
			ll.setBackgroundColor(Color.TRANSPARENT);
			if (item.monthPos != CalendarItem.MONTH_CURRENT) {
				dateTV.setTextColor(mContext.getResources().getColor(R.color.text_888888));
			} else if (item.isToday) {
				dateTV.setTextColor(mContext.getResources().getColor(R.color.main_green));
			} else {
				dateTV.setTextColor(mContext.getResources().getColor(R.color.text_3f3f3f));
			}
		}
		return convertView;
	}

	static boolean isSameDay(Calendar c1, Calendar c2) {
		// Returns false if either argument is null, so nothing is highlighted before a date is
		// selected. Comparing YEAR and DAY_OF_YEAR ignores the time of day.
		return c1 != null && c2 != null
				&& c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
}

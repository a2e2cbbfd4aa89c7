/*
 * Shows one month as a 42-cell grid and tracks the selected day. showMonth is where the grid is
 * built: it sets mShowMonth to the 1st of the month and fills mItems with 42 consecutive days,
 * starting on the Sunday on or before the 1st. It then hands the days and mSelectedDate to the
 * adapter and notifies the change listener. A tap selects a day and switches month when that day
 * lies outside the shown one; a horizontal fling or toBeforeCalendar/toAfterCalendar moves by one
 * month.
 */
package com.talvalia.ui.widget.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.briveto.jiankang2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 月历：6 行 x 7 列（周日开头），前后补上个月和下个月的日子。点击选中某天并回调
 * OnDaySelectListener；显示的月份变化时回调 OnCalendarChangeListener。
 */
public class CalendarCard extends LinearLayout {

	public interface OnCalendarChangeListener {
		void onCalendarChange(YearAndMonth yearAndMonth);
	}

	/** month 从 0 开始，同 Calendar.MONTH */
	public static class YearAndMonth {
		public int year;
		public int month;
	}

	/**
	 * 42 cells always suffice: at most 6 leading days plus 31 days of the month fill 37 cells.
	 */
	private static final int CELL_COUNT = 6 * 7;

	private GridView mGridView;
	private CalendarGridViewAdapter mAdapter;
	private List<CalendarItem> mItems = new ArrayList<CalendarItem>();
	/** 当前显示月份的 1 号 */
	private Calendar mShowMonth;
	private Calendar mSelectedDate;
	private boolean mCanFling = true;
	private GestureDetector mGestureDetector;
	private OnCalendarChangeListener mCalendarChangeListener;
	private CalendarGridViewAdapter.OnDaySelectListener mDaySelectListener;

	public CalendarCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.widget_common_calendar, this);
		mGridView = (GridView) findViewById(R.id.widget_common_calendar_gv);
		mAdapter = new CalendarGridViewAdapter(context);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CalendarItem item = mItems.get(position);
				// Cloned so the selection is its own instance rather than the grid item's
				// Calendar.
				mSelectedDate = (Calendar) item.calendar.clone();
				if (item.monthPos == CalendarItem.MONTH_CURRENT) {
					mAdapter.setData(mItems, mSelectedDate);
				} else {
					// 点了上个月或下个月的日子，翻到那个月
					showMonth(mSelectedDate);
				}
				if (mDaySelectListener != null) {
					// The listener gets a copy, so changing it cannot move the card's selection.
					mDaySelectListener.onDaySelectListener((Calendar) mSelectedDate.clone());
				}
			}
		});

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (!mCanFling || e1 == null || e2 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				// A swipe changes month only if it is mostly horizontal and longer than one
				// column; on a 700 px wide card the threshold is 700 / 7 = 100 px. A left swipe
				// (dx < 0) shows the next month.
				if (Math.abs(dx) > Math.abs(e2.getY() - e1.getY()) && Math.abs(dx) > getWidth() / 7) {
					if (dx < 0) {
						toAfterCalendar();
					} else {
						toBeforeCalendar();
					}
					return true;
				}
				return false;
			}
		});
		// 只有判定为翻月的滑动才吃掉事件，其余照常交给 GridView（点击日子）
		mGridView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		// Starts with today selected and its month shown; no listener is set yet, so no change
		// callback fires here.
		mSelectedDate = Calendar.getInstance();
		showMonth(mSelectedDate);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 放在 ScrollView 里时高度不受限，GridView 默认只量出一行；改成 AT_MOST 让它量出全部行
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// Shifted right by 2 because a MeasureSpec keeps its mode in the top two bits, so the
			// size must fit in the remaining 30.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** 上个月 */
	public void toBeforeCalendar() {
		// Works on a clone so mShowMonth stays intact until showMonth replaces it. Calendar.add
		// rolls the year, so January minus one month gives December of the year before.
		Calendar c = (Calendar) mShowMonth.clone();
		c.add(Calendar.MONTH, -1);
		showMonth(c);
	}

	/** 下个月 */
	public void toAfterCalendar() {
		Calendar c = (Calendar) mShowMonth.clone();
		c.add(Calendar.MONTH, 1);
		showMonth(c);
	}

	public void setOnCalendarChangeListener(OnCalendarChangeListener listener) {
		mCalendarChangeListener = listener;
	}

	public void setOnDaySelectListener(CalendarGridViewAdapter.OnDaySelectListener listener) {
		mDaySelectListener = listener;
	}

	public void setCanFling(boolean can) {
		mCanFling = can;
	}

	public Calendar getSelectedDate() {
		// Returns the held instance itself, not a copy.
		return mSelectedDate;
	}

	/** 显示 cal 所在的月份并选中 cal 这一天 */
	public void setCurrentCalendar(Calendar cal) {
		mSelectedDate = (Calendar) cal.clone();
		showMonth(mSelectedDate);
	}

	/** 生成 cal 所在月份的格子，刷新并回调月份变化 */
	private void showMonth(Calendar cal) {
		mShowMonth = Calendar.getInstance();
		// clear() zeroes the time fields, so mShowMonth is exactly midnight on the 1st.
		mShowMonth.clear();
		mShowMonth.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
		int showIndex = monthIndex(mShowMonth);

		Calendar day = (Calendar) mShowMonth.clone();
		// Steps back to the Sunday on or before the 1st. Calendar.SUNDAY is 1, so a 1st on a
		// Wednesday (DAY_OF_WEEK 4) moves back 3 days, and a 1st on a Sunday stays put.
		day.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - mShowMonth.get(Calendar.DAY_OF_WEEK));
		Calendar today = Calendar.getInstance();
		List<CalendarItem> items = new ArrayList<CalendarItem>();
		for (int i = 0; i < CELL_COUNT; i++) {
			CalendarItem item = new CalendarItem();
			item.calendar = (Calendar) day.clone();
			int index = monthIndex(day);
			// Compares year*12+month rather than MONTH alone, so a December cell shown before
			// January still counts as the previous month: index 12y-1 against 12y.
			if (index < showIndex) {
				item.monthPos = CalendarItem.MONTH_PRE;
			} else if (index > showIndex) {
				item.monthPos = CalendarItem.MONTH_NEXT;
			} else {
				item.monthPos = CalendarItem.MONTH_CURRENT;
			}
			item.isToday = CalendarGridViewAdapter.isSameDay(day, today);
			items.add(item);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		mItems = items;
		mAdapter.setData(mItems, mSelectedDate);

		if (mCalendarChangeListener != null) {
			YearAndMonth ym = new YearAndMonth();
			ym.year = mShowMonth.get(Calendar.YEAR);
			ym.month = mShowMonth.get(Calendar.MONTH);
			mCalendarChangeListener.onCalendarChange(ym);
		}
	}

	private static int monthIndex(Calendar c) {
		return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
	}
}

/*
 * CalendarCardView wraps a CalendarCard with left and right buttons and a date label, all inflated
 * from widget_common_calendar_view. The buttons ask the card for the previous or next calendar.
 * The card's change listener is the only place here that rewrites the label, as year, DATE_SPLIT
 * and month plus one, and it also resets the card's height. Day selection, fling control, the
 * selected date and the current date are handed straight to the card.
 */
package com.talvalia.ui.widget.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briveto.jiankang2.R;

import java.util.Calendar;

public class CalendarCardView extends RelativeLayout {

    /**
     * Separator between year and month in the label, giving for example "Y-5".
     */
    public static final char DATE_SPLIT = '-';
    private ImageView mLeftBtn;
    private ImageView mRightBtn;
    private TextView mDateTextView;
    private CalendarCard mCalendarCard;
    public static final long ANIM_DURATION = 300;
    public static final int TRANS_X = 20;
    private Context mContext;

    private boolean mIsExpand = true;
    /**
     * Refreshed from the card's current height on every calendar change.
     */
    private int mCalendarHeight;
    private boolean isAniming;

    public CalendarCardView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public CalendarCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * initView must run before initEvent, because the listeners are attached to the views it looks
     * up.
     */
    private void init() {
        initView();
        initEvent();
    }

    private void initView() {
        // Inflates into this view itself, so the findViewById calls below search the newly added
        // children.
        inflate(mContext, R.layout.widget_common_calendar_view, this);
        mLeftBtn = (ImageView) findViewById(R.id.widget_common_calendar_view_left);
        mRightBtn = (ImageView) findViewById(R.id.widget_common_calendar_view_right);
        mDateTextView = (TextView) findViewById(R.id.widget_common_calendar_view_date);
        mCalendarCard = (CalendarCard) findViewById(R.id.widget_common_calendar_view_calendarcard);
    }

    private void initEvent() {
        mLeftBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click leaves the label alone; only onCalendarChange rewrites it in this
                // class.
                mCalendarCard.toBeforeCalendar();
            }
        });
        mRightBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mCalendarCard.toAfterCalendar();
            }
        });

        mCalendarCard.setOnCalendarChangeListener(new CalendarCard.OnCalendarChangeListener() {

            @Override
            public void onCalendarChange(CalendarCard.YearAndMonth yearAndMonth) {
                // month is treated as 0-based, so 1 is added: month 0 shows as 1 and month 11 as
                // 12.
                mDateTextView.setText(new StringBuilder().append(String.valueOf(yearAndMonth.year))
                        .append(DATE_SPLIT).append(String.valueOf(yearAndMonth.month + 1))
                        .toString());
                mCalendarCard.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                // getHeight returns the last laid-out height, so this holds the height before the
                // MATCH_PARENT change is laid out.
                mCalendarHeight = mCalendarCard.getHeight();
            }
        });
    }

    /**
     * Passed to the card unchanged; this view does no gesture handling itself.
     */
    public void setCanFling(boolean can) {
        mCalendarCard.setCanFling(can);
    }

    public void setOnDaySelectListener(CalendarGridViewAdapter.OnDaySelectListener onDaySelectListener){
        mCalendarCard.setOnDaySelectListener(onDaySelectListener);
    }

    public Calendar getSelectedDate() {
        return mCalendarCard.getSelectedDate();
    }

    public void setCurrentDate(Calendar cal) {
        mDateTextView.setText(new StringBuilder().append(String.valueOf(1))
                .append(DATE_SPLIT).append(String.valueOf(3))
                .toString());
        mCalendarCard.setCurrentCalendar(cal);
    }
}

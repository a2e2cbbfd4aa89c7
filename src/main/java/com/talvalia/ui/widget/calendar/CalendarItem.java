/*
 * Plain data holder for one calendar cell: its date, whether it is today, and which month it
 * belongs to. monthPos defaults to 0, which is MONTH_CURRENT.
 */
package com.talvalia.ui.widget.calendar;

import java.util.Calendar;

/**
 * 日历item
 * calendar 日期
 * isToday 是否为今天
 * monthPos 月份位置（上个月，这个月，下个月）
 */
public class CalendarItem {
	
	public static final int MONTH_CURRENT = 0;
	public static final int MONTH_PRE = 1;
    public static final int MONTH_NEXT = 2;

    public Calendar calendar;
    public boolean isToday = false;
    public int monthPos;
}

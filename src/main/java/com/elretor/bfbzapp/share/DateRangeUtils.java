/*
 * Supplies the time-range selector's labels from a string array, and turns a range key into the
 * formatted first day of that range, counted back from now.
 */
package com.elretor.bfbzapp.share;

import android.content.Context;

import com.elretor.bfbzapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 时间区间：选择框的标签和区间的起始日期
 */
public class DateRangeUtils {

	/**
	 * 不限时间、今天、近一周、近一个月、近三个月、指定日期
	 */
	public static List<String> getLabels(Context context) {
		return new ArrayList<String>(Arrays.asList(context.getResources()
				.getStringArray(R.array.date_range)));
	}

	/**
	 * 区间的起始日期：one_week 一周前，one_month 一个月前，three_month 三个月前，其他为今天
	 */
	public static String getDateByRange(SimpleDateFormat format, String range) {
		Calendar c = Calendar.getInstance();
		// Any other key leaves the calendar at the current moment, so it yields today; a null
		// range throws here.
		if (range.equals("one_week")) {
			c.add(Calendar.WEEK_OF_YEAR, -1);
		} else if (range.equals("one_month")) {
			c.add(Calendar.MONTH, -1);
		} else if (range.equals("three_month")) {
			c.add(Calendar.MONTH, -3);
		}
		return format.format(c.getTime());
	}
}

/*
 * Formats and parses day strings with a new SimpleDateFormat on every call, and checks that two
 * yyyy-MM-dd strings form an ordered range. A parse failure becomes null instead of an exception.
 */
package com.elretor.bfbzapp.share;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

	public static final String DEFAULT_FORMAT = "yyyy-MM-dd";

	/**
	 * 今天的日期，格式 yyyy-MM-dd
	 */
	public static String getCurrentDate() {
		return new SimpleDateFormat(DEFAULT_FORMAT).format(new Date());
	}

	/**
	 * 按格式解析日期，解析失败返回 null
	 */
	public static Date parseDate(String text, String format) {
		try {
			return new SimpleDateFormat(format).parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 结束日期不早于开始日期时有效
	 */
	public static boolean isValidRange(String start, String end) {
		Date startDate = parseDate(start, DEFAULT_FORMAT);
		Date endDate = parseDate(end, DEFAULT_FORMAT);
		// Equal start and end pass, because only an end strictly before the start fails; either
		// string failing to parse also fails.
		return startDate != null && endDate != null && !endDate.before(startDate);
	}
}

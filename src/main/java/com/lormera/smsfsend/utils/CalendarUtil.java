/*
 * Turns timestamps, Date objects and date strings into short Chinese labels: today, yesterday or
 * the day before yesterday followed by hour and minute, otherwise a month-day or full date form.
 * The long and Date variants bucket by local day numbers, while string input goes through
 * getDifferDay via convertDateByDays. The SimpleDateFormat fields are static and shared by every
 * method and caller. getCalendar and isNow take a 1-based month and work at minute precision.
 */
package com.lormera.smsfsend.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarUtil {
	private final static String TAG = "CalendarUtil";

	private static Date currentDate = null;
	/**
	 * Full timestamp pattern that formatLocaDate uses to normalise and then validate input
	 * strings.
	 */
	static public SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat mdhmFormat = new SimpleDateFormat(
			"MM-dd HH:mm");

	/**
	 * The leading space separates the time from the day word, giving for example "今天 10:05".
	 */
	public static SimpleDateFormat hmFormat = new SimpleDateFormat(" HH:mm");
	public static SimpleDateFormat ymdhmFormat = new SimpleDateFormat(
			"yyyy年MM月dd日 HH:mm");
	public static SimpleDateFormat mdFormat = new SimpleDateFormat("MM月dd日");

	/**
	 * month is 1-based and shifted for Calendar's 0-based field, so 3 becomes Calendar.MONTH 2
	 * (March); seconds and milliseconds are zeroed so the result sits on the minute.
	 */
	public static Calendar getCalendar(int year, int month, int dayOfMonth,
			int hourOfDay, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * 将原始的时间字符串转化成简单模式：今天、昨天、前天或x月x日，后接时分
	 * 
	 * @param standardDate
	 * @return
	 */
	@Deprecated
	public static String formatLocaDate(String standardDate) {
		// 当天零点
		if (currentDate == null) {
			currentDate = new Date();
			currentDate.setHours(0);
			currentDate.setMinutes(0);
			currentDate.setSeconds(0);

		}

		String timeStr = "";
		// Both null and the literal text "null" give an empty string.
		if (standardDate == null || "null".equalsIgnoreCase(standardDate)) {
			timeStr = "";
		} else {
			try {
				// Parsing and formatting again rewrites the input in the full pattern; on failure
				// the input stays as it was.
				standardDate = formatter.format(formatter.parse(standardDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String[] strs = standardDate.split(" ");
			// Dropping the last three characters of the time part turns "10:05:30" into "10:05".
			strs[1] = strs[1].substring(0, strs[1].length() - 3);
			try {
				formatter.parse(standardDate);
			} catch (ParseException e) {

				// When the text still does not parse, the date part becomes month and day with the
				// month's leading zero removed, so "03" and "07" give "3月07日".
				Log.e("CalendarUtil", "" + e);
				String[] lineDate = strs[0].split("-");
				strs[0] = Integer.parseInt(lineDate[1]) + "月" +lineDate[2] + "日";
				return strs[0] + " " + strs[1];
			}
			// Parsed dates go through convertDateByDays for the relative day word.
			strs[0] = convertDateByDays(strs[0]);
			timeStr = strs[0] + " " + strs[1];
		}

		return timeStr;
	}

	public static String convertDate(long date) {
		long now = System.currentTimeMillis();
		// Day numbers are whole days since the epoch in the device time zone, so "today" and
		// "yesterday" follow local midnight.
		long nowDate = (now + TimeZone.getDefault().getOffset(now)) / (1000 * 60 * 60 * 24);
		long tDate = (date + TimeZone.getDefault().getOffset(date)) / (1000 * 60 * 60 * 24);
		// Equal day numbers mean today; a difference of 1 or 2 picks yesterday or the day before.
		// Any other difference, including a future day, falls through to month-day form without a
		// time. A timestamp at 23:30 local time yesterday has a day number one less than now and
		// prints "昨天 23:30".
		if (tDate == nowDate) {
			return "今天" + hmFormat.format(new Date(date));
		} else if (nowDate - tDate == 1) {
			return "昨天" + hmFormat.format(new Date(date));
		} else if (nowDate - tDate == 2) {
			return "前天" + hmFormat.format(new Date(date));
		}
		return mdFormat.format(new Date(date));
	}
	
	/**
	 * Same day buckets and output as convertDate(long).
	 */
	public static String convertTime(long date) {
		long now = System.currentTimeMillis();
		long nowDate = (now + TimeZone.getDefault().getOffset(now)) / (1000 * 60 * 60 * 24);
		long tDate = (date + TimeZone.getDefault().getOffset(date)) / (1000 * 60 * 60 * 24);
		if (tDate == nowDate) {
			return "今天" + hmFormat.format(new Date(date));
		} else if (nowDate - tDate == 1) {
			return "昨天" + hmFormat.format(new Date(date));
		} else if (nowDate - tDate == 2) {
			return "前天" + hmFormat.format(new Date(date));
		}
		return mdFormat.format(new Date(date));
	}

	/**
	 * Same buckets, but dates older than two days or in the future keep year, month, day and time
	 * through ymdhmFormat.
	 */
	public static String toYMDHMTime(long date) {
		long now = System.currentTimeMillis();
		long nowDate = (now + TimeZone.getDefault().getOffset(now)) / (1000 * 60 * 60 * 24);
		long tDate = (date + TimeZone.getDefault().getOffset(date)) / (1000 * 60 * 60 * 24);
		if (tDate == nowDate) {
			return "今天" + hmFormat.format(new Date(date));
		} else if (nowDate - tDate == 1) {
			return "昨天" + hmFormat.format(new Date(date));
		} else if (nowDate - tDate == 2) {
			return "前天" + hmFormat.format(new Date(date));
		}
		return ymdhmFormat.format(new Date(date));
	}

	public static String convertDate(Date d) {
		// Date form of convertDate(long); d must be non-null because getTime is called on it
		// first.
		long date = d.getTime();
		long now = System.currentTimeMillis();
		long nowDate = (now + TimeZone.getDefault().getOffset(now)) / (1000 * 60 * 60 * 24);
		long tDate = (date + TimeZone.getDefault().getOffset(date)) / (1000 * 60 * 60 * 24);
		if (tDate == nowDate) {
			return "今天" + hmFormat.format(date);
		} else if (nowDate - tDate == 1) {
			return "昨天" + hmFormat.format(date);
		} else if (nowDate - tDate == 2) {
			return "前天" + hmFormat.format(date);
		}
		return mdFormat.format(d);
	}

	public static String convertDateByDays(String originalDate) {
		// getDifferDay returns -1 when the string fails to parse, which lands in the default case.
		int days = (int) getDifferDay(originalDate);
		String newDate = null;
		switch (days) {
		case 0:
			newDate = "今天";
			break;
		case 1:
			newDate = "昨天";
			break;
		case 2:
			newDate = "前天";
			break;
		default:
			String[] lineDate = originalDate.split("-");
			// The month loses its leading zero through parseInt, while the day is kept as written.
			newDate = Integer.parseInt(lineDate[1]) + "月" +lineDate[2] + "日";
			break;
		}
		return newDate;
	}

	/**
	 * 
	 * 通过获取日期的差值，判断是否是“前天、昨天、今天”
	 * 
	 * @param dateStr
	 *            yyyy-MM-dd格式的日期
	 * @return 今天与该日期相差的天数，解析失败时为-1
	 */
	private static long getDifferDay(String dateStr) {

		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");

		Date myDate = null;
		Date date = null;

		long day = -1;

		Calendar calendar = Calendar.getInstance();

		// Today's fields are rebuilt into a zero-padded yyyy-MM-dd string, with month 3 becoming
		// "03". Both dates are therefore parsed at local midnight.
		int y = calendar.get(Calendar.YEAR);

		int m = calendar.get(Calendar.MONTH) + 1;

		int d = calendar.get(Calendar.DATE);

		String year = String.valueOf(y);
		String month;

		if (m < 10) {
			month = "0" + m;
		} else {
			month = String.valueOf(m);
		}

		String day1;

		if (d < 10) {
			day1 = "0" + d;
		} else {
			day1 = String.valueOf(d);
		}

		try {

			date = myFormatter.parse(year + "-" + month + "-" + day1);

			myDate = myFormatter.parse(dateStr);

			// Dividing by a day's milliseconds counts days from the given date to today, so a date
			// two days back gives 2 and a future date gives a negative number.
			day = (date.getTime() - myDate.getTime()) / (24 * 60 * 60 * 1000);

		} catch (ParseException e) {

			e.printStackTrace();

		}

		return day;

	}

	/**
	 * 获取当前的日历是不是传入的日期,精确到分
	 * 
	 * @param newYear
	 * @param newMonth
	 * @param newDay
	 * @param newHour
	 * @param newMinute
	 * @return
	 */
	public static boolean isNow(int newYear, int newMonth, int newDay,
			int newHour, int newMinute) {
		Calendar calendar = Calendar.getInstance();
		// Each field is compared with the current time in turn, and the first mismatch returns
		// false; the month is 1-based as in getCalendar.
		if (newYear != calendar.get(Calendar.YEAR))
			return false;
		if (newMonth != calendar.get(Calendar.MONTH) + 1)
			return false;
		if (newDay != calendar.get(Calendar.DATE))
			return false;
		if (newHour != calendar.get(Calendar.HOUR_OF_DAY))
			return false;
		if (newMinute != calendar.get(Calendar.MINUTE))
			return false;
		return true;
	}

}

/*
 * Reads the current or a given Calendar's year, month and day with a 1-based month, and builds
 * minute-precision Calendars. It also maps festival and category names to drawable ids and
 * produces countdown tips for dates up to ten days ahead. getTip counts days by day-of-year
 * difference within the same year. Across the new year it counts only when the target falls in
 * January of the next year, and it names the weekday through getChinese for the next two days.
 */
package com.lormera.smsfsend.utils;

import com.lormera.smsfsend.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
  *  日历工具类
 *
 */
public class DateUtil {

	/**
	 * 获取年
	 * @return
	 */
	public static int getYear() {

		return Calendar.getInstance().get(Calendar.YEAR);
	}
	
	/**
	 * 获取月份
	 * @return
	 */
	public static int getMonth() {

		// Calendar.MONTH is 0-based, so 1 is added to return 1 to 12.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	/**
	 * 获取日期
	 * @return
	 */
	public static int getDay() {

		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}
	
	
	public static int getYear(Calendar calendar) {

		return calendar.get(Calendar.YEAR);
	}
	
	public static int getMonth(Calendar calendar) {

		return calendar.get(Calendar.MONTH) + 1;
	}

	public static int getDay(Calendar calendar) {

		return calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * 获取calendar对象
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param minute
	 * @return
	 */
	public static Calendar getCalendar(int year, int month, int day,
			int hour, int minute) {
		// month is 1-based like getMonth's result, so a value read from getMonth can be passed
		// back unchanged.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		// The picked minute starts at second 0, so a scheduled send leaves at that minute.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * 返回 日期及其对应图标
	 * @return
	 */
	public static HashMap<String, Integer> getIconMap() {
		
		// A new map is built on each call; a name not listed returns null from get.
		HashMap<String, Integer> iconMap = new HashMap<String, Integer>();

		iconMap.put("儿童节", R.drawable.icon_ertongjie_1_0);
		iconMap.put("父亲节", R.drawable.icon_fuqinjie_1_0);
		iconMap.put("端午节", R.drawable.icon_duanwujie_1_0);
		iconMap.put("建军节", R.drawable.icon_jianjunjie_1_0);
		iconMap.put("立秋", R.drawable.icon_liqiu_1_0);
		iconMap.put("绿色情人节", R.drawable.icon_lvseqingrenjie_1_0);
		iconMap.put("七夕节", R.drawable.icon_qixijie_1_0);
		iconMap.put("教师节", R.drawable.icon_jiaoshijie_1_0);
		iconMap.put("中秋节", R.drawable.icon_zhongqiujie_1_0);
		iconMap.put("国庆节", R.drawable.icon_guoqingjie_1_0);
		iconMap.put("重阳节", R.drawable.icon_chongyangjie_1_0);
		iconMap.put("光棍节", R.drawable.icon_guanggunjie_1_0);
		iconMap.put("感恩节", R.drawable.icon_ganenjie_1_0);
		iconMap.put("冬至", R.drawable.icon_dongzhi_1_0);
		iconMap.put("平安夜", R.drawable.icon_pinganye_1_0);
		iconMap.put("圣诞节", R.drawable.icon_shengdanjie_1_0);
		iconMap.put("元旦", R.drawable.icon_yuandan_1_0);
		iconMap.put("腊八节", R.drawable.icon_labajie_1_0);
		iconMap.put("青年节", R.drawable.icon_qingnianjie_1_0);
		iconMap.put("春节", R.drawable.icon_chunjie_1_0);
		iconMap.put("元宵节", R.drawable.icon_yuanxiaojie_1_0);
		iconMap.put("母亲节", R.drawable.icon_muqinjie_1_0);
		iconMap.put("情人节", R.drawable.icon_qingrenjie_1_0);
		iconMap.put("妇女节", R.drawable.icon_funvjie_1_0);
		iconMap.put("女生节", R.drawable.icon_nvshengjie_1_0);
		iconMap.put("白色情人节", R.drawable.icon_baiseqingrenjie_1_0);
		iconMap.put("愚人节", R.drawable.icon_yurenjie_1_0);
		iconMap.put("清明节", R.drawable.icon_qingmingjie_1_0);
		iconMap.put("劳动节", R.drawable.icon_laodongjie_1_0);
		iconMap.put("经典", R.drawable.icon_jingdian_1_0);
		iconMap.put("幽默", R.drawable.icon_youmo_1_0);
		iconMap.put("生日", R.drawable.icon_shengri_1_0);
		iconMap.put("结婚", R.drawable.icon_jiehun_1_0);
		iconMap.put("爱情", R.drawable.icon_aiqing_1_0);
		iconMap.put("周末祝福", R.drawable.icon_zhoumozhufu_1_0);
		iconMap.put("问候", R.drawable.icon_wenhou_1_0);
		iconMap.put("道歉", R.drawable.icon_daoqian_1_0);
		iconMap.put("健康", R.drawable.icon_jiankang_1_0);
		iconMap.put("思念", R.drawable.icon_sinian_1_0);
		iconMap.put("商务礼节", R.drawable.icon_shangwu_1_0);
		iconMap.put("自定义短信", R.drawable.icon_zidingyiduanxin_1_0);
		iconMap.put("转信", R.drawable.icon_zhuanxin_1_0);
		iconMap.put("意见反馈", R.drawable.icon_yijianfankui_1_0);
				
		return iconMap;
	}
	
	
	/**
	 * 通过日期字符串设置相应的倒计时天数提示，
	 * 不在十天之内时返回null
	 */
	public static String getTip(String dateStr) {

		// tip stays null for empty input, past dates and dates more than ten days away.
		String tip = null;

		if (dateStr != null && !dateStr.equals("")) {

			Calendar today = Calendar.getInstance();

			Calendar date = Calendar.getInstance();

			SimpleDateFormat theDate = new SimpleDateFormat("yyyy-MM-dd");

			try {
				// On a parse failure date keeps the current time, so an unparseable date
				// reads as "today".
				date.setTime(theDate.parse(dateStr));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Same-year dates use the day-of-year difference, so a date earlier this year gives a
			// negative count and no tip.
			if (today.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {

				int days = (date.get(Calendar.DAY_OF_YEAR) - today
						.get(Calendar.DAY_OF_YEAR));

				if (days >= 0 && days <= 10) {

					// Days 0, 1 and 2 get today, tomorrow and day-after-tomorrow messages, the
					// last two with the weekday; 3 to 10 give a plain count such as "还有5天!".
					switch (days) {
					case 0:
						tip = "今天就是啦!";
						break;
					case 1:
						tip = "明天(周" + getChinese(date.get(Calendar.DAY_OF_WEEK)) + ")就是啦!";
						break;
					case 2:
						tip = "后天(周" + getChinese(date.get(Calendar.DAY_OF_WEEK)) + ")就是啦!";
						break;
					default:
						tip = "还有" + days + "天!";
						break;
					}
				}

			} else if (date.get(Calendar.YEAR) == today
					.get(Calendar.YEAR) + 1
					&& date.get(Calendar.MONTH) == Calendar.JANUARY) {

				// The count is the days left in this year plus the target's day-of-year. On day
				// 360 of a 365-day year with a target of January 3, 5 + 3 gives 8 and the tip
				// "还有8天!".
				int maxDay = today.getActualMaximum(Calendar.DAY_OF_YEAR);

				int spaceDay = (maxDay - today.get(Calendar.DAY_OF_YEAR))
						+ (date.get(Calendar.DAY_OF_YEAR));

				if (spaceDay >= 0 && spaceDay <= 10) {

					switch (spaceDay) {
					case 0:
						tip = "今天就是啦!";
						break;
					case 1:
						tip = "明天(周" + getChinese(date.get(Calendar.DAY_OF_WEEK)) + ")就是啦!";
						break;
					case 2:
						tip = "后天(周" + getChinese(date.get(Calendar.DAY_OF_WEEK)) + ")就是啦!";
						break;
					default:
						tip = "还有" + spaceDay + "天!";
						break;
					}
				}
			}

		} else {

			tip = null;
		}

		return tip;

	}

	/**
	 * Takes Calendar's DAY_OF_WEEK constants, SUNDAY to SATURDAY, and returns 日 or the Chinese
	 * numeral; any other value gives an empty string.
	 */
	public static String getChinese(int dayOfWeek) {
        String s = "";
        switch(dayOfWeek) {
	        case Calendar.SUNDAY:
	        	s = "日";
	            break;
	        case Calendar.MONDAY:
	        	s = "一";
	            break;
	        case Calendar.TUESDAY:
	        	s = "二";
	            break;
	        case Calendar.WEDNESDAY:
	        	s = "三";
	            break;
	        case Calendar.THURSDAY:
	        	s = "四";
	            break;
	        case Calendar.FRIDAY:
	        	s = "五";
	            break;
	        case Calendar.SATURDAY:
	        	s = "六";
	            break;
	        default:
	            break;
        }
        return s;
	}
}

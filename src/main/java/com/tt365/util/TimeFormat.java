/*
 * Turns millisecond times into display strings. Durations become mm:ss or seconds, dates are
 * formatted by SimpleDateFormat in the default time zone, and past times become "minutes or hours
 * ago" text. The shared dateTimeFormat is used only by formatRelative; the other date methods
 * build a fresh formatter on each call.
 */
package com.tt365.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeFormat {

	/** 日期时间格式 */
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * 格式化成 分:秒
	 */
	public static String formatDuration(long durationMS) {
		// Negative durations clamp to zero. Minutes are not capped or wrapped into hours, so
		// 125000 ms gives 02:05 and 6000000 ms gives 100:00.
		if (durationMS < 0) {
			durationMS = 0;
		}
		long seconds = durationMS / 1000; //秒数
		{
			String durationTimeS = "";
			String durationTimeM = "";
			{ //总时间
				long minute = seconds / 60; //分钟
				long second = seconds - (minute * 60); //秒
				if (second < 10) {
					durationTimeS = "0" + second;
				} else {
					durationTimeS = "" + second;
				}
				if (minute < 10) {
					durationTimeM = "0" + minute;
				} else {
					durationTimeM = "" + minute;
				}
			}
			{
				String durationTime = durationTimeM + ":" + durationTimeS;
				return durationTime;
			}
		}
	}

	/**
	 * 格式化成 秒
	 */
	public static String formatSeconds(long durationMS) {
		if (durationMS < 0) {
			durationMS = 0;
		}
		long seconds = durationMS / 1000; //秒数
		{
			String durationTimeS = "";
			{ //总时间
				// Whole seconds are padded only to two digits, so 3000 ms gives 03 and 65000 ms
				// gives 65.
				if (seconds < 10) {
					durationTimeS = "0" + seconds;
				} else {
					durationTimeS = "" + seconds;
				}
			}
			{
				String durationTime = durationTimeS;
				return durationTime;
			}
		}
	}
	
	/**
	 * 日期时间
	 */
	public static String formatDateTime(long timeMS) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timeMS));
	}

	/**
	 * 日期时分
	 */
	public static String formatDateHourMinute(long timeMS) {
		String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timeMS));
		// Reshapes the formatted text into the form date(HH时mm分).
		int spaceIndex = dateTime.indexOf(' ');
		if (spaceIndex != -1) {
			String dateS = dateTime.substring(0, spaceIndex);
			String timeS = dateTime.substring(spaceIndex +1);
			int colonIndex = timeS.indexOf(":");
			String hour = timeS.substring(0, colonIndex);
			String minute = timeS.substring(colonIndex +1);
			//
			dateS = dateS + "(" + hour + "时" + minute + "分)";
			return dateS;
		}
		return dateTime;
	}
	
	/**
	 * 日期
	 */
	public static String formatDate(long timeMS) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(timeMS));
	}
	
	/**
	 * 格式化时间间隔
	 */
	public static String formatRelative(long timeMS) {
		long cTimeMS = System.currentTimeMillis();
		long durationMS = cTimeMS - timeMS;
		String strret = "";
		//
		if (durationMS <= (5 * 60 * 60 * 1000)) { //5小时内
			if (durationMS < 0) {
				durationMS = 0;
			}
			long minutes = durationMS / (60 * 1000);
			strret += minutes + "分钟前";
			//
		} else if (durationMS < (24 * 60 * 60 * 1000)) { //小于24小时
			// Between five and 24 hours the hours are floored, so 7.5 hours gives 7小时前.
			long hours = durationMS / (60 * 60 * 1000);
			strret += hours + "小时前";
			//
		} else {
			{
				Date date = new Date();
				date.setTime(timeMS);
				strret = dateTimeFormat.format(date);
				try {
					// From 24 hours on, the time part is cut off and only the date remains.
					int spaceIndex = strret.lastIndexOf(' ');
					if (spaceIndex != -1) {
						strret = strret.substring(0, spaceIndex);
					}
					{ //更新格式
					    String prefix = "";
					    int minusIndex = strret.indexOf('-');
					    if (minusIndex != -1) {
					        prefix = strret.substring(0, minusIndex);
					    }

					    date.setTime(cTimeMS);
					    String strNow = dateTimeFormat.format(date);
						// The year before the first '-' is compared with the current year. When
						// they match, the year and its dash are dropped, leaving MM-dd.
						if (strNow.startsWith(prefix)) { //本年
							strret = strret.substring(minusIndex + 1);
						}
					}
				} catch (Throwable e) {
				}
			}
		}
		return strret;
	}
	
}

/*
 * Millisecond time helpers: unit constants, timestamp formatting through patterns from
 * DateFormatPatterns, splitting durations into day, hour, minute and second text, finding the
 * start of a day or month, parsing strings to millis, and same-day, same-month and same-year
 * tests. The date-formatting methods go through format, which applies AppConfig.locale and, when
 * offset is false, GMT+0. The other SimpleDateFormat users take the device's default locale and
 * zone. Each call builds its own formatter, so no formatter is shared between calls or threads.
 */
package com.bririrex.app.sdk.utils;

import android.content.Context;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.format.DateFormatPatterns;
import com.bririrex.app.sdk.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
	public static final long SECOND = 1000;
	public static final long MINUTE = 60 * SECOND;
	public static final long HOUR = 60 * MINUTE;
	public static final long DAY = 24 * HOUR;
	/**
	 * Fixed lengths, not calendar ones: MONTH is always 30 days and YEAR is 12 * MONTH = 360 days.
	 */
	public static final long MONTH = 30 * DAY;
	public static final long YEAR = 12 * MONTH;
	public static final String DATE_FORMAT = "yyyy/MM/dd";
	public static final String DATE_FORMATE = "yyyy年MM月dd日";
	
	/**
	 * With offset false the time is shown in GMT+0, and with offset true in the device zone. Epoch
	 * 0 with "yyyy/MM/dd" and offset false gives 1970/01/01.
	 */
	public static String format(long time, String pattern , boolean offset) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, AppConfig.locale);
		if (!offset) {
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		}
		// DateFormat.format(Object) accepts the boxed long as a Number and treats it as epoch
		// millis.
		return dateFormat.format(time);
	}

	// 格式化日期的数值
	public static String formatDate(long time, boolean offset) {
		return format(time, DateFormatPatterns.getDatePattern(), offset);
	}

	public static String formatDateTime(long time, boolean offset) {
		return format(time, DateFormatPatterns.getDateTimePattern(), offset);
	}

	// 格式化持续时间的数值
	public static String[] formatDuration(long time) {
		Context context = SdkManager.getInstance().context;
		String[] reStrs = {"",""};
		if (time < MINUTE) {
			reStrs[0] = String.valueOf(time/SECOND);
			reStrs[1] = "";
		} else if (time < HOUR) {
			reStrs[0] = String.valueOf(time/MINUTE);
			reStrs[1] = "";
		} else if (time < DAY) {
			reStrs[0] = String.valueOf(time*10/(HOUR)/10f);
			reStrs[1] = "";
		} else {
			// A day or more is shown as whole hours, so two days gives "48".
			reStrs[0] = String.valueOf(time/HOUR);
			reStrs[1] = "";
		}
		return reStrs;
	}

	// 格式化持续时间的数值
	public static String formatDurationFHour(long time) {
		Context context = SdkManager.getInstance().context;
		String tempStr = "";
		long days = (time) / (24 * 3600 * 1000);
		time = time - days * 24 * 3600 * 1000;
		long hours = (time) / (3600 * 1000);
		time = time - hours * 3600 * 1000;
		long minutes = (time) / (60 * 1000);
		tempStr = (hours + days * 24) + " " + minutes;
		return tempStr;
	}
	
	/**
	 * formatDuration's second entry is always empty, so the result ends with a space, for example
	 * "1.5 ".
	 */
	public static String formatDurationTime(long time) {
		String[] reStrs = formatDuration(time);
		return reStrs[0]+" "+reStrs[1];
	}

	// 格式化日期时间的数值
	public static String formatFull(long time, boolean offset) {
		return format(time, DateFormatPatterns.getFullPattern(), offset);
	}

	// 格式化日期时间的数值
	public static String formatMedium(long time, boolean offset) {
		return format(time, DateFormatPatterns.getMediumPattern(), offset);
	}

	// 格式化日期时间的数值
	public static String formatShort(long time, boolean offset) {
		return format(time, DateFormatPatterns.getShortPattern(), offset);
	}

	// 根据本地化的社交类型格式日期时间
	public static String formatSocailDateTime(Context context, long time) {
		return "";
	}

	// 根据本地化的社交类型格式日期时间
	public static String formatSocailDeadLineTime(Context context, long time) {
		return "";
	}

	// 格式化时间的数值
	public static String formatTime(long time, boolean offset) {
		return format(time, DateFormatPatterns.getTimePattern(), offset);
	}

	// 格式化时间的数值
	public static String formatTimeShort(long time, boolean offset) {
		// Uses the same short pattern as formatShort, so both return the same text for the same
		// input.
		return format(time, DateFormatPatterns.getShortPattern(), offset);
	}
	
	// 格式化毫秒成01:22:33.456 这种的格式详细时间
	 public static String generateDetailTime(long time) 
	{
	    // Output looks like [day/][HH:]MM:SS.hh, with hundredths of a second truncated. 3,723,456
	    // ms gives "01:02:03.45", and 90,000,000 ms gives "1/01:00:00.00". The hour part is left
	    // out when it is zero.
	    long day=0,hour=0,minute=0,second=0,millsecond=0;
	    time = time*1L;
	    
	    day = time / (24*60*60*1000);
	    time = time - day*24*60*60*1000;
	    
	    hour = time / (60*60*1000);
	    time = time - hour * 60*60*1000;
	    
	    minute = time / (60*1000);
	    time = time -minute * 60*1000;
	    
	    second = time / 1000;
	    time = time - second * 1000;
	    
	    millsecond = time/10;
	    
	    String strHour = hour <=0 ? "" : (hour<10?"0"+hour:""+hour)+":";
	    String strMinute =  minute<10?"0"+minute:""+minute;
	    String strSecond =  second<10?"0"+second:""+second;
	    String strMils =  millsecond<10?"0"+millsecond:""+millsecond;
	    String strDay = day<=0?"":day+"/";
	    return strDay+strHour + strMinute+":"+strSecond+"."+strMils;
	}
	
	// 格式化毫秒成01:22:33 这种的格式
	 public static String generateTime(long time) 
	{
	    // Same split as generateDetailTime, but the hours always appear and there is no fraction:
	    // 65,000 ms gives "00:01:05".
	    long day=0,hour=0,minute=0,second=0;
	    time = time*1L;
	    
	    day = time / (24*60*60*1000);
	    time = time - day*24*60*60*1000;
	    
	    hour = time / (60*60*1000);
	    time = time - hour * 60*60*1000;
	    
	    minute = time / (60*1000);
	    time = time -minute * 60*1000;
	    
	    second = time / 1000;
	    
	    String strHour =  hour<10?"0"+hour:""+hour;
	    String strMinute =  minute<10?"0"+minute:""+minute;
	    String strSecond =  second<10?"0"+second:""+second;
	    String strDay = day<=0?"":day+"/";
	    return strDay+strHour +":"+strMinute+":"+strSecond;
	}
	 
	// 格式化毫秒成01:22 这种的格式
	 public static String generateTimeMinSec(long time) 
	{
	    // The day text and a space always lead the result, so under a day it starts with a space.
	    // 65,000 ms gives " 01:05", and 86,460,000 ms gives "1 01:00". Hours appear only when they
	    // are not zero.
	    long day=0,hour=0,minute=0,second=0;
	    time = time*1L;
	    
	    day = time / (24*60*60*1000);
	    time = time - day*24*60*60*1000;
	    
	    hour = time / (60*60*1000);
	    time = time - hour * 60*60*1000;
	    
	    minute = time / (60*1000);
	    time = time -minute * 60*1000;
	    
	    second = time / 1000;
	    
	    String strHour =  hour <= 0 ? "":(hour<10?"0"+hour:""+hour);
	    String strMinute =  minute<10?"0"+minute:""+minute;
	    String strSecond =  second<10?"0"+second:""+second;
	    String strDay = day<=0?"":day+"";
	    return strDay+" "+(strHour.length()>0?(strHour+":"):"")+strMinute+":"+strSecond;
	}
	
	//返回day天之前或则之后的毫秒：凌晨时间
	//day为正数则为之后的，负数为之前的
	//天数为0则为当天的
	public static long getBeginDay(int day){
		try{
			String curTimeStr = "yyyy-MM-dd";
			// Formatting to "yyyy-MM-dd" and parsing it back truncates the time to local midnight
			// in the default zone.
			SimpleDateFormat sdfTime = new SimpleDateFormat(curTimeStr);
			long curTimes = System.currentTimeMillis();
			curTimeStr = sdfTime.format(curTimes);
			curTimes = sdfTime.parse(curTimeStr).getTime();
			if(day > 0){
				while(day != 0){
					// Adding 30 hours rather than 24 still lands on the next date when a DST
					// change makes that day 23 or 25 hours long. The int product of 108,000,000
					// fits without overflow.
					curTimeStr = sdfTime.format(curTimes+24*3600*1000+3600*1000*6);
					curTimes = sdfTime.parse(curTimeStr).getTime();
					day--;
				}
			}else if(day < 0){
				while(day != 0){
					// Going 10 hours back from midnight lands in the previous evening, which then
					// truncates to that day's midnight.
					curTimeStr = sdfTime.format(curTimes-3600*1000*10);
					curTimes = sdfTime.parse(curTimeStr).getTime();
					day++;
				}
			}
			return curTimes;
		}
		catch(Exception e){
			return System.currentTimeMillis();
		}
	}
	
	//返回day个月之前或则之后1号的毫秒：凌晨时间
	//Month为正数则为之后的，负数为之前的
	//月数为0则为当月的
	public static long getBeginMonth(int Month){
		try{
			String curTimeStr = "yyyy-MM";
			// Parsing "yyyy-MM" gives local midnight on day 1 of the month.
			SimpleDateFormat sdfTime = new SimpleDateFormat(curTimeStr);
			long curTimes = System.currentTimeMillis();
			curTimeStr = sdfTime.format(curTimes);
			curTimes = sdfTime.parse(curTimeStr).getTime();
			if(Month > 0){
				while(Month != 0){
					// From the first of a month, 40 days always lands in the following month,
					// because months are 28 to 31 days long. The 24L keeps the product of
					// 3,456,000,000 from overflowing int.
					curTimeStr = sdfTime.format(curTimes+24L*3600*1000*40);
					curTimes = sdfTime.parse(curTimeStr).getTime();
					Month--;
				}
			}else if(Month < 0){
				while(Month != 0){
					curTimeStr = sdfTime.format(curTimes-24L*3600*1000*10);
					curTimes = sdfTime.parse(curTimeStr).getTime();
					Month++;
				}
			}
			return curTimes;
		}
		catch(Exception e){
			return System.currentTimeMillis();
		}
	}
	
	/**
	 * Parses in the default zone and locale. Only ParseException is caught, and then 0 is
	 * returned, which cannot be told apart from the epoch. A bad pattern throws from the
	 * constructor instead.
	 */
	public static long getComeTimeFromStr(String time_str, String time_format){
		long reTime = 0;
		SimpleDateFormat formatter = new SimpleDateFormat(time_format);       
        Date curDate;
		try {
			curDate = formatter.parse(time_str);
			reTime = curDate.getTime();
		} catch (ParseException e) {
			VLog.e("TimeUtils", e);
		}   
		return reTime;
	}
	
	public static long getCurTimeByMillisToday(){
		// Calendar.getInstance() uses the default zone, so this is today's local midnight.
		Calendar calendar = Calendar.getInstance();
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MILLISECOND, 0);
	    return calendar.getTimeInMillis();
	}
	
	//计算此时刻距离现在多少天
	public static int getDaySpace(long temp_time){
	    // Works on raw epoch millis rather than calendar dates, rounding the fractional day
	    // difference up. 1.2 days ahead gives 2, and 0.5 days ago gives ceil(-0.5) = 0.
	    return (int)Math.ceil(temp_time/(3600*24*1000.0) - System.currentTimeMillis()/(3600*24*1000.0));
	}
	
	public static long getTimeDay(long temp_time){
	    // Whole days since the epoch, truncated toward zero; local time zone and midnight play no
	    // part.
	    return temp_time/(3600*24*1000);
	}
	
	//计算两个凌晨时间在本年的天数。如果是跨年则返回0天
	public static int getMonthSpace(long temp_time){
		// Counts how many days of the year the given time lies before now: day 100 against today's
		// day 103 gives 3.
		Date d = new Date();
		Calendar now = Calendar.getInstance();
		Calendar t = Calendar.getInstance();
		now.setTimeInMillis(temp_time);
		t.setTime(d);
		// Compares day-of-year within the same year; times from a different year give 0. Negative
		// results become 0.
		int space = t.get(Calendar.DAY_OF_YEAR)-now.get(Calendar.DAY_OF_YEAR);
		if(space <= 0 || t.get(Calendar.YEAR) != now.get(Calendar.YEAR)){
			space = 0;
		}
		return space;
	}
	
	/**
	 * Uses the fixed pattern "yyyy-MM-dd HH:mm" in the default zone, and returns 0 when parsing
	 * fails.
	 */
	public static long getTimeFromTimeStr(String timeStr){
		String formatStr = "yyyy-MM-dd HH:mm"; 
		long reTime = 0;
		SimpleDateFormat formatter = new SimpleDateFormat(formatStr);
		Date curDate = null;
		try {
			curDate = formatter.parse(timeStr);
			reTime = curDate.getTime();
		} catch (ParseException e) {
			VLog.e("TimeUtils", e);
		}    
		return reTime;
	}
	
	public static String getTimePlayBackSeekBar(long l,boolean offset){
		// The pattern has two spaces between the date and the time.
		return format(l,"yyyy/MM/dd  HH:mm:ss", offset);
	}
	
	/**
	 * 判断时间是否在同一天
	 * @param millisA
	 * @param millisB
	 */
	public static boolean isSameDay(long millisA, long millisB) {
		// Compares formatted local dates, so 23:59 and 00:01 on the next day count as different
		// days.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(millisA).equals(sdf.format(millisB));

	}
	
	public static boolean isSameMonth(long millisA, long millisB) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		return sdf.format(millisA).equals(sdf.format(millisB));

	}

	public static boolean isSameYear(long millisA, long millisB) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		return sdf.format(millisA).equals(sdf.format(millisB));
	}
	
	/**
	 * 以最简洁的方式显示时间，传入一个时间差，返回其中的小时数和分钟数
	 * 
	 * @param timeDifference
	 */
	public static String showTimeShortly(long timeDifference, Context context) {

		// Hours and leftover minutes each get a trailing space, zero parts are left out and
		// seconds are dropped. 3,900,000 ms gives "1 5 ", and anything under a minute gives "".
		long hourC = 1000 * 60 * 60;
		long minute = 1000 * 60;
		 
		long remainHourC = timeDifference / hourC;
		long remainMinuteC = (timeDifference - remainHourC * hourC)/minute;
		
		 return (remainHourC > 0 ? remainHourC + " " : "")+ (remainMinuteC > 0 ? remainMinuteC + " " : "");
	}
	
	/**
	 * Zero or negative values return at once. An interrupt ends the sleep early and is swallowed,
	 * and the thread's interrupt status, cleared by Thread.sleep when it throws, stays cleared.
	 */
	public static void sleep(long millis) {
		try {
			if (millis > 0)	
				Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
	
	/** 
	 * 转化一个时间为当天的凌晨时间 0：时分秒都为0 1：23:59:59 
	 *  
	 * @param date 
	 */  
	public static Date weeHours(Date date, int flag) {  
	    Calendar calendar = Calendar.getInstance();  
	      
	    calendar.setTime(date);  
	    // Milliseconds are not subtracted (the "+ 0" term), so 14:30:15.250 becomes 00:00:00.250.
	    // The largest total, 86,399,000, fits in an int.
	    long time = calendar.get(Calendar.HOUR_OF_DAY)*60*60*1000  
	        + calendar.get(Calendar.MINUTE)*60*1000  
	        + calendar.get(Calendar.SECOND)*1000  
	        + 0;  
	      
	    calendar.setTimeInMillis(calendar.getTimeInMillis()-time);  
	      
	    // Flag 1 adds 23:59:59, giving 23:59:59.250 in that example. Any flag other than 0 or 1
	    // returns the same midnight value as 0.
	    if (flag == 0)  
	        return calendar.getTime();  
	    else if (flag == 1)  
	        calendar.setTimeInMillis(calendar.getTimeInMillis()  
	            + (24*60*60*1000 -  1000));  
	    return calendar.getTime();  
	}  
}

/*
 * Turns calendar fields, byte counts and millisecond durations into display strings. Day and month
 * names come from string resources through the given context. The year, size and duration helpers
 * build their text with String.valueOf and String.format and leave the context unused.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import android.content.Context;

import com.melvira.hdcardvr.R;

import java.util.Calendar;

public class FileDisplayUtil {

  public static String getDayString(Calendar calendar, Context context) {
    String resStr = null;

    // Days 1 to 31 map to the resources day1 to day31 in order, so the 15th returns
    // R.string.day15; any other value falls back to day1.
    switch (calendar.get(Calendar.DAY_OF_MONTH)) {
      case 1:
        resStr = context.getString(R.string.day1);
        break;
      case 2:
        resStr = context.getString(R.string.day2);
        break;
      case 3:
        resStr = context.getString(R.string.day3);
        break;
      case 4:
        resStr = context.getString(R.string.day4);
        break;
      case 5:
        resStr = context.getString(R.string.day5);
        break;
      case 6:
        resStr = context.getString(R.string.day6);
        break;
      case 7:
        resStr = context.getString(R.string.day7);
        break;
      case 8:
        resStr = context.getString(R.string.day8);
        break;
      case 9:
        resStr = context.getString(R.string.day9);
        break;
      case 10:
        resStr = context.getString(R.string.day10);
        break;
      case 11:
        resStr = context.getString(R.string.day11);
        break;
      case 12:
        resStr = context.getString(R.string.day12);
        break;
      case 13:
        resStr = context.getString(R.string.day13);
        break;
      case 14:
        resStr = context.getString(R.string.day14);
        break;
      case 15:
        resStr = context.getString(R.string.day15);
        break;
      case 16:
        resStr = context.getString(R.string.day16);
        break;
      case 17:
        resStr = context.getString(R.string.day17);
        break;
      case 18:
        resStr = context.getString(R.string.day18);
        break;
      case 19:
        resStr = context.getString(R.string.day19);
        break;
      case 20:
        resStr = context.getString(R.string.day20);
        break;
      case 21:
        resStr = context.getString(R.string.day21);
        break;
      case 22:
        resStr = context.getString(R.string.day22);
        break;
      case 23:
        resStr = context.getString(R.string.day23);
        break;
      case 24:
        resStr = context.getString(R.string.day24);
        break;
      case 25:
        resStr = context.getString(R.string.day25);
        break;
      case 26:
        resStr = context.getString(R.string.day26);
        break;
      case 27:
        resStr = context.getString(R.string.day27);
        break;
      case 28:
        resStr = context.getString(R.string.day28);
        break;
      case 29:
        resStr = context.getString(R.string.day29);
        break;
      case 30:
        resStr = context.getString(R.string.day30);
        break;
      case 31:
        resStr = context.getString(R.string.day31);
        break;
      default:
        resStr = context.getString(R.string.day1);
        break;
    }
    return resStr;
  }

  public static String getMonthString(Calendar calendar, Context context) {
    String resStr = null;

    // Calendar.MONTH counts from zero, so 0 is January and 11 is December; any other value, such
    // as the thirteenth month some calendars use, falls back to January.
    switch (calendar.get(Calendar.MONTH)) {
      case 0:
        resStr = context.getString(R.string.january);
        break;
      case 1:
        resStr = context.getString(R.string.february);
        break;
      case 2:
        resStr = context.getString(R.string.march);
        break;
      case 3:
        resStr = context.getString(R.string.april);
        break;
      case 4:
        resStr = context.getString(R.string.may);
        break;
      case 5:
        resStr = context.getString(R.string.june);
        break;
      case 6:
        resStr = context.getString(R.string.july);
        break;
      case 7:
        resStr = context.getString(R.string.august);
        break;
      case 8:
        resStr = context.getString(R.string.september);
        break;
      case 9:
        resStr = context.getString(R.string.october);
        break;
      case 10:
        resStr = context.getString(R.string.november);
        break;
      case 11:
        resStr = context.getString(R.string.december);
        break;
      default:
        resStr = context.getString(R.string.january);
        break;
    }
    return resStr;

  }

  public static String getYearString(Calendar calendar, Context context) {
    // The year is printed as a plain decimal number, with no resource lookup and no digit
    // grouping.
    return String.valueOf(calendar.get(Calendar.YEAR));
  }

  public static String getSizeString(long size, Context context) {
    String resSizeStr;

    // Units are powers of 1024, so 1,536 bytes is 1.5 KB and 1,048,576 bytes is exactly 1 MB.
    long KB = 1024;
    long MB = 1024 * KB;
    long GB = 1024 * MB;

    // Below one KB the raw count is shown with the unit attached and no space, as in "512Bytes".
    // Larger sizes get one decimal, so 1,536 gives "1.5KB" and 3,221,225,472 gives "3.0GB".
    if (size < KB) {
      resSizeStr = String.valueOf(size);
      resSizeStr = resSizeStr + "Bytes";
    } else if (size < MB) {
      // String.format without a locale uses the device's default locale, so the decimal separator
      // may be a comma.
      resSizeStr = String.format("%.1f", (double) size / KB);
      resSizeStr = resSizeStr + "KB";
    } else if (size < GB) {
      resSizeStr = String.format("%.1f", (double) size / MB);
      resSizeStr = resSizeStr + "MB";
    } else {
      // GB is the largest unit, so 2 TB shows as "2048.0GB".
      resSizeStr = String.format("%.1f", (double) size / GB);
      resSizeStr = resSizeStr + "GB";
    }

    return resSizeStr;
  }

  public static String getDurationString(long duration, Context context) {
    String resStr;
    // The input is in milliseconds and the integer division drops the remainder. So 3,725,999 ms
    // becomes 3,725 s, which splits into 1 h, 2 min and 5 s and prints "01:02:05".
    duration /= 1000;
    long hour = duration / 3600;
    long minute = (duration % 3600) / 60;
    long second = duration % 60;

    // Hours over 99 are printed in full, so 360,000 s gives "100:00:00"; below that every field is
    // padded to two digits.
    if (hour > 99) {
      resStr = String.format("%d:%02d:%02d", hour, minute, second);
    } else {
      resStr = String.format("%02d:%02d:%02d", hour, minute, second);
    }

    return resStr;
  }
}

/*
 * Splits a millisecond timestamp into calendar fields by formatting it once with a pattern whose
 * fields are joined by @ and then parsing each piece. The fields are in the given TimeZone, or in
 * the default zone when none is given. tzOffset is that zone's raw offset, so any daylight-saving
 * shift is not included.
 */
package com.bririrex.app.sdk.utils.bean;

import com.bririrex.app.sdk.utils.VLog;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 根据时间毫秒数[返回]已封装时间实体<br>
 * 包括：年月日时分秒星期<br>
 * 
 *
 */
public class VTime {
	private static final String FORMAT = "yyyy@M@d@H@m@s@SSS@E";
	
	/**
	 * month: 1-12
	 */
	public int year, month, day, hour, minute, second, residue;
	
    /**
     * 原始时间戳，单位毫秒
     */
	public long time;

    /**
     * 时区相对UTC的原始偏移，单位毫秒，如北京时间对应 28800000
     */
	public long tzOffset;
	
	public String week;

	public VTime() {
		this(System.currentTimeMillis(), null);
	}
	
    public VTime(long timeMS) {
        this(timeMS, null);
    }
	
	public VTime(long timeMS, TimeZone tz) {
		SimpleDateFormat fmt = new SimpleDateFormat(FORMAT);
        if(null != tz) {
            fmt.setTimeZone(tz);
        }
        else {
            tz = TimeZone.getDefault();
        }
        tzOffset = tz.getRawOffset();
        time = timeMS;
        String[] dat = fmt.format(timeMS).split("@");
		
		try {
			year = Integer.parseInt(dat[0]);
			month = Integer.parseInt(dat[1]);
			day = Integer.parseInt(dat[2]);
			hour = Integer.parseInt(dat[3]);
			minute = Integer.parseInt(dat[4]);
			second = Integer.parseInt(dat[5]);
			// residue is the milliseconds part, 0 to 999; week is the day-of-week text in the
			// default locale.
			residue = Integer.parseInt(dat[6]);
			week = dat[7];
		}
		catch(NumberFormatException e) {
			VLog.e("VTime", e);
		}
	}
}

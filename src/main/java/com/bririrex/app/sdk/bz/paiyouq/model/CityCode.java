/*
 * Converts city codes between the local form and the server form. The server form adds the fixed
 * offset HEAD_CODE_CHINA.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import com.bririrex.app.sdk.bz.location.model.CityInfo;

public class CityCode {

	public static final int HEAD_CODE_CHINA = 0x1000;
	public static final int NANJING_CITYCODE = 0x013B;
	public static final int SHENZHENG_CITYCODE = 0x0154;
	public static final int SHENYANG_CITYCODE = 0x003A;
	public static final int GUANGZHOU_CITYCODE = 0x0101;
	
	public static final int UNKNOWN = -1;

	public static int getCityCodeFromSeverData(int code, boolean fixSuccess) {
		// Reverses getSvrCityCode only when fixSuccess is true. Example: 0x013B (315) goes to the
		// server as 4411, and getCityCodeFromSeverData(4411, true) gives back 315. With fixSuccess
		// false the code is returned unchanged.
		return fixSuccess ? code - HEAD_CODE_CHINA : code;
	}

	/**
	 * 提交服务器的cityCode
	 * 
	 * @param cityInfo
	 * @return
	 */
	public static int getSvrCityCode(CityInfo cityInfo) {
		if(cityInfo != null && cityInfo.isValid()
		        && cityInfo.cityCode > 0){
			return cityInfo.cityCode + HEAD_CODE_CHINA;
		}
		return UNKNOWN;
	}
}

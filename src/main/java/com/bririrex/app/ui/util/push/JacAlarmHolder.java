package com.bririrex.app.ui.util.push;

import com.bririrex.app.sdk.bz.alarm.model.JacAlarm;

/** The alarm of the push message that started the module, shown once the splash is done. */
public class JacAlarmHolder {
    public static JacAlarm alarmDetail;
}

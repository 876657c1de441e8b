/*
 * Abstract base for WiFi channel commands; it adds only the off (0) and on (1) mode values to
 * BaseCmd.
 */
package com.jieli.lib.dv.control.command.base;

/**
 * WiFi信道配置
 */
public abstract class AbsWiFiChannelCmd extends BaseCmd {
    public static final int MODE_OFF = 0; //关闭
    public static final int MODE_ON = 1; //打开

    public AbsWiFiChannelCmd(String topic, String op) {
        super(topic, op);
    }
}

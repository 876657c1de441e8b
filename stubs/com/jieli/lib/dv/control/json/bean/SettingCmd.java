/*
 * Stand-in for a piece of the JieLi DV SDK, which no registry serves (see README, "Stand-ins").
 * Only the members the project calls; written from those callers.
 */
package com.jieli.lib.dv.control.json.bean;

/** A setting sent to the camera (PUT of one topic with its parameters). */
public class SettingCmd extends RequestCmd {
    public SettingCmd() {
        setOp("PUT");
    }

    public SettingCmd(String topic) {
        super(topic, "PUT");
    }
}

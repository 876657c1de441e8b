/*
 * Stand-in for a piece of the JieLi DV SDK, which no registry serves (see README, "Stand-ins").
 * Only the members the project calls; written from those callers.
 */
package com.jieli.lib.dv.control.json.bean;

/** A command or notification the camera sent, with its message when errno is set. */
public class NotifyInfo extends CmdInfo {
    private String msg;

    public NotifyInfo() {
    }

    public NotifyInfo(String topic, String op) {
        super(topic, op);
    }

    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
}

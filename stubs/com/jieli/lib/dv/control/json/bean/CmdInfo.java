/*
 * Stand-in for a piece of the JieLi DV SDK, which no registry serves (see README, "Stand-ins").
 * Only the members the project calls; written from those callers.
 */
package com.jieli.lib.dv.control.json.bean;

import androidx.collection.ArrayMap;

/** A command of the camera's CTP protocol: topic, operation (GET, PUT, NOTIFY), error number and parameters. */
public class CmdInfo {
    private String topic;
    private String op;
    private int errno = -100;
    private ArrayMap<String, String> params;

    public CmdInfo() {
    }

    public CmdInfo(String topic, String op) {
        this.topic = topic;
        this.op = op;
    }

    public String getTopic() { return topic; }
    public void setTopic(String topic) { this.topic = topic; }
    public String getOp() { return op; }
    public void setOp(String op) { this.op = op; }
    public int getErrno() { return errno; }
    public void setErrno(int errno) { this.errno = errno; }
    public ArrayMap<String, String> getParamMap() { return params; }
    public void setParams(ArrayMap<String, String> params) { this.params = params; }

    @Override
    public String toString() {
        return "CmdInfo{topic=" + topic + ", op=" + op + ", errno=" + errno + ", params=" + params + "}";
    }
}

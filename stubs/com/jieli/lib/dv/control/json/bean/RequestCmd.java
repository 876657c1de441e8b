/*
 * Stand-in for a piece of the JieLi DV SDK, which no registry serves (see README, "Stand-ins").
 * Only the members the project calls; written from those callers.
 */
package com.jieli.lib.dv.control.json.bean;

import androidx.collection.ArrayMap;

/** A request (GET or PUT) to the camera with free parameters. */
public class RequestCmd extends CmdInfo {
    public RequestCmd() {
    }

    public RequestCmd(String topic, String op) {
        super(topic, op);
    }

    public RequestCmd put(String key, String value) {
        if (getParamMap() == null) setParams(new ArrayMap<>());
        getParamMap().put(key, value);
        return this;
    }
}

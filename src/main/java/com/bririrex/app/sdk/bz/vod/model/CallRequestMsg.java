/*
 * Builds a request message for the CALL server, taking the caller's cloud name, nickname and id
 * either from a User or from explicit values, together with the inherited cid, action and msgid.
 */
package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.util.Random;

/**
 * CALL服务器请求消息
 */
public class CallRequestMsg extends TopvdnMsg {
    private static final long serialVersionUID = -6266417659231479573L;
    public String             fname;
    public String             nick;
    public long               userid;

    public CallRequestMsg(){

    }
    public CallRequestMsg(String cid, User user, String action){
        // A null user leaves fname and nick null and userid at 0.
        if (user != null) {
            this.fname = user.cloudName;
            this.nick = user.nickName;
            this.userid = user.id;
        }
        this.cid = cid;
        this.action = action;
        // msgid is a random decimal string from 0 to 99999, so two messages can receive the same
        // id.
        this.msgid = String.valueOf(new Random().nextInt(100000));
    }

    public CallRequestMsg(String fname, String nick, long userid, String action, String msgid){
        this.fname = fname;
        this.nick = nick;
        this.userid = userid;
        this.action = action;
        this.msgid = msgid;

    }
}

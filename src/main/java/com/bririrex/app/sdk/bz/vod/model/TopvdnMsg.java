/*
 * Models a command message for a camera or user. action names the command, msgid tags the message
 * and cid names a camera. Static helpers build the JSON envelopes sent to a camera or to a user
 * with org.json. toString and getSendMsg serialize the instance itself through the shared Jackson
 * mapper. As a Parcelable, an instance writes and reads action, cid and msgid in one fixed order.
 */
package com.bririrex.app.sdk.bz.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.Serializable;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopvdnMsg implements Parcelable, Serializable {
    private static final long serialVersionUID = -2349120986646451266L;

    private static String tag = "TopvdnMsg";

    /*消息action*/
    public static final String ACTION = "action";
    /**
     * Keys for the JSON that the builders below write.
     */
    public static final String FROM = "from";
    public static final String MSG = "msg";
    public static final String PLAY_URL = "playUrl";
    public static final String ONLINESTATUS = "OnlineStatus";
    public static final String STATUS = "status";

    public static final String ACTION_GET_ONLINE_STATUS = "getOnlineStatus";
    public static final String ACTION_QUERY_STATUS = "querryStatus";
    public static final String ACTION_CALL = "call";
    public static final String ACTION_CAPTURE = "capture";
    public static final String ACTION_CAPTURE_RST = "captureRst";
    public static final String ACTION_COVER = "cover";
    public static final String ACTION_COVER_RST = "coverRst";
    public static final String ACTION_DOWN_QUALITIMG = "down";
    public static final String ACTION_DOWN_QUALITIMG_RST = "downRst";
    public static final String ACTION_START_STANDBY = "startStandBy";
    public static final String ACTION_START_STANDBY_RST = "startStandByRst";
    public static final String ACTION_SWITCH_REMOTE_CAM = "switchCam";
    public static final String ACTION_SWITCH_REMOTE_CAM_RST = "switchCamRst";
    public static final String ACTION_START_PARKINGMODE = "startParkMode";
    public static final String ACTION_START_PARKINGMODE_RST = "startParkModeRst";
    public static final String ACTION_OPEN_MIC = "micOpen";
    public static final String ACTION_CLOSE_MIC = "micClose";
    public static final String ACTION_START_LIVE = "startLive";
    public static final String ACTION_CLOSE_LIVE = "stopLive";
    public static final String ACTION_OK = "ok";
    public static final String ACTION_FAIL = "fail";
    public static final String ACTION_ACCEPT = "accept";
    public static final String ACTION_REJUCT = "rejuct";

    /**
     * Shared Jackson mapper used by toString; being static, it is left out of Java serialization.
     */
    public static ObjectMapper omapper = JsonUtils.getObjectMapper();
    /*转发*/
    public static int FORWARD_UNDO = 0;
    /**
     * FORWARD_TO_CAM is written as the Forward value in call requests.
     */
    public static int FORWARD_TO_CAM = 1;
    public static int FORWARD_TO_USER = 2;
    public String action;// 消息类型
    /*
     * 消息id
     */
    public String msgid;
    public String cid = "";

    /**
     * Draws a random msgid from 0 to 99999 as text; ids are not unique, so two messages can share
     * one.
     */
    public TopvdnMsg() {
        Random random = new Random();
        msgid = String.valueOf(random.nextInt(100000));
    }

    public TopvdnMsg(String action) {
        Random random = new Random();
        this.action = action;
        msgid = String.valueOf(random.nextInt(100000));
    }

    /**
     * Takes msgid from the caller, with no random draw.
     */
    public TopvdnMsg(String action, String msgid) {
        this.action = action;
        this.msgid = msgid;
    }

    /**
     * Builds {"msgcontent":{"cids":[to],"msg":...,"Forward":1}}, where the msg value comes from
     * the request's getSendMsg; a JSONException is logged and an empty string is returned.
     */
    public static String creatCallRequestMsg(String to, CallRequestMsg msg) {
        String sendMsg = "";
        try {
            JSONObject object = new JSONObject();
            JSONObject content = new JSONObject();
            JSONArray array = new JSONArray();
            array.put(to);
            content.put("cids", array);
            content.put(MSG, msg.getSendMsg());//msg
            content.put("Forward", FORWARD_TO_CAM);

            object.put("msgcontent", content);
            sendMsg = object.toString();
        } catch (JSONException e) {
            VLog.e(tag, e);
            return sendMsg;
        }

        return sendMsg;
    }

    /**
     * Wraps msg as {"msg": msg}; returns an empty string if building fails.
     */
    public static String creatToCamMsg(String msg) {
        String sendMsg = "";
        try {
            JSONObject object = new JSONObject();
            object.put(MSG, msg);//msg
            sendMsg = object.toString();
        } catch (JSONException e) {
            VLog.e(tag, e);
            return sendMsg;
        }

        return sendMsg;
    }

    /**
     * Adds from and to beside msg, with cid as the to value; an empty string comes back on
     * failure.
     */
    public static String creatToUserMsg(String cid, String from, String msg) {
        String sendMsg = "";
        try {
            JSONObject object = new JSONObject();
            object.put(MSG, msg);//msg
            object.put(FROM, from);//from
            object.put("to", cid);//to
            sendMsg = object.toString();
        } catch (JSONException e) {
            VLog.e(tag, e);
            return sendMsg;
        }

        return sendMsg;
    }
    
    /**
     * No file descriptors are written, so no content flags are set.
     */
    public int describeContents() {
        return 0;
    }

    @JsonIgnore
    public String getSendMsg() {
        return toString();
    }


    /**
     * Serializes this object through the shared Jackson mapper and logs the result at verbose
     * level; on failure it logs and returns an empty string, so a message can come out empty.
     */
    @Override()
    public String toString() {
        try {
            String sucInfo = omapper.writeValueAsString(this);
            VLog.v(tag, "toString=" + sucInfo);
            return sucInfo;
        } catch (JsonProcessingException e) {
            VLog.e(tag, e);
        }
        return "";
    }
    

    /**
     * Writes action, cid, msgid in that order; createFromParcel must read them in the same order
     * or the fields swap.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(action);
        out.writeString(cid);
        out.writeString(msgid);
    }

    public static final Parcelable.Creator<TopvdnMsg> CREATOR = new Parcelable.Creator<TopvdnMsg>() {
        public TopvdnMsg createFromParcel(Parcel in) {
        	getClass().getClassLoader();
            // The no-arg constructor draws a random msgid, which the parcel's value then replaces.
            TopvdnMsg p = new TopvdnMsg();
            p.action = in.readString();
            p.cid = in.readString();
            p.msgid = in.readString();
            return p;
        }

        @Override
        public TopvdnMsg[] newArray(int size) {
            return new TopvdnMsg[size];
        }
    };
}

/*
 * Base of every device command: it turns a command into a binary packet for the device and fills a
 * command from the device's JSON reply. To send, buildPacket calls toJson, which takes the
 * key/value map from getParams when the command is a BaseCmd, and puts the JSON after a text
 * header and little-endian length fields. On receipt, fromJson sets errno and op, stores the raw
 * param entries through parseParams, and then passes the param object to the subclass's
 * parseResponse. Subclasses supply only those two abstract methods and their own fields.
 */
package com.jieli.lib.dv.control.command.base;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtil;

/**
 * 基本命令类
 */
public abstract class BaseCmd extends NotifyInfo {

    public static final String TAG = "BaseCmd";
    /**
     * 命令简单名称
     */
    public final String simpleName;

    public BaseCmd(String topic, String op) {
        super(topic, op);
        // Taken from the runtime class, so each concrete subclass reports its own name.
        this.simpleName = getClass().getSimpleName();
    }

    /**
     * 功能描述:
     * 封装协议头、命令名称和Json参数，形成发送到设备的数据包
     *
     * @param cmd      命令
     */
    public static byte[] buildPacket(CmdInfo cmd) {
        byte[] flags = "CTP:".getBytes();//4
        byte[] topic = cmd.getTopic().getBytes();
        byte[] param = null;
        int paramLen = 0;
        short topicLen = (short) topic.length;
        // Layout is 4 bytes of "CTP:", 2 bytes of topic length, the topic, then 4 bytes of param
        // length; e.g. topic "UUID" gives 4+2+4+4 = 14 bytes before any JSON.
        int totalLen = flags.length + 2 + 4 + topicLen;
        // With no op there is no JSON body; the param length field is then written as 0 and the
        // packet ends after it.
        if (!TextUtils.isEmpty(cmd.getOp())) {
            String json = toJson(cmd);
            param = json.getBytes();
            paramLen = param.length;
            totalLen += paramLen;
        }
        byte[] packet = new byte[totalLen];
        int offset = 0;
        System.arraycopy(flags, 0, packet, offset, flags.length);//封装协议头 (4)
        offset += flags.length;
        // Both length fields are little-endian, so a topic length of 4 is stored as bytes 04 00.
        ByteBuffer topicLenBuffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        topicLenBuffer.putShort(topicLen);
        System.arraycopy(topicLenBuffer.array(), 0, packet, offset, 2);//封装命令名称长度 (2)
        topicLenBuffer.clear();
        offset += 2;
        System.arraycopy(topic, 0, packet, offset, topicLen);//封装命令名称内容
        offset += topicLen;
        ByteBuffer paramLenBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        paramLenBuffer.putInt(paramLen);
        System.arraycopy(paramLenBuffer.array(), 0, packet, offset, 4);//封装'param_len  (4)
        paramLenBuffer.clear();
        offset += 4;
        if (param != null) {
            System.arraycopy(param, 0, packet, offset, paramLen); //封装'param_len' 的内容
        }
        return packet;
    }

    /**
     * Json转命令
     * @param bc    基本命令类
     * @param json  Json格式
     * @return 响应码
     */
    public static int fromJson(BaseCmd bc, String json) {
        // Returns -1 when the text is not valid JSON, -1000 when param exists but is not an
        // object, 0 when param is absent or null, and otherwise whatever parseResponse returns.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null == jsonObject) {
            LogUtil.e(TAG, "jsonObject is null");
            return -1;
        }
        // optInt yields 0 when errno is missing, so a reply without errno counts as success.
        bc.setErrno(jsonObject.optInt("errno"));
        bc.setOp(jsonObject.optString("op"));
        if (!jsonObject.isNull("param")) {
            JSONObject jsonParam = jsonObject.optJSONObject("param");
            if (jsonParam == null) {
                LogUtil.e(TAG, "The Parameter JsonObject is null");
                return -1000;
            }
            // The device's msg is kept only for error replies.
            if(bc.getErrno() != 0){
                bc.setMsg(jsonParam.optString("msg"));
            }
            // The generic map and errno are set before parseResponse runs, so subclasses can read
            // them there, as DeleteFilesCmd does when it checks for errno 11.
            parseParams(bc, jsonParam);
            return bc.parseResponse(jsonParam);
        }
        return 0;
    }

    public abstract int parseResponse(JSONObject jsonParams);

    public abstract ArrayMap<String, String> getParams();

    /**
     * 功能描述:
     * 将基本命令转成Json
     * eg: jsonString = "{
     * "errno": 0,
     * "op": "OP",
     * "param": {
     * "key1": "value1",
     * "key2": "value2",
     * "...": "...",
     * "keyn": "valuen"
     * }
     * }";
     *
     * @param cmd cmd 命令
     * @return Json格式数据
     */
    public static String toJson(CmdInfo cmd) {
        // Builds the JSON text by hand; every key and value is written as a JSON string, so
        // numbers from getParams arrive quoted.
        if (null == cmd) {
            throw new NullPointerException("cmd info is null");
        }
        String jsonString = "{";
        // An errno of -100 leaves the errno field out entirely.
        if (cmd.getErrno() != -100) {
            jsonString += "\"errno\":" + cmd.getErrno() + ",";
        }
        jsonString += "\"op\":\"" + cmd.getOp() + "\"";
        ArrayMap<String, String> params;
        // BaseCmd subclasses build params from their fields through getParams; other CmdInfo
        // objects use their stored map.
        if (cmd instanceof BaseCmd) {
            params = ((BaseCmd) cmd).getParams();
        } else {
            params = cmd.getParamMap();
        }
        // A null map leaves out param, while an empty map writes "param":{}; e.g. op "PUT", errno
        // 0 and {sok=1} give {"errno":0,"op":"PUT","param":{"sok":"1"}}.
        if (params != null) {
            jsonString += ",";
            jsonString += "\"param\":";
            jsonString += "{";
            int count = 0;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                jsonString += "\"" + escape(entry.getKey()) + "\":" + "\"" + escape(entry.getValue()) + "\"";
                // Stops after the last entry so that no comma trails it.
                if (count == params.size() - 1) {
                    break;
                }
                jsonString += ",";
                count++;
            }
            jsonString += "}";
        }
        jsonString += "}";
        return jsonString;
    }

    /**
     * 转义Json字符串中的反斜杠和引号
     */
    private static String escape(String value) {
        // String.valueOf turns a null key or value into the text null before escaping.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * 解析公共参数
     * @param cmd           基本命令类
     * @param jsonParams    JSON格式参数
     */
    public static void parseParams(BaseCmd cmd, JSONObject jsonParams) {
        // Every value is read with optString, so numbers and nested objects are stored in their
        // string form.
        Iterator<String> iterator = jsonParams.keys();
        ArrayMap<String, String> params = new ArrayMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            params.put(key, jsonParams.optString(key));
        }
        cmd.setParams(params);
    }
}

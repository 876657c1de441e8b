/*
 * Fetches a camera's recorded events with one RES_EVENT_QUERY command per page, and turns the
 * reply's "alarms" array into JacAlarm objects. Deletion sends the ids with FILE_DELETE to the
 * current device and returns the command's fault number.
 */
package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.alarm.model.JacAlarm;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.transport.model.CmdResponse;
import com.bririrex.app.sdk.transport.model.CmdResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The alarms a camera recorded (its event list, page by page), and deleting them. */
public class AlarmManager {
    public List<JacAlarm> queryAlarms(CameraDevice d, int page, int size) {
        List<JacAlarm> l = new ArrayList<JacAlarm>();
        CmdResult r = CommandSender.send(d, CommandType.RES_EVENT_QUERY, "{\"page\":" + page + ",\"size\":" + size + "}");
        // A fault, or a result that carries no JSON body, yields an empty list, so a caller cannot
        // tell an error from an empty page.
        if (r.faultNo != 0 || !(r instanceof CmdResponse)) return l;
        JSONArray arr = ((CmdResponse) r).json.optJSONArray("alarms");
        // A missing "alarms" array ends the loop at once, and entries that are not objects are
        // skipped.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            JacAlarm a = new JacAlarm();
            a.setId(o.optLong("id"));
            a.setEventType(o.optInt("type"));
            a.setTime(o.optLong("time"));
            a.setServerTime(o.optLong("server_time"));
            // Missing URL fields stay null rather than empty, while missing numeric fields become
            // 0.
            a.setThumbnailUrl(o.optString("thumb", null));
            a.setHdUrl(o.optString("hd", null));
            a.setVideoUrl(o.optString("video", null));
            l.add(a);
        }
        return l;
    }

    /** 0 when the camera deleted them. */
    public int deleteAlarms(Collection<Long> ids) {
        // Always targets the current device rather than one passed in. The ids go as a JSON array,
        // such as [3,7].
        CameraDevice d = SdkManager.getInstance().deviceService.getCurrentDevice();
        return CommandSender.send(d, CommandType.FILE_DELETE, new JSONArray(ids).toString()).faultNo;
    }
}

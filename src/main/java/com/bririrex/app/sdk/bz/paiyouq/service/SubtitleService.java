/*
 * Fetches one page of caption suggestions from the API server with an HTTP GET and turns the JSON
 * array into ImgSubtitles objects. A failure returns an empty or partly filled list instead of
 * throwing.
 */
package com.bririrex.app.sdk.bz.paiyouq.service;

import com.bririrex.app.sdk.bz.paiyouq.model.ImgSubtitles;
import com.bririrex.app.sdk.config.ApiKeys;
import com.bririrex.app.sdk.net.http.core.NetRequest;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Caption suggestions from the API server, page by page ([{"id":..,"cn":..,"en":..}]). */
public class SubtitleService {
    public List<ImgSubtitles> querySubtitles(int page, int size) {
        List<ImgSubtitles> list = new ArrayList<ImgSubtitles>();
        try {
            NetRequest r = NetRequest.get(ApiKeys.apiServer() + "/vapi/subtitles?page=" + page + "&size=" + size);
            r.connectTimeout(10000).readTimeout(10000);
            // Any status other than 200 gives the empty list, so callers can't tell a server error
            // from an empty page.
            if (r.code() != 200) return list;
            JSONArray arr = new JSONArray(r.body());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                ImgSubtitles s = new ImgSubtitles();
                s.id = o.optLong("id");
                s.cn = o.optString("cn");
                s.en = o.optString("en");
                list.add(s);
            }
        } catch (Exception e) {
            // Items parsed before the failure stay in the list. For example, a bad fourth element
            // returns three items.
            VLog.e("SubtitleService", "query", e);
        }
        return list;
    }
}

/*
 * Fetches a points leaderboard over HTTP and turns the JSON array reply into Points objects, each
 * with an optional nested User. queryTopPoint picks the total or current-week URL by type, sends a
 * GET with the cookie from getCookie, and parses the body only on status 200; any other status
 * goes to RspErrorHandler.handleError.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import com.bririrex.app.sdk.bz.usermgr.UserServerApi;
import com.bririrex.app.sdk.bz.usermgr.model.account.Points;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.nao.BaseNao;
import com.bririrex.app.sdk.bz.usermgr.nao.RspErrorHandler;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.net.http.core.NetRequest;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 排行榜
 */
public class UserPointNao extends BaseNao {
    private static final String TAG = "PointNao";
    /** 总分排序 */
    public static final int TOTAL_POINTS = 1;
    /** 周排序 */
    public static final int CUR_WEEK_POINTS = 2;
    
    /**
     * Returns null on a non-200 reply unless handleError throws, an empty list on 200 with an
     * empty body, and otherwise one Points per array element in the server's order. Any exception
     * inside the try, including JSON errors, a negative size reaching the ArrayList constructor,
     * or one raised by handleError, is logged and rethrown wrapped in TransportException.
     */
    public List<Points> queryTopPoint(int size, int type) throws TransportException {
        String urlTemp = UserServerApi.topPointsUrl;
        // Any type other than CUR_WEEK_POINTS, not only TOTAL_POINTS, selects the total-points
        // URL.
        if(type == CUR_WEEK_POINTS)
            urlTemp = UserServerApi.curWeekTopPointsUrl;
        
        // size is substituted into the chosen URL template with String.format and is also used
        // below as the list's initial capacity.
        String urlStr = String.format(urlTemp, size);
        String param = "";
        List<Points> points = null;

        NetRequest request = NetRequest.get(urlStr);
        request.contentType("application/json");
        request.header("Cookie",getCookie());
        try {
            int rspCode = request.code();
            String rbody = request.body();
            VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", urlStr, param, rspCode, rbody));

            if (rspCode == 200) {
                points = new ArrayList<>(size);
                if (!StringUtils.isEmpty(rbody)) {
                    JSONArray response = new JSONArray(rbody);
                    for(int i = 0;i < response.length(); i++){
                        JSONObject pointJs = (JSONObject) response.get(i);
                        Points point = new Points();
                        point.id = pointJs.getLong("id");
                        point.totalPoints = pointJs.getInt("totalPoints");
                        point.lastSyncPoints = pointJs.getInt("lastSyncPoints");
                        point.lastWeekPoints = pointJs.getInt("lastWeekPoints");
                        point.curWeekPoints = pointJs.getInt("curWeekPoints");
                        point.curWeekSort = pointJs.getInt("curWeekSort");
                        point.curWeekSort = pointJs.getInt("curWeekSort");
                        
                        // optJSONObject yields null when "user" is missing or is not an object,
                        // leaving point.user unset; by contrast, the getLong and getInt reads
                        // above throw on a missing key and abort the whole call.
                        JSONObject userJs = pointJs.optJSONObject("user");
                        if(userJs != null){
                            User user = new User();
                            user.id = userJs.getLong("id");
                            user.nickName = userJs.getString("name");
                            user.loginName = userJs.getString("loginName");
                            user.coverPath = userJs.getString("coverPath");
                            point.user = user;
                        }
                        points.add(point);
                    }
                }
            } else {
                RspErrorHandler.handleError(rbody);
            }
        } catch (Exception e) {
            VLog.e(TAG,e);
            throw new TransportException(e);
        }
        return points;
    }
}

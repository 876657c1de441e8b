/*
 * Wraps the attention endpoints of the user service as blocking HTTP calls: adding and cancelling
 * an attention, listing fans and followed users with optional paging, fetching one attention
 * record, counting fans and attentions, and fetching recommended users. Every method follows one
 * path: build a request for a UserApi URL, set a JSON content type and the Cookie header from the
 * inherited getCookie(), write a JSON body, then read and log the status and body. A 200 status
 * yields code 0 with the parsed payload, any other status is handed to ErrorHandler and yields -3,
 * and any exception is logged and yields -1. Only a successful add records a usage statistic.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.usermgr.nao.BaseNao;
import com.bririrex.app.sdk.bz.usermgr.nao.ErrorHandler;
import com.bririrex.app.sdk.bz.usermgr.UserApi;
import com.bririrex.app.sdk.bz.usermgr.RequestResult;
import com.bririrex.app.sdk.bz.usermgr.model.account.Attention;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.network.http.request.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AttentionNao extends BaseNao {
    private static final String TAG = "AttentionNao";

    // 模块统计
    private void statisticsAttention(){
        // Builds a count record under the community-attention key and passes it to the SDK-wide
        // statistic manager; it is called only from doAttentionAdd after a 200, so cancels and
        // failed adds are never counted.
        StatisticCountInfo info = new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.COMMUNITY_ATTENTION);
        SdkManager.getInstance().statisticMgr.record(info);
    }

    /**
     * Sends both ids to the add endpoint and returns a plain status code: 0 on 200, -3 on any
     * other status after ErrorHandler has seen the body, -1 if building, sending, parsing or
     * logging throws.
     */
    public int doAttentionAdd(long attentionId, long byAttentionId) {
        HttpRequest request = HttpRequest.postRequest(UserApi.ATTENTION_ADD);
        request.setContentType("application/json");  
        request.header("Cookie",getCookie());
        try {
            JSONObject jo = new JSONObject();
            jo.put("atentionId", attentionId);     
            jo.put("byAttentionId", byAttentionId);     
            request.setBody(jo.toString());
            // The status is read only after the headers and body are set, and the response body is
            // then read once and reused for both the log line and error handling.
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG,
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s", UserApi.ATTENTION_ADD, jo.toString(), rsp, rbody));
            if (rsp == 200) {
                // If record throws, the catch turns the result into -1 even though the server
                // already answered 200.
                statisticsAttention();
                return 0;
            } else {
                ErrorHandler.handleError(rbody);
                return -3;
            }
        }catch (Exception e) {
            VLog.e(TAG, e);
            return -1;
        }
    }
    
    /**
     * Same request shape and status codes as doAttentionAdd, against the cancel endpoint, but a
     * success records no statistic.
     */
    public int doAttentionCancel(long attentionId, long byAttentionId) {
        HttpRequest request = HttpRequest.postRequest(UserApi.ATTENTION_CANCEL);
        request.setContentType("application/json");  
        request.header("Cookie",getCookie());
        try {
            JSONObject jo = new JSONObject();
            jo.put("atentionId", attentionId);     
            jo.put("byAttentionId", byAttentionId);     
            request.setBody(jo.toString());
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG,
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s", UserApi.ATTENTION_CANCEL, jo.toString(), rsp, rbody));
            if (rsp == 200) {
                return 0;
            } else {
                ErrorHandler.handleError(rbody);
                return -3;
            }
        }catch (Exception e) {
            VLog.e(TAG, e);
            return -1;
        }
    }

    /**
     * Unpaged fans query: the body carries only userId, and a 200 body is parsed as a JSON array
     * of Attention through the inherited omapper. On -3 and -1 the value is null rather than an
     * empty list, so callers must check the code before using it.
     */
    public RequestResult<List<Attention>> queryAttentonFans(long userId) {
        HttpRequest request = HttpRequest.getRequest(UserApi.ATTENTION_FANS);
        request.setContentType("application/json");  
        request.header("Cookie",getCookie());
        try {
            JSONObject jo = new JSONObject();
            jo.put("userId", userId);
            request.setBody(jo.toString());
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG,
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s", UserApi.ATTENTION_FANS, jo.toString(), rsp, rbody));
            if (rsp == 200) {
                return new RequestResult<>(JsonUtils.toObjectList(omapper, rbody, ArrayList.class, Attention.class), 0);
            } else {
                ErrorHandler.handleError(rbody);
                return new RequestResult<>(null, -3);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            return new RequestResult<>(null, -1);
        }
    }

    /**
     * Paged overload: start and limit go out unchanged as page_num and page_size. Nothing checks
     * their range here, so zero or negative values reach the server as given.
     */
    public RequestResult<List<Attention>> queryAttentonFans(long userId, int start, int limit) {
        HttpRequest request = HttpRequest.getRequest(UserApi.ATTENTION_FANS);
        request.setContentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jo = new JSONObject();
            jo.put("userId", userId);
            jo.put("page_num", start);
            jo.put("page_size", limit);
            request.setBody(jo.toString());
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG,
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s", UserApi.ATTENTION_FANS, jo.toString(), rsp, rbody));
            if (rsp == 200) {
                return new RequestResult<>(JsonUtils.toObjectList(omapper, rbody, ArrayList.class, Attention.class), 0);
            } else {
                ErrorHandler.handleError(rbody);
                return new RequestResult<>(null, -3);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            return new RequestResult<>(null, -1);
        }
    }
    
    /**
     * Mirror of the unpaged fans query against the follow endpoint, with the same null value on -3
     * and -1.
     */
    public RequestResult<List<Attention>> queryAttentonFollow(long userId) {
        HttpRequest request = HttpRequest.getRequest(UserApi.ATTENTION_FOLLOW);
        request.setContentType("application/json");  
        request.header("Cookie",getCookie());
        try {
            JSONObject jo = new JSONObject();
            jo.put("userId", userId);
            request.setBody(jo.toString());
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG,
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s", UserApi.ATTENTION_FOLLOW, jo.toString(), rsp, rbody));
            if (rsp == 200) {
                return new RequestResult<>(JsonUtils.toObjectList(omapper, rbody, ArrayList.class, Attention.class), 0);
            } else {
                ErrorHandler.handleError(rbody);
                return new RequestResult<>(null, -3);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            return new RequestResult<>(null, -1);
        }
    }

    /**
     * Paged follow query; page_num and page_size are passed through exactly as in the paged fans
     * overload.
     */
    public RequestResult<List<Attention>> queryAttentonFollow(long userId, int start, int limit) {
        HttpRequest request = HttpRequest.getRequest(UserApi.ATTENTION_FOLLOW);
        request.setContentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jo = new JSONObject();
            jo.put("userId", userId);
            jo.put("page_num", start);
            jo.put("page_size", limit);
            request.setBody(jo.toString());
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG,
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s", UserApi.ATTENTION_FOLLOW, jo.toString(), rsp, rbody));
            if (rsp == 200) {
                return new RequestResult<>(JsonUtils.toObjectList(omapper, rbody, ArrayList.class, Attention.class), 0);
            } else {
                ErrorHandler.handleError(rbody);
                return new RequestResult<>(null, -3);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            return new RequestResult<>(null, -1);
        }
    }

    /**
     * Looks up the attention record between the two given ids and returns at most one Attention.
     */
    public RequestResult<Attention> queryAttentonInfo(long atentionId, long byAttentionId) {
        HttpRequest request = HttpRequest.getRequest(UserApi.ATTENTION_INFO);
        request.setContentType("application/json");  
        request.header("Cookie",getCookie());
        try {
            JSONObject jo = new JSONObject();
            jo.put("atentionId", atentionId);
            jo.put("byAttentionId", byAttentionId);
            request.setBody(jo.toString());
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG,
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s", UserApi.ATTENTION_INFO, jo.toString(), rsp, rbody));
            if (rsp == 200) {
                // The response is parsed as a list and only the first element is kept. For
                // example, [] yields a null value with code 0, and [a, b] yields a and drops b.
                List<Attention> listAtt = JsonUtils.toObjectList(omapper, rbody, ArrayList.class, Attention.class);
                Attention att = null;
                if (listAtt.size() > 0) {
                    att = listAtt.get(0);
                }
                return new RequestResult<>(att, 0);
            } else {
                ErrorHandler.handleError(rbody);
                return new RequestResult<>(null, -3);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            return new RequestResult<>(null, -1);
        }
    }
    
    /**
     * Returns a two-slot array: index 0 holds the fans count and index 1 the attention count.
     */
    public RequestResult<int[]> queryAttentonNums(long userId) {
        HttpRequest request = HttpRequest.getRequest(UserApi.ATTENTION_NUMS);
        request.setContentType("application/json");  
        request.header("Cookie",getCookie());
        try {
            JSONObject jo = new JSONObject();
            jo.put("userId", userId);
            request.setBody(jo.toString());
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG,
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s", UserApi.ATTENTION_NUMS, jo.toString(), rsp, rbody));
            if (rsp == 200) {
                int[] rst = new int[2];
                JSONObject rjo = new JSONObject(rbody);
                // optInt gives 0 for a missing or non-numeric key instead of throwing, so a body
                // of {"fans":3} yields [3, 0] with code 0. Only a body that is not a JSON object
                // reaches the catch and yields -1.
                rst[0] = rjo.optInt("fans");
                rst[1] = rjo.optInt("attention");
                VLog.v(TAG,"rst[0]="+rst[0]+",rst[1]="+rst[1]);
                return new RequestResult<>(rst, 0);
            } else {
                ErrorHandler.handleError(rbody);
                return new RequestResult<>(null, -3);
            }
        }catch (Exception e) {
            VLog.e(TAG, e);
            return new RequestResult<>(null, -1);
        }
    }

    /**
     * @Title: queryAttentonRecommendList 
     * @Description: 查询关注推荐
     * @param userId
     * @return RequestResult<List<User>>    返回类型 
     */
    public RequestResult<List<User>> queryAttentonRecommendList(long userId) {
        // Unlike the other list queries, the 200 body is parsed as User objects, not Attention;
        // failures give a null value with -3 or -1.
        HttpRequest request = HttpRequest.getRequest(UserApi.ATTENTION_RECOMMEND);
        request.setContentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jo = new JSONObject();
            jo.put("userId", userId);
            request.setBody(jo.toString());
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG,
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s", UserApi.ATTENTION_RECOMMEND, jo.toString(), rsp, rbody));
            if (rsp == 200) {
                return new RequestResult<>(JsonUtils.toObjectList(omapper, rbody, ArrayList.class, User.class), 0);
            } else {
                ErrorHandler.handleError(rbody);
                return new RequestResult<>(null, -3);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            return new RequestResult<>(null, -1);
        }
    }

}

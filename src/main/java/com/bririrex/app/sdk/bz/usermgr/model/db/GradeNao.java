/*
 * Fetches three catalogues from the user service: experience-gain rules, user levels and
 * privileges. Each method posts a request with a JSON content type and the inherited cookie but no
 * body, logs the status and body, and parses a 200 body as a JSON array of the matching model
 * through omapper. Failures return an empty list instead of null: -3 after ErrorHandler sees a
 * non-200 body, and -1 on any exception.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import com.bririrex.app.sdk.bz.usermgr.nao.BaseNao;
import com.bririrex.app.sdk.bz.usermgr.nao.ErrorHandler;
import com.bririrex.app.sdk.bz.usermgr.UserApi;
import com.bririrex.app.sdk.bz.usermgr.RequestResult;
import com.bririrex.app.sdk.bz.usermgr.model.grade.AddRule;
import com.bririrex.app.sdk.bz.usermgr.model.grade.ExpLevel;
import com.bririrex.app.sdk.bz.usermgr.model.grade.PrivilegeInfo;
import com.bririrex.app.sdk.network.http.request.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GradeNao extends BaseNao {
    private static final String TAG = "GradeNao";
    /**
     * 查询积分增加规则 返回结果:
     *   success:返回积分规则
     *   other:返回空列表
     */
    public RequestResult<List<AddRule>> queryAllExpRule() {
        // No body is set before the status is read, so the request carries only the content type
        // and the cookie.
        HttpRequest request = HttpRequest.postRequest(UserApi.EXP_RULE);
        request.setContentType("application/json");  
        request.header("Cookie",getCookie());
        try {
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG, String.format("url:%s|rsp:%s|rbody:%s", UserApi.EXP_RULE, rsp, rbody));
            if (rsp == 200) {
                List<AddRule> ruleList = JsonUtils.toObjectList(omapper, rbody, ArrayList.class, AddRule.class);
                return new RequestResult<>(ruleList, 0);
            } else {
                ErrorHandler.handleError(rbody);
                // Collections.emptyList() is immutable, so callers can iterate a failed result
                // without a null check, but adding to it throws UnsupportedOperationException.
                return new RequestResult<>(Collections.<AddRule>emptyList(), -3);
            }
        }catch (Exception e) {
            VLog.e(TAG, e);
            return new RequestResult<>(Collections.<AddRule>emptyList(), -1);
        }
    }
    /**
     * 查询用户等级列表 返回结果:
     *   success:返回用户等级
     *   other:返回空列表
     */
    public RequestResult<List<ExpLevel>> queryAllLevel() {
        // Same request shape and failure handling as queryAllExpRule, against the level-list
        // endpoint, parsed as ExpLevel.
        HttpRequest request = HttpRequest.postRequest(UserApi.LEVEL_LIST);
        request.setContentType("application/json");  
        request.header("Cookie",getCookie());
        try {
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG, String.format("url:%s|rsp:%s|rbody:%s", UserApi.LEVEL_LIST, rsp, rbody));
            if (rsp == 200) {
                List<ExpLevel> levelList = JsonUtils.toObjectList(omapper, rbody, ArrayList.class, ExpLevel.class);
                return new RequestResult<>(levelList, 0);
            } else {
                ErrorHandler.handleError(rbody);
                return new RequestResult<>(Collections.<ExpLevel>emptyList(), -3);
            }
        }catch (Exception e) {
            VLog.e(TAG, e);
            return new RequestResult<>(Collections.<ExpLevel>emptyList(), -1);
        }
    }
    
    /**
     * 查询权限列表 返回结果:
     *   success:权限列表
     *   other:返回空列表
     */
    public RequestResult<List<PrivilegeInfo>> queryAllPrivilege() {
        // Same request shape and failure handling again, against the privilege-list endpoint,
        // parsed as PrivilegeInfo.
        HttpRequest request = HttpRequest.postRequest(UserApi.PRIVILEGE_LIST);
        request.setContentType("application/json");  
        request.header("Cookie",getCookie());
        try {
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG, String.format("url:%s|rsp:%s|rbody:%s", UserApi.PRIVILEGE_LIST, rsp, rbody));
            if (rsp == 200) {
                // If toObjectList throws on a 200 body, the catch reports the call as -1, not -3.
                List<PrivilegeInfo> privilegeList = JsonUtils.toObjectList(omapper, rbody, ArrayList.class, PrivilegeInfo.class);
                return new RequestResult<>(privilegeList, 0);
            } else {
                ErrorHandler.handleError(rbody);
                return new RequestResult<>(Collections.<PrivilegeInfo>emptyList(), -3);
            }
        }catch (Exception e) {
            VLog.e(TAG, e);
            return new RequestResult<>(Collections.<PrivilegeInfo>emptyList(), -1);
        }
    }
}

/*
 * Talks to the task endpoints of the user service: reporting a completed task, fetching task
 * rules, and fetching the caller's task progress. Each method sets a JSON content type and the
 * inherited cookie, reads and logs the status and body, and maps the outcome to 0 for a 200, -3
 * after ErrorHandler for other statuses and -1 for exceptions. Only completeTask writes a request
 * body; the two queries send headers alone.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import com.bririrex.app.sdk.bz.usermgr.nao.BaseNao;
import com.bririrex.app.sdk.bz.usermgr.nao.ErrorHandler;
import com.bririrex.app.sdk.bz.usermgr.UserApi;
import com.bririrex.app.sdk.bz.usermgr.RequestResult;
import com.bririrex.app.sdk.bz.usermgr.model.grade.AddRule;
import com.bririrex.app.sdk.bz.usermgr.model.task.TaskInfo;
import com.bririrex.app.sdk.bz.usermgr.model.task.TaskProgress;
import com.bririrex.app.sdk.network.http.request.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class TaskNao extends BaseNao {
    private static final String TAG = "TaskNao";

    /**
     * Reports a task as done by sending its id under the key code, together with a freshly built
     * encrypt string; returns 0, -3 or -1 like the other calls here.
     */
    public int completeTask(int taskId) {
        HttpRequest request = HttpRequest.getRequest(UserApi.TASK_COMPLETE);
        request.setContentType("application/json");
        request.header("Cookie", getCookie());
        // two random digits wrapped around the current time
        String r = "" + (new Random().nextInt(90)+10);
        String encrypt = r + System.currentTimeMillis() + r;
        try {
            JSONObject jo = new JSONObject();
            jo.put("code", taskId);
            jo.put("encrypt", encrypt);
            request.setBody(jo.toString());
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG,
                   String.format("url:%s|param:%s|rsp:%s|rbody:%s", UserApi.TASK_COMPLETE, jo.toString(), rsp, rbody));
            if (rsp == 200) {
                return 0;
            } else {
                ErrorHandler.handleError(rbody);
                return -3;
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            return -1;
        }
    }

    // 查询任务规则
    public RequestResult<List<AddRule>> queryAllTaskRule() {
        // The TASK_RULE template is filled with the fixed argument "1" before the request is
        // built, and no body is set.
        HttpRequest request = HttpRequest.postRequest(String.format(UserApi.TASK_RULE, "1"));
        request.setContentType("application/json");
        request.header("Cookie", getCookie());
        try {
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG, String.format("url:%s|rsp:%s|rbody:%s", UserApi.EXP_RULE, rsp, rbody));
            if (rsp == 200) {
                // A 200 body is parsed as a JSON array of AddRule, the same model GradeNao uses
                // for experience rules; failures give a null value.
                List<AddRule> ruleList = JsonUtils.toObjectList(omapper, rbody, ArrayList.class, AddRule.class);
                return new RequestResult<>(ruleList, 0);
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
     * @Title: queryAllUserTask
     * @Description: 用户查询任务进度信息
     * @return RequestResult<TaskInfo> 状态 ∶ 0 ： 操作成功 -3 : 操作失败 -1 : 内部异常
     */
    public RequestResult<TaskInfo> queryAllUserTask() {
        HttpRequest request = HttpRequest.postRequest(UserApi.USER_TASK);
        request.setContentType("application/json");
        request.header("Cookie", getCookie());
        // Declared outside the try so the catch can return it: it is null if the failure came
        // before construction, otherwise it holds whichever fields were set before the exception.
        TaskInfo info = null;
        try {
            int rsp = request.getResponseCode();
            String rbody = request.getResponseBody();
            VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", UserApi.USER_TASK, "", rsp, rbody));
            if (rsp == 200) {
                JSONObject rsp_obj = new JSONObject(rbody);
                info = new TaskInfo();
                // optInt sets a missing or non-numeric field to 0 instead of throwing.
                info.id = rsp_obj.optInt("id");
                info.loginDays = rsp_obj.optInt("loginDays");
                info.userId = rsp_obj.optInt("userId");
                info.gold = rsp_obj.optInt("gold");
                // The two task arrays are nested inside the response object; optString turns each
                // one back into text so toObjectList can parse it as a list of TaskProgress.
                info.normalTasks = JsonUtils.toObjectList(omapper, rsp_obj.optString("task"), ArrayList.class,
                                                          TaskProgress.class);
                info.uniqueTask = JsonUtils.toObjectList(omapper, rsp_obj.optString("uniqueTask"), ArrayList.class,
                                                         TaskProgress.class);
                return new RequestResult<>(info, 0);
            } else {
                ErrorHandler.handleError(rbody);
                return new RequestResult<>(null, -3);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            return new RequestResult<>(info, -1);
        }
    }
}

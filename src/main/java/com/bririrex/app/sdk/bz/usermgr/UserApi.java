package com.bririrex.app.sdk.bz.usermgr;

import com.bririrex.app.sdk.config.ApiKeys;

/** The user server's endpoints, under the API server set in ApiKeys. */
public class UserApi {
    private static String base() { return ApiKeys.apiServer(); }

    public static final String ATTENTION_ADD = base() + "/vapi/attention/add";
    public static final String ATTENTION_CANCEL = base() + "/vapi/attention/cancel";
    public static final String ATTENTION_FANS = base() + "/vapi/attention/fans";
    public static final String ATTENTION_FOLLOW = base() + "/vapi/attention/follow";
    public static final String ATTENTION_INFO = base() + "/vapi/attention/info";
    public static final String ATTENTION_NUMS = base() + "/vapi/attention/nums";
    public static final String ATTENTION_RECOMMEND = base() + "/vapi/attention/recommend";
    public static final String EXP_RULE = base() + "/vapi/grade/exprule";
    public static final String LEVEL_LIST = base() + "/vapi/grade/levels";
    public static final String PRIVILEGE_LIST = base() + "/vapi/grade/privileges";
    public static final String TASK_RULE = base() + "/vapi/task/rule";
    public static final String USER_TASK = base() + "/vapi/task/user";
    public static final String TASK_COMPLETE = base() + "/vapi/task/complete";
    /** Share page of a resource: %s is its id. */
    public static final String SHARE_URL_FORMAT = base() + "/share/%s";
}

/*
 * Receives the result of a WeChat sign-in. onCreate hands the launching intent to the SDK, which
 * calls onReq or onResp back on this activity. A successful auth response sends its code to the
 * token endpoint through WeChatHttp, and the answer comes back on the main-thread handler. The
 * handler opens LoginActivity with the token fields, and each handled path ends in finish.
 */
package com.renvofen.shhcdvcam.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.wechat.WeChatAuthHelper
import com.renvofen.shhcdvcam.app.AppContext
import com.renvofen.shhcdvcam.ui.activity.LoginActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import http.WeChatHttp
import org.json.JSONObject

/**
 * WeChat answers the sign-in request of [WeChatAuthHelper] here (the SDK's `<package>.wxapi.WXEntryActivity`):
 * the auth code is exchanged for the token, and [LoginActivity.onNewIntent] receives it with the openId.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // A missing or non-JSON body becomes null, so the activity only finishes.
            val json = runCatching { JSONObject(msg.data.getString("result") ?: "") }.getOrNull()
            // Only an answer with access_token counts as signed in; any other JSON closes without
            // starting LoginActivity.
            if (json != null && json.has("access_token")) {
                startActivity(Intent(this@WXEntryActivity, LoginActivity::class.java)
                    .putExtra("openId", json.optString("openid"))
                    .putExtra("accessToken", json.optString("access_token"))
                    .putExtra("refreshToken", json.optString("refresh_token"))
                    .putExtra("scope", json.optString("scope"))
                    .putExtra("unionid", json.optString("unionid")))
            }
            // Runs whether or not LoginActivity was started.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the SDK does not take the intent, the activity closes at once; otherwise onReq or
        // onResp follows.
        if (!WXAPIFactory.createWXAPI(this, AppContext.WECHAT_APP_ID, true).handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq?) {
        // Requests coming from WeChat to the app are not handled; the activity just closes.
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // Only a sign-in response with ERR_OK goes on; a cancelled or denied sign-in, or any other
        // response type, closes the activity.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            val url = "${WeChatAuthHelper.apiHost}/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code"
                .format(AppContext.WECHAT_APP_ID, AppContext.WECHAT_APP_SECRET, resp.code)
            // The body comes back on handler under "result" with what = 1, and the activity stays
            // open until then.
            WeChatHttp.request(handler, url, 1)
        } else {
            finish()
        }
    }
}

package app.wechat

import androidx.appcompat.app.AppCompatActivity
import com.drameria.acase.R
import com.drameria.common.ex.showActivityToastDefault
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Starts a WeChat sign-in from an activity: it creates and registers the SDK API object, shows a
 * toast and stops if WeChat is not installed, and otherwise sends an authorization request.
 * apiHost reads its system property anew on every access.
 */
object WeChatAuthHelper {
    /** WeChat's HTTP API (token, user info); -Ddashcam.wechat.host points it at a stand-in. */
    @JvmStatic
    val apiHost: String get() = System.getProperty("dashcam.wechat.host", "https://api.weixin.qq.com")

    fun loginWithWeChat(activity: AppCompatActivity) {
        val wxapi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true)
        wxapi.registerApp("YOUR_WECHAT_APP_ID")

        if (!wxapi.isWXAppInstalled) {
            activity.showActivityToastDefault(R.string.text_not_found_weixin)
            return
        }

        // The state string is sent along with the request.
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact"
            state = "example_cam"
        }
        wxapi.sendReq(req)
    }
}

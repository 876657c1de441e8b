/*
 * Runs the WeChat sign-in flow inside an activity that hosts the login fragment. startWeChatAuth
 * begins authorization, and the resulting token extras arrive later through onNewIntent. From
 * there, a chain of HTTP requests is driven through LoginHandler: the token check (2) either
 * fetches user info (4) or refreshes the token (3), and a refresh then also fetches user info (4).
 * The user-info step builds a JSON profile and posts it to the application-wide PageViewModel. The
 * token fields are shared state between onNewIntent and the handler, and the handler must exist
 * before any intent arrives.
 */
package com.renvofen.shhcdvcam.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import com.drameria.common.base.BaseApp
import com.drameria.common.base.BaseSupportActivity
import com.drameria.common.ex.showActivitySnackbarText
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.R
import player2.LoginFragment
import http.WeChatHttp
import app.dvr.DvrLog
import app.core.PageEvent
import app.core.PageViewModel
import org.json.JSONException
import org.json.JSONObject
import app.wechat.WeChatAuthHelper
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.nio.charset.Charset

class LoginActivity : BaseSupportActivity<BaseViewModel>() {

    override fun getLayoutId(): Int = R.layout.activity_login

    /**
     * Resolved lazily on first use, which here is the user-info branch. It throws
     * NullPointerException if the Application is not a BaseApp. It comes from the
     * application-level provider, so the posted page state is visible outside this activity.
     */
    private val appViewModel: PageViewModel by lazy {
        val app = application as? BaseApp
            ?: throw NullPointerException("\u4f60\u7684Application\u6ca1\u6709\u7ee7\u627f\u6846\u67b6\u81ea\u5e26\u7684BaseApp\u7c7b\uff0c\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528getAppViewModel\u8be5\u65b9\u6cd5")
        app.getAppViewModelProvider().get(PageViewModel::class.java)
    }

    /**
     * These five fields are filled by onNewIntent and overwritten by the refresh branch.
     * LoginHandler reads them when it builds the next URL.
     */
    private var openId = ""
    private var accessToken = ""
    private var refreshToken = ""
    private var scope = ""
    private var unionId = ""

    /**
     * Created in initData, so initData must run before onNewIntent; otherwise the handler is read
     * uninitialized and UninitializedPropertyAccessException is thrown.
     */
    private lateinit var handler: LoginHandler

    override fun initData(savedInstanceState: Bundle?) {
        handler = LoginHandler(this)
        loadRootFragment(R.id.mainContainer, LoginFragment.newInstance())
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see these extras rather than the
        // launch intent.
        setIntent(intent)

        // Each missing extra becomes an empty string. Note that the union id is read under the
        // lowercase key unionid, unlike the camel-case keys.
        openId = intent?.getStringExtra("openId") ?: ""
        accessToken = intent?.getStringExtra("accessToken") ?: ""
        refreshToken = intent?.getStringExtra("refreshToken") ?: ""
        scope = intent?.getStringExtra("scope") ?: ""
        unionId = intent?.getStringExtra("unionid") ?: ""

        DvrLog.logDebug("user_openId=$openId  scope=$scope")

        // The chain starts only when both the access token and the open id are non-empty;
        // otherwise nothing is requested.
        if (accessToken.isNotEmpty() && openId.isNotEmpty()) {
            val url = "${WeChatAuthHelper.apiHost}/sns/auth?access_token=%s&openid=%s".format(accessToken,openId)
            // The code 2 matches the check-token branch of LoginHandler, which reads the response
            // body from the message data under result.
            WeChatHttp.request(handler, url, 2)
        }
    }

    fun startWeChatAuth() {
        WeChatAuthHelper.loginWithWeChat(this)
    }

    /**
     * 微信登录 Handler
     */
    @SuppressLint("HandlerLeak")
    inner class LoginHandler(userInfoActivity: LoginActivity) : android.os.Handler(android.os.Looper.getMainLooper()) {
        private val activityRef: WeakReference<LoginActivity> = WeakReference(userInfoActivity)

        /**
         * Dispatches on msg.what and ignores any other value. Branches 2, 3 and 4 parse the result
         * string; branch 5 reads imgdata.
         */
        override fun handleMessage(msg: android.os.Message) {
            val what = msg.what
            val bundle = msg.data
            when (what) {
                2 -> { // check token
                    try {
                        DvrLog.logDebug("CHECK_TOKEN")
                        val loginRet = bundle.getString("result")
                        val jsonObj = JSONObject(loginRet)
                        // An errcode of 0 means the token is still valid, so the flow goes
                        // straight to user info (4); any other value triggers a refresh (3). A
                        // body without errcode throws JSONException, which is logged, and the
                        // chain stops.
                        if (jsonObj.getInt("errcode") == 0) {
                            val userInfoUrl = "${WeChatAuthHelper.apiHost}/sns/userinfo?access_token=%s&openid=%s".format(accessToken,openId)
                            WeChatHttp.request(handler, userInfoUrl, 4)
                        } else {
                            val refreshUrl = "${WeChatAuthHelper.apiHost}/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s".format(
                                "YOUR_WECHAT_APP_ID", refreshToken)
                            WeChatHttp.request(handler, refreshUrl, 3)
                        }
                    } catch (e: JSONException) {
                        DvrLog.logError(" " + e.message)
                    }
                }
                3 -> { // refresh token
                    try {
                        val loginRet = bundle.getString("result")
                        val jsonObj = JSONObject(loginRet)
                        // The fields are assigned one at a time, so if a later key is missing,
                        // getString throws after the earlier fields have already changed. For
                        // example, openId may be updated while accessToken keeps its old value.
                        // unionid is optional and keeps its previous value when absent.
                        openId = jsonObj.getString("openid")
                        accessToken = jsonObj.getString("access_token")
                        refreshToken = jsonObj.getString("refresh_token")
                        scope = jsonObj.getString("scope")
                        unionId = jsonObj.optString("unionid", unionId)
                        val userInfoUrl = "${WeChatAuthHelper.apiHost}/sns/userinfo?access_token=%s&openid=%s".format(accessToken,openId)
                        WeChatHttp.request(handler, userInfoUrl, 4)
                    } catch (e: JSONException) {
                        DvrLog.logError(" " + e.message)
                    }
                }
                4 -> { // get user info
                    try {
                        DvrLog.logDebug("GET_INFO")
                        val loginRet = bundle.getString("result")
                        val jsonObj = JSONObject(loginRet)
                        // The snackbar is shown only after the fields are read. If getString
                        // throws on a missing headimgurl or nickname, nothing is posted.
                        val headimgurl = jsonObj.getString("headimgurl")
                        WeChatHttp.loadImage(handler, headimgurl, 5)

                        // Re-encodes the nickname with the first charset that round-trips it and
                        // decodes those bytes as UTF-8. For an ASCII name such as Tom, GB2312
                        // matches first, and its bytes equal the UTF-8 bytes, so the name comes
                        // out unchanged.
                        val charsetToBeDecoded = detectCharset(jsonObj.getString("nickname"))
                        val nickname = String(jsonObj.getString("nickname").toByteArray(Charset.forName(charsetToBeDecoded)), Charset.forName("utf-8"))
                        // optString returns an empty string for a missing key, so these four
                        // fields never throw.
                        val sex = jsonObj.optString("sex")
                        val province = jsonObj.optString("province")
                        val city = jsonObj.optString("city")
                        val country = jsonObj.optString("country")

                        val userInfoJson = JSONObject()
                        userInfoJson.put("unionid", unionId)
                        userInfoJson.put("nickname", nickname)
                        userInfoJson.put("sex", sex)
                        userInfoJson.put("province", province)
                        userInfoJson.put("city", city)
                        userInfoJson.put("country", country)
                        // The output key headImgUrl is camel case, while the source key is
                        // headimgurl; consumers of the posted JSON must use the output names.
                        userInfoJson.put("headImgUrl", headimgurl)

                        showActivitySnackbarText(getString(R.string.text_weixin_login_success))
                        // postValue hands the value to the main thread, and observers receive the
                        // profile as a JSON string.
                        appViewModel.pageState.postValue(PageEvent.PageInfo(userInfoJson.toString()))
                    } catch (e: JSONException) {
                        DvrLog.logError(" " + e.message)
                    } catch (e: UnsupportedEncodingException) {
                        DvrLog.logError(" " + e.message)
                    }
                }
                5 -> { // load head image
                    val byteArray = bundle.getByteArray("imgdata")
                    if (byteArray != null) {
                        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                    }
                }
            }
        }
    }

    // 检测字符集
    private fun detectCharset(str: String): String {
        // Order matters because the first charset whose encode-then-decode reproduces the string
        // wins. A character that GB2312 cannot encode is replaced on encoding, so the comparison
        // fails and the next charset is tried.
        val encode = arrayOf("GB2312", "ISO-8859-1", "UTF-8", "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP")
        for (c in encode) {
            try {
                if (str == String(str.toByteArray(Charset.forName(c)), Charset.forName(c))) {
                    return c
                }
            } catch (e: Exception) {
                // A charset unavailable on the device throws here; the exception is printed and
                // the loop moves on to the next name.
                e.printStackTrace()
            }
        }
        return ""
    }

    /**
     * Maps view ids to found views so that repeated viewById calls skip findViewById.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    override fun clearViewCache() {
        // Must be called whenever the layout's views are replaced; otherwise viewById keeps
        // returning the old instances.
        viewCache.clear()
    }

    override fun viewById(id: Int): View? {
        var view = viewCache[id]

        if (view == null) {
            // Only hits are cached, so an id with no view triggers a fresh findViewById on every
            // call.
            view = findViewById(id)

            if (view != null) {
                viewCache[id] = view
            }
        }

        return view
    }
}

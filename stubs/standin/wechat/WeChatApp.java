// Stand-in for the WeChat app on the phone (a sign-in service that can't be had): it takes the
// intent that the WeChat SDK's sendReq sent to the WeChat app and answers a sign-in request
// (SendAuth.Req) the way the app does: asks WeChatServer (its server) for an auth code for the
// requesting app id and sends the SendAuth.Resp back through the SDK's own channel
// (MMessageActV2) to the requesting app's .wxapi.WXEntryActivity. Nobody signed in means "user
// cancelled". Under Robolectric a test hands it the intent the app started.
package standin.wechat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WeChatApp {
    private WeChatApp() {
    }

    /** Answers the sign-in request in [sent]; false when it is not one. */
    public static boolean answer(Context context, Intent sent, WeChatServer server) {
        Bundle extras = sent.getExtras();
        String content = sent.getStringExtra("_mmessage_content");
        String caller = sent.getStringExtra("_mmessage_appPackage");
        if (extras == null || content == null || caller == null) return false;
        SendAuth.Req req = new SendAuth.Req(extras);
        if (req.getType() != extras.getInt("_wxapi_command_type", -1)) return false;
        String appId = Uri.parse(content).getQueryParameter("appid");

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.transaction = req.transaction;
        resp.state = req.state;
        resp.code = server.authorize(appId, req.scope);
        resp.errCode = resp.code != null ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");

        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = caller;
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=" + appId;
        return MMessageActV2.send(context, args);
    }
}

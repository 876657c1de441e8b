package com.bririrex.app.sdk.utils.iovudp;

import android.util.SparseArray;

import com.bririrex.app.sdk.transport.Transport;
import com.bririrex.app.sdk.bz.download.DownloadCallback;
import com.bririrex.app.sdk.transfer.callback.UploadCallback;
import com.bririrex.app.sdk.transport.constant.RequestMethod;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.model.CmdRequest;
import com.bririrex.app.sdk.transport.model.CmdResult;
import com.bririrex.app.sdk.transport.model.Command;
import com.bririrex.app.sdk.transport.model.ConnInfo;
import com.bririrex.app.sdk.transport.model.HttpConnInfo;
import com.bririrex.app.sdk.transport.phraser.DefaultRspPhraser;
import com.bririrex.app.sdk.transport.phraser.RspPhraser;
import com.bririrex.app.sdk.transport.phraser.impl.xml.XmlRspPhraser;
import com.bririrex.app.sdk.utils.VLog;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class HotHttpTransport implements Transport {

    private static final String   TAG              = "HotHttpTransport";
    /**
     * The one command sent as a query string on the root path instead of under the path prefix.
     */
    public final String           queryDevInfoCmd  = "query_devinfo";

    public HttpConnInfo           connInfo;
    private final ArrayList<String> filterCmd      = new ArrayList<String>();
    private String                baseUrl          = null;
    private SparseArray<RspPhraser> rawRspPhraser  = new SparseArray<RspPhraser>(3);

    public HotHttpTransport() {
    }

    @Override
    public void init(ConnInfo connInfo) throws TransportException {
        if (!(connInfo instanceof HttpConnInfo)) {
            throw new TransportException("config is not right.");
        }
        this.connInfo = (HttpConnInfo) connInfo;
        baseUrl = this.connInfo.scheme + "://" + this.connInfo.host + ":" + this.connInfo.port;
        VLog.i(TAG, "base url:" + baseUrl);
    }

    @Override
    public void download(String url, File destFile, DownloadCallback callback, boolean retryIfFailed) {
    }

    public void upload(String url, File srcFile, UploadCallback callback) {
    }

    @Override
    public CmdResult sendSynCmd(Command cmd) {
        HttpRequest req = null;
        CmdResult result = null;
        try {
            // query_devinfo
            String absoluteUrl;
            // e.g. query_devinfo becomes base + /?query_devinfo, while get_state with prefix /cmd/
            // becomes base + /cmd/get_state.
            if (queryDevInfoCmd.equals(cmd.name)) {
                absoluteUrl = getAbsoluteUrl("/?" + cmd.name);
            } else {
                absoluteUrl = getAbsoluteUrl(connInfo.pathPrefix + cmd.name);
            }
            if (!isFilterLog(cmd.name))
                VLog.v(TAG, "[HTTP SEND]\n\t url:" + absoluteUrl + "\n\t[params]:" + cmd.params);

            // cmd must be a CmdRequest. For POST the URL-encoded params are appended to the URL,
            // and the raw params are also written as the body below.
            if (((CmdRequest) cmd).requestMethod == RequestMethod.POST) {
                req = HttpRequest.post((CharSequence) (absoluteUrl + URLEncoder.encode(cmd.params, "UTF-8").toString()));
            } else {
                req = HttpRequest.get((CharSequence) absoluteUrl);
            }
            // Both values are in milliseconds: 3 s to read and 1 s to connect.
            req.readTimeout(3000);
            req.connectTimeout(1000);
            // The session id travels both as a sessionid header and as a SessionID cookie.
            req.header("sessionid", cmd.device.sessionId);
            req.header("Cookie", "SessionID=" + cmd.device.sessionId);
            try {
                // A failure while writing the body is swallowed so that the status and body are
                // still read.
                req.send((CharSequence) cmd.params);
            } catch (Exception e) {
                // a failed body write is ignored
            }
            int code = req.code();
            String rspStr = req.body();
            // phraserType 0 selects the default parser and 1 the XML parser.
            result = getRawPhraser(cmd.device.phraserType).phrase(rspStr, code);
            if (!isFilterLog(cmd.name))
                VLog.v(TAG, "[HTTP RSP]\n\t errcode:" + result.faultNo + "\n\t[content]" +
                                result.dataStr + "\n-----------------------------------------");
        } catch (UnsupportedEncodingException e) {
            VLog.e(TAG, e);
        } finally {
            if (null != req)
                req.disconnect();
        }
        return result;
    }

    /**
     * Creates a parser on the first use of a type and caches it; types other than 0 and 1 yield
     * null.
     */
    private RspPhraser getRawPhraser(int type) {
        RspPhraser rawPhraser = rawRspPhraser.get(type);
        if (rawPhraser == null) {
            switch (type) {
            case 0:
                rawPhraser = new DefaultRspPhraser();
                break;
            case 1:
                rawPhraser = new XmlRspPhraser();
                break;
            default:
                break;
            }
            rawRspPhraser.put(type, rawPhraser);
        }
        return rawPhraser;
    }

    private boolean isFilterLog(String cmd) {
        for (String item : filterCmd) {
            if (item == cmd)
                return true;
        }
        return false;
    }

    private String getAbsoluteUrl(String relativeUrl) {
        return baseUrl + relativeUrl;
    }

    @Override
    public ConnInfo getConInfo() {
        return this.connInfo;
    }

}

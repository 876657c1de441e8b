/*
 * Hosts a WebView that opens the URL passed in the "web_url" extra. The page is loaded only after
 * ConnectUtils.connect reports the network is available; if it is not, the activity closes with a
 * toast. A custom action bar offers exit and refresh, both driven by extras. Page start and finish
 * events update currentUrl and are forwarded to the static WebPageListener together with the
 * dialog layout. Finishing can open MainActivity, depending on the extras.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.connect.ConnectListener;
import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.sync.SyncConfig;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.service.BgServiceHelper;
import com.bririrex.app.ui.util.ConnectUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.WebChromeHelper;
import com.bririrex.app.ui.widget.WebViewClientHelper;

public class WebActivity extends AbsActionbarActivity implements View.OnClickListener, WebViewClientHelper.WebViewListener {
    /**
     * Holds the URL to load. It starts from the extra, is replaced on every page start and finish,
     * and is what reload and onResume load.
     */
    private String currentUrl = "";
    private WebView webView = null;
    private FrameLayout parentLayout;
    private RelativeLayout rootLayout;
    private ProgressBar progressBar;
    /**
     * Also decides whether onResume reloads the page on every resume or only the first time.
     */
    private boolean showRefresh = true;
    //是否可以回退
    private boolean canGoBack = true;
    private boolean isLocal;
    //是否已经开始加载过网页
    private boolean pageLoaded = false;
    /**
     * Static, so only one listener exists across all instances; onDestroy notifies it and sets it
     * to null.
     */
    public static WebPageListener listener;
    //关闭时候是否加载主切面MainActivity
    private boolean openMainOnFinish;
    //是否从开屏页广告跳来的
    private boolean fromSplashAd;
    private RelativeLayout dialogLayout;
    private WebChromeHelper chromeHelper;
    /**
     * True when extra_start_from_flag is 1; openMain then skips starting MainActivity and only
     * handles the background service.
     */
    private boolean fromSplashFlag = false;

    /**
     * A null URL or a missing WebView is ignored. If loadUrl throws, the URL and error are logged
     * and the activity finishes.
     */
    private void loadUrl(String url) {
        if (webView != null && url != null) {
            try {
                webView.loadUrl(url);
            } catch (Exception e) {
                VLog.i("WebActivity", "loading url:"+url);
                finish();
                VLog.e("WebActivity", e);
            }

        }
    }

    private void initState() {

    }

    private void openMain() {
        //打开主界面
        String curVer = (String) PrefsStore.get("app_last_version_tagstring", "v1.0.0.1");
        // MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP and asked to query ads, unless this
        // screen was opened with the splash flag.
        if (!fromSplashFlag) {
            Intent firstIntent = new Intent(WebActivity.this, MainActivity.class);
            firstIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            firstIntent.putExtra("is_need_query_ad", true);
            startActivity(firstIntent);
        }
        if (SyncConfig.enabled) {
            //初始化后台管理器
            Intent intent = new Intent(WebActivity.this, BgProcessService.class);
            // BgServiceHelper.prepare runs before startService, and only when SyncConfig.enabled
            // is set.
            BgServiceHelper.prepare();
            startService(intent);
        }
    }

    protected void reload() {
        VLog.d("WebActivity", "doRefresh() curUrl:"+ currentUrl);
        //网页刷新
        loadUrl(currentUrl);
    }

    @Override
    public void onPageLoadFinished(WebView viewArg, String url) {
        VLog.d("WebActivity", "onPageFinished curUrl:"+ currentUrl);
        // A null URL is stored as "", so currentUrl never becomes null after the first page event.
        currentUrl = url == null ? "" : url;
        progressBar.setVisibility(View.GONE);
        if(listener != null){//网页完成处理回调
            listener.onPageFinished(this, viewArg, dialogLayout, currentUrl);
        }
    }

    @Override
    public void onPageLoadStarted(WebView viewArg, String url, Bitmap favicon) {
        VLog.d("WebActivity", "onPageStarted curUrl:"+ currentUrl);
        currentUrl = url == null ? "" : url;

        if(listener != null){//网页开始处理回调
            listener.onPageStarted(this, viewArg, dialogLayout, currentUrl);
        }
    }

    /**
     * Every finish in this class passes through here. openMainOnFinish takes precedence, reopening
     * MainActivity with CLEAR_TOP; otherwise openMain runs only when the screen came from a splash
     * ad.
     */
    @Override
    public void finish() {
        if(openMainOnFinish){
            Intent intent = new Intent(WebActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else {
            if (fromSplashAd) {
                openMain();
            }
        }
        super.finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // With the "isCanGoBack" extra set to false, Back leaves the activity even when the
        // WebView has history.
        if (canGoBack && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.exit_btn){
            finish();
        }else if(v.getId() == R.id.refresh_btn){
            reload();
        }

    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.web_activity_layout);

        currentUrl = getIntent().getStringExtra("web_url");
        isLocal = getIntent().getBooleanExtra("islocal", false);
        VLog.v("WebActivity", "curUrl=" + currentUrl);
        if (currentUrl != null && !currentUrl.startsWith("http") && !isLocal) {
            currentUrl = currentUrl.trim();
            currentUrl = "http://" + currentUrl;
        }
        String title = getIntent().getStringExtra("title");
        // The defaults are the fields' initial values, so refresh and in-page back navigation are
        // on unless an extra turns them off.
        showRefresh = getIntent().getBooleanExtra("hasRefeshBtn", showRefresh);
        canGoBack = getIntent().getBooleanExtra("isCanGoBack", canGoBack);
        openMainOnFinish = getIntent().getBooleanExtra("extra_jumpInto_main", false);
        fromSplashAd = getIntent().getBooleanExtra("is_from_splashactivity_ad", false);

        int flag = getIntent().getIntExtra("extra_start_from_flag", 0);
        fromSplashFlag = ((flag == 1) ? true : false);

        initState();


         //初始化自定义actionbar
        View customView = View.inflate(this, R.layout.web_browser_custom_layout, null);
        customView.findViewById(R.id.exit_btn).setOnClickListener(this);
        customView.findViewById(R.id.refresh_btn).setOnClickListener(this);
        customView.findViewById(R.id.refresh_btn).setVisibility(showRefresh?View.VISIBLE:View.INVISIBLE);
        ((TextView)customView.findViewById(R.id.title_text)).setText(title == null ? "" : title);
        ActionBar actionBar =  getSupportActionBar();
        // Only the custom view is shown in the action bar, which hides the default title and home
        // button.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(customView, layoutParams);
        // 设置父容器的padding。
        ViewParent parent = customView.getParent();
        // Zeroing the Toolbar padding and content insets lets the custom view span the full bar
        // width.
        if (parent instanceof Toolbar) {
            Toolbar parentToolbar = (Toolbar) parent;
            parentToolbar.setPadding(0, 0, 0, 0);
            parentToolbar.setContentInsetsAbsolute(0, 0);
        }

        // The WebView is created in code with the application context and added to parentLayout;
        // onDestroy removes it and destroys it.
        webView = new WebView(getApplicationContext());

        parentLayout = (FrameLayout) findViewById(R.id.parentLayout);
        parentLayout.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        rootLayout = (RelativeLayout) findViewById(R.id.rlyt_root);
        progressBar = (ProgressBar) findViewById(R.id.wait_progress);
        // Passes this activity, which implements WebViewListener, to the client helper.
        webView.setWebViewClient(new WebViewClientHelper(this));
        chromeHelper = new WebChromeHelper(this);
        webView.setWebChromeClient(chromeHelper);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        // With no caching and history, form data and cache cleared, each launch starts without
        // stored web data; onDestroy clears cache and history again.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        dialogLayout = (RelativeLayout) findViewById(R.id.dlg_layout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener hears about the destroy and is then dropped, so a later WebActivity needs a
        // listener set again.
        if(listener != null){
            listener.onActivityDestroy();
            listener = null;
        }
        webView.clearCache(true);
        webView.clearHistory();
        // The WebView is detached from its parent before destroy is called, and any exception from
        // destroy is only logged.
        parentLayout.removeAllViews();
        try {
            webView.destroy();
        } catch (Exception e) {
            VLog.e("WebActivity", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // With refresh hidden, the page loads only on the first resume; otherwise every resume
        // reconnects and reloads currentUrl, which is the last visited page.
        if(!showRefresh && pageLoaded){
            return;
        }
        pageLoaded = true;
        ConnectUtils.connect(new ConnectListener() {
            @Override
            public void onException(int what) {// do nothing
            }

            @Override
            public boolean onPreConn(boolean isSuccess, boolean isManual) {
                // A failed connection closes the screen and shows a toast; a successful one loads
                // currentUrl. onConnectResult below follows the same rule.
                if (!isSuccess) {
                    finish();
                    ToastUtils.showMessage(R.string.comm_msg_net_connected_fail);
                }else{
                    loadUrl(currentUrl);
                }
                return isSuccess;
            }

            @Override
            public boolean onConnecting() {// do nothing
                return false;
            }

            @Override
            public void onConnectResult(boolean isSuccess, boolean isNetOK) {
                if (!isSuccess) {
                    finish();
                    ToastUtils.showMessage(R.string.comm_msg_net_connected_fail);
                }else{
                    loadUrl(currentUrl);
                }
            }
        });
    }

    /**
     * 网页加载处理
     *
     */
    public static interface WebPageListener{
        /**
         * Activity 销毁的时候触发
         */
        public void onActivityDestroy();
        /**
         * 网页开始加载的时候触发
         *
         * @param currentActivity
         * @param viewArg         webview
         * @param dialogLayout    对话框布局
         * @param url             curUrl
         */
        public void onPageStarted(WebActivity currentActivity, WebView viewArg, RelativeLayout dialogLayout, String url);
        /**
         * 网页加载完成的时候触发
         *
         * @param currentActivity activity
         * @param viewArg         webview
         * @param dialogLayout    对话框布局
         * @param url             curUrl
         */
        public void onPageFinished(WebActivity currentActivity, WebView viewArg, RelativeLayout dialogLayout, String url);
    }
}

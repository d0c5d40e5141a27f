/*
 * Shows an ad landing page in a WebView with JavaScript enabled, and lets pages call startDownload
 * through a JavaScript object named pldLandingPage to download and install an APK through
 * ApkDownload. initData records the landing page's host, onPageStarted records the host of each
 * page as it loads, and startDownload proceeds only while the two match. Attaching to a window
 * registers the download receiver and detaching unregisters it. Page progress goes to the
 * WebViewListener passed to initData.
 */
package com.tendcloud.wd.adpld.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tendcloud.wd.adpld.download.ApkDownload;
import com.tendcloud.wd.adpld.utils.LogUtils;

public class AdWebView extends WebView {
    public static final String TAG = "AdWebView";
    private ApkDownload mApkDownload;
    private Context mContext;
    private WebViewListener mWebViewListener;
    private String mLandingHost;// 落地页所在站点
    /**
     * Written on the UI thread in onPageStarted but read in startDownload, which WebView calls on
     * its own background thread, hence volatile.
     */
    private volatile String mPageHost;// 当前页面所在站点

    public AdWebView(Context context) {
        super(context);
        mContext = context;
        initWebView();
    }

    public AdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initWebView();
    }

    public AdWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initWebView();
    }

    private void downloadBySystem(String appName, String url) {
        LogUtils.e(TAG, "downloadBySystem---appName:" + appName + ", url:" + url);
        // A JavaScript call can arrive before the view is attached, so the helper is created and
        // registered here as well; the later registerReceiver call from onAttachedToWindow is then
        // ignored.
        if (mApkDownload == null) {
            mApkDownload = new ApkDownload(mContext);
            mApkDownload.registerReceiver();
        }
        mApkDownload.downloadApk(appName, url);
    }

    /**
     * 设置WebView基本信息
     */
    private void initWebView() {
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        this.addJavascriptInterface(new JsInterface(), "pldLandingPage");

        // 设置setWebChromeClient,回调加载进度
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (null != mWebViewListener) {
                    mWebViewListener.onProgressChanged(view, newProgress);
                }
            }
        });

        // 设置setWebViewClient，不拦截URL加载
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                // Returning false lets the WebView load every navigation itself, so links stay in
                // this view and each one passes through onPageStarted.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mPageHost = Uri.parse(url).getHost();
            }
        });
    }

    /**
     * 初始化加载数据
     */
    public void initData(String landingUrl, WebViewListener webViewListener) {
        // Only the host is kept, so any page on the same host may start a download, whatever its
        // path or scheme.
        mLandingHost = Uri.parse(landingUrl).getHost();
        loadUrl(landingUrl);
        mWebViewListener = webViewListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.e(TAG, "onAttachedToWindow");
        if (mApkDownload == null) {
            mApkDownload = new ApkDownload(mContext);
        }
        mApkDownload.registerReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtils.e(TAG, "onDetachedFromWindow");
        if (mApkDownload == null) {
            return;
        }
        // The helper is kept, so attaching again registers a new receiver on the same instance,
        // and a download started earlier can still be matched by its stored id.
        mApkDownload.unregisterReceiver();
    }

    private class JsInterface {
        @JavascriptInterface
        public void startDownload(String appName, String url) {
            LogUtils.e(TAG, "startDownload---appName:" + appName + ", url:" + url);
            // 只有落地页所在站点的页面可以下载
            if (!TextUtils.equals(mPageHost, mLandingHost)) {
                return;
            }
            downloadBySystem(appName, url);
        }
    }

    /**
     * WebView回调接口
     */
    public interface WebViewListener {
        /**
         * 进度变化
         *
         * @param webView     当前的 {@link WebView}
         * @param newProgress 新的进度
         */
        void onProgressChanged(WebView webView, int newProgress);
    }
}

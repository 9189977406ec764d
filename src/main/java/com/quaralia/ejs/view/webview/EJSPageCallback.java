/*
 * Contract that EJSWebViewClient and EJSWebChromeClient forward WebView events to: request
 * interception, navigation, progress, errors, titles, SSL errors and file choosing. A null result
 * from interceptRequest means the request loads normally. getView gives those clients the page's
 * controls. getHistoryUrls must return the live list, because EJSWebViewClient appends hash-route
 * URLs to it directly; a null or empty list turns that tracking off.
 */
package com.quaralia.ejs.view.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.quaralia.ejs.view.EJSView;

import java.util.List;

/**
 * 页面回调
 */
public interface EJSPageCallback {

    /**
     * 拦截请求
     *
     * @param webView
     * @param url
     * @return
     */
    WebResourceResponse interceptRequest(WebView webView, String url);

    /**
     * 是否重载url
     *
     * @param url
     * @return
     */
    boolean shouldOverrideUrl(String url);

    /**
     * Called on every progress change, after any WebChromeExtension found by ServiceLoader has
     * seen it.
     */
    void onProgressChanged(WebView view, int newProgress);

    /**
     * EJSWebChromeClient uses the returned handler without a null check.
     */
    FileChooserHandler getFileChooser();

    /**
     * 收到页面加载错误
     *
     * @param errorUrl
     * @param errorCode
     * @param description
     */
    void onReceivedError(WebView webView, String errorUrl, int errorCode, String description);

    /**
     * 打开 URL
     *
     * @param url
     */
    void onLoadUrl(WebView webView, String url);

    /**
     * 页面开始加载
     *
     * @param view
     * @param url
     * @param favicon
     */
    void onPageStarted(WebView view, String url, Bitmap favicon);

    /**
     * 页面加载完成
     *
     * @param view
     * @param url
     */
    void onPageFinished(WebView view, String url);

    /**
     * 收到网页标题
     *
     * @param url
     * @param title
     */
    void onReceivedTitle(String url, String title);

    /**
     * 获取当前EJSView
     *
     * @return
     */
    EJSView getView();

    /**
     * 判断是否可以后退一步
     *
     * @return
     */
    @Deprecated
    boolean canGoBackInPage();

    /**
     * 设置能否后退
     *
     * @param isGo
     */
    @Deprecated
    void setBackEnabled(boolean isGo);

    /**
     * 获取路由历史列表
     *
     * @return
     */
    public List<String> getHistoryUrls();

    /**
     * 收到SSL异常
     *
     * @param view
     * @param handler
     * @param error
     */
    void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);
}

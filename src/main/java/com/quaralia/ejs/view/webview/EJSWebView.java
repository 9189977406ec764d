/*
 * WebView that sets itself up in every constructor. It turns on script and DOM storage, wide
 * viewport, zoom controls, file and content access, default caching with an app cache in the app's
 * cache directory, and a suffix on the user agent. On Lollipop and later it also sets
 * mixed-content compatibility and accepts third-party cookies, and it turns universal file-URL
 * access off. A WebViewExtension found by ServiceLoader may then attach. During touch handling it
 * keeps parents from intercepting drags that are mostly horizontal.
 */
package com.quaralia.ejs.view.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quaralia.ejs.WebViewExtension;

import java.util.ServiceLoader;

/**
 * 自定义webview控件
 */
@SuppressLint("SetJavaScriptEnabled")
public class EJSWebView extends WebView {
    WebSettings settings;
    /**
     * Touch-down position, truncated to int, that each move is measured from.
     */
    int touchStartX;
    int touchStartY;

    private WebViewExtension webViewExtension;

    public EJSWebView(Context context) {
        // All constructors end in settingWebView, so every instance gets the same setup.
        super(context, null);
        settingWebView();
    }

    public EJSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        settingWebView();
    }

    public EJSWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        settingWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void settingWebView() {
        settings = this.getSettings();

        //加载插件
        ServiceLoader<WebViewExtension> singleServiceLoader = ServiceLoader.load(WebViewExtension.class);
        // Only the first provider is used; it attaches at the end, after all settings are applied,
        // and only if it reports itself enabled.
        if (singleServiceLoader != null && singleServiceLoader.iterator().hasNext()) {
            webViewExtension = singleServiceLoader.iterator().next();
        }

        // 设置ua
        String ua = settings.getUserAgentString();
        // The suffix is appended to the platform's default agent string, which is kept in front of
        // it.
        settings.setUserAgentString(ua + " EpointEJS/M7_3.5.1.k-sp2");

        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setBlockNetworkImage(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setSavePassword(false);

        // 设置是否使用缓存
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 支持H5本地存储
        settings.setDomStorageEnabled(true);

        // 设置缓存路径和启用缓存
        String cacheDirPath = getContext().getCacheDir().getAbsolutePath();
        settings.setAppCachePath(cacheDirPath);
        settings.setAppCacheEnabled(true);

        // android5.0以上默认不支持Mixed Content，这里只放行图片等被动内容，不放行脚本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Android 5.0以上允许加载第三方cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }

        // 禁止file页面跨域访问
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (webViewExtension != null && webViewExtension.isEnabled()) {
            webViewExtension.attach(this);
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Horizontal drags claim the gesture: a down at (100, 100) followed by a move to (140,
        // 110) gives deltaX 40 against deltaY 10, so parents are asked not to intercept.
        // ACTION_CANCEL hands interception back.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchStartX = (int) ev.getX();
                touchStartY = (int) ev.getY();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE: {
                int deltaX = (int) (ev.getX() - touchStartX);
                int deltaY = (int) (ev.getY() - touchStartY);
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
        }
        // Every event still goes through the WebView's normal dispatch; this method only changes
        // what the parents may do.
        return super.dispatchTouchEvent(ev);
    }
}

/*
 * Sets up and drives the WebView of one EJSFragment. The constructor wires an EventBridge, a
 * JsBridge on top of it and a file chooser, then installs this object as the callback for the EJS
 * WebView and Chrome clients. Loads go through onLoadUrl, which appends to historyUrls; going back
 * pops that list and reloads the previous entry. Progress, title, refresh state and errors go to
 * the fragment's progress bar, navigation bar, refresh layout and toasts. The fragment's WebView
 * must already exist when this is built, because the constructor uses it at once.
 */
package com.quaralia.ejs.stream;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quaralia.ejs.view.EJSFragment;
import com.quaralia.ejs.view.EJSView;
import com.quaralia.ejs.view.webview.EJSFileChooser;
import com.quaralia.ejs.view.webview.EJSPageCallback;
import com.quaralia.ejs.view.webview.EJSWebChromeClient;
import com.quaralia.ejs.view.webview.EJSWebViewClient;
import com.quaralia.ejs.view.webview.FileChooserHandler;
import com.quaralia.ejs.view.webview.OnActivityResultListener;
import com.quaralia.ejs.view.webview.PermissionResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 驱动EJSFragment中的EJSWebView: 加载、路由历史、进度、标题、错误、文件选择和JS桥
 */
public class EJSWebloaderControl implements EJSPageCallback, PermissionResultListener, OnActivityResultListener {
    public static final String BLANK_PAGE_URL = "about:blank";

    /** 是否已有页面加载完成 */
    public boolean pageLoaded;
    public final EventBridge eventBridge;

    private final EJSFragment fragment;
    private final JsBridge jsBridge;
    private final FileChooserHandler fileChooser;
    /**
     * Route history in load order, with the current page last; only onLoadUrl appends to it and
     * only setBackEnabled removes from it.
     */
    private final List<String> historyUrls = new ArrayList<>();

    public EJSWebloaderControl(EJSFragment fragment) {
        this.fragment = fragment;
        WebView webView = fragment.getEjsWebView();
        eventBridge = new EventBridge(webView);
        jsBridge = new JsBridge(eventBridge);
        fileChooser = new EJSFileChooser(fragment);
        // The clients are installed last, after the bridges and the chooser are assigned, so any
        // callback they make finds them ready.
        webView.setWebViewClient(new EJSWebViewClient(this));
        webView.setWebChromeClient(new EJSWebChromeClient(this));
    }

    public JsBridge getJsBridge() {
        return jsBridge;
    }

    public void stopLoading() {
        fragment.getEjsWebView().stopLoading();
    }

    public void destroy() {
        fragment.getEjsWebView().destroy();
    }

    private void showError(String message) {
        // The activity is null once the fragment is detached; the toast is then skipped.
        if (fragment.getActivity() != null) {
            Toast.makeText(fragment.getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public WebResourceResponse interceptRequest(WebView webView, String url) {
        // Returning null lets the WebView fetch every request itself.
        return null;
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        // Returning false leaves every navigation to the WebView.
        return false;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progressBar = fragment.getProgressBar();
        progressBar.setProgress(newProgress);
        // The bar is visible while loading and hidden at 100; onPageStarted resets it to 0 and
        // onPageFinished forces 100.
        progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public FileChooserHandler getFileChooser() {
        return fileChooser;
    }

    @Override
    public void onReceivedError(WebView webView, String errorUrl, int errorCode, String description) {
        // Shown as the code and description above the failing URL, in a long toast.
        showError(errorCode + " " + description + "\n" + errorUrl);
    }

    @Override
    public void onLoadUrl(WebView webView, String url) {
        webView.loadUrl(url);
        // Every call adds an entry, so loading the same URL twice records it twice.
        historyUrls.add(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        onProgressChanged(view, 0);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        pageLoaded = true;
        // Lets images load from the network, in case blocking was turned on for loading.
        view.getSettings().setBlockNetworkImage(false);
        onProgressChanged(view, 100);
        // Stops any pull-to-refresh spinner that pullRefresh started.
        fragment.setSwipeRefreshing(false);
    }

    @Override
    public void onReceivedTitle(String url, String title) {
        // Relies on initNavigator having created the page control.
        fragment.getPageControl().getNbBar().setTitle(title);
    }

    @Override
    public EJSView getView() {
        return fragment;
    }

    @Override
    public boolean canGoBackInPage() {
        // Needs at least two entries: the current page and one to go back to.
        return historyUrls.size() > 1;
    }

    /**
     * 后退一步: 路由历史中有上一页时回到上一页, 否则关闭页面
     */
    @Override
    public void setBackEnabled(boolean isGo) {
        if (canGoBackInPage()) {
            // Drops the current page and loads the new last entry directly through the WebView
            // rather than onLoadUrl, so it is not appended again; [A, B, C] becomes [A, B],
            // showing B.
            historyUrls.remove(historyUrls.size() - 1);
            fragment.getEjsWebView().loadUrl(historyUrls.get(historyUrls.size() - 1));
        } else if (fragment.getActivity() != null) {
            // With one entry or none, the hosting activity closes.
            fragment.getActivity().finish();
        }
    }

    @Override
    public List<String> getHistoryUrls() {
        // Returns the live list, so a caller's changes alter back navigation.
        return historyUrls;
    }

    /**
     * SSL错误: 不继续加载, 提示用户
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // cancel stops the load, so a page with an SSL error never continues here.
        handler.cancel();
        // getPrimaryError is the platform's numeric SSL error code.
        showError("SSL " + error.getPrimaryError() + "\n" + error.getUrl());
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 容器本身不申请权限
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every activity result goes to the file chooser, which ignores request codes other than
        // its own.
        fileChooser.onActivityResult(requestCode, resultCode, intent);
    }
}

/*
 * WebViewClient that lets an optional WebClientExtension, the first found by ServiceLoader, claim
 * the URLs, HTTP errors and SSL errors it says it can handle. Everything else goes to the
 * EJSPageCallback. Page start and finish reach the extension first, then the callback. It also
 * records hash navigations within the same page into the callback's history list, so routes inside
 * one document can be tracked.
 */
package com.quaralia.ejs.view.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaralia.ejs.WebClientExtension;
import com.quaralia.ejs.stream.EJSWebloaderControl;

import java.util.List;
import java.util.ServiceLoader;

/**
 * 继承WebViewClient EJS的Web请求；
 */
public class EJSWebViewClient extends WebViewClient {
    private EJSPageCallback pageCallback;
    /**
     * Null when no provider exists; every use checks for null first.
     */
    private WebClientExtension webClientService;

    public EJSWebViewClient(EJSPageCallback pageCallback) {
        this.pageCallback = pageCallback;
        ServiceLoader<WebClientExtension> singleServiceLoader = ServiceLoader.load(WebClientExtension.class);
        if (singleServiceLoader != null && singleServiceLoader.iterator().hasNext()) {
            webClientService = singleServiceLoader.iterator().next();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      String url) {
        // A null response from the callback means the request loads normally.
        WebResourceResponse webResourceResponse = this.pageCallback
                .interceptRequest(view, url);
        if (webResourceResponse == null) {
            return super.shouldInterceptRequest(view, url);
        }
        return webResourceResponse;
    }

    // 重写此方法表明点击网页里面的链接还是在当前的webview里跳转
    // 不跳到浏览器那边.对于<a href="" target="_blank">params</>这样的标签这个方法不会被调用到
    // 一定要返回true或者false, 告诉WebView页面是否需要跳转。否则WebView容易处于卡死状态
    // 如果返回true，则都不会发生跳转
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Unclaimed links go to onLoadUrl and true is returned, so the WebView does not navigate
        // on its own; the callback decides whether and how to load.
        if (webClientService != null && webClientService.canHandleUrl(url)) {
            return webClientService.shouldOverrideUrl(view, url);
        } else {
            pageCallback.onLoadUrl(view, url);
            return true;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // With no request or no URL, the empty string is offered to canHandleUrl.
        String url = "";
        if (request != null && request.getUrl() != null) {
            url = request.getUrl().toString();
        }
        if (webClientService != null && webClientService.canHandleUrl(url)) {
            return webClientService.shouldOverrideUrl(view, request);
        }
        // The base implementation calls the String overload above, so unclaimed links still end in
        // onLoadUrl.
        return super.shouldOverrideUrlLoading(view, request);
    }

    // 网页开始加载
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (webClientService != null) {
            webClientService.onPageStarted(view, url, favicon);
        }
        this.pageCallback.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (webClientService != null) {
            webClientService.onPageFinished(view, url);
        }
        this.pageCallback.onPageFinished(view, url);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Both error overloads report to the same callback method, with the failing URL, the error
        // code and the description.
        this.pageCallback.onReceivedError(view, request.getUrl().toString(),
                error.getErrorCode(),
                error.getDescription().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        this.pageCallback.onReceivedError(view, failingUrl, errorCode, description);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

        // Unclaimed HTTP errors are reported through onReceivedError with the HTTP status as the
        // code; for example, a 404 response arrives as errorCode 404 with its reason phrase.
        if (webClientService != null && webClientService.canHandleHttpError(request, errorResponse)) {
            webClientService.onReceivedHttpError(view, request, errorResponse);
        } else {
            super.onReceivedHttpError(view, request, errorResponse);
            this.pageCallback.onReceivedError(view, request.getUrl().toString(),
                    errorResponse.getStatusCode(),
                    errorResponse.getReasonPhrase());
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // super is not called on either branch, so whichever side receives the handler must
        // proceed or cancel it.
        if (webClientService != null && webClientService.canHandleSslError(view, handler, error)) {
            webClientService.onReceivedSslError(view, handler, error);
        } else {
            pageCallback.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url,
                                       boolean isReload) {
        // Only new entries whose URL contains '#' are considered; reloads are skipped.
        if (!isReload && url.contains("#")) {
            addHistoryUrl(url);
        }

    }

    private void addHistoryUrl(String originUrl) {
        List<String> historyUrl = this.pageCallback.getHistoryUrls();
        // History is only extended, never started: nothing is added to a null or empty list, and
        // empty URLs, the blank page and a repeat of the last entry are also skipped.
        if (historyUrl == null || historyUrl.size() <= 0) {
            return;
        }
        if (TextUtils.isEmpty(originUrl)
                || EJSWebloaderControl.BLANK_PAGE_URL.equals(originUrl)) {
            return;
        }
        if (TextUtils.equals(originUrl, historyUrl.get(historyUrl.size() - 1))) {
            return;
        }
        // A URL is appended only when it shares the part up to '#' with the last entry: after
        // a.html#/list, a.html#/detail is added but b.html#/x is not.
        if (TextUtils.equals(simplifyUrl(originUrl),
                simplifyUrl(historyUrl.get(historyUrl.size() - 1)))) {
            historyUrl.add(originUrl);
        }
    }

    private String simplifyUrl(String url) {
        // Keeps the text through the first '#', or appends one when there is none, so a.html and
        // a.html#/x both reduce to a.html#.
        int index = url.indexOf("#");
        return index < 0 ? url + "#" : url.substring(0, index + 1);
    }
}

/*
 * Contract for a pluggable WebViewClient handler. Each canHandle method is a query and the
 * matching handler method does the work, so a caller asks first and passes the event on only when
 * the answer is true. URL overriding comes in two forms, a String and a WebResourceRequest,
 * matching the two shouldOverrideUrlLoading callbacks of WebViewClient.
 */
package com.quaralia.ejs;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * WebViewClient扩展, 由应用通过META-INF/services提供.
 * canHandleXxx返回true时由扩展处理对应事件
 */
public interface WebClientExtension {
    boolean canHandleUrl(String url);

    boolean shouldOverrideUrl(WebView view, String url);

    boolean shouldOverrideUrl(WebView view, WebResourceRequest request);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url);

    boolean canHandleHttpError(WebResourceRequest request, WebResourceResponse errorResponse);

    void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse);

    boolean canHandleSslError(WebView view, SslErrorHandler handler, SslError error);

    /**
     * WebView waits for proceed or cancel on the SslErrorHandler, so a handling extension answers
     * through it.
     */
    void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);
}

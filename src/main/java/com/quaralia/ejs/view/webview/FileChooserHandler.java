/*
 * Receives the WebView's file-selection requests from both the older and newer callbacks, along
 * with a cancel notice and activity results.
 */
package com.quaralia.ejs.view.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * web中的文件选择
 */
public interface FileChooserHandler {
    void openFileChooser(ValueCallback uploadMsg, String acceptType);

    void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture);

    /**
     * EJSWebChromeClient returns true after calling this, so the implementation must answer
     * filePathCallback.
     */
    void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    void onFileChooserCancelled();

    void onActivityResult(final int requestCode, final int resultCode, final Intent data);

}

/*
 * An extension reports whether it is active and receives the WebView it attaches to.
 */
package com.quaralia.ejs;

import android.webkit.WebView;

/**
 * WebView扩展, 由应用通过META-INF/services提供
 */
public interface WebViewExtension {
    boolean isEnabled();

    void attach(WebView webView);
}

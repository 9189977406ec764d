/*
 * Hook that receives page load progress, from 0 to 100.
 */
package com.quaralia.ejs;

import android.webkit.WebView;

/**
 * WebChromeClient扩展, 由应用通过META-INF/services提供
 */
public interface WebChromeExtension {
    void onProgressChanged(WebView view, int newProgress);
}

/*
 * Single-method callback that gets the values l, t, oldl and oldt, in that order.
 */
package com.quaralia.ejs.view.webview;

public interface ScrollChangeListener {
    // 处理WebView 滚动条改变事件
    void onScrollChanged(int l, int t, int oldl, int oldt);
}

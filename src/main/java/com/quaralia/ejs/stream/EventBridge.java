/*
 * Maps event names that the page registers, such as OnClickBack, to JavaScript function names, and
 * lets native code call them. Events with no registration are dropped silently.
 */
package com.quaralia.ejs.stream;

import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面注册的事件处理函数(事件名 -> 页面JS函数名), 由原生调用
 */
public class EventBridge {
    public static final String ON_CLICK_BACK = "OnClickBack";

    private final WebView webView;
    private final Map<String, String> handlers = new HashMap<>();

    public EventBridge(WebView webView) {
        this.webView = webView;
    }

    public void register(String event, String function) {
        // A later registration for the same event replaces the earlier function.
        handlers.put(event, function);
    }

    public boolean hasHandler(String event) {
        return handlers.containsKey(event);
    }

    public void invokeBackHandler() {
        fireEvent(ON_CLICK_BACK, null);
    }

    /**
     * 调用页面为event注册的函数, 参数为data的JSON
     */
    public void fireEvent(String event, Map<String, Object> data) {
        String function = handlers.get(event);
        if (function == null) {
            return;
        }
        JSONObject json = data == null ? new JSONObject() : new JSONObject(data);
        // After register("OnClickBack", "goBack"), data {x=1} runs goBack({"x":1}).
        // evaluateJavascript must be called on the WebView's UI thread.
        webView.evaluateJavascript(function + "(" + json + ")", null);
    }
}

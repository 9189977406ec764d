/*
 * Handles a native call encoded as a URL. The text after :// up to ? is the handler name, and the
 * rest must be a JSON object of parameters. registerEvent stores a page function in the
 * EventBridge; setStorage saves a value through ConfigReader. Every outcome comes back as a JSON
 * string: code 1 on success, or 0 with a message on failure.
 */
package com.quaralia.ejs.stream;

import com.quaralia.core.config.ConfigReader;
import com.quaralia.ejs.view.EJSView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面通过prompt()调用原生: scheme://name?json, 返回JSON字符串
 */
public class JsBridge {
    private final EventBridge eventBridge;

    public JsBridge(EventBridge eventBridge) {
        this.eventBridge = eventBridge;
    }

    public String callJava(EJSView view, String url) {
        int start = url.indexOf("://");
        if (start < 0) {
            return result(0, "not a bridge call");
        }
        int query = url.indexOf('?', start);
        String name = query < 0 ? url.substring(start + 3) : url.substring(start + 3, query);
        try {
            // With no query the parameters are an empty object, so any handler that reads a field
            // fails with a JSON error.
            JSONObject params = new JSONObject(query < 0 ? "{}" : url.substring(query + 1));
            switch (name) {
                // {"key": 事件名, "handler": 页面函数名}
                case "registerEvent":
                    eventBridge.register(params.getString("key"), params.getString("handler"));
                    break;
                // {"key": key, "value": value}, 保存在"ejs_" + key下
                case "setStorage":
                    // Page keys get the ejs_ prefix in the shared store, so key a is saved as
                    // ejs_a.
                    ConfigReader.setConfigValue("ejs_" + params.getString("key"), params.getString("value"));
                    break;
                default:
                    return result(0, "unknown handler: " + name);
            }
        } catch (JSONException e) {
            // Covers malformed JSON and missing key, handler or value fields, because getString
            // throws when a field is absent.
            return result(0, e.getMessage());
        }
        return result(1, "");
    }

    private static String result(int code, String msg) {
        // quote escapes the message so the result stays valid JSON, for example
        // {"code":0,"msg":"unknown handler: x"}.
        return "{\"code\":" + code + ",\"msg\":" + JSONObject.quote(msg) + "}";
    }
}

/*
 * WebChromeClient that connects page script and browser UI to native code. Script prompts are the
 * bridge into Java: the prompt text goes to the webloader control's JsBridge, and its return value
 * becomes the prompt's answer. If the text points to stored long data, that data is fetched and
 * used in its place first. Alerts, confirms and location requests become native dialogs. Progress
 * and titles go to the EJSPageCallback, and file choosing goes to its FileChooserHandler.
 * Full-screen video is placed in an overlay on the page root, with the navigation bar hidden and
 * the screen in landscape until the page leaves full screen.
 */
package com.quaralia.ejs.view.webview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.quaralia.core.config.ConfigReader;
import com.quaralia.core.util.task.FrmAsynTask;
import com.quaralia.ejs.WebChromeExtension;
import com.quaralia.ejs.stream.EJSWebloaderControl;
import com.quaralia.ui.baseactivity.control.PageControl;
import com.quaralia.ui.widget.dialog.DialogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;

/**
 * 提供 JS 调用 Java 的方法，自定义实现 WebChromeClient
 */
public class EJSWebChromeClient extends WebChromeClient {
    private EJSPageCallback pageCallback;
    /**
     * Navigation bar visibility saved on entering full screen and restored on leaving it.
     */
    protected int savedVisibility = View.GONE;
    private final PageControl pageControl;
    /**
     * Static, so one flag is shared by every instance in the process: it is true from
     * onShowCustomView until onHideCustomView clears it.
     */
    public static boolean customViewShowing;
    /**
     * The first WebChromeExtension found by ServiceLoader, or null; any further providers are
     * ignored.
     */
    private WebChromeExtension progressListener;

    public EJSWebChromeClient(EJSPageCallback pageCallback) {
        this.pageCallback = pageCallback;
        // The page control is read once here, so the page view must already have its PageControl
        // when this client is built.
        this.pageControl = pageCallback.getView().getPageControl();
        ServiceLoader<WebChromeExtension> singleServiceLoader = ServiceLoader.load(WebChromeExtension.class);
        if (singleServiceLoader != null && singleServiceLoader.iterator().hasNext()) {
            progressListener = singleServiceLoader.iterator().next();
        }
    }

    /**
     * Not an override of a public WebChromeClient method; it only forwards to the page's file
     * chooser handler.
     */
    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        pageCallback.getFileChooser().openFileChooser(uploadMsg, acceptType);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
        // Returning true tells the WebView the chooser is handled, so the handler becomes
        // responsible for calling filePathCallback.
        pageCallback.getFileChooser().onShowFileChooser(webView, filePathCallback, fileChooserParams);
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The extension sees each progress value before the page callback does.
        if (progressListener != null) {
            progressListener.onProgressChanged(view, newProgress);
        }
        pageCallback.onProgressChanged(view, newProgress);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        //由用户决定是否允许该权限，不保留
        DialogUtil.showConfirm(pageControl.getRootView().getContext(), null, origin + " 请求获取您的位置", false, "确定", "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback is answered from the dialog buttons, after this method has
                // returned.
                callback.invoke(origin, true, false);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke(origin, false, false);
            }
        });
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // The title is paired with the WebView's current URL, not with a URL carried by the event.
        pageCallback.onReceivedTitle(view.getUrl(), title);

    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String webUrl, String defaultValue, JsPromptResult jsPromptResult) {
        // The platform passes the prompt's message text as the third argument, named webUrl here;
        // it may first be swapped for stored long data.
        webUrl = handleBridgeUrl(webUrl);
        // The string that callJava returns becomes the value that window.prompt returns to the
        // page.
        if (pageCallback.getView().getWebloaderControl() != null) {
            jsPromptResult.confirm(pageCallback.getView()
                    .getWebloaderControl()
                    .getJsBridge()
                    .callJava(pageCallback.getView(), webUrl));
        } else {
            // Without a control, the page is replaced by the blank page and the prompt is
            // confirmed with no value.
            pageCallback.getView().getEjsWebView().loadUrl(EJSWebloaderControl.BLANK_PAGE_URL);
            jsPromptResult.confirm();
        }
        // Returning true in every case keeps the WebView from showing its own prompt dialog.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The page's script waits until result.confirm() runs from the dialog button; returning
        // true suppresses the default alert.
        DialogUtil.showMessage(view.getContext(), null, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        });
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // OK confirms and Cancel cancels, so the page's confirm() returns true or false to match.
        DialogUtil.showConfirm(view.getContext(), null, message, false, "确定", "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        });
        return true;
    }

    /**
     * Created on first use and reused for every later cleanup of stored keys.
     */
    private FrmAsynTask taskRunner;

    private String handleBridgeUrl(String webUrl) {
        // 检查是否存在大数据存储，如果是，需要替换掉
        if (webUrl.startsWith("EpointJSBridge://veryLongString")) {
            // The payload starts right after "veryLongString?", whose 15 characters are skipped;
            // for example, a message ending in veryLongString?{"storageKey":["a","b"]} yields
            // {"storageKey":["a","b"]}.
            String json = webUrl.substring(webUrl.indexOf("veryLongString?") + 15);
            Gson gson = new Gson();
            try {
                // The JSON must map each key to a list of strings; a parse failure or a null
                // result ends in the catch below, and the message is returned unchanged.
                Type type = new TypeToken<Map<String, List<String>>>() {
                }.getType();
                final Map<String, List<String>> jsonObject = gson.fromJson(json, type);
                if (jsonObject.containsKey("storageKey")) {
                    StringBuilder stringBuilder = new StringBuilder();
                    final List<String> storageKeys = jsonObject.get("storageKey");
                    // Stored pieces are joined in list order, so ["a","b"] gives the value of
                    // ejs_a followed by the value of ejs_b.
                    for (String key : storageKeys) {
                        stringBuilder.append(ConfigReader.getConfigValue("ejs_" + key));
                    }
                    if (taskRunner == null) {
                        taskRunner = new FrmAsynTask();
                    }
                    // The entries are removed in the background after they are read; the joined
                    // text is already built, so removing them does not change it.
                    taskRunner.start(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            for (String key : storageKeys) {
                                ConfigReader.clearValue("ejs_" + key);
                            }
                            return null;
                        }
                    }, null);
                    // The joined stored data replaces the whole message handed to the bridge.
                    webUrl = stringBuilder.toString();
                }
            } catch (Exception e) {
                // 此处不用做任何处理
            }
        }
        // A message without the prefix, without storageKey, or that fails to parse is returned as
        // given.
        return webUrl;
    }

    /**
     * Callback of the view currently shown full screen, answered when that view is hidden.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    protected View customView;
    /**
     * Created on the first full-screen request, added to the page root at full size, and reused
     * afterwards.
     */
    protected FrameLayout customViewContainer;

    /*
     * 全屏播放
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        customViewShowing = true;
        if (customViewContainer == null) {
            View parent = pageControl.getRootView();
            if (parent instanceof ViewGroup) {
                customViewContainer = new FrameLayout(parent.getContext());
                ((ViewGroup) parent).addView(customViewContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        // Only one full-screen view is shown at a time: while one is showing, a new request is
        // refused by telling its callback that the view is already hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customView.setVisibility(View.VISIBLE);

        customViewCallback = callback;
        customViewContainer.addView(customView);
        customViewContainer.setVisibility(View.VISIBLE);
        // bringToFront keeps the overlay above the page content inside the root.
        customViewContainer.bringToFront();
        final View resideNavigateBar = pageControl.getNbBar().getView();
        // The bar's visibility is saved before it is hidden, so onHideCustomView can restore
        // whatever state it had.
        savedVisibility = resideNavigateBar.getVisibility();
        Context ctx = customViewContainer.getContext();
        resideNavigateBar.setVisibility(View.GONE);
        if (ctx instanceof Activity) {
            ((Activity) ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //横屏
        }
    }

    /*
     * @see android.webkit.WebChromeClient#onHideCustomView()
     * 退出全屏
     */
    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // There is nothing to undo when no view is showing, for example on a second hide call.
        if (customView == null) {
            return;
        }

        customView.setVisibility(View.GONE);
        customViewContainer.removeView(customView);
        customView = null;
        customViewShowing = false;
        customViewContainer.setVisibility(View.GONE);
        // Exceptions from the callback are ignored, so the navigation bar and orientation are
        // still restored.
        try {
            customViewCallback.onCustomViewHidden();
        } catch (Exception e) {
        }
        View resideNavigateBar = pageControl.getNbBar().getView();
        resideNavigateBar.setVisibility(savedVisibility);
        Context ctx = customViewContainer.getContext();
        // Leaving full screen always switches the activity to portrait.
        if (ctx instanceof Activity) {
            ((Activity) ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //竖屏
        }
    }
}

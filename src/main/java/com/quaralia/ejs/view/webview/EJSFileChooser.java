/*
 * Serves file inputs in a WebView with the system content picker. The older openFileChooser form,
 * which takes a single Uri callback, and onShowFileChooser, which takes a Uri array callback, both
 * store their callback. Both then start ACTION_GET_CONTENT from the fragment with REQUEST_CODE.
 * The chosen Uri, or null on cancel, goes to whichever callbacks are pending, each of them at most
 * once.
 */
package com.quaralia.ejs.view.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * input type=file: 打开内容选择器, 选中的Uri交给页面, 取消时交给页面null
 */
public class EJSFileChooser implements FileChooserHandler {
    public static final int REQUEST_CODE = 21;

    private final Fragment fragment;
    private ValueCallback<Uri> uploadMsg;
    private ValueCallback<Uri[]> filePathCallback;

    public EJSFileChooser(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        // The raw callback is passed on unchecked and treated as a Uri callback.
        openFileChooser(uploadMsg, acceptType, null);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        uploadMsg = valueCallback;
        pick(acceptType);
    }

    @Override
    public void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;
        String[] acceptTypes = fileChooserParams == null ? null : fileChooserParams.getAcceptTypes();
        pick(acceptTypes != null && acceptTypes.length > 0 ? acceptTypes[0] : null);
    }

    private void pick(String acceptType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        // The result reaches the fragment's onActivityResult, which must forward it here, as
        // EJSWebloaderControl.onActivityResult does.
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onFileChooserCancelled() {
        deliver(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // A result that is not OK, or that has no data, counts as a cancel and delivers null.
            deliver(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
        }
    }

    private void deliver(Uri uri) {
        // Each callback is cleared after use so it is answered only once; the WebView needs one
        // answer, even null, before it opens another chooser.
        if (uploadMsg != null) {
            uploadMsg.onReceiveValue(uri);
            uploadMsg = null;
        }
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            filePathCallback = null;
        }
    }
}

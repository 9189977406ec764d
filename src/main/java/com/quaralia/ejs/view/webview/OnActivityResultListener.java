/*
 * Callback for an activity result's request code, result code and intent.
 */
package com.quaralia.ejs.view.webview;

import android.content.Intent;

public interface OnActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent intent);
}

/*
 * Receives permission results, where grantResults matches the order of permissions.
 */
package com.quaralia.ejs.view.webview;

public interface PermissionResultListener {

    void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

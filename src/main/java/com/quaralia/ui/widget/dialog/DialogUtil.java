/*
 * Shows an AlertDialog in one call. showMessage offers only an OK button and sets the dialog not
 * cancelable, so back and outside touches do not close it and OK is the way out.
 */
package com.quaralia.ui.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {
    /**
     * 提示框, 只有确定按钮
     */
    public static void showMessage(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        // A null okListener still closes the dialog when OK is pressed.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, okListener)
                .show();
    }

    /**
     * 确认框
     */
    public static void showConfirm(Context context, String title, String message, boolean cancelable,
                                   String okText, String cancelText,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnClickListener cancelListener) {
        // cancelable controls whether back or an outside touch closes the dialog without calling
        // either listener.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(okText, okListener)
                .setNegativeButton(cancelText, cancelListener)
                .show();
    }
}

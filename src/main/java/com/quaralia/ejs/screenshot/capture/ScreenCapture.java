/*
 * Single shared holder for the latest screen capture permission result. onActivityResult
 * overwrites both fields whatever the request code, so only that request's result may be routed
 * here.
 */
package com.quaralia.ejs.screenshot.capture;

import android.content.Intent;

/**
 * 保存用户授予的截屏(MediaProjection)许可, 供之后创建截屏
 */
public class ScreenCapture {
    private static final ScreenCapture INSTANCE = new ScreenCapture();

    /** 授权结果, 用于MediaProjectionManager.getMediaProjection(resultCode, resultData) */
    public int resultCode;
    public Intent resultData;

    public static ScreenCapture getInstance() {
        return INSTANCE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.resultData = data;
    }
}

/*
 * Serializable, so it can travel in a Bundle as EJSFragment.newInstance does; openStyle is 0
 * unless set.
 */
package com.quaralia.ejs.bean;

import java.io.Serializable;

/**
 * EJS页面参数
 */
public class EJSBean implements Serializable {
    /** 页面地址 */
    public String pageUrl;
    /** 打开方式, 1: 从底部滑入 */
    public int openStyle;

    public EJSBean(String pageUrl) {
        this.pageUrl = pageUrl;
    }
}

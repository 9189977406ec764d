/*
 * Splits an epth5 URL into an app id and a page path; the scheme is compared case-insensitively,
 * and null or any other scheme gives null.
 */
package com.quaralia.ejs.epth5.bean;

import android.net.Uri;

/**
 * epth5://appid/path?query 形式的地址
 */
public class Epth5UriBean {
    public static final String SCHEME = "epth5";

    public String appId;
    public String pagePath;

    /**
     * @return 非epth5地址时返回null
     */
    public static Epth5UriBean parse(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (!SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        Epth5UriBean bean = new Epth5UriBean();
        bean.appId = uri.getHost();
        bean.pagePath = uri.getEncodedPath();
        return bean;
    }
}

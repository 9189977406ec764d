/*
 * Declares what a page host gives the web layer: the EJSBean it shows, its EJSWebView and
 * EJSWebloaderControl, its page, search-bar, progress-bar and card-view widgets, and switches for
 * swipe refresh and the status bar. EJSWebChromeClient reads getPageControl once when it is built,
 * and reads getWebloaderControl and getEjsWebView on every script prompt.
 */
package com.quaralia.ejs.view;

import android.widget.ProgressBar;

import com.quaralia.ejs.stream.EJSWebloaderControl;
import com.quaralia.ejs.bean.EJSBean;
import com.quaralia.ejs.view.webview.EJSWebView;
import com.quaralia.ui.baseactivity.control.SearchBarControl;
import com.quaralia.ui.baseactivity.control.PageControl;
import com.quaralia.ui.widget.cardview.CardViewLayout;

public interface EJSView {

    /**
     * 初始化EJSBean
     *
     * @param bean
     */
    void setEJSBean(EJSBean bean);

    /**
     * 获取EJSBean
     *
     * @return
     */
    EJSBean getEJSBean();

    /**
     * 获取 EJS WebView
     *
     * @return
     */
    EJSWebView getEjsWebView();

    /**
     * When this returns null, EJSWebChromeClient answers bridge prompts by loading the blank page
     * instead of calling Java.
     */
    EJSWebloaderControl getWebloaderControl();

    /**
     * 获取Page Control
     *
     * @return
     */
    PageControl getPageControl();

    /**
     * 获取 SearchBar Control
     *
     * @return
     */
    SearchBarControl getSearchBar();


    /**
     * 获取 ProgressBar
     *
     * @return
     */
    ProgressBar getProgressBar();

    /**
     * 下拉刷新
     */
    void pullRefresh();

    /**
     * 设置是否保留StatuBar
     *
     * @param keepStatuBar
     */
    void reserveStatusbar(boolean keepStatuBar);

    /**
     * 设置下拉刷新控件的颜色
     *
     * @param RGB
     */
    void setSwipeRefreshColor(int RGB);

    /**
     * 设置下拉刷新是否可用
     *
     * @param refreshable
     */
    void setSwipeRefreshEnable(boolean refreshable);

    CardViewLayout getCardView();

    /**
     * 设置下拉刷新是否进入刷新状态
     *
     * @param refreshing
     */
    void setSwipeRefreshing(boolean refreshing);

    void initNavigator();
}

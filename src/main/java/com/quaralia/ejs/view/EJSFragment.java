/*
 * Hosts one EJS page. newInstance stores the EJSBean in the fragment arguments. onCreateView
 * inflates the layout and finds the navigation bar, search bar, progress bar, card view, WebView
 * and refresh layout. It then creates the EJSWebloaderControl and loads the bean's page URL
 * through it, which enters the first route history entry. The EJSView getters return these fields,
 * so they give null before onCreateView, and also after it returns early for a missing bean.
 */
package com.quaralia.ejs.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.quaralia.ejs.R;
import com.quaralia.ejs.bean.EJSBean;
import com.quaralia.ejs.stream.EJSWebloaderControl;
import com.quaralia.ejs.view.webview.EJSWebView;
import com.quaralia.ui.baseactivity.control.PageControl;
import com.quaralia.ui.baseactivity.control.SearchBarControl;
import com.quaralia.ui.widget.cardview.CardViewLayout;

/**
 * 承载EJS页面: 导航栏、进度条、下拉刷新和EJSWebView
 */
public class EJSFragment extends Fragment implements EJSView {
    private EJSBean bean;
    private View rootView;
    private PageControl pageControl;
    private SearchBarControl searchBar;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private CardViewLayout cardView;
    private EJSWebView webView;
    private EJSWebloaderControl webloaderControl;

    public static EJSFragment newInstance(EJSBean bean) {
        EJSFragment fragment = new EJSFragment();
        Bundle args = new Bundle();
        // Stored as Serializable in the arguments, so the bean comes back when the fragment is
        // recreated.
        args.putSerializable("bean", bean);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ejs_fragment, container, false);
        // Requires arguments set by newInstance; getArguments is null otherwise.
        setEJSBean((EJSBean) getArguments().getSerializable("bean"));
        // 没有bean时页面正在关闭, 不加载页面
        if (bean == null) {
            return rootView;
        }
        // The page control is built first, so the navigation bar exists before the loader can
        // report a title.
        initNavigator();
        searchBar = new SearchBarControl(rootView.findViewById(R.id.searchBar));
        progressBar = rootView.findViewById(R.id.progressBar);
        cardView = rootView.findViewById(R.id.cardView);
        webView = rootView.findViewById(R.id.webView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pullRefresh();
            }
        });
        // Created only after the WebView field is set, because its constructor reads that field
        // and installs the clients.
        webloaderControl = new EJSWebloaderControl(this);
        // Loading through the control rather than the WebView records the first URL in the
        // back-navigation history.
        webloaderControl.onLoadUrl(webView, bean.pageUrl);
        return rootView;
    }

    @Override
    public void setEJSBean(EJSBean bean) {
        this.bean = bean;
    }

    @Override
    public EJSBean getEJSBean() {
        return bean;
    }

    @Override
    public EJSWebView getEjsWebView() {
        return webView;
    }

    @Override
    public EJSWebloaderControl getWebloaderControl() {
        return webloaderControl;
    }

    @Override
    public PageControl getPageControl() {
        return pageControl;
    }

    @Override
    public SearchBarControl getSearchBar() {
        return searchBar;
    }

    @Override
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    public void pullRefresh() {
        // Reloads the current page; onPageFinished later turns off the refresh spinner.
        webView.reload();
    }

    @Override
    public void reserveStatusbar(boolean keepStatuBar) {
        // keepStatuBar true keeps a normal status bar, that is, it turns immersive mode off.
        pageControl.setStatusBarImmersive(!keepStatuBar);
    }

    @Override
    public void setSwipeRefreshColor(int RGB) {
        swipeRefresh.setColorSchemeColors(RGB);
    }

    @Override
    public void setSwipeRefreshEnable(boolean refreshable) {
        swipeRefresh.setEnabled(refreshable);
    }

    @Override
    public CardViewLayout getCardView() {
        return cardView;
    }

    @Override
    public void setSwipeRefreshing(boolean refreshing) {
        swipeRefresh.setRefreshing(refreshing);
    }

    @Override
    public void initNavigator() {
        // Binds PageControl to the hosting activity and this fragment's root view, whose layout
        // must contain the navigation bar views.
        pageControl = new PageControl(getActivity(), rootView);
    }
}

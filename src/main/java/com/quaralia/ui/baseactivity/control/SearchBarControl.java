/*
 * Thin holder for the search EditText, which callers reach through getView.
 */
package com.quaralia.ui.baseactivity.control;

import android.widget.EditText;

/**
 * 搜索栏(R.id.searchBar), 默认隐藏
 */
public class SearchBarControl {
    private final EditText searchBar;

    public SearchBarControl(EditText searchBar) {
        this.searchBar = searchBar;
    }

    public EditText getView() {
        return searchBar;
    }
}

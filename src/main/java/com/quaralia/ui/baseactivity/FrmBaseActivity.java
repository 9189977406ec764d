/*
 * Base activity that sets a shared layout and builds a PageControl over its root view, so
 * subclasses can use pageControl after super.onCreate. toast shows a short message, and onNbBack
 * just finishes the activity.
 */
package com.quaralia.ui.baseactivity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.quaralia.ejs.R;
import com.quaralia.ui.baseactivity.control.PageControl;

/**
 * 基础页面: 导航栏 + 内容区域(R.id.baseContent)
 */
public class FrmBaseActivity extends FragmentActivity {
    protected PageControl pageControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_base_activity);
        // The layout must already be set, because PageControl looks up the navigation bar inside
        // this root view.
        pageControl = new PageControl(this, findViewById(R.id.frmRoot));
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 导航栏返回
     */
    public void onNbBack() {
        finish();
    }
}

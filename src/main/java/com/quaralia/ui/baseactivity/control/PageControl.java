/*
 * Wraps a page's root view and navigation bar for an activity. The constructor finds the nbBar
 * view and builds an NbBar, whose back button calls the activity's onBackPressed.
 * setStatusBarImmersive switches a translucent status bar on the window together with the root
 * view's system-window fitting.
 */
package com.quaralia.ui.baseactivity.control;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quaralia.ejs.R;

/**
 * 页面控制: 根布局、导航栏(R.id.nbBar)和状态栏
 */
public class PageControl {
    private final Activity activity;
    private final View rootView;
    private final NbBar nbBar;

    public PageControl(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        // The root view must contain R.id.nbBar, with nbTitle and nbBack inside it, or the lookups
        // fail.
        this.nbBar = new NbBar(activity, rootView.findViewById(R.id.nbBar));
    }

    public NbBar getNbBar() {
        return nbBar;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * 沉浸式状态栏: 内容延伸到状态栏下
     */
    public void setStatusBarImmersive(boolean immersive) {
        if (immersive) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Fitting is off in immersive mode so content draws under the status bar, and on otherwise
        // so the content is padded below it.
        rootView.setFitsSystemWindows(!immersive);
    }

    /**
     * 导航栏: 返回按钮(交给页面的onBackPressed)和标题
     */
    public static class NbBar {
        private final View view;
        private final TextView title;

        NbBar(final Activity activity, View view) {
            this.view = view;
            this.title = view.findViewById(R.id.nbTitle);
            view.findViewById(R.id.nbBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back goes through onBackPressed, so the activity's own back handling and any
                    // fragments see it.
                    activity.onBackPressed();
                }
            });
        }

        public void hide() {
            view.setVisibility(View.GONE);
        }

        public void setTitle(String text) {
            title.setText(text);
        }

        public View getView() {
            return view;
        }
    }
}

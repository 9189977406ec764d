/*
 * Activity that shows one web page, described by an EJSBean, inside an EJSFragment. onCreate must
 * resolve the bean before it adds the fragment, because the fragment is built from the bean. The
 * bean is kept across recreation under the key "bean", the same key go() puts in the intent. While
 * the activity is alive it passes connectivity changes, back presses, permission results and
 * activity results to the fragment's EJSWebloaderControl. finish() stops and destroys that control
 * before closing.
 */
package com.quaralia.ejs.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.quaralia.core.receiver.FrmBroadcastReceiver;
import com.quaralia.core.util.network.NetworkUtil;
import com.quaralia.ejs.R;
import com.quaralia.ejs.stream.EJSWebloaderControl;
import com.quaralia.ejs.bean.EJSBean;
import com.quaralia.ejs.epth5.bean.Epth5UriBean;
import com.quaralia.ejs.screenshot.capture.ScreenCapture;
import com.quaralia.ui.baseactivity.FrmBaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class EJSWebLoader extends FrmBaseActivity implements FrmBroadcastReceiver.OnReceiveListener {
    /**
     * Set in addFragment; the back, permission and activity-result handlers assume it has been
     * set.
     */
    public EJSFragment fragment;
    public EJSBean bean;

    /**
     * Stays null until registerNetChangeReceiver runs; onDestroy unregisters it only if it was
     * created.
     */
    public FrmBroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle onSaveInstance) {
        super.onCreate(onSaveInstance);
        pageControl.getNbBar().hide();
        initEJSBean(onSaveInstance);
        // When openStyle is 1 the page opens with the bottom slide animation and a non-immersive
        // status bar; forceFinish uses the same animation pair when closing.
        if (bean != null && bean.openStyle == 1) {
            overridePendingTransition(R.anim.frm_epth5_slide_in_from_bottom, R.anim.frm_epth5_slide_out_to_bottom);
            pageControl.setStatusBarImmersive(false);
        }
        addFragment(R.id.baseContent);
        registerNetChangeReceiver();
    }

    public void initEJSBean(Bundle onSaveInstance) {
        // Saved state takes priority over the intent, so a recreated activity keeps the bean
        // written by onSaveInstanceState instead of re-reading the launch extra.
        if (onSaveInstance != null && onSaveInstance.containsKey("bean")) {
            bean = (EJSBean) onSaveInstance.getSerializable("bean");
        } else if (getIntent().hasExtra("bean")) {
            bean = (EJSBean) getIntent().getSerializableExtra("bean");
        }
        // If neither source holds a bean, a data-error toast is shown and the activity finishes.
        if (bean == null) {
            toast(getString(R.string.status_data_error));
            finish();
        }
    }

    public void addFragment(int sub) {
        fragment = EJSFragment.newInstance(bean);
        getSupportFragmentManager().beginTransaction().add(sub, fragment).commit();
    }

    public void registerNetChangeReceiver() {
        // The null check means repeated calls register only one receiver.
        if (broadcastReceiver == null) {
            broadcastReceiver = new FrmBroadcastReceiver(this);
            IntentFilter netWorkFilter = new IntentFilter();
            netWorkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(broadcastReceiver, netWorkFilter);
        }
    }

    @Override
    public void finish() {
        // The control is stopped and destroyed before the activity closes, so the page stops
        // loading; forceFinish skips this step.
        EJSWebloaderControl control = fragment != null ? fragment.getWebloaderControl() : null;
        if (control != null) {
            control.stopLoading();
            control.destroy();
        }
        forceFinish();
    }

    public void forceFinish() {
        super.finish();

        //如果使用了epth5，则使用slide动画
        boolean useEpth5 = bean != null && Epth5UriBean.parse(bean.pageUrl) != null;
        // Any one of three conditions selects the slide exit animation: a pageUrl that
        // Epth5UriBean can parse, a page that has already loaded, or openStyle 1. Because the
        // checks are OR-ed, openStyle 0 with pageLoaded true still slides.
        useEpth5 |= bean != null && fragment != null && fragment.getWebloaderControl() != null && fragment.getWebloaderControl().pageLoaded;
        useEpth5 |= bean != null && bean.openStyle == 1;
        // overridePendingTransition affects the exit animation here because it directly follows
        // super.finish().
        if (useEpth5) {
            overridePendingTransition(R.anim.frm_epth5_slide_in_from_bottom, R.anim.frm_epth5_slide_out_to_bottom);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        if (pageControl != null) {
            pageControl = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The bean is written before super runs, so the saved Bundle holds it under the key that
        // initEJSBean and onRestoreInstanceState read.
        if (bean != null) {
            outState.putSerializable("bean", bean);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("bean")) {
            bean = (EJSBean) savedInstanceState.getSerializable("bean");
        }
    }

    @Override
    public void onBackPressed() {
        // A page that has registered an OnClickBack handler receives the back press; otherwise
        // setBackEnabled(false) is called. super.onBackPressed is never called, so this method
        // does not close the activity while a control exists; onNbBack runs only when there is no
        // control.
        EJSWebloaderControl control = fragment.getWebloaderControl();
        if (control != null) {
            if (control.eventBridge.hasHandler("OnClickBack")) {
                control.eventBridge.invokeBackHandler();
            } else {
                control.setBackEnabled(false);
            }
        } else {
            super.onNbBack();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Only connectivity broadcasts are handled, and only when the page has registered an
        // OnNetChanged handler; the event carries the current network type under netWorkType.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (fragment == null) {
                return;
            }
            EJSWebloaderControl control = fragment.getWebloaderControl();
            if (control != null && control.eventBridge.hasHandler("OnNetChanged")) {
                Map<String, Object> data = new HashMap<>();
                data.put("netWorkType", NetworkUtil.getNetworkType(context));
                control.eventBridge.fireEvent("OnNetChanged", data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results reach the control after the platform has handled them.
        fragment.getWebloaderControl().onPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Only the low 16 bits of the request code are passed on; for example, 0x10005 becomes 5.
        fragment.getWebloaderControl().onActivityResult(requestCode & 0xffff, resultCode, data);
        //截屏
        if (resultCode == RESULT_OK && requestCode == 22 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The raw, unmasked request code is compared here, and ScreenCapture gets the result
            // only when it is OK on Lollipop or later.
            ScreenCapture.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    // 简单的跳转
    public static void go(Context context, EJSBean eBean) {
        // The bean is sent as a serializable extra under "bean", the key that initEJSBean reads.
        Intent intent = new Intent(context, EJSWebLoader.class);
        intent.putExtra("bean", eBean);
        context.startActivity(intent);
    }

    /**
     * 允许原生快捷访问页面
     *
     * @param context
     * @param url     epth5://xxxxxxx
     */
    public static void go(Context context, String url) {
        // The URL is wrapped in a new EJSBean and launched through the bean overload.
        EJSBean bean = new EJSBean(url);
        go(context, bean);
    }
}

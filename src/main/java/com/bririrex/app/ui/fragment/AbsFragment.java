/*
 * Base fragment that binds to its hosting activity once, and caches the input method manager and,
 * for an AbsActionbarActivity host, its support action bar. onCreateView fetches the connection
 * manager and its net manager from the SdkManager singleton and returns null, so subclasses call
 * super first and then build their own view. On resume it writes the title into the action bar as
 * a centered custom TextView, may refresh the net manager, and asks the host to rebuild its menu;
 * pause rebuilds the menu again. Weak tools go into a lazily created manager that onDestroy tears
 * down.
 */
package com.bririrex.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.connect.net.NetManager;
import com.bririrex.app.sdk.bz.devicemanager.ConnectionManager;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.util.weak.WeakTool;
import com.bririrex.app.ui.util.weak.WeakToolHost;
import com.bririrex.app.ui.util.weak.WeakToolManager;

public abstract class AbsFragment extends Fragment implements WeakToolHost{
    /**
     * Replaced by the concrete subclass's simple name on each attachActivity call, so log lines
     * name the subclass.
     */
    private String tag = "AbsFragment";
    public String title = "";
    public int position = -1;
    /**
     * Set once by attachActivity and never replaced; until then getContext falls back to the
     * application context.
     */
    protected Activity activity;
    //定义控件
    protected ActionBar actionBar;
    protected InputMethodManager inputMethodManager;
    private boolean showTitle = true;

    //核心业务相关
    protected ConnectionManager sdkManager;
    /**
     * Net manager of sdkManager; both stay null until onCreateView, which is why onResume checks
     * sdkHelper before refreshing.
     */
    protected NetManager sdkHelper;
    //引用类管理
    private WeakToolManager weakToolManager;

    /**
     * When true and sdkHelper is set, onResume calls sdkHelper.refresh().
     */
    protected abstract boolean shouldRefreshOnResume();

    /**
     * Returning null, or showTitle being false, makes updateActionBar hide the title.
     */
    public abstract String getActionBarTitle();


    /**
     * Does nothing unless the host is an AbsActionbarActivity.
     */
    public void goBack(){
        if(activity instanceof AbsActionbarActivity) {
            ((AbsActionbarActivity)activity).backAction();
        }
    }

    /**
     * Resolves through getContext, so it works even before an activity is attached.
     */
    public String getStringById(int idRes){
        return getContext().getString(idRes);
    }

    public boolean isBackIntercepted(){
        return false;
    }

    /**
     * Called from both onAttach and onCreateView; the first non-null activity wins, and later
     * calls only update tag.
     */
    private void attachActivity(Activity activity) {
        tag = getClass().getSimpleName();
        if(this.activity!=null || activity==null) {
            return;
        }
        this.activity = activity;
        initState();
        inputMethodManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // actionBar stays null for other hosts, which makes updateActionBar a no-op.
        if(this.activity instanceof AbsActionbarActivity) {
            this.actionBar = ((AbsActionbarActivity)this.activity).getSupportActionBar();
        }
    }
    private void initState(){
    }

    @Override
    public void onDestroy() {
        initState();
        VLog.d(tag, "onDestroy()");
        // The manager exists only if addWeakTool was called at least once.
        if(weakToolManager!=null) {
            weakToolManager.destroy(true);
        }
        super.onDestroy();
    }

    public final Resources getAppResources() {
        return getContext().getResources();
    }

    @Override
    public final Context getContext(){
        return activity == null ? VApplication.getApplication().getContext() : activity;
    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, Bundle savedInstanceState) {
        // Covers the case where onAttach did not set the activity; the guard in attachActivity
        // keeps the first one.
        attachActivity(getActivity());
        sdkManager = SdkManager.getInstance().connectionManager;
        sdkHelper = sdkManager.netManager;
        // Lets the host's options-menu callbacks reach this fragment.
        setHasOptionsMenu(true);
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachActivity(activity);
    }

    @Override
    public void onResume() {
        initState();
        VLog.d(tag, "onResume()");
        // Title is applied before super.onResume and before the optional net refresh.
        updateActionBar();
        super.onResume();
        if (shouldRefreshOnResume() && sdkHelper!=null) {
            sdkHelper.refresh();
        }
        refreshActionBarMenu();
    }

    @Override
    public void onStop() {
        initState();
        VLog.d(tag, "onStop()");
        super.onStop();
    }
    @Override
    public void onPause() {
        super.onPause();
        refreshActionBarMenu();
    }
    private void updateActionBar() {
        if (actionBar == null) {
            return;
        }
        // getActionBarTitle is called up to three times here, so subclasses should return the same
        // value each time.
        if (getActionBarTitle()!=null && showTitle) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getActionBarTitle());
            // Replaces the default title with a centered custom TextView, and ends by turning the
            // default title off again.
            setupActionBarTitle(actionBar, getActionBarTitle());
        } else {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    public void refreshActionBarMenu(){
        if(activity instanceof AbsActionbarActivity) {
            ((AbsActionbarActivity) activity).updateActionBarMenu();
        }
    }
    public void setupActionBarTitle(ActionBar actionBar, String title) {
        // 显示自定义视图和标题
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        // Safe to use activity here because actionBar, checked by the caller, is set only after
        // activity.
        TextView textView = new TextView(activity);
        textView.setText(title);// 设置标题文本
        textView.setTextColor(getResources().getColor(R.color.white_full));// 字体颜色
        // getDimensionPixelSize already converts to pixels, hence the PX unit.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_size_20));// 字体大小
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));// 占满父容器
        textView.setGravity(Gravity.CENTER);// 居中
        // gravity 在这里是指自定义的View在它的父容器中的位置
        actionBar.setCustomView(textView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        actionBar.setDisplayShowTitleEnabled(false);// 不显示默认标题
    }

    public void onEvent(Object event) {

    }
    public void onMessage(Object msg){}

    /**
     * 让runnable内容在UI线程中执行
     * @param runnable 需要执行的内容
     */
    public void postToUiThread(Runnable runnable) {
        if (runnable != null) {
            // Null runnables are dropped; others go onto the app-wide handler without delay.
            VApplication.getApplication().globalUiHanlder.post(runnable);
        }
    }

    /**
     * Acts on animation start, not end: pops one back stack entry if there is one, then empties
     * and hides the container; any exception is logged and swallowed.
     */
    public static class FragmentCloseExitListener implements Animation.AnimationListener {
        ViewGroup container;
        FragmentManager fragmentManager;
        public FragmentCloseExitListener(FragmentManager fragmentManager,ViewGroup container) {
            this.container=container;
            this.fragmentManager=fragmentManager;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            try {
                if (fragmentManager.getBackStackEntryCount()>0){
                    fragmentManager.popBackStack();
                }
                container.removeAllViews();
                container.setVisibility(View.GONE);
            } catch (Exception e) {
                VLog.e("FragmentCloseExitAnimListener", e);
            }
        }
        @Override public void onAnimationRepeat(Animation animation) { }
        @Override public void onAnimationEnd(Animation animation) { }
    }

    @Override
    public void addWeakTool(WeakTool tool) {
        // Created lazily on the first tool.
        if(weakToolManager==null) {
            weakToolManager = new WeakToolManager();
        }
        weakToolManager.addWeakTool(tool);
    }

    @Override
    public void removeWeakTool(WeakTool tool) {
        // No-op when no tool was ever added.
        if(weakToolManager!=null) {
            weakToolManager.removeWeakTool(tool);
        }
    }
}

/*
 * Base screen that hosts one fragment in a shared container under an app toolbar. It exposes the
 * toolbar, its view group, its container, a right-hand image and an edit label. onCreate inflates
 * the layout, binds views, injects dependencies, then sets up the action bar and a toolbar helper
 * from the SHOW_BACK extra. Subclasses can opt in to closing the soft keyboard when a press lands
 * outside the focused text field. A layout listener tracks whether the keyboard seems open, and
 * dispatchTouchEvent checks each press against the field's bounds.
 */
package com.melvira.hdcardvr.viewpresenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvira.hdcardvr.ApplicationComponentContext;
import com.melvira.hdcardvr.R;
import com.melvira.support.view.toolbar.ToolbarContainerProvider;
import com.melvira.support.view.toolbar.ToolbarProvider;
import com.melvira.support.view.toolbar.ToolbarViewGroupActivityHelper;
import com.melvira.support.view.toolbar.ToolbarViewGroupProvider;

// Toolbar add to R.layout.activity_container

public abstract class ContainerActivity extends AppCompatActivity implements ToolbarProvider,
        ToolbarViewGroupProvider, ToolbarContainerProvider,ChangeActivityExecutor,ShowDialogExecutor{

    /**
     * Boolean Intent extra: when true, the up arrow shows and the toolbar helper is built in back
     * mode. A missing extra counts as false.
     */
    public static final String KEY_SHOW_BACK = "SHOW_BACK";

    @BindView(R.id.toolbar_container)
    AppBarLayout mToolbarContainer;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.toolbar_view_group)
    FrameLayout mToolbarViewGroup;

    @BindView(R.id.container_right_img)
    ImageView mRightImg;

    @BindView(R.id.edit_tv)
    TextView mEditTv;

    private ToolbarViewGroupActivityHelper mToolbarViewGroupActivityHelper;
    /**
     * Written only by the layout listener, so it stays false until
     * enableHideInputMethodWhenTouchOther finds the root view.
     */
    private boolean mInputMethodShown = false;
    private boolean mHideInputMethodWhenTouchOther = false;
    /**
     * When false, a press that closes the keyboard is consumed; when true, it also reaches the
     * touched view.
     */
    private boolean mHideInputMethodWhenTouchOtherImmediately = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before binding, since bind looks up the toolbar views in this
        // layout.
        setContentView(R.layout.activity_container);
        ButterKnife.bind(this);
        ((ApplicationComponentContext) getApplication()).getComponent().inject(this);

        setSupportActionBar(mToolbar);

        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setDisplayShowHomeEnabled(false);
            supportActionBar.setHomeButtonEnabled(false);
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            // Sets the back icon in advance; it only appears once display-home-as-up is turned on
            // below.
            supportActionBar.setHomeAsUpIndicator(R.drawable.toolbar_back_white);
        }

        if (supportActionBar != null) {
            // getExtras() is null for an Intent without extras, hence the check before reading the
            // flag.
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(KEY_SHOW_BACK, false)) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                mToolbarViewGroupActivityHelper = new ToolbarViewGroupActivityHelper(getSupportActionBar(),
                        getSupportFragmentManager(), R.id.fragment_container,true);
                mToolbarViewGroupActivityHelper.onActivityCreate();
            } else {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
                mToolbarViewGroupActivityHelper = new ToolbarViewGroupActivityHelper(getSupportActionBar(),
                        getSupportFragmentManager(), R.id.fragment_container,false);
                mToolbarViewGroupActivityHelper.onActivityCreate();
            }
        }
    }

    @Override
    protected void onDestroy() {
        mToolbarViewGroupActivityHelper.onActivityDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public ViewGroup getToolbarViewGroup() {
        return mToolbarViewGroup;
    }

    public ImageView getRightImg() {
        return mRightImg;
    }

    public TextView getEditTv() {
        return mEditTv;
    }

    /**
     * Adds only into an empty container. After recreation the manager restores the earlier
     * fragment, and adding again would stack a duplicate. A null fragment is ignored.
     */
    protected void addFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment legacyExistFragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (legacyExistFragment == null && fragment != null) {
            transaction.add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public ViewGroup getToolbarContainer() {
        return mToolbarContainer;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial press is checked, so the move and release events that follow never
        // trigger hiding.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mHideInputMethodWhenTouchOther && shouldHideInputMethod(getCurrentFocus(), ev)) {
                // getCurrentFocus() is non-null here, because shouldHideInputMethod returns false
                // for a null focus.
                HideInputMethod(getCurrentFocus().getWindowToken());
                // Returning true consumes the press, so the first tap outside only closes the
                // keyboard.
                if (!mHideInputMethodWhenTouchOtherImmediately)
                    return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    protected void enableHideInputMethodWhenTouchOther() {
        enableHideInputMethodWhenTouchOther(false);
    }

    protected void enableHideInputMethodWhenTouchOther(boolean immediately) {
        mHideInputMethodWhenTouchOtherImmediately = immediately;
        mHideInputMethodWhenTouchOther = true;

        // With no activity_root view, no listener is added and mInputMethodShown stays false, so
        // hiding never triggers.
        final View activityRootView = findViewById(R.id.activity_root);
        if (activityRootView != null) {
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Height taken away from the activity root, e.g. 1920 - 1100 = 820, which is
                    // above 100 and counts as the keyboard being shown.
                    int heightDiff = activityRootView.getRootView().getHeight()
                            - activityRootView.getHeight();

                    if (heightDiff > 100) {
                        mInputMethodShown = true;
                    } else {
                        mInputMethodShown = false;
                    }
                }
            });
        }
    }

    /**
     * True only when an EditText has focus, the keyboard seems shown, and the press falls outside
     * the field's window bounds. Example: a field at (40, 200) sized 300x60 spans x 40..340 and y
     * 200..260. A press at (100, 230) keeps the keyboard; (100, 300) hides it. The bounds are
     * strict, so a press exactly on an edge counts as outside.
     */
    private boolean shouldHideInputMethod(View currentFocus, MotionEvent ev) {
        if (currentFocus == null || !(currentFocus instanceof EditText)) {
            return false;
        }
        if (!mInputMethodShown)
            return false;

        int[] location = {0, 0};
        currentFocus.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        int bottom = top + currentFocus.getHeight();
        int right = left + currentFocus.getWidth();

        if (ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
            return false;
        } else {
            return true;
        }
    }

    private void HideInputMethod(IBinder windowToken) {
        if (windowToken != null) {
            InputMethodManager method = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS does not hide a keyboard that was shown with SHOW_FORCED.
            method.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void changeActivity(Class<? extends ContainerActivity> clazz, Intent extras) {
        // Reuses the caller's Intent, so it must not be null; setting the class makes it explicit
        // and keeps its extras.
        extras.setClass(getApplicationContext(), clazz);
        startActivity(extras);
    }

    @Override
    public void showDialog(DialogFragment dialog) {
        dialog.show(getSupportFragmentManager(), null);
    }
}

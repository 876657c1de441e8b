/*
 * Connects the fragment's view pager, tab bar container and tab bar fields to the views found
 * under the given source, and returns an unbinder that later clears the same three fields.
 */
package com.melvira.hdcardvr.viewpresenter;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;
import com.melvira.support.view.tabbar.TabBar;

public class MstarCameraFragment$$ViewBinder<T extends MstarCameraFragment> implements ViewBinder<T> {
  /**
   * Each lookup uses findRequiredView, so a layout that lacks any of the three ids fails here
   * instead of leaving a field null; castView then checks the found view against the field's
   * declared type, and the quoted field name labels any error.
   */
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.fragment_view_pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.fragment_view_pager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.tabbar_container, "field 'mTabbarContainer'");
    target.mTabbarContainer = finder.castView(view, R.id.tabbar_container, "field 'mTabbarContainer'");
    view = finder.findRequiredView(source, R.id.tabbar, "field 'mTabBar'");
    target.mTabBar = finder.castView(view, R.id.tabbar, "field 'mTabBar'");
    return unbinder;
  }

  /**
   * Protected factory, so a subclass binder can return its own InnerUnbinder that clears extra
   * fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends MstarCameraFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Unbinding works once: target is nulled after the first call, so a second call throws
      // instead of touching the fragment again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mViewPager = null;
      target.mTabbarContainer = null;
      target.mTabBar = null;
    }
  }
}

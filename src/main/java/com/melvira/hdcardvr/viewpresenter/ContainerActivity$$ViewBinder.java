/*
 * Connects ContainerActivity's toolbar-related fields to views in a layout source, and clears them
 * again on unbind. bind looks up five view ids, casts each view to its field's type, stores it,
 * and returns an unbinder for the same activity. The description strings name the field, so a
 * failed lookup points at it. Only one unbind is allowed per bind.
 */
package com.melvira.hdcardvr.viewpresenter;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class ContainerActivity$$ViewBinder<T extends ContainerActivity> implements ViewBinder<T> {
  @Override 
  public Unbinder bind(final Finder finder, final T target, Object source) {
    Unbinder unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails rather than returning null, so a layout missing any of these ids
    // stops binding here.
    view = finder.findRequiredView(source, R.id.toolbar_container, "field 'mToolbarContainer'");
    target.mToolbarContainer = finder.castView(view, R.id.toolbar_container, "field 'mToolbarContainer'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.toolbar_view_group, "field 'mToolbarViewGroup'");
    target.mToolbarViewGroup = finder.castView(view, R.id.toolbar_view_group, "field 'mToolbarViewGroup'");
    view = finder.findRequiredView(source, R.id.container_right_img, "field 'mRightImg'");
    target.mRightImg = finder.castView(view, R.id.container_right_img, "field 'mRightImg'");
    view = finder.findRequiredView(source, R.id.edit_tv, "field 'mEditTv'");
    target.mEditTv = finder.castView(view, R.id.edit_tv, "field 'mEditTv'");
    return unbinder;
  }

  /**
   * Protected, so a subclass binder can supply an unbinder that clears extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends ContainerActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // The target is nulled after the first unbind, so a second call throws instead of clearing
      // the fields twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mToolbarContainer = null;
      target.mToolbar = null;
      target.mToolbarViewGroup = null;
      target.mRightImg = null;
      target.mEditTv = null;
    }
  }
}

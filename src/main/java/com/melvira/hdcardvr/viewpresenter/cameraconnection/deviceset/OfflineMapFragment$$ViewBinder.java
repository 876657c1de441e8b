/*
 * Binds the offline map fragment's expandable list with Butter Knife. The list is looked up in the
 * inflated view and stored in the fragment's mListView field. The returned unbinder later nulls
 * that field, and it can be used only once.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.view.View;
import android.widget.ExpandableListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class OfflineMapFragment$$ViewBinder<T extends OfflineMapFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    OfflineMapFragment$$ViewBinder.InnerUnbinder<T> viewBinding = createUnbinder(target);
    View view;
    // findRequiredView throws if the source view has no expandable_list child, so a layout without
    // the list fails here instead of with a later null dereference.
    view = finder.findRequiredView(source, R.id.expandable_list, "field 'mListView'");
    target.mListView = finder.<ExpandableListView>castView(view, R.id.expandable_list, "field 'mListView'");
    return viewBinding;
  }

  protected OfflineMapFragment$$ViewBinder.InnerUnbinder<T> createUnbinder(T target) {
    return new OfflineMapFragment$$ViewBinder.InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends OfflineMapFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // The target is cleared after the first unbind, so a second call lands here and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mListView = null;
    }
  }
}

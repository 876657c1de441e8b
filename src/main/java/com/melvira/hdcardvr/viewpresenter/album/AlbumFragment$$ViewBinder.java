/*
 * Looks up the album fragment's page layout, sticky-header list and empty-list text view under the
 * source by id, assigns them to its fields and returns an unbinder that clears those fields once.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AlbumFragment$$ViewBinder<T extends AlbumFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    // findRequiredView fails at bind time when the layout lacks an id, and castView checks the
    // view against the field type; the quoted field name appears in that error.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.local_page, "field 'mLocalPage'");
    target.mLocalPage = finder.castView(view, R.id.local_page, "field 'mLocalPage'");
    view = finder.findRequiredView(source, R.id.local_list, "field 'mLocalListView'");
    target.mLocalListView = finder.castView(view, R.id.local_list, "field 'mLocalListView'");
    view = finder.findRequiredView(source, R.id.local_list_empty_view, "field 'mLocalListEmptyView'");
    target.mLocalListEmptyView = finder.castView(view, R.id.local_list_empty_view, "field 'mLocalListEmptyView'");
    return unbinder;
  }

  /**
   * Protected factory, so a subclass binder can return an unbinder that clears more fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends AlbumFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind throws, because target is nulled after the first call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Drops the view references so the fragment no longer holds the old view tree after unbinding.
     */
    protected void unbind(T target) {
      target.mLocalPage = null;
      target.mLocalListView = null;
      target.mLocalListEmptyView = null;
    }
  }
}

/*
 * Binds the user protocol fragment's title and content TextViews with Butter Knife. Each view is
 * looked up by id in the inflated view and stored in the matching field. The returned unbinder
 * nulls both fields and can be used only once.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class UserProtocolFragment$$ViewBinder<T extends UserProtocolFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    UserProtocolFragment$$ViewBinder.InnerUnbinder<T> viewBinding = createUnbinder(target);
    View view;
    // findRequiredView throws if the id is missing, so the layout given to ButterKnife.bind must
    // contain both title_text and content_text.
    view = finder.findRequiredView(source, R.id.title_text, "field 'mTitleText'");
    target.mTitleText = finder.<TextView>castView(view, R.id.title_text, "field 'mTitleText'");
    view = finder.findRequiredView(source, R.id.content_text, "field 'mContentText'");
    target.mContentText = finder.<TextView>castView(view, R.id.content_text, "field 'mContentText'");
    return viewBinding;
  }

  protected UserProtocolFragment$$ViewBinder.InnerUnbinder<T> createUnbinder(T target) {
    return new UserProtocolFragment$$ViewBinder.InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends UserProtocolFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // The target is nulled after the first unbind, so a second call throws here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      // Both references are cleared so that the fragment does not keep views from a destroyed
      // layout.
      target.mTitleText = null;
      target.mContentText = null;
    }
  }
}

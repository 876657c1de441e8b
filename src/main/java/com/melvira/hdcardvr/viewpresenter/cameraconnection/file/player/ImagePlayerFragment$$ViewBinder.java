/*
 * Binds the image fragment's pager field to the view with id pager inside the given source, and
 * returns an unbinder that later sets that field back to null. Each unbinder works once: a second
 * unbind call throws instead of clearing again.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.common.lazyviewpager.LazyViewPager;

public class ImagePlayerFragment$$ViewBinder<T extends com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.ImagePlayerFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    ImagePlayerFragment$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails when the layout has no pager view, and the description string names
    // the field in that failure message.
    view = finder.findRequiredView(source, R.id.pager, "field 'mViewPager'");
    target.mViewPager = (LazyViewPager) finder.castView(view, R.id.pager, "field 'mViewPager'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.ImagePlayerFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Clearing target after the first call is what lets a repeated unbind be detected here and
      // rejected.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Subclasses can override this hook to clear more fields, while the final unbind() keeps the
     * once-only check around it.
     */
    protected void unbind(T target) {
      target.mViewPager = null;
    }
  }
}

/*
 * Fills the five TextView fields of a LocalFilesAdapter.HeaderViewModel (day, month, year, video
 * count, image count) by finding each required view in source by id and casting it. No listeners
 * are set. The returned InnerUnbinder clears those fields on its first unbind, and a second call
 * throws IllegalStateException.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class LocalFilesAdapter$HeaderViewModel$$ViewBinder<T extends LocalFilesAdapter.HeaderViewModel> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.day, "field 'mDay'");
    target.mDay = finder.castView(view, R.id.day, "field 'mDay'");
    view = finder.findRequiredView(source, R.id.month, "field 'mMonth'");
    target.mMonth = finder.castView(view, R.id.month, "field 'mMonth'");
    view = finder.findRequiredView(source, R.id.year, "field 'mYear'");
    target.mYear = finder.castView(view, R.id.year, "field 'mYear'");
    view = finder.findRequiredView(source, R.id.video_count, "field 'mVideoCount'");
    target.mVideoCount = finder.castView(view, R.id.video_count, "field 'mVideoCount'");
    view = finder.findRequiredView(source, R.id.image_count, "field 'mImageCount'");
    target.mImageCount = finder.castView(view, R.id.image_count, "field 'mImageCount'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * With no listeners to detach, this unbinder needs only the target; nulling it after the first
   * unbind is what makes a repeat call fail.
   */
  protected static class InnerUnbinder<T extends LocalFilesAdapter.HeaderViewModel> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A null target means unbind already ran once, so a second call is rejected rather than
      // silently ignored.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mDay = null;
      target.mMonth = null;
      target.mYear = null;
      target.mVideoCount = null;
      target.mImageCount = null;
    }
  }
}

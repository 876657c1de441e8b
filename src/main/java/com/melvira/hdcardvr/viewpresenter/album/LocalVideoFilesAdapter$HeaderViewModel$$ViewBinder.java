/*
 * Binds the seven header views of a HeaderViewModel: day, month and year texts, the video and
 * image count texts, and their two icons. Each required id is looked up in the inflated header and
 * cast into the matching field. No listeners are attached, so the InnerUnbinder holds only the
 * target, and its unbind just nulls the fields; a second unbind throws IllegalStateException.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class LocalVideoFilesAdapter$HeaderViewModel$$ViewBinder<T extends LocalVideoFilesAdapter.HeaderViewModel> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Each lookup fails at bind time if the header layout lacks the id; the string names the field
    // in that error.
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
    view = finder.findRequiredView(source, R.id.video_num_image, "field 'mVideoNum'");
    target.mVideoNum = finder.castView(view, R.id.video_num_image, "field 'mVideoNum'");
    view = finder.findRequiredView(source, R.id.image_num_image, "field 'mImageNum'");
    target.mImageNum = finder.castView(view, R.id.image_num_image, "field 'mImageNum'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  /**
   * target is set to null after the first unbind, which marks the bindings as already cleared.
   */
  protected static class InnerUnbinder<T extends LocalVideoFilesAdapter.HeaderViewModel> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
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
      target.mVideoNum = null;
      target.mImageNum = null;
    }
  }
}

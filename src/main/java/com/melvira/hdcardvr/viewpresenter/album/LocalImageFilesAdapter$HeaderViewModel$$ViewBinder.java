/*
 * Binds the seven date and count views of a header layout to a HeaderViewModel's fields through
 * Butter Knife's Finder, which looks each id up in the source and casts it to the field's type. No
 * listeners are attached, so the returned InnerUnbinder keeps only the target, and unbinding just
 * nulls those fields.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class LocalImageFilesAdapter$HeaderViewModel$$ViewBinder<T extends LocalImageFilesAdapter.HeaderViewModel> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);

    // findRequiredView fails for an id absent from the layout, and the quoted field name goes into
    // that error message.
    target.mDay = (TextView) finder.castView(finder.findRequiredView(source, R.id.day, "field 'mDay'"), R.id.day, "field 'mDay'");
    target.mMonth = (TextView) finder.castView(finder.findRequiredView(source, R.id.month, "field 'mMonth'"), R.id.month, "field 'mMonth'");
    target.mYear = (TextView) finder.castView(finder.findRequiredView(source, R.id.year, "field 'mYear'"), R.id.year, "field 'mYear'");
    target.mVideoCount = (TextView) finder.castView(finder.findRequiredView(source, R.id.video_count, "field 'mVideoCount'"), R.id.video_count, "field 'mVideoCount'");
    target.mImageCount = (TextView) finder.castView(finder.findRequiredView(source, R.id.image_count, "field 'mImageCount'"), R.id.image_count, "field 'mImageCount'");
    target.mVideoNum = (ImageView) finder.castView(finder.findRequiredView(source, R.id.video_num_image, "field 'mVideoNum'"), R.id.video_num_image, "field 'mVideoNum'");
    target.mImageNum = (ImageView) finder.castView(finder.findRequiredView(source, R.id.image_num_image, "field 'mImageNum'"), R.id.image_num_image, "field 'mImageNum'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends LocalImageFilesAdapter.HeaderViewModel> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      T target = this.target;
      // Guards against a second unbind: target is nulled after the first call, so a repeat throws
      // rather than clearing the fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      this.target = null;
    }

    /**
     * Kept protected and separate from the final unbind() so a subclass made through
     * createUnbinder can extend the cleanup while the once-only check stays fixed.
     */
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

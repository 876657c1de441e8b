/*
 * Binds the seven view fields of a LocalAlbumFragment. bind looks up each id in the source, casts
 * the view to the field's type and stores it on the target, then returns an InnerUnbinder that
 * clears the same fields. The unbinder holds the target only until its first unbind.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

// Generated code from Butter Knife. Do not modify!
public class LocalAlbumFragment$$ViewBinder<T extends com.melvira.hdcardvr.viewpresenter.album.LocalAlbumFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup but returned only at the end, after all seven
    // fields are set.
    InnerUnbinder<T> inner = createUnbinder(target);
    View view;
    // The quoted field name is only a description, used in the message if the lookup or the cast
    // fails.
    view = finder.findRequiredView(source, R.id.video_tab_layout, "field 'mTabLayout'");
    target.mTabLayout = (TabLayout) finder.castView(view, R.id.video_tab_layout, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.video_list, "field 'mVideoRv'");
    target.mVideoRv = (StickyListHeadersListView) finder.castView(view, R.id.video_list, "field 'mVideoRv'");
    view = finder.findRequiredView(source, R.id.image_list, "field 'mImageRv'");
    target.mImageRv = (StickyListHeadersListView) finder.castView(view, R.id.image_list, "field 'mImageRv'");
    view = finder.findRequiredView(source, R.id.video_file_layout, "field 'mVideoLayout'");
    target.mVideoLayout = (LinearLayout) finder.castView(view, R.id.video_file_layout, "field 'mVideoLayout'");
    view = finder.findRequiredView(source, R.id.image_file_layout, "field 'mImageLayout'");
    target.mImageLayout = (LinearLayout) finder.castView(view, R.id.image_file_layout, "field 'mImageLayout'");
    view = finder.findRequiredView(source, R.id.file_function_layout, "field 'mDeleteLayout'");
    target.mDeleteLayout = (LinearLayout) finder.castView(view, R.id.file_function_layout, "field 'mDeleteLayout'");
    view = finder.findRequiredView(source, R.id.delete_btn, "field 'mDeleteImage'");
    target.mDeleteImage = (ImageView) finder.castView(view, R.id.delete_btn, "field 'mDeleteImage'");
    return inner;
  }

  /**
   * Protected, so a subclass binder can return its own InnerUnbinder subtype.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends com.melvira.hdcardvr.viewpresenter.album.LocalAlbumFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      T target = this.target;
      // Unbinding works once only: target is nulled after the first call, so a second call reaches
      // this line and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      this.target = null;
    }

    /**
     * Nulls exactly the fields that bind assigned, which releases the fragment's references to its
     * views.
     */
    protected void unbind(T target) {
      target.mTabLayout = null;
      target.mVideoRv = null;
      target.mImageRv = null;
      target.mVideoLayout = null;
      target.mImageLayout = null;
      target.mDeleteLayout = null;
      target.mDeleteImage = null;
    }
  }
}

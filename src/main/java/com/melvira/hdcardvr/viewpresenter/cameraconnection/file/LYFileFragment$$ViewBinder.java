/*
 * Connects the file fragment's view fields to the views in its inflated layout and clears them
 * again. bind looks up each required id in the source through the Finder, casts the view to the
 * field's type and stores it on the target, then returns an InnerUnbinder that holds the target.
 * Calling unbind on that object nulls the same thirteen fields and drops the target, so a second
 * call throws.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

/**
 * Binds LYFileFragment or a subclass; the fields it assigns are package-private in the fragment,
 * which lets this class in the same package write them.
 */
public class LYFileFragment$$ViewBinder<T extends LYFileFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.normal_rv, "field 'mNormalRv'");
    target.mNormalRv = finder.castView(view, R.id.normal_rv, "field 'mNormalRv'");
    view = finder.findRequiredView(source, R.id.event_rv, "field 'mEventRv'");
    target.mEventRv = finder.castView(view, R.id.event_rv, "field 'mEventRv'");
    view = finder.findRequiredView(source, R.id.parking_rv, "field 'mParkingRv'");
    target.mParkingRv = finder.castView(view, R.id.parking_rv, "field 'mParkingRv'");
    view = finder.findRequiredView(source, R.id.photo_rv, "field 'mPhotoRv'");
    target.mPhotoRv = finder.castView(view, R.id.photo_rv, "field 'mPhotoRv'");
    view = finder.findRequiredView(source, R.id.Normal_file_layout, "field 'mNormalLayout'");
    target.mNormalLayout = finder.castView(view, R.id.Normal_file_layout, "field 'mNormalLayout'");
    view = finder.findRequiredView(source, R.id.Event_file_layout, "field 'mEventLayout'");
    target.mEventLayout = finder.castView(view, R.id.Event_file_layout, "field 'mEventLayout'");
    view = finder.findRequiredView(source, R.id.Parking_file_layout, "field 'mParkingLayout'");
    target.mParkingLayout = finder.castView(view, R.id.Parking_file_layout, "field 'mParkingLayout'");
    view = finder.findRequiredView(source, R.id.Photo_file_layout, "field 'mPhotoLayout'");
    target.mPhotoLayout = finder.castView(view, R.id.Photo_file_layout, "field 'mPhotoLayout'");
    view = finder.findRequiredView(source, R.id.download_btn, "field 'mDownloadBtn'");
    target.mDownloadBtn = finder.castView(view, R.id.download_btn, "field 'mDownloadBtn'");
    view = finder.findRequiredView(source, R.id.delete_btn, "field 'mDeleteBtn'");
    target.mDeleteBtn = finder.castView(view, R.id.delete_btn, "field 'mDeleteBtn'");
    view = finder.findRequiredView(source, R.id.cancel_btn, "field 'mCancleBtn'");
    target.mCancleBtn = finder.castView(view, R.id.cancel_btn, "field 'mCancleBtn'");
    view = finder.findRequiredView(source, R.id.video_tab_layout, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.video_tab_layout, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.file_function_layout, "field 'mFileFunctionLayout'");
    target.mFileFunctionLayout = finder.castView(view, R.id.file_function_layout, "field 'mFileFunctionLayout'");
    return unbinder;
  }

  /**
   * Protected so that a subclass binder can return its own unbinder, which can also clear any
   * extra fields it adds.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Keeps the target only until the first unbind. The null target then marks the bindings as
   * already cleared.
   */
  protected static class InnerUnbinder<T extends LYFileFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind finds the target already nulled and fails here instead of silently running
      // again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears exactly the fields that bind set, so the fragment holds no references to views after
     * unbinding.
     */
    protected void unbind(T target) {
      target.mNormalRv = null;
      target.mEventRv = null;
      target.mParkingRv = null;
      target.mPhotoRv = null;
      target.mNormalLayout = null;
      target.mEventLayout = null;
      target.mParkingLayout = null;
      target.mPhotoLayout = null;
      target.mDownloadBtn = null;
      target.mDeleteBtn = null;
      target.mCancleBtn = null;
      target.mTabLayout = null;
      target.mFileFunctionLayout = null;
    }
  }
}

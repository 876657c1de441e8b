/*
 * Looks up the views of the file screen's layout by resource id and stores them in FileFragment's
 * package-visible fields, then clears those fields again on request. bind() finds each required
 * view in the source, casts it to the field's declared type and assigns it. It then returns an
 * InnerUnbinder that holds the target until unbind() nulls the same seventeen fields. The ids and
 * field names here must stay in step with the fragment's @BindView declarations.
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

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

public class FileFragment$$ViewBinder<T extends FileFragment> implements ViewBinder<T> {
  /**
   * Runs once per inflated view hierarchy. The quoted text after each id names the field in the
   * error raised when a required view is missing. castView casts to whatever type the receiving
   * field declares, so a layout element of the wrong class fails here rather than at later use.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup so it keeps the same target reference that the
    // assignments below fill in.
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
    view = finder.findRequiredView(source, R.id.normal_ptr_layout, "field 'mNormalPtrFrameLayout'");
    target.mNormalPtrFrameLayout = finder.castView(view, R.id.normal_ptr_layout, "field 'mNormalPtrFrameLayout'");
    view = finder.findRequiredView(source, R.id.event_ptr_layout, "field 'mEventPtrFrameLayout'");
    target.mEventPtrFrameLayout = finder.castView(view, R.id.event_ptr_layout, "field 'mEventPtrFrameLayout'");
    view = finder.findRequiredView(source, R.id.parking_ptr_layout, "field 'mParkingPtrFrameLayout'");
    target.mParkingPtrFrameLayout = finder.castView(view, R.id.parking_ptr_layout, "field 'mParkingPtrFrameLayout'");
    view = finder.findRequiredView(source, R.id.photo_ptr_layout, "field 'mPhotoPtrFrameLayout'");
    target.mPhotoPtrFrameLayout = finder.castView(view, R.id.photo_ptr_layout, "field 'mPhotoPtrFrameLayout'");
    view = finder.findRequiredView(source, R.id.file_function_layout, "field 'mFileFunctionLayout'");
    target.mFileFunctionLayout = finder.castView(view, R.id.file_function_layout, "field 'mFileFunctionLayout'");
    return unbinder;
  }

  /**
   * Protected so that a binder for a FileFragment subclass can return its own InnerUnbinder
   * subclass, which can clear extra fields and still reuse this one-shot guard.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Owns the target reference between bind and unbind; dropping it in unbind() lets the fragment
   * be collected even if the unbinder object is still referenced.
   */
  protected static class InnerUnbinder<T extends FileFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Final so the one-shot rule cannot be overridden: the first call clears the fields and nulls
     * target, and any second call finds target null and throws IllegalStateException.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Must null exactly the fields assigned in bind(). A field added there but not here keeps its
     * view alive after unbind.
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
      target.mNormalPtrFrameLayout = null;
      target.mEventPtrFrameLayout = null;
      target.mParkingPtrFrameLayout = null;
      target.mPhotoPtrFrameLayout = null;
      target.mFileFunctionLayout = null;
    }
  }
}

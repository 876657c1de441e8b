/*
 * Connects PreviewFragment's view fields to the views of an inflated layout and later drops those
 * references again. bind looks up each view in the source by its resource id through the Finder,
 * casts it to the field's type and assigns it to the target. It then returns an InnerUnbinder that
 * holds the target, and calling unbind on that object nulls the same twenty-one fields one time
 * only. Adding or removing a view therefore means editing the bind list, the unbind list and the
 * matching @BindView field in the fragment together.
 */
package com.melvira.hdcardvr.viewpresenter.preview;

import android.support.v7.widget.Toolbar;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class PreviewFragment$$ViewBinder<T extends PreviewFragment> implements ViewBinder<T> {
  /**
   * The unbinder is created first but is handed back only after every lookup has succeeded.
   * findRequiredView fails on a missing id, and the description string passed with each id names
   * the field in that failure. A view of the wrong class fails in castView instead.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.mPreviewFrameLayout = finder.castView((View) finder.findRequiredView(source, R.id.preview_frame_layout, "field 'mPreviewFrameLayout'"), R.id.preview_frame_layout, "field 'mPreviewFrameLayout'");
    target.mPreviewSurface = finder.castView((View) finder.findRequiredView(source, R.id.preview_surface, "field 'mPreviewSurface'"), R.id.preview_surface, "field 'mPreviewSurface'");
    target.mSnapshot = finder.castView((View) finder.findRequiredView(source, R.id.snap_ImageView, "field 'mSnapshot'"), R.id.snap_ImageView, "field 'mSnapshot'");
    target.mVideoLock = finder.castView((View) finder.findRequiredView(source, R.id.lock_ImageView, "field 'mVideoLock'"), R.id.lock_ImageView, "field 'mVideoLock'");
    target.mLocalFileView = finder.castView((View) finder.findRequiredView(source, R.id.localFile_ImageView, "field 'mLocalFileView'"), R.id.localFile_ImageView, "field 'mLocalFileView'");
    target.mRemoteFileView = finder.castView((View) finder.findRequiredView(source, R.id.remoteFile_ImageView, "field 'mRemoteFileView'"), R.id.remoteFile_ImageView, "field 'mRemoteFileView'");
    target.mVideoStateLayout = finder.castView((View) finder.findRequiredView(source, R.id.video_state_layout, "field 'mVideoStateLayout'"), R.id.video_state_layout, "field 'mVideoStateLayout'");
    target.mTimeTextView = finder.castView((View) finder.findRequiredView(source, R.id.time_textView, "field 'mTimeTextView'"), R.id.time_textView, "field 'mTimeTextView'");
    target.mRtspTagView = finder.castView((View) finder.findRequiredView(source, R.id.preview_imageView, "field 'mRtspTagView'"), R.id.preview_imageView, "field 'mRtspTagView'");
    target.mPreviewSurfaceLayout = finder.castView((View) finder.findRequiredView(source, R.id.preview_surface_layout, "field 'mPreviewSurfaceLayout'"), R.id.preview_surface_layout, "field 'mPreviewSurfaceLayout'");
    target.mOperationLayout = finder.castView((View) finder.findRequiredView(source, R.id.operation_layout, "field 'mOperationLayout'"), R.id.operation_layout, "field 'mOperationLayout'");
    target.mWaitLayout = finder.castView((View) finder.findRequiredView(source, R.id.wait_layout, "field 'mWaitLayout'"), R.id.wait_layout, "field 'mWaitLayout'");
    target.mVideoModeImg = finder.castView((View) finder.findRequiredView(source, R.id.video_mode_img, "field 'mVideoModeImg'"), R.id.video_mode_img, "field 'mVideoModeImg'");
    target.mDeviceSetImg = finder.castView((View) finder.findRequiredView(source, R.id.device_set_img, "field 'mDeviceSetImg'"), R.id.device_set_img, "field 'mDeviceSetImg'");
    target.mRecordTimeText = finder.castView((View) finder.findRequiredView(source, R.id.record_time_text, "field 'mRecordTimeText'"), R.id.record_time_text, "field 'mRecordTimeText'");
    target.mRecordStateImg = finder.castView((View) finder.findRequiredView(source, R.id.record_state_img, "field 'mRecordStateImg'"), R.id.record_state_img, "field 'mRecordStateImg'");
    target.mFullScreenImg = finder.castView((View) finder.findRequiredView(source, R.id.full_screen_img, "field 'mFullScreenImg'"), R.id.full_screen_img, "field 'mFullScreenImg'");
    target.mFullScreenSnapImg = finder.castView((View) finder.findRequiredView(source, R.id.full_screen_snap_img, "field 'mFullScreenSnapImg'"), R.id.full_screen_snap_img, "field 'mFullScreenSnapImg'");
    target.mPreviewLineImg = finder.castView((View) finder.findRequiredView(source, R.id.preview_line_img, "field 'mPreviewLineImg'"), R.id.preview_line_img, "field 'mPreviewLineImg'");
    target.mSetAndModeLayout = finder.castView((View) finder.findRequiredView(source, R.id.set_and_mode_layout, "field 'mSetAndModeLayout'"), R.id.set_and_mode_layout, "field 'mSetAndModeLayout'");
    target.mToolbar = finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'"), R.id.toolbar, "field 'mToolbar'");
    return unbinder;
  }

  /**
   * Protected so that a subclass binder can return its own InnerUnbinder subclass that also clears
   * extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends PreviewFragment> implements Unbinder {
    /**
     * Nulled after the first unbind, which is how a repeated call is detected.
     */
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Final so the single-use check cannot be bypassed: a second call throws IllegalStateException
     * instead of touching a fragment whose views are gone.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears the fields in the same order bind assigned them. Only the fragment's references are
     * dropped; the views themselves are left as they are.
     */
    protected void unbind(T target) {
      target.mPreviewFrameLayout = null;
      target.mPreviewSurface = null;
      target.mSnapshot = null;
      target.mVideoLock = null;
      target.mLocalFileView = null;
      target.mRemoteFileView = null;
      target.mVideoStateLayout = null;
      target.mTimeTextView = null;
      target.mRtspTagView = null;
      target.mPreviewSurfaceLayout = null;
      target.mOperationLayout = null;
      target.mWaitLayout = null;
      target.mVideoModeImg = null;
      target.mDeviceSetImg = null;
      target.mRecordTimeText = null;
      target.mRecordStateImg = null;
      target.mFullScreenImg = null;
      target.mFullScreenSnapImg = null;
      target.mPreviewLineImg = null;
      target.mSetAndModeLayout = null;
      target.mToolbar = null;
    }
  }
}

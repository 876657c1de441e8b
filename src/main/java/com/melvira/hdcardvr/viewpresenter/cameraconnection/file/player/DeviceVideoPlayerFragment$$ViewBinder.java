/*
 * Binds the views of an inflated player layout to the fields of a DeviceVideoPlayerFragment and
 * later clears them. bind looks up each view by resource id inside source, casts it to the field's
 * type and assigns it to the target, then returns an InnerUnbinder holding that target. Calling
 * unbind on that object nulls the same sixteen fields, so bind must run before the fields are
 * read, and unbind runs once when the views go away.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.amap.api.maps.MapView;
import com.melvira.hdcardvr.R;

/**
 * The type bound lets the same binder fill any subclass of DeviceVideoPlayerFragment, since only
 * fields declared on that class are touched.
 */
public class DeviceVideoPlayerFragment$$ViewBinder<T extends DeviceVideoPlayerFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder comes from an overridable factory, so a subclass binder can return its own
    // InnerUnbinder that also clears extra fields.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Each pair first finds the view, throwing an exception that quotes the field description if
    // the id is absent, then casts it, throwing likewise if the view has another type; a single
    // missing view stops binding there and leaves the later fields unset.
    view = finder.findRequiredView(source, R.id.video_surface, "field 'mVideoSurface'");
    target.mVideoSurface = finder.<SurfaceView>castView(view, R.id.video_surface, "field 'mVideoSurface'");
    view = finder.findRequiredView(source, R.id.media_controller, "field 'mMediaController'");
    target.mMediaController = finder.<LinearLayout>castView(view, R.id.media_controller, "field 'mMediaController'");
    view = finder.findRequiredView(source, R.id.media_controller_seek_bar, "field 'mMediaSeekBar'");
    target.mMediaSeekBar = finder.<SeekBar>castView(view, R.id.media_controller_seek_bar, "field 'mMediaSeekBar'");
    view = finder.findRequiredView(source, R.id.media_controller_current_time, "field 'mCurrentTime'");
    target.mCurrentTime = finder.<TextView>castView(view, R.id.media_controller_current_time, "field 'mCurrentTime'");
    view = finder.findRequiredView(source, R.id.media_controller_total_time, "field 'mTotalTime'");
    target.mTotalTime = finder.<TextView>castView(view, R.id.media_controller_total_time, "field 'mTotalTime'");
    view = finder.findRequiredView(source, R.id.pause_layout, "field 'mPauseLayout'");
    target.mPauseLayout = finder.<LinearLayout>castView(view, R.id.pause_layout, "field 'mPauseLayout'");
    view = finder.findRequiredView(source, R.id.video_pause_imageView, "field 'mPause'");
    target.mPause = finder.<ImageView>castView(view, R.id.video_pause_imageView, "field 'mPause'");
    view = finder.findRequiredView(source, R.id.capture_imageview, "field 'mCaptureImageView'");
    target.mCaptureImageView = finder.<ImageView>castView(view, R.id.capture_imageview, "field 'mCaptureImageView'");
    view = finder.findRequiredView(source, R.id.map_layout, "field 'mMapLayout'");
    target.mMapLayout = finder.<FrameLayout>castView(view, R.id.map_layout, "field 'mMapLayout'");
    view = finder.findRequiredView(source, R.id.map_view, "field 'mMapView'");
    target.mMapView = finder.<MapView>castView(view, R.id.map_view, "field 'mMapView'");
    view = finder.findRequiredView(source, R.id.back_layout, "field 'mBackLayout'");
    target.mBackLayout = finder.<LinearLayout>castView(view, R.id.back_layout, "field 'mBackLayout'");
    view = finder.findRequiredView(source, R.id.back_image, "field 'mBackImage'");
    target.mBackImage = finder.<ImageView>castView(view, R.id.back_image, "field 'mBackImage'");
    view = finder.findRequiredView(source, R.id.fileName_tv, "field 'mFileNameTv'");
    target.mFileNameTv = finder.<TextView>castView(view, R.id.fileName_tv, "field 'mFileNameTv'");
    view = finder.findRequiredView(source, R.id.full_image, "field 'mFullImage'");
    target.mFullImage = finder.<ImageView>castView(view, R.id.full_image, "field 'mFullImage'");
    view = finder.findRequiredView(source, R.id.preview_surface_layout, "field 'mPreviewSurfaceLayout'");
    target.mPreviewSurfaceLayout = finder.<RelativeLayout>castView(view, R.id.preview_surface_layout, "field 'mPreviewSurfaceLayout'");
    view = finder.findRequiredView(source, R.id.play_layout, "field 'mPlayLayout'");
    target.mPlayLayout = finder.<RelativeLayout>castView(view, R.id.play_layout, "field 'mPlayLayout'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Holds the bound fragment only until unbind, which is how a second unbind call is detected.
   */
  protected static class InnerUnbinder<T extends DeviceVideoPlayerFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first unbind, so calling unbind again throws instead of
      // silently clearing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Dropping the reference also means this unbinder no longer keeps the fragment reachable if
      // it is held after unbinding.
      target = null;
    }

    /**
     * Sets every field that bind assigned back to null, releasing the view references while the
     * fragment object itself lives on.
     */
    protected void unbind(T target) {
      target.mVideoSurface = null;
      target.mMediaController = null;
      target.mMediaSeekBar = null;
      target.mCurrentTime = null;
      target.mTotalTime = null;
      target.mPauseLayout = null;
      target.mPause = null;
      target.mCaptureImageView = null;
      target.mMapLayout = null;
      target.mMapView = null;
      target.mBackLayout = null;
      target.mBackImage = null;
      target.mFileNameTv = null;
      target.mFullImage = null;
      target.mPreviewSurfaceLayout = null;
      target.mPlayLayout = null;
    }
  }
}

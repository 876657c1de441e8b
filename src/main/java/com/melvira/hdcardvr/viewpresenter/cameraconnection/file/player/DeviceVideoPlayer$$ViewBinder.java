/*
 * Binds the eight view fields of a DeviceVideoPlayer from its inflated layout and returns an
 * object that later clears them. bind looks up each required view by resource id, casts it to the
 * field's type and assigns it directly to the target. The returned InnerUnbinder keeps the target
 * until unbind is called. unbind then sets the same eight fields to null and drops its reference,
 * so a second call throws IllegalStateException.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class DeviceVideoPlayer$$ViewBinder<T extends DeviceVideoPlayer>
      implements ViewBinder<T> {

  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // createUnbinder is protected, so a subclass binder can return an unbinder that also clears
    // fields of its own; the base one clears only these eight.
    InnerUnbinder<T> unbinder = createUnbinder(target);

    target.mVideoFrame = finder.castView(finder.findRequiredView(source, R.id.video_frame, "field 'mVideoFrame'"), R.id.video_frame, "field 'mVideoFrame'");
    target.mSurfaceView = finder.castView(finder.findRequiredView(source, R.id.surface_view, "field 'mSurfaceView'"), R.id.surface_view, "field 'mSurfaceView'");
    target.mMediaController = finder.castView(finder.findRequiredView(source, R.id.media_controller, "field 'mMediaController'"), R.id.media_controller, "field 'mMediaController'");
    target.mMediaSeekBar = finder.castView(finder.findRequiredView(source, R.id.media_controller_seek_bar, "field 'mMediaSeekBar'"), R.id.media_controller_seek_bar, "field 'mMediaSeekBar'");
    target.mCurrentTime = finder.castView(finder.findRequiredView(source, R.id.media_controller_current_time, "field 'mCurrentTime'"), R.id.media_controller_current_time, "field 'mCurrentTime'");
    target.mTotalTime = finder.castView(finder.findRequiredView(source, R.id.media_controller_total_time, "field 'mTotalTime'"), R.id.media_controller_total_time, "field 'mTotalTime'");
    target.mPauseLayout = finder.castView(finder.findRequiredView(source, R.id.pause_layout, "field 'mPauseLayout'"), R.id.pause_layout, "field 'mPauseLayout'");
    target.mPause = finder.castView(finder.findRequiredView(source, R.id.video_pause_imageView, "field 'mPause'"), R.id.video_pause_imageView, "field 'mPause'");

    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends DeviceVideoPlayer> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // The target is nulled after the first unbind, so this check turns a repeated call into an
      // exception rather than a second pass over the fields.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mVideoFrame = null;
      target.mSurfaceView = null;
      target.mMediaController = null;
      target.mMediaSeekBar = null;
      target.mCurrentTime = null;
      target.mTotalTime = null;
      target.mPauseLayout = null;
      target.mPause = null;
    }
  }
}

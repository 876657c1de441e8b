/*
 * Butter Knife binder for HdIjkPlayerActivity. bind looks up the play layout, video player,
 * preview surface layout, map layout and map view in source and stores them in the activity's
 * fields. The returned unbinder clears those same fields.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import cn.jzvd.JzvdStd;

import com.amap.api.maps.MapView;
import com.melvira.hdcardvr.R;

public class HdIjkPlayerActivity$$ViewBinder<T extends HdIjkPlayerActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    // findRequiredView fails when the id is missing from the layout, and castView fails when the
    // view is of another type; the quoted field name goes into that error message.
    target.mPlayLayout = (RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.play_layout, "field 'mPlayLayout'"), R.id.play_layout, "field 'mPlayLayout'");
    target.mJzvdStd = (JzvdStd) finder.castView((View) finder.findRequiredView(source, R.id.videoplayer, "field 'mJzvdStd'"), R.id.videoplayer, "field 'mJzvdStd'");
    target.mPreviewSurfaceLayout = (RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.preview_surface_layout, "field 'mPreviewSurfaceLayout'"), R.id.preview_surface_layout, "field 'mPreviewSurfaceLayout'");
    target.mMapLayout = (FrameLayout) finder.castView((View) finder.findRequiredView(source, R.id.map_layout, "field 'mMapLayout'"), R.id.map_layout, "field 'mMapLayout'");
    target.mMapView = (MapView) finder.castView((View) finder.findRequiredView(source, R.id.map_view, "field 'mMapView'"), R.id.map_view, "field 'mMapView'");
    return unbinder;
  }

  /**
   * Protected factory so a subclass binder can return an unbinder that clears more fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends HdIjkPlayerActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Nulling target after the first unbind makes a second call throw instead of clearing again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mPlayLayout = null;
      target.mJzvdStd = null;
      target.mPreviewSurfaceLayout = null;
      target.mMapLayout = null;
      target.mMapView = null;
    }
  }
}

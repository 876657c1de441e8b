/*
 * Finds each view that DeviceSetFragment needs by its resource id in the given source, casts it to
 * the field's type and stores it in the matching fragment field. It then returns an unbinder that
 * clears those same fields. bind must run before the fragment touches any bound field. The
 * returned unbinder can clear them only once.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class DeviceSetFragment$$ViewBinder<T extends DeviceSetFragment> implements ViewBinder<T> {
  /**
   * Every lookup uses findRequiredView, so a missing id throws instead of leaving a null field.
   * The quoted field name is the text used in that error. Each find/cast pair writes only its own
   * field, so the pairs do not depend on one another's order.
   */
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is built through the overridable createUnbinder, so a subclass can return one
    // that clears more fields.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    // One local is reused for every lookup; it only carries the found view into the cast on the
    // next line.
    View view;
    view = finder.findRequiredView(source, R.id.video_layout, "field 'mVideoLayout'");
    target.mVideoLayout = finder.castView(view, R.id.video_layout, "field 'mVideoLayout'");
    view = finder.findRequiredView(source, R.id.video_set_tv, "field 'mVideoTv'");
    target.mVideoTv = finder.castView(view, R.id.video_set_tv, "field 'mVideoTv'");
    view = finder.findRequiredView(source, R.id.image_layout, "field 'mImageLayout'");
    target.mImageLayout = finder.castView(view, R.id.image_layout, "field 'mImageLayout'");
    view = finder.findRequiredView(source, R.id.image_set_tv, "field 'mImageTv'");
    target.mImageTv = finder.castView(view, R.id.image_set_tv, "field 'mImageTv'");
    view = finder.findRequiredView(source, R.id.move_layout, "field 'mMotionLayout'");
    target.mMotionLayout = finder.castView(view, R.id.move_layout, "field 'mMotionLayout'");
    view = finder.findRequiredView(source, R.id.move_set_tv, "field 'mMotionTv'");
    target.mMotionTv = finder.castView(view, R.id.move_set_tv, "field 'mMotionTv'");
    view = finder.findRequiredView(source, R.id.antiflicker_layout, "field 'mFlickerLayout'");
    target.mFlickerLayout = finder.castView(view, R.id.antiflicker_layout, "field 'mFlickerLayout'");
    view = finder.findRequiredView(source, R.id.antiflicker_set_tv, "field 'mFlickerTv'");
    target.mFlickerTv = finder.castView(view, R.id.antiflicker_set_tv, "field 'mFlickerTv'");
    view = finder.findRequiredView(source, R.id.whiteblance_set_tv, "field 'mWhiteBalanceTv'");
    target.mWhiteBalanceTv = finder.castView(view, R.id.whiteblance_set_tv, "field 'mWhiteBalanceTv'");
    view = finder.findRequiredView(source, R.id.version_set_tv, "field 'mVersionTv'");
    target.mVersionTv = finder.castView(view, R.id.version_set_tv, "field 'mVersionTv'");
    view = finder.findRequiredView(source, R.id.version_layout, "field 'mVersionLayout'");
    target.mVersionLayout = finder.castView(view, R.id.version_layout, "field 'mVersionLayout'");
    // castView checks the view against the field's type, so the view at light_seekbar has to be a
    // SeekBar or the cast fails.
    view = finder.findRequiredView(source, R.id.light_seekbar, "field 'mLightSb'");
    target.mLightSb = finder.castView(view, R.id.light_seekbar, "field 'mLightSb'");
    view = finder.findRequiredView(source, R.id.wifi_tv, "field 'mWifiTv'");
    target.mWifiTv = finder.castView(view, R.id.wifi_tv, "field 'mWifiTv'");
    return unbinder;
  }

  /**
   * A hook that subclasses can override; the default unbinder clears exactly the thirteen fields
   * that bind sets.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  /**
   * Holds the bound fragment until unbind is called, then drops it.
   */
  protected static class InnerUnbinder<T extends DeviceSetFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      T target = this.target;
      // The target is nulled after the first clear, so a second unbind call lands here and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      this.target = null;
    }

    /**
     * Sets each of the thirteen fields that bind assigned back to null, in the same grouping, so
     * the fragment holds no views after unbind.
     */
    protected void unbind(T target) {
      target.mVideoLayout = null;
      target.mVideoTv = null;
      target.mImageLayout = null;
      target.mImageTv = null;
      target.mMotionLayout = null;
      target.mMotionTv = null;
      target.mFlickerLayout = null;
      target.mFlickerTv = null;
      target.mWhiteBalanceTv = null;
      target.mVersionTv = null;
      target.mVersionLayout = null;
      target.mLightSb = null;
      target.mWifiTv = null;
    }
  }
}

/*
 * Finds the nine child views of a DeviceSetItemView by resource id in the given source, casts each
 * to its field's type and stores it on the item. It then returns an unbinder that nulls the same
 * fields once.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class DeviceSetItemView$$ViewBinder<T extends DeviceSetItemView> implements ViewBinder<T> {
  /**
   * findRequiredView throws for a missing id, so the item layout must contain all nine ids. The
   * quoted field name only labels that error.
   */
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // Built first through the overridable createUnbinder, so a subclass can clear more fields.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.icon, "field 'mIcon'");
    target.mIcon = finder.castView(view, R.id.icon, "field 'mIcon'");
    view = finder.findRequiredView(source, R.id.setting_name, "field 'mSettingName'");
    target.mSettingName = finder.castView(view, R.id.setting_name, "field 'mSettingName'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'mLoadingProgressBar'");
    target.mLoadingProgressBar = finder.castView(view, R.id.progress_bar, "field 'mLoadingProgressBar'");
    view = finder.findRequiredView(source, R.id.show_textview, "field 'mShowItem'");
    target.mShowItem = finder.castView(view, R.id.show_textview, "field 'mShowItem'");
    view = finder.findRequiredView(source, R.id.show_textview2, "field 'mShowItem2'");
    target.mShowItem2 = finder.castView(view, R.id.show_textview2, "field 'mShowItem2'");
    // The view at switch_button must be a Switch and the one at volume_seekbar a SeekBar, or the
    // cast fails.
    view = finder.findRequiredView(source, R.id.switch_button, "field 'mSwitch'");
    target.mSwitch = finder.castView(view, R.id.switch_button, "field 'mSwitch'");
    view = finder.findRequiredView(source, R.id.volume_seekbar, "field 'mSeekBar'");
    target.mSeekBar = finder.castView(view, R.id.volume_seekbar, "field 'mSeekBar'");
    view = finder.findRequiredView(source, R.id.show_right_image, "field 'mRightImage'");
    target.mRightImage = finder.castView(view, R.id.show_right_image, "field 'mRightImage'");
    view = finder.findRequiredView(source, R.id.switch_image, "field 'mSwitchImage'");
    target.mSwitchImage = finder.castView(view, R.id.switch_image, "field 'mSwitchImage'");
    return unbinder;
  }

  /**
   * The default unbinder clears exactly the fields bind sets.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends DeviceSetItemView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The target is copied to a local, so the clear below works on the object that was bound.
      T target = this.target;
      // A second unbind call finds target null and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      this.target = null;
    }

    /**
     * Nulls the same nine fields that bind filled.
     */
    protected void unbind(T target) {
      target.mIcon = null;
      target.mSettingName = null;
      target.mLoadingProgressBar = null;
      target.mShowItem = null;
      target.mShowItem2 = null;
      target.mSwitch = null;
      target.mSeekBar = null;
      target.mRightImage = null;
      target.mSwitchImage = null;
    }
  }
}

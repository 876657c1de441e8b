/*
 * Butter Knife view binder for CameraConnectionFragment: bind looks up the connect button and the
 * Wi-Fi text view in the source and writes them into the fragment's fields, returning an unbinder
 * that later nulls those same fields.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class CameraConnectionFragment$$ViewBinder<T extends CameraConnectionFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with the quoted field description when the id is not found in the
    // source.
    view = finder.findRequiredView(source, R.id.btn_connect_camera, "field 'mConnectImageView'");
    target.mConnectImageView = finder.castView(view, R.id.btn_connect_camera, "field 'mConnectImageView'");
    view = finder.findRequiredView(source, R.id.connect_wifi_tv, "field 'mConnectWifiTv'");
    target.mConnectWifiTv = finder.castView(view, R.id.connect_wifi_tv, "field 'mConnectWifiTv'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends CameraConnectionFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind call throws, because the first one clears target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears exactly the two fields that bind set.
     */
    protected void unbind(T target) {
      target.mConnectImageView = null;
      target.mConnectWifiTv = null;
    }
  }
}

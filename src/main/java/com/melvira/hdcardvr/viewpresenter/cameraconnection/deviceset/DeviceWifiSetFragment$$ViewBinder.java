/*
 * Wires the Wi-Fi settings fragment's SSID field, password field and confirm button to views in an
 * inflated layout. It returns an unbinder that clears those same three fields. bind looks up each
 * view by ID, fails if the view is absent, casts it and stores it on the target. Each bind can be
 * undone once.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class DeviceWifiSetFragment$$ViewBinder<T extends DeviceWifiSetFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Each lookup is required, so a layout without one of these IDs stops binding with an error
    // naming the field from the description string, instead of leaving the field null.
    view = finder.findRequiredView(source, R.id.ssid_ev, "field 'mSSidEv'");
    target.mSSidEv = (EditText) finder.castView(view, R.id.ssid_ev, "field 'mSSidEv'");
    view = finder.findRequiredView(source, R.id.password_ev, "field 'mPswEv'");
    target.mPswEv = (EditText) finder.castView(view, R.id.password_ev, "field 'mPswEv'");
    view = finder.findRequiredView(source, R.id.confirm_btn, "field 'mConfirmBtn'");
    target.mConfirmBtn = (Button) finder.castView(view, R.id.confirm_btn, "field 'mConfirmBtn'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends DeviceWifiSetFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target also serves as the unbound flag: it is set to null after the first unbind, so a
      // second call throws instead of clearing the fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mSSidEv = null;
      target.mPswEv = null;
      target.mConfirmBtn = null;
    }
  }
}

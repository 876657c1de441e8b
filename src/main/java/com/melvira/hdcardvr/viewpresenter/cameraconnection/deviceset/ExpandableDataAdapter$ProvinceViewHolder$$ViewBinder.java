/*
 * Binds a ProvinceViewHolder's two fields, the province label and the arrow image, to required
 * views found by id in the group row. No listeners are attached. The returned unbinder nulls both
 * fields once, and it throws IllegalStateException if unbind is called again after the target was
 * cleared.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class ExpandableDataAdapter$ProvinceViewHolder$$ViewBinder<T extends ExpandableDataAdapter.ProvinceViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = createUnbinder(target);
    target.mProvinceTv = finder.castView(finder.findRequiredView(source, R.id.province_tv, "field 'mProvinceTv'"), R.id.province_tv, "field 'mProvinceTv'");
    target.mProvinceImg = finder.castView(finder.findRequiredView(source, R.id.province_img, "field 'mProvinceImg'"), R.id.province_img, "field 'mProvinceImg'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends ExpandableDataAdapter.ProvinceViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Nulling target is what marks the bindings as cleared for the check above.
      this.target = null;
    }

    protected void unbind(T target) {
      target.mProvinceTv = null;
      target.mProvinceImg = null;
    }
  }
}

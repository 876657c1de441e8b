/*
 * Binds a CityViewHolder to its row view with ButterKnife. bind looks up five required views by id
 * and casts them into the holder's fields. It routes a long press on the city layout to LongClick
 * and a debounced tap on the download image to click. The two views that got listeners are kept in
 * the unbinder, so unbind can detach those listeners and null every bound field. Calling unbind a
 * second time throws IllegalStateException.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class ExpandableDataAdapter$CityViewHolder$$ViewBinder<T extends ExpandableDataAdapter.CityViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder unbinder = createUnbinder(target);
    View view1;
    // findRequiredView fails if the id is not in the row; the description string names the field
    // and method for that error message.
    view1 = finder.findRequiredView(source, R.id.city_layout, "field 'mCityLayout' and method 'LongClick'");
    target.mCityLayout = finder.castView(view1, R.id.city_layout, "field 'mCityLayout'");
    unbinder.view2131296465 = view1;
    // The value LongClick returns is passed back to Android as whether the long press was
    // consumed.
    view1.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.LongClick();
      }
    });
    target.mCityTv = finder.castView(finder.findRequiredView(source, R.id.city_tv, "field 'mCityTv'"), R.id.city_tv, "field 'mCityTv'");
    target.mCitySizeTv = finder.castView(finder.findRequiredView(source, R.id.city_size_tv, "field 'mCitySizeTv'"), R.id.city_size_tv, "field 'mCitySizeTv'");
    target.mProgressTv = finder.castView(finder.findRequiredView(source, R.id.city_progress_tv, "field 'mProgressTv'"), R.id.city_progress_tv, "field 'mProgressTv'");
    view1 = finder.findRequiredView(source, R.id.download_img, "field 'mDownloadImg' and method 'click'");
    target.mDownloadImg = finder.castView(view1, R.id.download_img, "field 'mDownloadImg'");
    unbinder.view2131296656 = view1;
    // The debouncing listener drops repeated taps that arrive before it re-enables itself, so a
    // quick double tap calls click once.
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends ExpandableDataAdapter.CityViewHolder> implements Unbinder {
    private T target;

    View view2131296465;

    View view2131296656;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      T target = this.target;
      // A cleared target means unbind already ran, so a second call fails instead of touching the
      // views again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      this.target = null;
    }

    protected void unbind(final T target) {
      // Removing the listeners from the stored views stops those views from keeping a reference to
      // the holder.
      view2131296465.setOnLongClickListener(null);
      target.mCityLayout = null;
      target.mCityTv = null;
      target.mCitySizeTv = null;
      target.mProgressTv = null;
      view2131296656.setOnClickListener(null);
      target.mDownloadImg = null;
    }
  }
}

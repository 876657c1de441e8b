/*
 * Binds a list-row holder's fields to views found by id under the row's root, and connects the
 * row's click and long-click to the holder's click() and longClick(). bind() fills every field and
 * returns an InnerUnbinder that keeps the clickable row view. That lets unbind() later remove both
 * listeners and null the same fields. unbind() works once per binding; a second call throws.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class LYFileAdapter$VideoViewHolder$$ViewBinder<T extends LYFileAdapter.VideoViewHolder> implements ViewBinder<T> {
  /**
   * Every lookup is required and is cast to the field's type, so a layout that lacks an id or uses
   * another view class fails during bind rather than later in the adapter.
   */
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.mThumbImageView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.video_file_thumb, "field 'mThumbImageView'"), R.id.video_file_thumb, "field 'mThumbImageView'");
    target.mName = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.file_name, "field 'mName'"), R.id.file_name, "field 'mName'");
    target.mDuration = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.file_duration, "field 'mDuration'"), R.id.file_duration, "field 'mDuration'");
    target.mSize = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.file_size, "field 'mSize'"), R.id.file_size, "field 'mSize'");
    target.mCheckView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.check_view, "field 'mCheckView'"), R.id.check_view, "field 'mCheckView'");
    View view;
    // The row root is looked up once and shared by the field, both listeners and the unbinder.
    view = (View) finder.findRequiredView(source, R.id.video_list_item, "field 'mLayout', method 'click', and method 'longClick'");
    target.mLayout = (LinearLayout) finder.castView(view, R.id.video_list_item, "field 'mLayout'");
    unbinder.layoutView = view;
    // The debouncing listener filters out rapid repeat taps, so one tap opens or toggles a row
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.click();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View clickedView) {
        // The holder's result is passed back unchanged; returning true consumes the long press.
        return target.longClick();
      }
    });
    target.mDownloadLayout = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.download_item, "field 'mDownloadLayout'"), R.id.download_item, "field 'mDownloadLayout'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends LYFileAdapter.VideoViewHolder> implements Unbinder {
    private T target;

    /**
     * Held only so that unbind can remove the row's listeners.
     */
    View layoutView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mThumbImageView = null;
      target.mName = null;
      target.mDuration = null;
      target.mSize = null;
      target.mCheckView = null;
      layoutView.setOnClickListener(null);
      layoutView.setOnLongClickListener(null);
      target.mLayout = null;
      target.mDownloadLayout = null;
    }
  }
}

/*
 * Binds the row views of a FileViewModel by looking up each required child id in the inflated row
 * and casting it into the matching holder field. It also routes clicks on the row, share and
 * delete views to the holder's click, longClick, share and delete methods. bind returns an
 * InnerUnbinder that keeps the three views carrying listeners, so unbind can detach them and null
 * every bound field. Only one unbind call is allowed per binding.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class LocalVideoFilesAdapter$FileViewModel$$ViewBinder<T extends LocalVideoFilesAdapter.FileViewModel> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView throws if the layout lacks the id, and the string names the field and
    // methods that needed it; the row view is kept on the unbinder because unbind must clear both
    // of its listeners.
    view = finder.findRequiredView(source, R.id.list_item, "field 'mItem', method 'click', and method 'longClick'");
    target.mItem = finder.castView(view, R.id.list_item, "field 'mItem'");
    unbinder.listItemView = view;
    // The debouncing listener drops clicks that follow too closely, so a double tap does not run
    // click twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click();
      }
    });
    // The boolean from longClick decides whether the long press is consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.longClick();
      }
    });
    view = finder.findRequiredView(source, R.id.file_thumb, "field 'mThumb'");
    target.mThumb = finder.castView(view, R.id.file_thumb, "field 'mThumb'");
    view = finder.findRequiredView(source, R.id.file_name, "field 'mName'");
    target.mName = finder.castView(view, R.id.file_name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.file_duration, "field 'mDuration'");
    target.mDuration = finder.castView(view, R.id.file_duration, "field 'mDuration'");
    view = finder.findRequiredView(source, R.id.file_size, "field 'mSize'");
    target.mSize = finder.castView(view, R.id.file_size, "field 'mSize'");
    view = finder.findRequiredView(source, R.id.button_share, "field 'mShare' and method 'share'");
    target.mShare = finder.castView(view, R.id.button_share, "field 'mShare'");
    unbinder.shareButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.share();
      }
    });
    view = finder.findRequiredView(source, R.id.button_delete, "field 'mDelete' and method 'delete'");
    target.mDelete = finder.castView(view, R.id.button_delete, "field 'mDelete'");
    unbinder.deleteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.delete();
      }
    });
    view = finder.findRequiredView(source, R.id.check_view, "field 'mCheckView'");
    target.mCheckView = finder.castView(view, R.id.check_view, "field 'mCheckView'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  /**
   * Keeps the target and the listener-carrying views from bind until unbind; target becomes null
   * after the first unbind, and that is how a second call is detected.
   */
  protected static class InnerUnbinder<T extends LocalVideoFilesAdapter.FileViewModel> implements Unbinder {
    private T target;

    View listItemView;

    View shareButtonView;

    View deleteButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind throws instead of silently clearing fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Listeners are removed before the fields are nulled, so the detached views can no longer call
     * into the holder.
     */
    protected void unbind(T target) {
      listItemView.setOnClickListener(null);
      listItemView.setOnLongClickListener(null);
      target.mItem = null;
      target.mThumb = null;
      target.mName = null;
      target.mDuration = null;
      target.mSize = null;
      shareButtonView.setOnClickListener(null);
      target.mShare = null;
      deleteButtonView.setOnClickListener(null);
      target.mDelete = null;
      target.mCheckView = null;
    }
  }
}

/*
 * Binds the views of one file row layout to a FileViewModel and wires its callbacks, using Butter
 * Knife's Finder to look each view up in the source and cast it to the field's type. The row,
 * share and delete views get debounced click listeners that call the model's click, share and
 * delete. The row also forwards long clicks to longClick. bind returns an InnerUnbinder holding
 * the model and those three views, so a later unbind can remove the listeners and null every bound
 * field.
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

public class LocalImageFilesAdapter$FileViewModel$$ViewBinder<T extends LocalImageFilesAdapter.FileViewModel> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);

    View view;
    // The description strings name the fields and methods tied to each id; Finder puts them in the
    // error it raises when a required view is absent or has the wrong type.
    view = (View) finder.findRequiredView(source, R.id.list_item, "field 'mItem', method 'click', and method 'longClick'");
    target.mItem = (LinearLayout) finder.castView(view, R.id.list_item, "field 'mItem'");
    // Stored so unbind can later remove both listeners from this view.
    unbinder.itemView = view;
    // Debounced listener: a second click arriving right after the first is dropped, so rapid taps
    // do not run click twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.click();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View clicked) {
        // The boolean from longClick tells Android whether the long press was consumed.
        return target.longClick();
      }
    });

    target.mThumb = (ImageView) finder.castView(finder.findRequiredView(source, R.id.file_thumb, "field 'mThumb'"), R.id.file_thumb, "field 'mThumb'");
    target.mName = (TextView) finder.castView(finder.findRequiredView(source, R.id.file_name, "field 'mName'"), R.id.file_name, "field 'mName'");
    target.mDuration = (TextView) finder.castView(finder.findRequiredView(source, R.id.file_duration, "field 'mDuration'"), R.id.file_duration, "field 'mDuration'");
    target.mSize = (TextView) finder.castView(finder.findRequiredView(source, R.id.file_size, "field 'mSize'"), R.id.file_size, "field 'mSize'");

    view = (View) finder.findRequiredView(source, R.id.button_share, "field 'mShare' and method 'share'");
    target.mShare = (LinearLayout) finder.castView(view, R.id.button_share, "field 'mShare'");
    unbinder.shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.share();
      }
    });

    view = (View) finder.findRequiredView(source, R.id.button_delete, "field 'mDelete' and method 'delete'");
    target.mDelete = (LinearLayout) finder.castView(view, R.id.button_delete, "field 'mDelete'");
    unbinder.deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.delete();
      }
    });

    target.mCheckView = (ImageView) finder.castView(finder.findRequiredView(source, R.id.check_view, "field 'mCheckView'"), R.id.check_view, "field 'mCheckView'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends LocalImageFilesAdapter.FileViewModel> implements Unbinder {
    View itemView;

    View shareView;

    View deleteView;

    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      T target = this.target;
      // An unbinder works once: target is cleared after the first unbind, so a second call throws
      // instead of touching the views again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      this.target = null;
    }

    protected void unbind(T target) {
      itemView.setOnClickListener(null);
      itemView.setOnLongClickListener(null);
      target.mItem = null;

      target.mThumb = null;
      target.mName = null;
      target.mDuration = null;
      target.mSize = null;

      shareView.setOnClickListener(null);
      target.mShare = null;
      deleteView.setOnClickListener(null);
      target.mDelete = null;

      target.mCheckView = null;
    }
  }
}

/*
 * Connects the file row layout to a LocalFilesAdapter.FileViewModel. bind finds each required view
 * in source by id, casts it into the matching target field, and sets click, long-click and
 * delete-button listeners that call back into the target. It returns an InnerUnbinder holding the
 * target and the two views that got listeners. The first unbind removes those listeners and nulls
 * every bound field; a second call throws.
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

public class LocalFilesAdapter$FileViewModel$$ViewBinder<T extends LocalFilesAdapter.FileViewModel> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The list_item view backs the mItem field and both row gestures, so it is looked up once and
    // kept in the unbinder so its listeners can be removed later.
    view = finder.findRequiredView(source, R.id.list_item, "field 'mItem', method 'click', and method 'longClick'");
    target.mItem = finder.castView(view, R.id.list_item, "field 'mItem'");
    unbinder.listItemView = view;
    // The debouncing listener from ButterKnife drops a second tap that arrives before the first
    // one has been handled, so click runs once per tap burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // The return value comes straight from longClick, so the holder decides whether the long
        // press is consumed.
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
    // Only the field is filled for the share button; no handler is attached to it here.
    view = finder.findRequiredView(source, R.id.button_share, "field 'mShare'");
    target.mShare = finder.castView(view, R.id.button_share, "field 'mShare'");
    view = finder.findRequiredView(source, R.id.button_delete, "field 'mDelete' and method 'delete'");
    target.mDelete = finder.castView(view, R.id.button_delete, "field 'mDelete'");
    // Kept for the same reason as listItemView: unbind must reach this view to clear its click
    // listener.
    unbinder.deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.delete();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Holds the views that received listeners, because the holder fields are nulled during unbind
   * and can't be used to reach them afterwards. A null target marks bindings as already cleared.
   */
  protected static class InnerUnbinder<T extends LocalFilesAdapter.FileViewModel> implements Unbinder {
    private T target;

    View listItemView;

    View deleteView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Listeners are cleared from the stored views before the holder fields are nulled, so no
     * callback can run against a half-cleared holder. Subclasses may override this, but unbind()
     * stays final and keeps the single-use check.
     */
    protected void unbind(T target) {
      this.listItemView.setOnClickListener(null);
      this.listItemView.setOnLongClickListener(null);
      target.mItem = null;
      target.mThumb = null;
      target.mName = null;
      target.mDuration = null;
      target.mSize = null;
      target.mShare = null;
      this.deleteView.setOnClickListener(null);
      target.mDelete = null;
    }
  }
}

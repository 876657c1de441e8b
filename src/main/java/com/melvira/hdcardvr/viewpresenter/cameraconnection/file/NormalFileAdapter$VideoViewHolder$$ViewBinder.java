/*
 * Binds the seven row views of a video list item to the fields of a VideoViewHolder. Each view is
 * looked up as a required view by id and then cast. The row layout's click and long-click are
 * forwarded to the holder's click and longClick methods. bind returns an InnerUnbinder that keeps
 * the row view, so unbind can later detach both listeners and null every bound field. unbind works
 * once per binding.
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

public class NormalFileAdapter$VideoViewHolder$$ViewBinder<T extends NormalFileAdapter.VideoViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.video_file_thumb, "field 'mThumbImageView'");
    target.mThumbImageView = finder.castView(view, R.id.video_file_thumb, "field 'mThumbImageView'");
    view = finder.findRequiredView(source, R.id.file_name, "field 'mName'");
    target.mName = finder.castView(view, R.id.file_name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.file_duration, "field 'mDuration'");
    target.mDuration = finder.castView(view, R.id.file_duration, "field 'mDuration'");
    view = finder.findRequiredView(source, R.id.file_size, "field 'mSize'");
    target.mSize = finder.castView(view, R.id.file_size, "field 'mSize'");
    view = finder.findRequiredView(source, R.id.check_view, "field 'mCheckView'");
    target.mCheckView = finder.castView(view, R.id.check_view, "field 'mCheckView'");
    // A single lookup serves the mLayout field and both listeners, so the error text names all
    // three uses if the view is missing.
    view = finder.findRequiredView(source, R.id.video_list_item, "field 'mLayout', method 'click', and method 'longClick'");
    target.mLayout = finder.castView(view, R.id.video_list_item, "field 'mLayout'");
    // The row view is kept on the unbinder because unbind detaches the listeners through it while
    // it nulls the holder's fields.
    unbinder.listItemView = view;
    // The debouncing listener filters out repeated clicks in quick succession before calling the
    // holder.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.longClick();
      }
    });
    view = finder.findRequiredView(source, R.id.download_item, "field 'mDownloadLayout'");
    target.mDownloadLayout = finder.castView(view, R.id.download_item, "field 'mDownloadLayout'");
    return unbinder;
  }

  /**
   * Subclasses can override this hook to supply their own unbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends NormalFileAdapter.VideoViewHolder> implements Unbinder {
    View listItemView;

    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      T target = this.target;
      // The target is cleared after the first unbind, so a second call ends up here and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      unbind(target);

      this.target = null;
    }

    protected void unbind(T target) {
      target.mThumbImageView = null;
      target.mName = null;
      target.mDuration = null;
      target.mSize = null;
      target.mCheckView = null;
      listItemView.setOnClickListener(null);
      listItemView.setOnLongClickListener(null);
      target.mLayout = null;
      target.mDownloadLayout = null;
    }
  }
}

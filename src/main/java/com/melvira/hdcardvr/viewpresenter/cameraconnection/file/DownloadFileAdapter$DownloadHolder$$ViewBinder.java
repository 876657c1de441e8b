/*
 * Looks up the file-name text, the progress bar and the progress text of a DownloadHolder row by
 * resource id, and casts each one into the matching field of the holder. It then returns an
 * unbinder that keeps the holder until unbind runs once, and that call sets those three fields
 * back to null.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class DownloadFileAdapter$DownloadHolder$$ViewBinder<T extends DownloadFileAdapter.DownloadHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> innerUnbinder = createUnbinder(target);
    View view;
    // Each lookup passes a field description, and ButterKnife puts it in the error it raises when
    // the id is absent from the row view.
    view = finder.findRequiredView(source, R.id.file_name, "field 'mFileName'");
    target.mFileName = finder.castView(view, R.id.file_name, "field 'mFileName'");
    view = finder.findRequiredView(source, R.id.progress_sb, "field 'mProgressSB'");
    target.mProgressSB = finder.castView(view, R.id.progress_sb, "field 'mProgressSB'");
    view = finder.findRequiredView(source, R.id.progress_tv, "field 'mProgressTV'");
    target.mProgressTV = finder.castView(view, R.id.progress_tv, "field 'mProgressTV'");
    return innerUnbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends DownloadFileAdapter.DownloadHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Clearing target after the first call makes a second unbind fail here instead of running
      // again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mFileName = null;
      target.mProgressSB = null;
      target.mProgressTV = null;
    }
  }
}

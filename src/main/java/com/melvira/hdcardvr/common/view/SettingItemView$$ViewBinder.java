/*
 * Butter Knife binder for SettingItemView: bind finds the six child views by id inside source,
 * casts them and writes them into the view's package-private fields, then returns an unbinder. The
 * view's layout must already be inflated into source, because every lookup is required. The
 * unbinder holds the target until unbind, which nulls the same six fields and refuses a second
 * call.
 */
package com.melvira.hdcardvr.common.view;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

public class SettingItemView$$ViewBinder<T extends SettingItemView> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        // findRequiredView throws if the id is absent, and castView throws if the type differs;
        // the quoted field text is used in those error messages.
        target.mIcon = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.icon, "field 'mIcon'"), R.id.icon, "field 'mIcon'");
        target.mText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.text, "field 'mText'"), R.id.text, "field 'mText'");
        target.mRightText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.right_text, "field 'mRightText'"), R.id.right_text, "field 'mRightText'");
        target.mRightSwitch = (SwitchCompat) finder.castView((View) finder.findRequiredView(source, R.id.right_switch, "field 'mRightSwitch'"), R.id.right_switch, "field 'mRightSwitch'");
        target.mRightLoading = (ProgressBar) finder.castView((View) finder.findRequiredView(source, R.id.right_loading, "field 'mRightLoading'"), R.id.right_loading, "field 'mRightLoading'");
        target.mRightImage = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.right_image, "field 'mRightImage'"), R.id.right_image, "field 'mRightImage'");
        return unbinder;
    }

    /**
     * Protected so that a subclass binder can return an unbinder that also clears its own fields.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    protected static class InnerUnbinder<T extends SettingItemView> implements Unbinder {

        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }


        @Override
        public final void unbind() {
            T target = this.target;
            // target is nulled after the first unbind, so a repeat call throws here instead of
            // passing silently.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            this.target = null;
        }

        protected void unbind(T target) {
            target.mIcon = null;
            target.mText = null;
            target.mRightText = null;
            target.mRightSwitch = null;
            target.mRightLoading = null;
            target.mRightImage = null;
        }
    }
}

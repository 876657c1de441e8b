/*
 * Binds the fifteen DeviceSetItemView fields of a LYSetFragment to their views in an inflated
 * layout, and clears them again later. bind looks up each view id in source through the Finder,
 * casts the view and stores it on the target, then returns an InnerUnbinder that holds that
 * target. Calling unbind on that object sets the same fields back to null and drops its reference
 * to the target. Because of that, a second unbind throws instead of running again.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.support.annotation.CallSuper;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

/**
 * T is bounded by LYSetFragment so that bind and unbind can write the fragment's package-visible
 * fields directly.
 */
public class LYSetFragment$$ViewBinder<T extends LYSetFragment>
        implements ViewBinder<T> {
    @CallSuper
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        // The unbinder is created before any lookup through the overridable createUnbinder, so a
        // subclass can supply its own unbinder with extra cleanup.
        LYSetFragment$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
        // findRequiredView reports a missing id using the given field description. castView then
        // turns the View into a DeviceSetItemView, and the cast fails if the layout holds another
        // view type under that id.
        target.mSettingResolution = (DeviceSetItemView) finder.castView(
            (View) finder.findRequiredView(
                        source, R.id.setting_resolution, "field 'mSettingResolution'"),
                        R.id.setting_resolution, "field 'mSettingResolution'");
        target.mSettingDuration =
                (DeviceSetItemView) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.setting_duration, "field 'mSettingDuration'"),
                R.id.setting_duration, "field 'mSettingDuration'");
        target.mSettingCollisionSensitivity =
                (DeviceSetItemView) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.setting_collision_sensitivity, "field 'mSettingCollisionSensitivity'"),
                R.id.setting_collision_sensitivity, "field 'mSettingCollisionSensitivity'");
        target.mSettingWIFI =
                (DeviceSetItemView) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.setting_WIFI, "field 'mSettingWIFI'"),
                R.id.setting_WIFI, "field 'mSettingWIFI'");
        target.mSettingVersion = (DeviceSetItemView) finder.castView(
           (View) finder.findRequiredView(
                source, R.id.setting_version, "field 'mSettingVersion'"),
                R.id.setting_version, "field 'mSettingVersion'");
        target.mAppSettingVersion = (DeviceSetItemView) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.app_version, "field 'mAppSettingVersion'"),
                R.id.app_version, "field 'mAppSettingVersion'");
        target.mSettingStorage =
                (DeviceSetItemView) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.setting_storage, "field 'mSettingStorage'"),
                R.id.setting_storage, "field 'mSettingStorage'");
        target.mSettingDefault =
                (DeviceSetItemView) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.setting_default, "field 'mSettingDefault'"),
                R.id.setting_default, "field 'mSettingDefault'");
        target.mSettingBeep =
                (DeviceSetItemView) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.setting_beep, "field 'mSettingBeep'"),
                R.id.setting_beep, "field 'mSettingBeep'");
        target.mSettingCaptureVolume = (DeviceSetItemView) finder.castView(
                (View) finder.findRequiredView(source, R.id.setting_capture_volume,
                        "field 'mSettingCaptureVolume'"),
                        R.id.setting_capture_volume,
                "field 'mSettingCaptureVolume'");
        target.mSettingExposure =
                (DeviceSetItemView) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.setting_exposure, "field 'mSettingExposure'"),
                        R.id.setting_exposure, "field 'mSettingExposure'");
        target.mSettingParkingTime =
                (DeviceSetItemView) finder.castView(
                (View) finder.findRequiredView(
                source, R.id.setting_parking_time, "field 'mSettingParkingTime'"),
                R.id.setting_parking_time, "field 'mSettingParkingTime'");
        target.mSettingParkingDuration =
                (DeviceSetItemView) finder.castView(
                (View) finder.findRequiredView(
                source, R.id.setting_parking_duration,
                "field 'mSettingParkingDuration'"),
                R.id.setting_parking_duration, "field 'mSettingParkingDuration'");
        target.mSettingUserProtocol =
                (DeviceSetItemView) finder.castView(
                (View) finder.findRequiredView(
                source, R.id.user_protocol, "field 'mSettingUserProtocol'"),
                R.id.user_protocol, "field 'mSettingUserProtocol'");
        target.mSettingPrivacyPolicy =
                (DeviceSetItemView) finder.castView(
                (View) finder.findRequiredView(
                source, R.id.privacy_policy, "field 'mSettingPrivacyPolicy'"),
                R.id.privacy_policy, "field 'mSettingPrivacyPolicy'");
        // The caller must keep this unbinder and call unbind when the fragment's view goes away.
        return unbinder;
    }

    /**
     * This is a hook for subclasses; the base version only wraps the target.
     */
    protected LYSetFragment$$ViewBinder.InnerUnbinder<T>
              createUnbinder(T target) {
        return new LYSetFragment$$ViewBinder.InnerUnbinder<>(target);
    }

    /**
     * Holds the bound target until unbind is called, so the cleanup runs at most once per bind.
     */
    protected static class InnerUnbinder<T extends LYSetFragment> implements Unbinder {
        /**
         * This field is null after unbind, and the null doubles as the "already unbound" marker.
         */
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @CallSuper
        @Override
        public final void unbind() {
            // A repeated unbind lands here because the first call nulled target.
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            // Fields are cleared before the reference is dropped, since the overridable unbind(T)
            // needs the target.
            unbind(target);
            target = null;
        }

        /**
         * Nulls exactly the fields that bind set, so the fragment keeps no views after its view is
         * destroyed.
         */
        protected void unbind(T target) {
            target.mSettingResolution = null;
            target.mSettingDuration = null;
            target.mSettingCollisionSensitivity = null;
            target.mSettingWIFI = null;
            target.mSettingVersion = null;
            target.mAppSettingVersion = null;
            target.mSettingStorage = null;
            target.mSettingDefault = null;
            target.mSettingBeep = null;
            target.mSettingCaptureVolume = null;
            target.mSettingExposure = null;
            target.mSettingParkingTime = null;
            target.mSettingParkingDuration = null;
            target.mSettingUserProtocol = null;
            target.mSettingPrivacyPolicy = null;
        }
    }
}

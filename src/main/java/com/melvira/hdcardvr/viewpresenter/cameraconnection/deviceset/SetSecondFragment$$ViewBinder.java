/*
 * Copies the setting rows out of an inflated layout into a settings fragment's fields, and clears
 * them again later. bind looks up each view by its resource id, casts it to the field's type and
 * assigns it. It then returns an unbinder that holds the same fragment. Calling unbind on that
 * unbinder nulls every field bind set, and it works only once.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

/**
 * Generic over the fragment and its subclasses, so a subclass can reuse the same lookups. The
 * fields are assigned directly, so they must be visible from this package.
 */
public class SetSecondFragment$$ViewBinder<T extends SetSecondFragment> implements ViewBinder<T> {
  /**
   * findRequiredView fails when source has no view with the given id, and castView fails when that
   * view is not of the field's type. The quoted field name appears only in those error messages.
   * The unbinder is created before any lookup but is returned only if every lookup succeeds.
   */
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.mSettingResolution = finder.castView(finder.<View>findRequiredView(source, R.id.setting_resolution, "field 'mSettingResolution'"), R.id.setting_resolution, "field 'mSettingResolution'");
    target.mSettingDuration = finder.castView(finder.<View>findRequiredView(source, R.id.setting_duration, "field 'mSettingDuration'"), R.id.setting_duration, "field 'mSettingDuration'");
    target.mSettingTakePhoto = finder.castView(finder.<View>findRequiredView(source, R.id.setting_takePhoto, "field 'mSettingTakePhoto'"), R.id.setting_takePhoto, "field 'mSettingTakePhoto'");
    target.mSettingSAG = finder.castView(finder.<View>findRequiredView(source, R.id.setting_SAG, "field 'mSettingSAG'"), R.id.setting_SAG, "field 'mSettingSAG'");
    target.mSettingCollisionSensitivity = finder.castView(finder.<View>findRequiredView(source, R.id.setting_collision_sensitivity, "field 'mSettingCollisionSensitivity'"), R.id.setting_collision_sensitivity, "field 'mSettingCollisionSensitivity'");
    target.mSettingFCW = finder.castView(finder.<View>findRequiredView(source, R.id.setting_FCW, "field 'mSettingFCW'"), R.id.setting_FCW, "field 'mSettingFCW'");
    target.mSettingLDW = finder.castView(finder.<View>findRequiredView(source, R.id.setting_LDW, "field 'mSettingLDW'"), R.id.setting_LDW, "field 'mSettingLDW'");
    target.mSettingWIFI = finder.castView(finder.<View>findRequiredView(source, R.id.setting_WIFI, "field 'mSettingWIFI'"), R.id.setting_WIFI, "field 'mSettingWIFI'");
    target.mSettingVersion = finder.castView(finder.<View>findRequiredView(source, R.id.setting_version, "field 'mSettingVersion'"), R.id.setting_version, "field 'mSettingVersion'");
    target.mAppSettingVersion = finder.castView(finder.<View>findRequiredView(source, R.id.app_version, "field 'mAppSettingVersion'"), R.id.app_version, "field 'mAppSettingVersion'");
    target.mSettingStorage = finder.castView(finder.<View>findRequiredView(source, R.id.setting_storage, "field 'mSettingStorage'"), R.id.setting_storage, "field 'mSettingStorage'");
    target.mSettingDefault = finder.castView(finder.<View>findRequiredView(source, R.id.setting_default, "field 'mSettingDefault'"), R.id.setting_default, "field 'mSettingDefault'");
    target.mOfflineMapDownload = finder.castView(finder.<View>findRequiredView(source, R.id.btn_offline_map_download, "field 'mOfflineMapDownload'"), R.id.btn_offline_map_download, "field 'mOfflineMapDownload'");
    target.mSettingBeep = finder.castView(finder.<View>findRequiredView(source, R.id.setting_beep, "field 'mSettingBeep'"), R.id.setting_beep, "field 'mSettingBeep'");
    target.mSettingVolume = finder.castView(finder.<View>findRequiredView(source, R.id.setting_volume, "field 'mSettingVolume'"), R.id.setting_volume, "field 'mSettingVolume'");
    target.mSettingCaptureVolume = finder.castView(finder.<View>findRequiredView(source, R.id.setting_capture_volume, "field 'mSettingCaptureVolume'"), R.id.setting_capture_volume, "field 'mSettingCaptureVolume'");
    target.mSettingSSLY = finder.castView(finder.<View>findRequiredView(source, R.id.setting_SSLY, "field 'mSettingSSLY'"), R.id.setting_SSLY, "field 'mSettingSSLY'");
    target.mSettingExposure = finder.castView(finder.<View>findRequiredView(source, R.id.setting_exposure, "field 'mSettingExposure'"), R.id.setting_exposure, "field 'mSettingExposure'");
    target.mSettingCarWatermark = finder.castView(finder.<View>findRequiredView(source, R.id.setting_car_watermark, "field 'mSettingCarWatermark'"), R.id.setting_car_watermark, "field 'mSettingCarWatermark'");
    target.mSettingUserProtocol = finder.castView(finder.<View>findRequiredView(source, R.id.user_protocol, "field 'mSettingUserProtocol'"), R.id.user_protocol, "field 'mSettingUserProtocol'");
    target.mSettingPrivacyPolicy = finder.castView(finder.<View>findRequiredView(source, R.id.privacy_policy, "field 'mSettingPrivacyPolicy'"), R.id.privacy_policy, "field 'mSettingPrivacyPolicy'");
    return unbinder;
  }

  /**
   * Overridable factory, so a subclass binder can supply its own unbinder that also clears extra
   * fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Keeps the bound fragment until unbind runs, then drops it so the unbinder no longer references
   * it.
   */
  protected static class InnerUnbinder<T extends SetSecondFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Final so the single-use check always runs: a second call finds target null and throws
     * instead of clearing again.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls each field that bind assigned, in the same order, so the fragment keeps no references
     * to views from the old layout.
     */
    protected void unbind(T target) {
      target.mSettingResolution = null;
      target.mSettingDuration = null;
      target.mSettingTakePhoto = null;
      target.mSettingSAG = null;
      target.mSettingCollisionSensitivity = null;
      target.mSettingFCW = null;
      target.mSettingLDW = null;
      target.mSettingWIFI = null;
      target.mSettingVersion = null;
      target.mAppSettingVersion = null;
      target.mSettingStorage = null;
      target.mSettingDefault = null;
      target.mOfflineMapDownload = null;
      target.mSettingBeep = null;
      target.mSettingVolume = null;
      target.mSettingCaptureVolume = null;
      target.mSettingSSLY = null;
      target.mSettingExposure = null;
      target.mSettingCarWatermark = null;
      target.mSettingUserProtocol = null;
      target.mSettingPrivacyPolicy = null;
    }
  }
}

/*
 * Copies the views of a SetFragment layout into its fields for ButterKnife, and clears those
 * fields again later. bind looks up each of the twenty-one view IDs in the source through the
 * Finder, casts each view to the type of its field and assigns it, then returns an InnerUnbinder
 * that holds the target. Calling unbind on that object nulls the same twenty-one fields and
 * refuses a second call. The field list in bind and the field list in the inner unbind must name
 * the same fields, or a view reference stays set after unbinding.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.melvira.hdcardvr.R;

/**
 * T may be SetFragment or a subclass. The fields written here have no access modifier, so this
 * class must stay in SetFragment's package to reach them.
 */
public class SetFragment$$ViewBinder<T extends SetFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup but is returned only after every lookup succeeds.
    // A required view that cannot be found makes findRequiredView throw, which leaves the earlier
    // fields set and hands back no unbinder.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    // Each field uses the same two steps. findRequiredView fetches the view by ID and uses the
    // quoted field description in its error message. castView then converts the view to the
    // field's declared type, DeviceSetItemView for every field here.
    target.mSettingResolution =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_resolution, "field 'mSettingResolution'"),
            R.id.setting_resolution,
            "field 'mSettingResolution'");
    target.mSettingDuration =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_duration, "field 'mSettingDuration'"),
            R.id.setting_duration,
            "field 'mSettingDuration'");
    target.mSettingTakePhoto =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_takePhoto, "field 'mSettingTakePhoto'"),
            R.id.setting_takePhoto,
            "field 'mSettingTakePhoto'");
    target.mSettingSAG =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_SAG, "field 'mSettingSAG'"),
            R.id.setting_SAG,
            "field 'mSettingSAG'");
    target.mSettingCollisionSensitivity =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_collision_sensitivity, "field 'mSettingCollisionSensitivity'"),
            R.id.setting_collision_sensitivity,
            "field 'mSettingCollisionSensitivity'");
    target.mSettingFCW =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_FCW, "field 'mSettingFCW'"),
            R.id.setting_FCW,
            "field 'mSettingFCW'");
    target.mSettingLDW =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_LDW, "field 'mSettingLDW'"),
            R.id.setting_LDW,
            "field 'mSettingLDW'");
    target.mSettingWIFI =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_WIFI, "field 'mSettingWIFI'"),
            R.id.setting_WIFI,
            "field 'mSettingWIFI'");
    target.mSettingVersion =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_version, "field 'mSettingVersion'"),
            R.id.setting_version,
            "field 'mSettingVersion'");
    // The app_version view goes into mAppSettingVersion, which SetFragment fills from its own
    // package info rather than from the camera.
    target.mAppSettingVersion =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.app_version, "field 'mAppSettingVersion'"),
            R.id.app_version,
            "field 'mAppSettingVersion'");
    target.mSettingStorage =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_storage, "field 'mSettingStorage'"),
            R.id.setting_storage,
            "field 'mSettingStorage'");
    target.mSettingDefault =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_default, "field 'mSettingDefault'"),
            R.id.setting_default,
            "field 'mSettingDefault'");
    target.mOfflineMapDownload =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.btn_offline_map_download, "field 'mOfflineMapDownload'"),
            R.id.btn_offline_map_download,
            "field 'mOfflineMapDownload'");
    target.mSettingBeep =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_beep, "field 'mSettingBeep'"),
            R.id.setting_beep,
            "field 'mSettingBeep'");
    target.mSettingVolume =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_volume, "field 'mSettingVolume'"),
            R.id.setting_volume,
            "field 'mSettingVolume'");
    target.mSettingCaptureVolume =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_capture_volume, "field 'mSettingCaptureVolume'"),
            R.id.setting_capture_volume,
            "field 'mSettingCaptureVolume'");
    target.mSettingSSLY =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_SSLY, "field 'mSettingSSLY'"),
            R.id.setting_SSLY,
            "field 'mSettingSSLY'");
    target.mSettingExposure =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_exposure, "field 'mSettingExposure'"),
            R.id.setting_exposure,
            "field 'mSettingExposure'");
    target.mSettingCarWatermark =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.setting_car_watermark, "field 'mSettingCarWatermark'"),
            R.id.setting_car_watermark,
            "field 'mSettingCarWatermark'");
    target.mSettingUserProtocol =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.user_protocol, "field 'mSettingUserProtocol'"),
            R.id.user_protocol,
            "field 'mSettingUserProtocol'");
    target.mSettingPrivacyPolicy =
        finder.castView(
            (View) finder.findRequiredView(source, R.id.privacy_policy, "field 'mSettingPrivacyPolicy'"),
            R.id.privacy_policy,
            "field 'mSettingPrivacyPolicy'");
    // The returned unbinder is the only handle that can clear these fields again.
    return unbinder;
  }

  /**
   * This is a factory hook. A subclass binder can override it to return an unbinder that clears
   * more fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Holds the target until unbind is called. A null target also marks the unbinder as already
   * used.
   */
  protected static class InnerUnbinder<T extends SetFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The field is copied into a local so that the null check and the clearing work on the same
      // reference.
      T target = this.target;
      // A second unbind fails loudly instead of doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // The target is dropped after clearing, so this unbinder no longer keeps the fragment
      // reachable and any later call hits the check above.
      this.target = null;
    }

    /**
     * Nulls the same twenty-one fields that bind set. It is overridable, so a subclass unbinder
     * can clear extra fields and then call this one.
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

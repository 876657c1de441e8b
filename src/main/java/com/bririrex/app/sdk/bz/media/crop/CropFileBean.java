package com.bririrex.app.sdk.bz.media.crop;

/** What a crop is taken from. */
public class CropFileBean {
    public enum CropFileType { live, playback, local }
}

package com.bririrex.app.sdk.bz.download.downloadtask;

/** A picture of the album (or a video with its crop): a MediaFile with its crop and newness. */
public class ImageFile extends MediaFile {
    public CropFileInfo cropFile;
    public String cropFilePath;
    public boolean isNew;
    public boolean valid = true;
    public String remoteUrl;

    public static String toFileUri(String path) { return CropFileInfo.toFileUri(path); }
    public static String toUriString(String path) { return CropFileInfo.toFileUri(path); }
    public static String toShareUri(String path) { return CropFileInfo.toFileUri(path); }
}

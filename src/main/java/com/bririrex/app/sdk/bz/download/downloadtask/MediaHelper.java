package com.bririrex.app.sdk.bz.download.downloadtask;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;

import java.util.List;

/**
 * A camera's album record (by BSSID): its album id and name. Album ids are the cameras'
 * places in the device list, from 1; the built-in albums have negative ids.
 */
public class MediaHelper {
    public String bssid;
    public String devName;
    public long albumId;

    @Override
    public String toString() { return bssid; }

    public static int getAlbumId(CameraDevice d) {
        if (d == null) return 0;
        List<CameraDevice> l = SdkManager.getInstance().deviceService.getDevices();
        for (int i = 0; i < l.size(); i++) if (l.get(i).equals(d)) return i + 1;
        return 0;
    }

    public static boolean isValidAlbumId(long albumId, boolean allowBuiltIn) {
        if (albumId < 0) return allowBuiltIn;
        return albumId > 0 && albumId <= SdkManager.getInstance().deviceService.getDevices().size();
    }

    public static boolean isValidAlbum(long albumId, boolean allowBuiltIn) { return isValidAlbumId(albumId, allowBuiltIn); }

    /**
     * The key of a camera's file list: its album id, which the album views read back as an int
     * ("file_list_key").
     */
    public static int getFileListKey(CameraDevice d) { return getAlbumId(d); }
}

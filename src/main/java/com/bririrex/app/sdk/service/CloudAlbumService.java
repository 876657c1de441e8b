/*
 * Lists a camera's cloud files from the API server one page at a time with an HTTP GET, and builds
 * album entries from the JSON array in the reply. Files are deleted by id with a JSON POST.
 * Failures are logged and turned into an empty list or -1 instead of being thrown.
 */
package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.bz.media.VideoFrameUtils;
import com.bririrex.app.sdk.config.ApiKeys;
import com.bririrex.app.sdk.net.http.core.NetRequest;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A camera's files in the cloud (4G uploads), from the API server: listing by kind and page, deleting. */
public class CloudAlbumService {
    public List<MediaFile> queryFiles(CameraDevice d, int type, int page, int size) {
        List<MediaFile> l = new ArrayList<MediaFile>();
        // A null device yields an empty list without sending any request.
        if (d == null) return l;
        try {
            NetRequest r = NetRequest.get(ApiKeys.apiServer() + "/vapi/cloud/files?device=" + d.getDeviceKey() + "&type=" + type + "&page=" + page + "&size=" + size);
            r.connectTimeout(10000).readTimeout(15000);
            // A non-200 answer returns the empty list. Any parse failure is caught below and
            // returns the entries added before it.
            if (r.code() != 200) return l;
            JSONArray arr = new JSONArray(r.body());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // a clip or a picture as the album casts them: a CropFileInfo, or an ImageFile with its remote address
                MediaFile f = VideoFrameUtils.isVideoFile(o.optString("name")) ? new CropFileInfo() : new ImageFile();
                f.id = o.optInt("id");
                f.name = o.optString("name");
                f.url = o.optString("url");
                if (f instanceof ImageFile) ((ImageFile) f).remoteUrl = f.url;
                f.fileType = type;
                // The creation time and the timestamp both come from the one "time" field, and are
                // 0 when it is absent.
                f.createTime = f.timestamp = o.optLong("time");
                l.add(f);
            }
        } catch (Exception e) {
            VLog.e("CloudAlbumService", "query", e);
        }
        return l;
    }

    /** 0 when the server deleted them. */
    public int deleteFiles(Collection<? extends Number> ids) {
        try {
            NetRequest r = NetRequest.post(ApiKeys.apiServer() + "/vapi/cloud/delete");
            r.contentType("application/json").send(new JSONArray(ids).toString());
            // Returns 0 for a 200 answer and the HTTP status otherwise, so any non-zero value
            // means the files were not deleted.
            return r.code() == 200 ? 0 : r.code();
        } catch (Exception e) {
            VLog.e("CloudAlbumService", "delete", e);
            return -1;
        }
    }
}

// Stand-in for mobile-ffmpeg's StreamInformation (served by no registry).
package com.mobile.ffmpeg;

import org.json.JSONObject;

public class StreamInformation {
    private final JSONObject properties;

    public StreamInformation(JSONObject properties) {
        this.properties = properties;
    }

    public String getType() {
        return properties.optString("codec_type", null);
    }

    public String getRealFrameRate() {
        return properties.optString("r_frame_rate", null);
    }

    public JSONObject getAllProperties() {
        return properties;
    }
}

/*
 * Queries the platform codec list (REGULAR_CODECS) for decoders by MIME type, by exact name, or by
 * MIME type and profile among hardware ones. A codec counts as software by its name prefix alone,
 * and that same test decides direct submission. Each query builds a fresh MediaCodecList, so
 * nothing is cached between calls.
 */
package com.velromex.videotrans;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the platform's AVC decoder for {@link AvcDecoder} and tells what that decoder can do.
 */
public final class MediaCodecHelper {

    private MediaCodecHelper() {
    }

    /** Hardware decoders take input buffers straight from the parser; software ones ("OMX.google.", "c2.android.") don't. */
    public static boolean decoderCanDirectSubmit(String decoderName) {
        return !isSoftwareCodec(decoderName);
    }

    public static boolean decoderSupportsAdaptivePlayback(String decoderName) {
        // An unknown name gives false rather than an error.
        MediaCodecInfo info = findByName(decoderName);
        if (info == null) {
            return false;
        }
        // True if any MIME type the decoder lists supports adaptive playback, not only the type
        // being played.
        for (String type : info.getSupportedTypes()) {
            MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
            if (caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback)) {
                return true;
            }
        }
        return false;
    }

    /** The first hardware decoder of the type that supports the profile, else null. */
    public static MediaCodecInfo findProbableSafeDecoder(String mimeType, int requiredProfile) {
        for (MediaCodecInfo info : decoders(mimeType)) {
            if (isSoftwareCodec(info.getName())) {
                continue;
            }
            // Only the profile is matched and the level is ignored, so a decoder listing the
            // profile at any level qualifies.
            for (MediaCodecInfo.CodecProfileLevel level : info.getCapabilitiesForType(mimeType).profileLevels) {
                if (level.profile == requiredProfile) {
                    return info;
                }
            }
        }
        // Also null when only software decoders handle the type.
        return null;
    }

    public static MediaCodecInfo findFirstDecoder(String mimeType) {
        List<MediaCodecInfo> found = decoders(mimeType);
        // Takes the first in the platform's list order, software decoders included.
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<MediaCodecInfo> decoders(String mimeType) {
        List<MediaCodecInfo> result = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            // The type match ignores case, e.g. "VIDEO/AVC" matches "video/avc"; the break keeps a
            // codec from being added twice.
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    result.add(info);
                    break;
                }
            }
        }
        return result;
    }

    private static MediaCodecInfo findByName(String name) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // Exact, case-sensitive name match, unlike the MIME comparison.
            if (info.getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    private static boolean isSoftwareCodec(String name) {
        return name.startsWith("OMX.google.") || name.startsWith("c2.android.");
    }
}

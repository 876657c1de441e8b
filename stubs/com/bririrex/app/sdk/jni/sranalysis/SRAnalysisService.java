// Stand-in for the module's JNI sensor analysis (its native library is not in the tree and can't
// be had): it reads no events, so the analysis gives a trip of length 0 with empty event lists
// when the sensor file exists, and null when it does not.
package com.bririrex.app.sdk.jni.sranalysis;

import com.bririrex.app.sdk.jni.model.input.SR_S_INPUT_INFO;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;

import java.io.File;

public class SRAnalysisService {
    public static SR_S_FEATURE_INFO SRAnalysisAllFeature(SR_S_INPUT_INFO input) {
        if (input == null || input.srFilePath == null || !new File(input.srFilePath).isFile()) return null;
        input.accData = new float[0];
        input.gyroData = new float[0];
        return new SR_S_FEATURE_INFO();
    }
}

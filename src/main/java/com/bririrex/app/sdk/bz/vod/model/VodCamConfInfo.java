/*
 * Wraps a camera configuration block that travels as Base64 text. Setters write single bytes at
 * fixed offsets: 0 for code rate, 1 for the mic and 4 for access.
 */
package com.bririrex.app.sdk.bz.vod.model;

import android.util.Base64;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.Serializable;

public class VodCamConfInfo implements Serializable {
    private static final long serialVersionUID = -701921610279054097L;

    public static int CODE_RATE_1M = 1;
    public static int CODE_RATE_500K = 2;
    public static int CODE_RATE_300K = 3;

    public static int MIC_CLOSE = 0;
    public static int MIC_OPEN = 1;

    public static int ASSECE_PRIVATE = 0;
    public static int ASSECE_PUBLIC = 2;
    public static int ASSECE_STORAGE = 3;
    public static int ASSECE_PUBLIC_AND_STORAGE = 4;

    /**
     * Zero-filled by default; the string constructor replaces it with whatever the text decodes
     * to, so its length then follows the input.
     */
    public byte[] conf = new byte[256];
    //第1个byte:码率档位：1=1M,2=500K,3=300K
    //第2个byte:mic开关；0=close;1=on
    //第5个byte:访问权限

    public VodCamConfInfo() {

    }

    /**
     * Null or empty text keeps the default buffer; decoded data shorter than 5 bytes makes
     * setAssecceState index out of range.
     */
    public VodCamConfInfo(String valueEb64) {
        if (!StringUtils.isEmpty(valueEb64)) {
            VLog.v("VodCamConfInfo", "ecode conf:" + valueEb64);
            conf = Base64.decode(valueEb64.getBytes(), Base64.DEFAULT);
            VLog.v("VodCamConfInfo", "decode conf:" + new String(conf));
        }
    }

    /**
     * Base64.DEFAULT inserts line breaks, so the text carries newlines.
     */
    public String getBase64String() {
        return Base64.encodeToString(conf, Base64.DEFAULT);
    }

    /**
     * The int is cast to byte, keeping only its low 8 bits; the CODE_RATE constants 1 to 3 fit.
     */
    public void setCodeRate(int rateLvl) {
        conf[0] = (byte) rateLvl;
    }

    public void setMicState(int micState) {
        conf[1] = (byte) micState;
    }

    public void setAssecceState(int state) {
        conf[4] = (byte) state;
    }

}

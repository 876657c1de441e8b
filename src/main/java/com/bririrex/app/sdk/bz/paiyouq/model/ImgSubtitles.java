package com.bririrex.app.sdk.bz.paiyouq.model;

import java.io.Serializable;

/** A caption for a picture, in Chinese and English. */
public class ImgSubtitles implements Serializable {
    public long id;
    public String cn = "";
    public String en = "";
}

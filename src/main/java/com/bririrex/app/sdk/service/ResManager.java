package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.bz.localres.CropFileDao;
import com.bririrex.app.sdk.message.MessageDispatcher;

/** The phone's copies of camera files as resources (their table), and the resource messages (198657: thumbnails done). */
public class ResManager extends MessageDispatcher {
    public CropFileDao fileDao;
}

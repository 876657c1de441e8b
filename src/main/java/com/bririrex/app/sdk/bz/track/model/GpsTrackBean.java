package com.bririrex.app.sdk.bz.track.model;

import com.bririrex.app.sdk.bz.gps.model.GpsPoint;

import java.util.ArrayList;
import java.util.List;

/** GPS points that arrived for the live view, with the file they belong to. */
public class GpsTrackBean {
    public String fileName;
    public List<GpsPoint> points = new ArrayList<GpsPoint>();
}

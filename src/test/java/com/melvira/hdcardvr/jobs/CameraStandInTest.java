package com.melvira.hdcardvr.jobs;

import com.melvira.hdcardvr.CameraHost;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.camera.HiSiCameraStandIn;
import standin.camera.MStarCameraStandIn;

/** The MStar and LY camera stand-ins a job test starts: stopped, and the camera address reset, after each test. */
public abstract class CameraStandInTest {
    final OpenPages pages = new OpenPages();

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MStarCameraStandIn mstar;
    HiSiCameraStandIn ly;

    @After
    public void tearDown() throws Exception {
        pages.endAll();
        if (mstar != null) mstar.stop();
        if (ly != null) ly.stop();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }
}

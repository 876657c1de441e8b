/*
 * Checks how the remote-file presenters, the mstar file screen and the LY list parser behave when
 * a delete names a clip the card lacks, when nothing answers on the camera port, and when a
 * listing cannot be read. Each presenter test serves an empty temp root on its own port and points
 * CameraHost.PROPERTY there. It injects the presenter through component() and attaches a recorder
 * that logs every view call by method name. It then waits for the first outcome callback and
 * checks which one came.
 */
package com.melvira.hdcardvr.jobs;

import static com.melvira.hdcardvr.jobs.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvira.hdcardvr.CameraHost;
import com.melvira.hdcardvr.domain.device.file.LYRemoteFile;
import com.melvira.hdcardvr.domain.device.file.VideoFile;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.pullxmlutils.PullXMLUtils;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FilePresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileView;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFilePresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFileView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.camera.HiSiCameraStandIn;
import standin.camera.MStarCameraStandIn;

/** What the file jobs rest on when the camera refuses, is away, or answers what can't be read. */
@RunWith(RobolectricTestRunner.class)
public class CameraErrorPathsTest extends CameraStandInTest {
    @Test
    public void mstarDeleteTheCameraRefusesIsReportedAsFailed() throws Exception {
        // The temp root holds no clip, so the file deleted below is not on the card.
        mstar = new MStarCameraStandIn(tmp.getRoot());
        mstar.start(HOST, 18161, 18162);
        System.setProperty(CameraHost.PROPERTY, HOST + ":18161");
        Map<String, Object[]> calls = calls();
        FilePresenter presenter = new FilePresenter();
        component().inject(presenter);
        presenter.attachView(recorder(FileView.class, calls));
        // The presenter is given its device domain before any delete is asked of it.
        presenter.setDeviceDomain("mstar");

        VideoFile gone = new VideoFile();
        gone.setName("/SD/Normal/F/REC20240101-100000-0009.MP4");
        presenter.deleteFileList(Collections.singletonList(gone));
        // Waiting for either callback means a wrongly reported success also ends the wait, so the
        // asserts below can tell the two apart.
        waitFor(() -> calls.containsKey("deleteFailed") || calls.containsKey("deleteFile"));
        assertTrue(calls.containsKey("deleteFailed"));
        assertFalse("the screen must not drop a file the card still has", calls.containsKey("deleteFile"));
    }

    @Test
    public void lyDeleteTheCameraRefusesIsReportedAsFailed() throws Exception {
        ly = new HiSiCameraStandIn(tmp.getRoot());
        ly.start(HOST, 18163, 0);
        System.setProperty(CameraHost.PROPERTY, HOST + ":18163");
        Map<String, Object[]> calls = calls();
        LYFilePresenter presenter = new LYFilePresenter();
        component().inject(presenter);
        presenter.attachView(recorder(LYFileView.class, calls));

        LYRemoteFile gone = new LYRemoteFile();
        gone.setPath("A:\\SD\\MOVIE\\20240101_100000_0009.MP4");
        presenter.deleteFileList(Collections.singletonList(gone));
        waitFor(() -> calls.containsKey("deleteFailed") || calls.containsKey("deleteRemoteFileList"));
        // Only the absence of the success callback is asserted here.
        assertFalse(calls.containsKey("deleteRemoteFileList"));
    }

    @Test
    public void mstarFileScreenEndsItsWaitWhenNoCameraAnswers() throws Exception {
        System.setProperty(CameraHost.PROPERTY, HOST + ":18169"); // nothing listens there
        // Opens the screen through the same helper the file-list tests use, with the port above
        // left unanswered.
        FileFragment fragment = (FileFragment) CameraFilesTest.open(pages, "mstar");
        // mFileHolderLoaded serves as the sign that the load attempt has ended, whether or not
        // files came back.
        waitFor(() -> fragment.mFileHolderLoaded);
        assertTrue(fragment.mNormalFileList.isEmpty());
        // The private progress field is read by reflection, and null is taken to mean the wait has
        // ended.
        assertNull(field(fragment, "mWaitProgress"));
    }

    @Test
    public void lyListWithAnUnreadableSizeIsNoListAtAll() {
        // The two File entries differ only in that B's SIZE is "?", which is not a number.
        String xml = "<LIST><ALLFile><File><NAME>A.MP4</NAME><FPATH>A:\\A.MP4</FPATH><SIZE>12</SIZE></File></ALLFile>"
                + "<ALLFile><File><NAME>B.MP4</NAME><FPATH>A:\\B.MP4</FPATH><SIZE>?</SIZE></File></ALLFile></LIST>";
        // One unreadable size makes the whole parse return null, not a list holding A alone.
        assertNull(new PullXMLUtils().PullXmlParseRemoteFiles(xml));
        // With B's SIZE renamed to an unknown tag, B has no size at all, and both entries still
        // parse.
        List<LYRemoteFile> one = new PullXMLUtils().PullXmlParseRemoteFiles(xml.replace("<SIZE>?</SIZE>", "<X>?</X>"));
        assertEquals(2, one.size());
        // FPATH "A:\B.MP4" becomes "/B.MP4": the drive prefix is dropped and the backslash turns
        // into a slash.
        assertEquals("/B.MP4", one.get(1).getRealPath());
    }
}

/*
 * Tests for CommonUtil.doUnTarGz, fed archives that tarGz builds, and for the measure of
 * DriveScoreCircleProgress. Each unpack gets a CameraDevice of model "X1", a target path ending in
 * a separator, and a flag for deleting the source archive. Every file entry's content is its own
 * name, so the test can compare the unpacked bytes with the entry name.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View.MeasureSpec;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.ui.widget.DriveScoreCircleProgress;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The module's archive unpacking (entries land under the target folder, and one escaping it is refused), and its score circle's measure. */
@RunWith(RobolectricTestRunner.class)
public class UtilityJobTest {

    @Test
    public void anArchiveUnpacksUnderItsFolderAndAnEscapingEntryIsRefused() throws Exception {
        File tmp = ModuleRig.tempDir();
        CameraDevice camera = new CameraDevice();
        camera.model = "X1";
        String dest = new File(tmp, "out").getPath() + File.separator;

        // With the flag true, unpacking succeeds and the source archive is deleted (checked two
        // lines down).
        assertTrue(CommonUtil.doUnTarGz(camera, tarGz(new File(tmp, "good.tar.gz"), "dir/", "dir/a.txt"), dest, true));
        assertArrayEquals("dir/a.txt".getBytes(), Files.readAllBytes(new File(dest, "dir/a.txt").toPath()));
        assertFalse("the source is deleted as asked", new File(tmp, "good.tar.gz").exists());

        // "../escaped.txt" under tmp/out/ would resolve to tmp/escaped.txt; the call returns
        // false, and no file appears there.
        assertFalse(CommonUtil.doUnTarGz(camera, tarGz(new File(tmp, "bad.tar.gz"), "../escaped.txt"), dest, false));
        assertFalse(new File(tmp, "escaped.txt").exists());
    }

    @Test
    public void aFileWhoseFolderHasNoEntryOfItsOwnStillUnpacks() throws Exception {
        File tmp = ModuleRig.tempDir();
        CameraDevice camera = new CameraDevice();
        camera.model = "X1";
        String dest = new File(tmp, "out").getPath() + File.separator;

        // The archive has only "sub/b.txt" with no "sub/" entry, so the unpacker must create the
        // parent folder itself.
        assertTrue(CommonUtil.doUnTarGz(camera, tarGz(new File(tmp, "flat.tar.gz"), "sub/b.txt"), dest, false));
        assertArrayEquals("sub/b.txt".getBytes(), Files.readAllBytes(new File(dest, "sub/b.txt").toPath()));
    }

    @Test
    public void theScoreCircleInAWrapContentSlotTakesTheOfferedSizeWithNoStateBits() {
        DriveScoreCircleProgress circle = new DriveScoreCircleProgress(RuntimeEnvironment.getApplication());
        // AT_MOST offers up to 300 by 200; the result must be exactly those sizes.
        circle.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        // getMeasuredWidthAndState equal to plain 300 means MEASURED_STATE_TOO_SMALL is not set in
        // the high bits.
        assertEquals(300, circle.getMeasuredWidthAndState());
        assertEquals(200, circle.getMeasuredHeightAndState());
    }

    /** A tar.gz whose entries hold their own names (a name ending in "/" is a folder). */
    private static String tarGz(File f, String... names) throws Exception {
        try (TarArchiveOutputStream t = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(f)))) {
            for (String n : names) {
                TarArchiveEntry e = new TarArchiveEntry(n);
                // Folder entries get no bytes, and file entries get the bytes of their own name.
                byte[] b = n.endsWith("/") ? new byte[0] : n.getBytes();
                // The tar header records the size before writing, and commons-compress refuses to
                // write more bytes than an entry declared.
                e.setSize(b.length);
                t.putArchiveEntry(e);
                t.write(b);
                t.closeArchiveEntry();
            }
        }
        // The try block has already closed the tar, gzip and file streams, so the archive is
        // complete when its path is returned.
        return f.getPath();
    }
}

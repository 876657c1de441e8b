// Stand-in for the JNI archive unpacker of some cameras (native library not in the tree, can't be
// had): unpacks the camera's tar.gz (or plain tar) download with commons-compress, refusing entries
// that would land outside the destination. 0 on success, -1 on failure.
package com.bririrex.jni.sruntar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SrUntarMgr {
    public static int doSrUntar(String tarFile, String destDir) {
        File dest = new File(destDir);
        dest.mkdirs();
        try (InputStream raw = new BufferedInputStream(new FileInputStream(tarFile))) {
            raw.mark(4);
            int b1 = raw.read(), b2 = raw.read();
            raw.reset();
            InputStream in = (b1 == 0x1f && b2 == 0x8b) ? new GzipCompressorInputStream(raw) : raw;
            try (TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
                String root = dest.getCanonicalPath() + File.separator;
                TarArchiveEntry e;
                byte[] buf = new byte[64 * 1024];
                while ((e = tar.getNextTarEntry()) != null) {
                    File out = new File(dest, e.getName());
                    if (!out.getCanonicalPath().startsWith(root)) return -1;
                    if (e.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    out.getParentFile().mkdirs();
                    try (OutputStream o = new FileOutputStream(out)) {
                        int n;
                        while ((n = tar.read(buf)) > 0) o.write(buf, 0, n);
                    }
                }
            }
            return 0;
        } catch (Exception ex) {
            return -1;
        }
    }
}

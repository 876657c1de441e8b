package com.bririrex.app.sdk.utils.thumb;

import android.text.TextUtils;

import com.bririrex.app.sdk.utils.VLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

/**
 * Extracts gzip-compressed tar archives into a directory.
 */
public class CompressUtils {
    private static String TAG = "CompressUtils";
    /**
     * 解压xxx.tar.gz的文件
     */
    @SuppressWarnings("resource")
    public static void unTargzFile(String archiverName, String rarFileName, String destDir) {
        // Errors are logged and never thrown. Empty arguments or a missing archive return
        // silently.
        VLog.v(TAG, "rarFileName=" + rarFileName + ",destDir=" + destDir);
        if (TextUtils.isEmpty(rarFileName) || TextUtils.isEmpty(destDir)) {
            return;
        }

        File rarFile = new File(rarFileName);
        if (!rarFile.exists()) {
            return;
        }
        BufferedInputStream t = null;
        try {
            File file = new File(destDir);
            String temDestDir = file.getAbsolutePath();
            VLog.v(TAG, "temDestDir:" + temDestDir);
            FileInputStream is = new FileInputStream(rarFileName);
            GZIPInputStream in = new GZIPInputStream(new BufferedInputStream(is));
            // archiverName selects the format. Entries are cast to TarArchiveEntry, so it must
            // name tar.
            ArchiveInputStream archiveIn = new ArchiveStreamFactory().createArchiveInputStream(archiverName, in);
            t = new BufferedInputStream(archiveIn);
            TarArchiveEntry entry = (TarArchiveEntry) archiveIn.getNextEntry();

            while (entry != null) {
                String name = entry.getName();
                // Each "/" segment is appended to the absolute destination, e.g. "a/b.txt" under
                // /data/x becomes /data/x/a/b.txt.
                String[] names = name.split("/");
                String f = temDestDir;
                boolean unsafe = false;
                for (int i = 0; i < names.length; i++) {
                    String n = names[i];
                    // Any ".." segment marks the whole entry to be skipped, so nothing is written
                    // outside destDir.
                    if ("..".equals(n)) {
                        unsafe = true;
                    }
                    f = f + File.separator + n;
                }
                if (unsafe) {
                    // 跳过含有".."的条目，防止写到目标目录之外
                    VLog.v(TAG, "skip entry:" + name);
                } else if (name.endsWith("/")) {
                    // 创建文件夹
                    File df = new File(f);
                    if (!df.exists()) {
                        VLog.v(TAG, "mkdir:" + f);
                        // mkdir creates only the last level, so parent directories must come
                        // earlier in the archive.
                        df.mkdir();
                    }

                } else {
                    // 创建一个文件
                    File ff = new File(f);
                    try {
                        VLog.v(TAG, "createNewFile:" + f);
                        ff.createNewFile();
                    } catch (IOException e) {
                        VLog.e(TAG, e);
                    }
                    // 开始解压文件
                    BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(ff));
                    int b;
                    // Reading stops at -1, the end of the current entry. The next getNextEntry
                    // then moves on.
                    while ((b = t.read()) != -1) {
                        dest.write(b);
                    }
                    dest.flush();
                    dest.close();
                }
                entry = (TarArchiveEntry) archiveIn.getNextEntry();
            }
        } catch (FileNotFoundException e) {
            VLog.e(TAG, e);
        } catch (ArchiveException e) {
            VLog.e(TAG, e);
        } catch (Exception e) {
            VLog.e(TAG, e);
        } finally {
            try {
                // Closing t also closes the wrapped archive, gzip and file streams.
                if(t!=null)
                    t.close();
            } catch (IOException e) {
                VLog.e(TAG, e);
            }
        }
    }
}
